/*
 * Runs playlist load, expand, save and cancel requests on the IntentService worker thread, one
 * intent at a time, and reports each outcome through local broadcasts. Each step records a
 * PlaylistStatus both in a volatile field and in a private SharedPreferences file. The static
 * helpers read that file, so other components can tell what the service is doing without holding a
 * reference to it. A loaded or expanded playlist is kept in the static currentPlaylist, and later
 * expand and save intents read it; they therefore need an earlier load or a call to
 * setCurrentPlaylist. Cancel intents are acted on in onStartCommand on the main thread, which
 * flags the loader and expander the worker may be using.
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

public class Audio604824_PlaylistManager extends IntentService {
    private static final String NAME = "Audio604824_PlaylistManager";
    private static final String PREFIX = "com.telderen.djfullbassnonstop2019.Audio604824.PlaylistManager.";
    /**
     * Extra keys use a different prefix from the actions and broadcasts, so receivers must read
     * extras with these exact keys.
     */
    private static final String EXTRA_PREFIX = "com.telderen.djfullbassnonstop2019.PlaylistManager.";
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    private static final String STATUS_PREF = "STATUS";

    /**
     * Being static, it is shared by every instance and outlives the service while the process
     * lives; the worker thread and setCurrentPlaylist both write it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * These volatile fields are written on the worker thread and read on the main thread by
     * onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.Builder expander;
    private LocalBroadcastManager broadcastManager;

    public Audio604824_PlaylistManager() {
		super(NAME);
	}

	/**
	 * A max age of 0 makes loadPlaylistFile accept a saved file of any age; without this extra,
	 * onHandleIntent would use a 24 hour limit.
	 */
	static Intent loadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio604824_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the built playlist only when the load finished and the saved timestamp lies within
	 * maxAgeMilliSecs of the start of loading. Otherwise it returns null, with the status set to
	 * STALE, NOT_FOUND or ERROR_LOADING, or left unchanged when the loader was cancelled.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long loadTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with a limit of 86400000 and a file saved 90000000 ms before
					// loading began, the result is STALE; a timestamp later than loadTime gives a
					// negative age and is also STALE.
					long ageMilliSecs = loadTime - loader.timestamp;
					if ((maxAgeMilliSecs <= 0L) || ((ageMilliSecs >= 0L) && (ageMilliSecs <= maxAgeMilliSecs))) {
						playlist = loader.build(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before currentPlaylist is replaced
						// and before any broadcast goes out.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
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
		return playlist;
	}

    /**
     * Reads the status stored by setStatus; a stored name that is not a PlaylistStatus constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper)
    {
        PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
        // The preferences file name is PREFIX without its trailing dot, and it must match the one
        // setStatus writes.
        SharedPreferences prefs = wrapper.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(STATUS_PREF)))
            savedStatus = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        return savedStatus;
    }

    public static String getActionPrefix()
    {
        return PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Saves through a new PlaylistLoader that wraps the playlist. A null playlist, a null or empty
     * filename, or an IOException ends with ERROR_SAVING and an error broadcast; success ends with
     * SAVED and a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist != null) && (filename != null) && (!"".equals(filename)))
        {
            setStatus(PlaylistStatus.SAVING);
            // Because loader is replaced here, onDestroy sees this save, and the SAVING status
            // keeps onDestroy from cancelling it.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null)
                return;
            try
            {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the stored status is in place before the caller sends its
     * broadcast, and readStatus in a receiver sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        this.status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(STATUS_PREF, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name, so callers set the status before calling
     * this.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status rather than the field, so they work from any component
     * without a running service instance.
     */
    static boolean isExpanding(ContextWrapper wrapper)
    {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus savedStatus = readStatus(wrapper);
        return (savedStatus == PlaylistStatus.LOADING) || (savedStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus savedStatus = readStatus(wrapper);
        return (savedStatus == PlaylistStatus.SAVING) || (savedStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // onHandleIntent sends every result through this manager, so it must exist before the
        // first intent is handled; IntentService calls onCreate before its worker starts.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is still pending or running is marked cancelled unless a save is in
        // progress; a pending or running expander is cancelled in the same way.
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
            this.expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
		// Intents are handled in arrival order on a single worker thread, so a new request waits
		// until the previous one returns.
		if (intent != null) {
		    final String action = intent.getAction();
		    if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms is 24 hours; this default applies only when the intent carries no
				// max-age extra.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename != null) && (!"".equals(filename))) {
					Playlist playlist = loadPlaylistFile(filename, maxAgeMilliSecs);
					// Cancellation overrides a successful load: if the cancel flag, the loader or
					// the expander reports cancellation, the result is dropped with
					// CANCELLED_LOADING.
					if (this.cancelled || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is set before the broadcast so that receivers calling
						// getCurrentPlaylist see the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylistFile set, such as STALE or NOT_FOUND, so
						// receivers can tell why nothing was loaded.
						broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				return;
		    }
		    if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a playlist that was already loaded or set through
				// setCurrentPlaylist; without one the request fails at once with ERROR_EXPANDING.
				final Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String filename;
				boolean saveAfterwards;
				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int trackTypesResId;
				Playlist expanded = null;
				final String playlistId = oldPlaylist.id;
				// A missing resource id extra defaults to 0, which getStringArray rejects with
				// Resources.NotFoundException, so callers must pass all four ids.
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0); 
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check, so saveAfterwards can still be true;
				// savePlaylist then ends with ERROR_SAVING.
				saveAfterwards = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// Cancellation is checked both before and after the build; a cancel that arrives
				// during the build is seen only through the expander.
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				} else if (oldPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						this.expander = new Playlist.Builder(oldPlaylist.id, oldPlaylist.name);
						if (this.expander != null) {
							String[] newFiles = res.getStringArray(filesResId);
							String[] newTitles = res.getStringArray(titlesResId);
							String[] newDescriptions = res.getStringArray(descriptionsResId);
							String[] newMediaTypes = res.getStringArray(trackTypesResId);
							// The expander keeps the old playlist's description, cover, type and
							// sort order; only the tracks come from the four resource arrays.
							expander.description = oldPlaylist.description;
							expander.cover = oldPlaylist.cover;
							expander.type = oldPlaylist.type;
							expander.sortOrder = oldPlaylist.sortOrder;
							expanded = expander.setResources(newFiles, newTitles, newDescriptions, newMediaTypes).build();
						}
					}
				}
				if ((this.expander != null) && (this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Order: AudioService is told, currentPlaylist is replaced, EXPANDED is
					// broadcast, and then the optional save runs and moves the status on to SAVING
					// and then SAVED or ERROR_SAVING.
					AudioService.onPlaylistExpanded(expanded);
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expanded;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					this.broadcastManager.sendBroadcast(broadcastIntent);
					if (saveAfterwards) {
						savePlaylist(expanded, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				return;
		    }
		    if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds; if nothing has been loaded, expanded or
				// set, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				return;
		    }
		    if (ACTION_CANCEL.equals(action)) {
				// Ignore this task, as the cancellation is done in the onStartCommand() method
				return;
		    }
		    return;
		}
		return;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Unlike onHandleIntent, this runs on the main thread as soon as the intent arrives, so it
        // can flag work the worker thread is doing for an earlier intent.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
        {
            this.cancelled = true;
            if (this.loader != null)
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (this.expander != null)
                this.expander.cancel();
            stopSelf();
        }
        // The cancel intent is still passed on and queued, and onHandleIntent later ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
