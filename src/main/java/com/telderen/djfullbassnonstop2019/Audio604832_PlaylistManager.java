/*
 * Runs playlist loading, expanding and saving one request at a time on the worker thread of an
 * IntentService. Each phase's status is written to SharedPreferences so static helpers can query
 * it without a service reference, and results go out as local broadcasts. Load reads a file
 * through PlaylistLoader, drops it if older than the allowed age, and otherwise builds it and
 * hands it to AudioService. Expand rebuilds the static current playlist's tracks from resource
 * arrays and can then save it. A cancel request sets flags from onStartCommand that the worker
 * checks after each long step.
 */
package com.telderen.djfullbassnonstop2019;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio604832_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and kept after the service is destroyed, as long as the process
     * lives. Only a successful load or expand, or setCurrentPlaylist, replaces it; ACTION_EXPAND
     * and ACTION_SAVE both work on it.
     */
    private static Playlist currentPlaylist;

    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast copy
     * it into EXTRA_STATUS, so the status must be set before either broadcast is sent.
     */
    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
    volatile private Playlist.PlaylistLoader loader;
    volatile private Playlist.Builder builder;
    /**
     * Written by onStartCommand and read by the worker thread. Only ever set to true, so it stays
     * set for the rest of this service instance.
     */
    volatile private boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio604832_PlaylistManager() {
        super("Audio604832_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist (maxAgeMillisecs > 0 is false),
     * so a playlist loaded through this intent is built whatever its timestamp.
     */
    static Intent makeLoadIntent(Context context, String playlistfile) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio604832_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistfile);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    /**
     * Age is measured from when loading started, because now is captured before load. Example:
     * maxAge 86400000 and a timestamp two days old gives age 172800000, which is over the limit,
     * so the status is STALE and null is returned. A timestamp in the future (age < 0) is also
     * treated as stale.
     */
    private Playlist loadPlaylist(String playlistfile, long maxAgeMillisecs) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, playlistfile);
                // A loader that ends cancelled without failing sets no status here and leaves
                // LOADING in place; onHandleIntent then detects the cancellation itself.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist before onHandleIntent stores it in
                        // currentPlaylist or sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null on STALE, NOT_FOUND, ERROR_LOADING, or when the loader ends cancelled or failed.
        return result;
    }

    /**
     * Reads the persisted status rather than an instance field, so it works from any component,
     * even when the service isn't running. The stored string is always a constant name, because
     * setStatus writes status.name(); valueOf would throw on anything else.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = context.getSharedPreferences(STATUS_PREFERENCES, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(STATUS_PREFERENCES_STATUS)) {
                status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    private static final String EXTRA_FILES_RES_ID = "com.telderen.djfullbassnonstop2019.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.telderen.djfullbassnonstop2019.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.telderen.djfullbassnonstop2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.telderen.djfullbassnonstop2019.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING = "com.telderen.djfullbassnonstop2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_EXPANDED = "com.telderen.djfullbassnonstop2019.Audio604832.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String STATUS_PREFERENCES = "com.telderen.djfullbassnonstop2019.Audio604832.PlaylistManager";
    private static final String STATUS_PREFERENCES_STATUS = "STATUS";

    /**
     * Action and broadcast names start with this prefix. The extra keys and the preference file
     * name don't, so the prefix can't be used to match those.
     */
    public static String getPrefix() {
        return PREFIX;
    }

    private static final String PREFIX = "com.telderen.djfullbassnonstop2019.Audio604832.PlaylistManager.";
    private static final String ACTION_LOAD = "com.telderen.djfullbassnonstop2019.Audio604832.PlaylistManager.action.LOAD";
    private static final String PLAYLIST_LOADED = "com.telderen.djfullbassnonstop2019.Audio604832.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "com.telderen.djfullbassnonstop2019.Audio604832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String EXTRA_FILENAME = "com.telderen.djfullbassnonstop2019.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.telderen.djfullbassnonstop2019.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.telderen.djfullbassnonstop2019.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.telderen.djfullbassnonstop2019.PlaylistManager.extra.PLAYLIST_ID";

    private static final String ACTION_EXPAND = "com.telderen.djfullbassnonstop2019.Audio604832.PlaylistManager.action.EXPAND";

    private static final String ACTION_SAVE = "com.telderen.djfullbassnonstop2019.Audio604832.PlaylistManager.action.SAVE";
    private static final String PLAYLIST_SAVED = "com.telderen.djfullbassnonstop2019.Audio604832.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String ACTION_CANCEL = "com.telderen.djfullbassnonstop2019.Audio604832.PlaylistManager.action.CANCEL";

    private static final String ERROR = "com.telderen.djfullbassnonstop2019.Audio604832.PlaylistManager.broadcast.ERROR";

    /**
     * Lets other code choose the playlist that a later ACTION_EXPAND or ACTION_SAVE operates on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name gives ERROR_SAVING plus an error broadcast; a
     * null file name is left out of that broadcast. On success the status becomes SAVED and
     * PLAYLIST_SAVED carries the file name.
     */
    private void savePlaylist(Playlist playlist, String playlistfile) {
        if (playlist == null || playlistfile == null || "".equals(playlistfile)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistfile, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces the loader field, so onDestroy sees this save loader. Because the status is
        // SAVING, onDestroy leaves it uncancelled.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) try {
            loader.save(this, playlistfile);
            setStatus(PlaylistStatus.SAVED);

            Intent broadcast = new Intent();
            broadcast.setAction(PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, playlistfile);

            broadcastManager.sendBroadcast(broadcast);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistfile, null);
        }
    }

    /**
     * commit() writes synchronously, so a static getStatus call from another component sees the
     * new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences sharedPreferences = getSharedPreferences(STATUS_PREFERENCES, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(STATUS_PREFERENCES_STATUS, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String playlistfile, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (playlistfile != null) {
            broadcast.putExtra(EXTRA_FILENAME, playlistfile);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Both helpers below read the persisted status, so they reflect the last phase written, even
     * by a service instance that has since stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio604832_PlaylistManager.getStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio604832_PlaylistManager.getStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is not marked cancelled. The builder check below runs whatever
        // the status is.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The builder is cancelled while pending or expanding.
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String playlistfile = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // LOADING has already been persisted, so an empty or missing file name overwrites
                // it with ERROR_LOADING before the error broadcast.
                if (playlistfile == null || "".equals(playlistfile)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistfile, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(playlistfile, maxAgeMillisecs);
                // Cancellation takes precedence over the result, so a playlist that did load is
                // dropped and currentPlaylist isn't replaced. AudioService may already have been
                // told about it. The builder checked here can be one left from an earlier expand
                // handled by this instance.
                if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistfile, null);
                    return;
                }

                // Reaching this point with null means the status is STALE, NOT_FOUND or
                // ERROR_LOADING, because a cancelled loader was caught above.
                if (playlist == null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, playlistfile);
                    broadcastManager.sendBroadcast(broadcast);
                    return;
                }
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    // Stored before the broadcast, so receivers that call getCurrentPlaylist get
                    // the new playlist.
                    currentPlaylist = playlist;

                    broadcast.putExtra(EXTRA_FILENAME, playlistfile);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);

                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Taken once, so a setCurrentPlaylist call during the build can't change which
                // playlist is expanded.
                final Playlist oldPlaylist = currentPlaylist;
                String playlistId = null;
                Resources resources = null;
                Playlist playlist = null;
                if (oldPlaylist != null) {
                    playlistId = oldPlaylist.id;
                    // Callers must supply all four array ids. A missing extra gives 0, which
                    // getStringArray rejects with Resources.NotFoundException.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a non-empty name. A missing (null) name with
                    // the flag set still reaches savePlaylist, which then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        resources = getResources();
                    }

                    if (resources != null) {
                        // The new playlist keeps the old id, name, description, cover, type and
                        // sort order. Only the tracks come from the resource arrays.
                        builder = new Playlist.Builder(oldPlaylist.id, oldPlaylist.name);
                        if (builder != null) {
                            String[] files = resources.getStringArray(filesId);
                            String[] titles = resources.getStringArray(titlesId);
                            String[] descriptions = resources.getStringArray(descriptionsId);
                            String[] trackTypes = resources.getStringArray(trackTypesId);
                            builder.description = oldPlaylist.description;
                            builder.cover = oldPlaylist.cover;
                            builder.type = oldPlaylist.type;
                            builder.sortOrder = oldPlaylist.sortOrder;
                            playlist = builder
                                    .setResources(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }

                    // A cancel from onStartCommand can land while build() runs; checking
                    // afterwards discards the result without touching currentPlaylist.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before currentPlaylist is replaced and before
                        // PLAYLIST_EXPANDED goes out.
                        AudioService.onPlaylistExpanded(playlist);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    // This runs after the EXPANDED broadcast, so the status then moves on to
                    // SAVING and ends as SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    // With no current playlist there is neither an id nor a file name to report,
                    // so the error broadcast carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself, unless its input is invalid.
                setStatus(PlaylistStatus.SAVING);

                final String playlistfile = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, playlistfile);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
