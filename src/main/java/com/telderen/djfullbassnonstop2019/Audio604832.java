/*
 * Shows one audio playlist as a list with play, pause, previous, next, seek, shuffle and repeat
 * controls, and keeps it in step with a bound playback service and a bound cache service. The list
 * is either built straight from array resources or, when those resources need expanding, loaded or
 * expanded by the playlist manager service, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. Playback changes reach the screen in two ways: through the binder when
 * the service connects, and through local broadcasts to AudioServiceReceiver. Shuffle and repeat
 * modes are kept in a shared preferences file and copied onto both the local and the service
 * playlist. onStart binds both services and registers the receivers, and onStop reverses every
 * step and saves the playlist. Long-pressing a row can set a track as a ringtone, notification or
 * alarm sound after permission checks, share it, or open a track-info dialog filled by a
 * background metadata task.
 */
package com.telderen.djfullbassnonstop2019;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own row-click and
 * context-menu listener for AudioListAdapter, so refreshList passes `this` three times when it
 * builds the adapter.
 */
public class Audio604832 extends AndromoActivity
	implements View.OnClickListener,
               AudioListAdapter.ItemClickListener,
               AudioListAdapter.ContextMenuListener
{
    /**
     * Runs one background pass over the playlist that brings each cached entry's state into line
     * with the files on disk and with the service's current track. It reports whether it changed
     * anything, and onPostExecute redraws the list only in that case. A pass starts when the cache
     * service connects and is cancelled in onStop.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Set by the caller before execute(). doInBackground reads playlist, cacheService and
         * audioService through it on the worker thread, so the pass sees the fields as they are
         * while it runs rather than a copy.
         */
        Audio604832 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Boolean doInBackground(Void... params)
        {
            // Turns true as soon as any cache state is written. This return value decides whether
            // the rows are redrawn.
            boolean changed = false;

            // Without a playlist or a bound cache service there is nothing to reconcile. The pass
            // returns false and leaves the list alone.
            if ((activity.playlist != null) && (activity.cacheService != null))
            {
                // Both settings are read once per pass. Flipping them halfway through a pass has
                // no effect until the next pass runs.
                boolean offline = CacheSettings.isOfflineEnabled();
                boolean download = CacheSettings.isDownloadEnabled();

                if (activity.audioService != null)
                {
                    // playing is true only when the service holds this screen's playlist. In that
                    // case current is the service's track. Otherwise each item is compared with
                    // AudioItem.none(), so the playback-state fixes further down apply only to
                    // this screen's own current track.
                    boolean playing = activity.playlist.sameAs(activity.audioService.getPlaylist());
                    AudioItem current = playing ? activity.audioService.currentItem() : AudioItem.none();
                    int count = activity.playlist.size();

                    // isCancelled() is checked before every item, so cancel(true) from onStop ends
                    // the pass at the next item boundary.
                    for (int i = 0; (i < count) && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.itemAt(i);

                        if (item != null)
                        {
                            String uri = item.url;
                            boolean currentItem = item.isSameAs(current);

                            // Items with no cache entry skip all the file checks. They can still
                            // reach the playback-state update at the end of the loop body.
                            if (activity.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // A kept item counts as present only when offline mode is on and
                                // its stored path resolves to an existing file. Because &&
                                // short-circuits, turning offline mode off makes fileExists false
                                // without touching the disk, and every kept item is marked not
                                // downloaded.
                                if (cacheItem.keep)
                                {
                                    boolean fileExists = offline &&
                                                         (activity.cacheService != null) &&
                                                         (cacheItem.path != null) &&
                                                         (cacheItem.path.length() > 0) &&
                                                         (new File(activity.cacheService.getFilePath(cacheItem.path))).exists();

                                    if (!fileExists)
                                    {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED item that is not kept is checked the same way.
                                    // If the file is still there, setDownloaded(true) is written
                                    // again. If not, the state drops to NONE. Both outcomes set
                                    // changed, so any such item forces a redraw.
                                    boolean fileExists = offline &&
                                                         (activity.cacheService != null) &&
                                                         (cacheItem.path != null) &&
                                                         (cacheItem.path.length() > 0) &&
                                                         (new File(activity.cacheService.getFilePath(cacheItem.path))).exists();

                                    if (fileExists)
                                    {
                                        activity.cacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // The state is read from cacheItem as it was fetched above. The
                                // setDownloaded and setItemState calls in this pass go through
                                // cacheService, so whether they show up here depends on that
                                // service.
                                CacheItem.CacheState state = cacheItem.state;

                                // A QUEUED entry starts downloading only when downloads are
                                // enabled and the item is a stream that is not live. Live streams
                                // stay queued.
                                if (download && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isStream() && !item.streamInfo.isLive())
                                    {
                                        activity.cacheService.download(item.url);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                {
                                    // A row left marked PLAYING or STREAMING by an earlier session
                                    // becomes STOPPED unless this playlist is in the service and
                                    // the row is its current track. For example, if the service
                                    // plays another list, every such row here is reset.
                                    if (!playing || !currentItem)
                                    {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current track gets its real state: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped player leaves
                            // the entry as the earlier steps set it. This step also runs for items
                            // with no cache entry.
                            if (playing && currentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    activity.cacheService.setItemState(uri, activity.audioService.isStreaming() ?
                                                                   CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // With no audio service bound, only the file checks run. No playback states
                    // are written because there is no current track to compare against.
                    int count = activity.playlist.size();

                    for (int i = 0; (i < count) && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.itemAt(i);

                        if (item != null)
                        {
                            String uri = item.url;

                            if (activity.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.keep)
                                {
                                    boolean fileExists = offline &&
                                                         (activity.cacheService != null) &&
                                                         (cacheItem.path != null) &&
                                                         (cacheItem.path.length() > 0) &&
                                                         (new File(activity.cacheService.getFilePath(cacheItem.path))).exists();

                                    if (!fileExists)
                                    {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = offline &&
                                                         (activity.cacheService != null) &&
                                                         (cacheItem.path != null) &&
                                                         (cacheItem.path.length() > 0) &&
                                                         (new File(activity.cacheService.getFilePath(cacheItem.path))).exists();

                                    if (fileExists)
                                    {
                                        activity.cacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean result)
        {
            // notifyDataSetChanged rebinds every row so the cache state each row shows matches
            // what the pass just wrote. When nothing changed, or the task was cancelled, the list
            // is left as it is.
            if (!isCancelled() && result)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private static boolean defaultFlag = true;
    /**
     * Shared by every instance. It is only asked whether the current theme is "material" in
     * isParentReachable.
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

    /**
     * Receives the playback service. On connect it refreshes the controls, resumes blinking when
     * paused on this list, reconciles which playlist the service holds, runs any pending
     * auto-play, and redraws the shuffle and repeat icons.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is assumed to be a ServiceBinder. audioService may still end up null
            // here, and every later use below checks for that.
            audioService = (AudioService)((ServiceBinder)binder).service.get();
            serviceBound = true;
            // Runs before the playlist reconciliation, so the controls first reflect whatever the
            // service was already doing.
            refreshPlaybackUi();

            if (audioService != null)
            {
                if (isPlayingThisPlaylist())
                {
                    if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
                    {
                        if (blinkTimer != null) blinkTimer.start();
                    }
                }
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist currentPlaylist = audioService.getPlaylist();

                // When the service already holds a non-empty list that is the same as this one,
                // the screen adopts the service's instance so both share one current index and
                // state. When the service holds nothing, it gets this list with autoplay off. A
                // different non-empty list in the service is left untouched.
                if ((currentPlaylist != null) && (currentPlaylist.size() != 0))
                {
                    if (playlist.sameAs(currentPlaylist))
                    {
                        playlist = currentPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoplay(false);

                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoplay(false);
                }

                // An AutoPlayTrack index from the launching intent wins over autoPlayPending.
                // Either one is used once and then cleared, so reconnecting later does not start
                // playback again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Both icons are drawn from the stored preferences, not from the service's playlist.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Entries from audio_cache.dat are merged first, then the service switches to this
            // screen's own cache file. The sync pass is created and started only after both calls.
            cacheService = (AudioCacheService)((ServiceBinder)binder).service.get();
            cacheServiceBound = true;
            cacheService.loadAndMerge("audio_cache.dat");
            cacheService.switchCacheFile("Audio604832_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio604832.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            // cacheCheckTask is cleared here along with the bound flag.
            cacheCheckTask = null;
        }
    };

    /**
     * Listens for the outcome of SetRingtoneService. Both recognised actions have empty branches,
     * so receiving them changes nothing on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.telderen.djfullbassnonstop2019.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.telderen.djfullbassnonstop2019.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Mirrors the playback service's broadcasts onto the controls. Every broadcast is ignored
     * unless the service is playing this screen's playlist, so another list playing in the
     * background never moves these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) return;

            if ("com.telderen.djfullbassnonstop2019.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.telderen.djfullbassnonstop2019.extra.STATE");
                intent.getIntExtra("com.telderen.djfullbassnonstop2019.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws when the STATE extra is missing or is not a PlayerState
                // name, so the sender must always include a valid one.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);

                // Preparing shows the new title and the pause button, stops the blink, and zeroes
                // the seek bar and time before any position arrives.
                if (state == AudioService.PlayerState.Preparing)
                {
                    if (audioService != null) setTrackTitle(audioService.currentTitle());
                    updatePlayPauseButtons(true);
                    resetBlink();

                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText("0:00");
                }
                else if (state == AudioService.PlayerState.Playing)
                {
                    // refreshPlaybackUi sets the seek bar maximum from the new duration and
                    // restarts the one-second progressUpdater.
                    refreshPlaybackUi();

                    updatePlayPauseButtons(true);
                    resetBlink();
                }
                else if (state == AudioService.PlayerState.Paused)
                {
                    updatePlayPauseButtons(false);

                    // While paused, the current-time text blinks until resetBlink stops it.
                    if (blinkTimer != null) blinkTimer.start();
                }
                else if (state == AudioService.PlayerState.Stopped)
                {
                    // On stop the title is cleared unless it already shows the no-track
                    // placeholder, which is kept.
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    resetBlink();

                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }
                }

                // Notify the list to update
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.telderen.djfullbassnonstop2019.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position extra drives both the seek bar and the elapsed-time text. It
                    // defaults to 0 when missing.
                    int position = intent.getIntExtra("com.telderen.djfullbassnonstop2019.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.telderen.djfullbassnonstop2019.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.telderen.djfullbassnonstop2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.telderen.djfullbassnonstop2019.extra.NOW_PLAYING_TEXT");

                // An empty now-playing text becomes the no-track placeholder. When the service is
                // stopped and the title shows something other than that placeholder, the title is
                // blanked. For example, if "Song A" is shown and the service is stopped, the new
                // text is replaced by "".
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null)
                {
                    if (audioService.getPlayerState() == AudioService.PlayerState.Stopped)
                    {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.telderen.djfullbassnonstop2019.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.telderen.djfullbassnonstop2019.extra.ERROR_MESSAGE");

                // A missing error message leaves the title unchanged.
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Has an empty onReceive. onStart registers no AudioCacheServiceReceiver.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Takes the playlist manager's results. Loaded or expanded lists replace this screen's list,
     * keep the user's shuffle and repeat modes, and are handed to the service when it held nothing
     * or held the same list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.telderen.djfullbassnonstop2019.Audio604832.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the playlist field is replaced, so sameAs compares the
                // service's list with the old list, not the newly loaded one.
                boolean replacePlaylist = (audioService != null) &&
                                          ((audioService.getPlaylist() == null) || audioService.getPlaylist().sameAs(playlist));

                // The modes come from preferences and overwrite whatever the loaded file held, so
                // a stored playlist never changes the user's choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio604832_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.mode = shuffleMode;
                    // syncServicePlaylist runs after the field is set, so there playlist and
                    // newPlaylist are the same object.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is written straight back through the manager.
                    // setCurrentPlaylist inside savePlaylist points the manager at this instance.
                    savePlaylist();

                    // Only when the service's list was empty or the same list does the service get
                    // the new instance, with its start index reset to 0.
                    if (replacePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null)
                    {
                        if (isPlayingThisPlaylist())
                        {
                            if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
                            {
                                if (blinkTimer != null) blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.telderen.djfullbassnonstop2019.Audio604832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no saved file could be loaded, the list is rebuilt from the track resources
                // instead.
                expandPlaylist();
            }
            else if ("com.telderen.djfullbassnonstop2019.Audio604832.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // The same replacement as for a loaded list, but there is no save here, because
                // expandPlaylist already asked the manager to save after expanding.
                boolean replacePlaylist = (audioService != null) &&
                                          ((audioService.getPlaylist() == null) || audioService.getPlaylist().sameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio604832_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.mode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (replacePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh animation stops whether or not an expanded list came back.
                stopRefreshAnimation();
            }
            else if ("com.telderen.djfullbassnonstop2019.Audio604832.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.telderen.djfullbassnonstop2019.Audio604832.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String stateString = intent.getStringExtra("com.telderen.djfullbassnonstop2019.PlaylistManager.extra.STATUS");

                if (stateString != null)
                {
                    // valueOf throws for a missing or unknown status name, which is why null is
                    // checked first. Only an expansion error changes the screen, by stopping the
                    // refresh animation.
                    PlaylistStatus state = PlaylistStatus.valueOf(stateString);

                    switch (state)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Each tick flips the elapsed-time text between visible and invisible. When titleVisible is
     * false the text is hidden, then the flag becomes true and the next tick shows it again.
     * BlinkRunner decides the timing, and start and stop are called from the pause and reset
     * paths.
     */
    private BlinkRunner blinkTimer = new BlinkRunner(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (titleVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. Each run repaints the seek bar and time and
     * posts itself again only if the service is still playing, so the loop ends by itself on pause
     * or stop and is restarted by refreshPlaybackUi.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if ((audioService != null) && (seekBar != null))
            {
                int position = audioService.position();

                // A position of -1 is shown as 0:00 while the raw -1 is still handed to the seek
                // bar.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(Audio604832.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Mirrors the last text given to setTrackTitle, even if the view was missing. Other code
     * compares it with the no-track placeholder to decide whether to overwrite the title.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private View trackInfoView;
    protected LinearLayoutManager layoutManager;
    /**
     * Blink phase. It says whether the next blink tick shows the time text.
     */
    private boolean titleVisible = false;
    private int toolbarColor;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * serviceBound is set on connect. serviceStarting is set before each bindService call, so
     * onStart does not bind twice while a connection is still pending. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Holds the result of bindService in onStart. A failed bind leaves it false, so the next
     * onStart tries again.
     */
    private boolean cacheServiceBound;
    private CacheTask cacheCheckTask;
    private CacheSyncTask cacheSyncTask;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set when the refresh animation is asked for before the options menu exists.
     * onCreateOptionsMenu starts the animation once refreshMenuItem is found, and the flag is
     * saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true when the playlist
     * comes from track resources that need expanding.
     */
    private boolean needRefreshAction;
    /**
     * True when the list's track resources must go through the playlist manager. It chooses load
     * and expand over direct building in onCreate, and gates the reload in onRestart and the save
     * in onStop.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    private LocalBroadcastManager localBroadcastManager;
    private boolean retainingInstance;
    /**
     * showingTrackInfo and the trackInfo* strings hold what dialog 2 shows, and trackInfoItem is
     * the item whose metadata dialog 3 is fetching. All are written to the saved state so the
     * dialogs can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    AudioItem trackInfoItem;
    LoadTask infoTask;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the track-info dialog. It is captured in onSaveInstanceState and
     * reapplied when dialog 2 is prepared.
     */
    int trackInfoScrollY;
    /**
     * URL whose online metadata fetch returned null. It is written from the task callback, and
     * later info requests for the same URL skip the fetch and show empty metadata.
     */
    volatile String lastBadHtml;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * -1 means no track was requested through the launching intent's AutoPlayTrack extra.
     */
    private int autoPlayTrack = -1;
    /**
     * Set only on a fresh launch that did not come from a notification. It asks for track 0 to
     * start once both the playlist and the service exist.
     */
    private boolean autoPlayPending;
    protected RecyclerView recyclerView;
    /**
     * These flags decide which context-menu and options-menu entries appear and whether their
     * actions run.
     */
    private boolean alarmAllowed = true;
    private boolean ringtoneAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuAllowed = true;
    private boolean notificationAllowed = true;
    private Playlist playlist;
    private Toast toast = null;
    /**
     * Placeholder tints, replaced by applyToolbarTint from the toolbar theme or from the palette
     * swatch.
     */
    private int  activeTint = -536870913;
    private int  inactiveTint = -536870913;
    private final Handler handler = new Handler();
    /**
     * Carries the chosen sound type (1 ringtone, 2 notification, 3 alarm) and the row index across
     * the permission dialogs, the system settings screen and the permission callback. Both are -1
     * when nothing is pending and are reset on every exit path.
     */
    private int permissionRequestCode = -1;
    private int pendingItemIndex = -1;
    private int displayRotation = -1;

    /**
     * Resolved once in onCreate when still -1. It is passed to AppUtils.getAppTitle for share
     * text.
     */
    int themeIndex = -1;

    /**
     * Builds share text for one item. For example, title "Song" with artist "A" and year "1999"
     * gives "Song (A, 1999)". An album without an artist gives "Song (Alb)". A link item adds a
     * space and its url. An item without a title falls back to its url. The result is always
     * wrapped in the listening_to string.
     */
    private String formatTrackText(AudioItem item)
    {
        String trackText = "";

        if (item != null)
        {
            String title = item.title;

            if ((title != null) && (title.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // The parentheses appear only when at least one of artist, album or year is
                // non-empty. Parts are joined with ", " in the order artist, album, year.
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";

                    if (hasArtist)
                    {
                        details += artist;

                        if (hasAlbum) details += ", " + album;
                        if (hasYear) details += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        details += album;

                        if (hasYear) details += ", " + year;
                    }
                    else if (hasYear)
                    {
                        details += year;
                    }

                    title = details + ")";
                }

                trackText = item.isLink() ? ((title.length() > 0) ? title + " " : title) + item.url : title;
            }
            else if ((item.url != null) && (item.url.length() > 0))
            {
                trackText = item.url;
            }
        }

        // Even an empty trackText, from a null item or one with neither title nor url, is passed
        // through the listening_to format string.
        return getString(R.string.listening_to, trackText);
    }

    /**
     * Maps the three RingtoneManager types to their label strings. Any other value throws
     * IllegalArgumentException, so callers may pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getTypeLabel(int type)
    {
        int labelIndex;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE: labelIndex = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: labelIndex = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: labelIndex = R.string.alarm_sound; break;

            default: throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(labelIndex);
    }

    /**
     * Stops the blink and leaves the time text visible. If the time view has not been looked up
     * yet, the blink is not stopped either.
     */
    private void resetBlink()
    {
        if ((blinkTimer != null) && (currentTimeView != null))
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up again if onStop cleared it. The time text is reset to 0:00 even when
     * no seek bar is found.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Reports false only when a TelephonyManager exists and says the device has no phone radio. A
     * missing TelephonyManager counts as having one. The result hides the ringtone menu entry and
     * blocks setting a ringtone.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * A null url gives false, so an item without a url never starts an online metadata fetch.
     */
    private boolean differsFromLastBadHtml(String url)
    {
        return (url != null) && !url.equals(lastBadHtml);
    }

    // Hands the reloaded playlist to the service, carrying over its current track
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.validate();

                // When the service's list does not match this screen's list, only a service list
                // that is sameAs the new one gets its current track carried over. Any other list
                // makes the method return without touching the service.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.sameAs(newPlaylist))
                    {
                        return;
                    }

                    int index = servicePlaylist.currentIndex();

                    // The service's stored index is trusted only if it points at the service's
                    // current item. Otherwise the item is looked up in the new list, first as an
                    // item and then by its url. With no current item the index becomes -1.
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.itemAt(index), audioService.currentItem()))
                    {
                        AudioItem currentItem = audioService.currentItem();

                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1)
                            {
                                index = newPlaylist.indexOf(currentItem.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index that canPlayAt rejects, including one that was not found, leaves
                    // the new list's current index as it was.
                    if (newPlaylist.canPlayAt(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The player state is copied whenever the service holds a list, even when the
                // lists already matched.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            // Also reached when the service held no list, so a freshly loaded list is always
            // handed over with its start index reset to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Binds the current playlist to the list, creating the adapter on first use, and restores the
     * scroll position that savePosition stored. It then runs any pending auto-play, but only when
     * the service is active, or paused on a different list, so paused playback of this same list
     * is not restarted.
     */
    private void refreshList()
    {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                                                         R.layout.audio_list_row_audio604832));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is this activity's own preferences file, which is separate from
        // getAppPreferences, and listIndex defaults to the top row.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null)
        {
            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean replacePlaylist = playlist.sameAs(currentPlaylist);

                // The || binds after the &&. Example: a service that is paused on this same list
                // fails both tests, so nothing plays, yet autoPlayTrack is still cleared.
                if (audioService.isActive() || (audioService.isPaused() && !replacePlaylist))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean replacePlaylist = playlist.sameAs(currentPlaylist);

                if (audioService.isActive() || (audioService.isPaused() && !replacePlaylist))
                {
                    playTrack(0);
                }
            }

            // Cleared only when both the playlist and the service exist. Without the service, the
            // request waits for onServiceConnected.
            autoPlayPending = false;
        }
    }

    /**
     * A named file shared with every activity that uses the same name. It stores PLAYLIST_MODE and
     * REPEAT_MODE.
     */
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences("com.telderen.djfullbassnonstop2019.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * SHUFFLE only switches to the active tint. The other modes reset the shuffle drawable and use
     * the inactive tint, and any unknown mode looks like SEQUENTIAL.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode mode)
    {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:

                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:

                    shuffleIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:

                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local list and the service's list, redraws the icon, stores
     * the mode, and shows the optional toast. Choosing SHUFFLE reshuffles the local list every
     * time.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.mode = mode;

            if (mode == Playlist.PlaylistMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (audioPlaylist != null)
        {
            audioPlaylist.mode = mode;

            if (mode == Playlist.PlaylistMode.SHUFFLE)
            {
                // The service's list is shuffled on its own only when there is no local playlist
                // or contains(playlist) is false, so a list the service shares with this screen is
                // not shuffled twice.
                if ((playlist != null) ? !audioPlaylist.contains(playlist) : true)
                {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences preferences = getAppPreferences();

        if (preferences != null)
        {
            SharedPreferences.Editor preferencesEditor = preferences.edit();

            if (preferencesEditor != null)
            {
                preferencesEditor.putString("PLAYLIST_MODE", mode.name());
                // commit() writes synchronously, so a getShuffleMode call right after this sees
                // the new value.
                preferencesEditor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0))
        {
            showToast(toastMessage);
        }
    }

    /**
     * The stored name defaults to SEQUENTIAL. Enum.valueOf throws if the stored text is not a
     * PlaylistMode name. The playlist, the service and plain SEQUENTIAL are asked in that order
     * only when the mode is still null.
     */
    private Playlist.PlaylistMode getShuffleMode()
    {
        SharedPreferences preferences = getAppPreferences();

        Playlist.PlaylistMode mode = preferences != null ?
                                     Playlist.PlaylistMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name())) : null;

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.mode;
            }
            else if (audioService != null)
            {
                mode = audioService.getPlaylistMode();
            }
            else
            {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * OFF and unknown modes show the plain repeat icon in the inactive tint. ONE_TRACK switches to
     * the repeat-one icon, and ONE_TRACK and ALL_TRACKS both end in the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
        {
            switch (repeatMode)
            {
                case OFF:

                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:

                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:

                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:

                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, the service is told through setRepeatMode rather than by editing its list.
     * The mode is then stored and the toast shown when a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences preferences = getAppPreferences();

        if (preferences != null)
        {
            SharedPreferences.Editor preferencesEditor = preferences.edit();

            if (preferencesEditor != null)
            {
                preferencesEditor.putString("REPEAT_MODE", mode.name());
                preferencesEditor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0))
        {
            showToast(toastMessage);
        }
    }

    /**
     * Mirrors getShuffleMode: the stored REPEAT_MODE defaults to OFF, and valueOf throws on a name
     * that is not a RepeatMode.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences preferences = getAppPreferences();

        Playlist.RepeatMode repeatMode = preferences != null ?
                                         Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * statusText is updated even when no title view is found. trackTitleView is looked up lazily,
     * because playTrack and onStop set it to null to force a fresh lookup.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText)
    {
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * The pause button shows only when playback is claimed and the service is playing this
     * screen's list. Exactly one of the two buttons is visible after each call where both are
     * found.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A tint of -1 means "take it from the toolbar theme": activeTint becomes the theme's primary
     * text colour, and inactiveTint its secondary colour derived from activeTint. If the theme
     * attribute resolves to 0, the previous tints stay. Called from onCreate with -1 and again
     * when the toolbar palette is ready.
     */
    private void applyToolbarTint(int tint)
    {
        if (tint == -1)
        {
            int toolbarThemeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

            if (toolbarThemeRes != 0)
            {
                this.activeTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.loadTheme(this, toolbarThemeRes));
            }
        }
        else
        {
            this.activeTint = tint;
        }

        this.inactiveTint = this.activeTint;
        int toolbarThemeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

        if (toolbarThemeRes != 0)
        {
            this.inactiveTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.loadTheme(this, toolbarThemeRes), this.activeTint);
        }

        ImageView playButton = findViewById(R.id.play);

        if (playButton != null)
        {
            playButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = findViewById(R.id.pause);

        if (pauseButton != null)
        {
            pauseButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = findViewById(R.id.track_title);

        if (trackTitle != null)
        {
            trackTitle.setTextColor(this.activeTint);
        }

        TextView currentTime = findViewById(R.id.time_current);

        if (currentTime != null)
        {
            currentTime.setTextColor(this.activeTint);
        }

        ImageView prevButton = findViewById(R.id.prev);

        if (prevButton != null)
        {
            prevButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = findViewById(R.id.next);

        if (nextButton != null)
        {
            nextButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null)
        {
            // Shuffle and repeat start in the inactive tint. updateShuffleIcon and
            // updateRepeatIcon switch them to activeTint when a mode is on.
            shuffleIndicator.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
        {
            repeatIndicator.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = findViewById(R.id.time_total);

        if (totalTime != null)
        {
            totalTime.setTextColor(this.activeTint);
        }
    }

    /**
     * A single Toast is reused, so a rapid series of messages replaces the text on screen instead
     * of queueing one toast after another.
     */
    private void showToast(String toastMessage)
    {
        if ((toastMessage != null) && (toastMessage.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Starts a given row. It moves the local list's current index, hands the list to the service,
     * and sends a play intent carrying the index. The row is read from the adapter, so
     * recyclerView must already exist. Nothing is sent if the adapter has no item there or the
     * service is not connected.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

        if (adapter != null)
        {
            item = adapter.getItem(index);
        }

        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoplay(false);
            Intent playIntent = new Intent(audioService.playAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.telderen.djfullbassnonstop2019.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Cleared so the next title update looks the view up again.
            trackTitleView = null;

            // If the service is not bound yet, the same play intent is used to bind it.
            // onServiceConnected then refreshes the controls, and the bound case refreshes them
            // here.
            if (!serviceBound)
            {
                serviceStarting = true;
                bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is, together with the playlist's player
     * state and current index, in this activity's own preferences. refreshList restores only the
     * row index.
     */
    private void savePosition()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

            SharedPreferences audioPreferences = getPreferences(MODE_PRIVATE);

            if (audioPreferences != null)
            {
                SharedPreferences.Editor preferencesEditor = audioPreferences.edit();

                if (preferencesEditor != null)
                {
                    preferencesEditor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        preferencesEditor.putString("playerState", playlist.playerState.name());
                        preferencesEditor.putInt("currentTrack", playlist.currentIndex());
                    }

                    preferencesEditor.commit();
                }
            }
        }
    }

    /**
     * The single test used throughout for "the service is working on this screen's list". Both the
     * service and the playlist must exist.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null) &&
               (playlist != null) &&
               playlist.sameAs(audioService.getPlaylist());
    }

    /**
     * Repaints every playback control from the service. The seek bar is looked up again each time
     * and nothing happens when it is missing. With this list in the service, it sets range,
     * position, times and title and restarts the progress loop. Otherwise it disables the bar,
     * zeroes the times and shows the no-track placeholder.
     */
    private void refreshPlaybackUi()
    {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar == null) return;

        if ((audioService != null) && isPlayingThisPlaylist())
        {
            seekBar.setEnabled(true);

            if (audioService.hasTrack())
            {
                seekBar.setMax(audioService.duration());

                // The title is taken from the service only when no view has been looked up yet or
                // the placeholder is showing. A now-playing or error text that is already
                // displayed is kept.
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.currentTitle());
                }
                else if ((statusText == null) || (statusText.equals(getString(R.string.no_track))))
                {
                    setTrackTitle(audioService.currentTitle());
                }

                int position = audioService.position();

                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int duration = audioService.duration();

                // A duration of -1 is shown as 0:00 for the total time.
                if (duration != -1)
                {
                    setTotalTimeText(TimeFormat.format(duration));
                }
                else
                {
                    setTotalTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }

            // Only user drags seek the service, and only while the service plays this list. The
            // time text follows the drag in either case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (!fromUser) return;

                    if (audioService != null)
                    {
                        if (isPlayingThisPlaylist()) audioService.seekTo(progress);

                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
        else
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();

            // Notify the list to update
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            // recyclerView must already exist here, and onStart calls this method only after
            // onCreate has set it.
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds the controls, restores saved state, reads the auto-play request, and then either
     * builds the playlist directly, asks the manager to load it, or waits for a load already under
     * way. The services are bound later in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio604832_activity_title);

        ViewStub viewStub = findViewById(R.id.music_controls);

        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout.
            viewStub.setInflatedId(View.NO_ID);
            View mainControls = viewStub.inflate();

            if (mainControls == null)
            {
                mainControls = viewStub;
                mainControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);

        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);

        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }

        // recyclerView is used without null checks in several places, so the layout must contain
        // R.id.recycler.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1)
        {
            themeIndex = AppUtils.getThemeIndex(this);
        }

        // Restores track-info and menu state written by onSaveInstanceState. A saved title is
        // shown at once, before any service reports.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        boolean fromNotification = intent != null ? intent.getBooleanExtra("fromNotification", false) : false;
        // Example: a rotation gives a non-null state, so false. Opening from a notification also
        // gives false. Only a fresh launch from elsewhere gives true.
        autoPlayPending = (savedInstanceState == null) && !fromNotification;

        // When the manager is idle, expandable resources are loaded through it. A max age of 0 is
        // used while a track-info dialog is involved, and one day (24 * 60 * 60 * 1000 =
        // 86,400,000 ms) otherwise. Resources that need no expansion are built into the list at
        // once.
        if (!Audio604832_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.hasTrackResources(this, R.array.Audio604832_track_types, R.array.Audio604832_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                long refreshInterval = showingTrackInfo || (trackInfoItem != null) ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylist(refreshInterval);
            }
            else
            {
                Playlist.Builder nameBuilder = new Playlist.Builder(this);
                nameBuilder.name = "Audio604832/playlist_1044436_911592_604832";
                Playlist.Builder playlistBuilder =
                    nameBuilder.withTracks(this, R.array.Audio604832_track_files, R.array.Audio604832_track_titles,
                                           R.array.Audio604832_track_descriptions, R.array.Audio604832_track_types);
                playlistBuilder.source = Playlist.Source.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.id = getClass().getName();
                playlist = playlistBuilder.build();
                refreshList();
            }
        }
        else
        {
            // While the manager is still loading or expanding, its result will arrive as a
            // broadcast. Only a fresh launch recomputes the expand flags, and an expansion in
            // progress restarts the refresh animation, which is deferred if the menu does not
            // exist yet.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.hasTrackResources(this, R.array.Audio604832_track_types, R.array.Audio604832_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio604832_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdLoader.load(this, contentAdLayout);

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 selects the theme-derived tints until onToolbarSwatchReady supplies a palette tint.
        applyToolbarTint(-1);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio604832_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Before API 23 there is no runtime write-settings permission, so the check always passes.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button id. Dismissing the
     * dialog goes to the cancel listener instead.
     */
    private void showPermissionDialog(String text, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(text)
                  .setPositiveButton(android.R.string.ok, clickListener)
                  .setNegativeButton(android.R.string.cancel, clickListener)
                  .setOnCancelListener(cancelListener)
                  .create().show();
    }

    /**
     * Remembers the pending sound request, then asks the user to open the system write-settings
     * screen for this package. The result returns to onActivityResult with request code 50.
     * Cancel, dismiss or any other button clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestType, final int pendingItemIndex)
    {
        this.permissionRequestCode = requestType;
        this.pendingItemIndex = pendingItemIndex;
        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int button)
            {
                switch (button)
                {
                    case DialogInterface.BUTTON_POSITIVE:

                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.telderen.djfullbassnonstop2019"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:

                    default:

                        Audio604832.this.permissionRequestCode = -1;
                        Audio604832.this.pendingItemIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                Audio604832.this.permissionRequestCode = -1;
                Audio604832.this.pendingItemIndex = -1;
            }
        };

        showPermissionDialog(message, clickListener, cancelListener);
    }

    /**
     * Second step of setting a sound. Without storage permission, it shows a rationale dialog when
     * Android advises one, or requests the permission directly. The request code is the sound
     * type, so onRequestPermissionsResult can tell 1, 2 and 3 apart. With permission already
     * granted, it sets the sound at once and clears the pending request.
     */
    private void requestSoundPermissionAndSet(final int requestType, final int pendingItemIndex)
    {
        this.permissionRequestCode = requestType;
        this.pendingItemIndex = pendingItemIndex;
        int permissionResponse = ContextCompat.checkSelfPermission(this,
                 Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionResponse != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int button)
                    {
                        switch (button)
                        {
                            case DialogInterface.BUTTON_POSITIVE:

                                ActivityCompat.requestPermissions(Audio604832.this,
                                                                  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                                  Audio604832.this.permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:

                            default:

                                Audio604832.this.permissionRequestCode = -1;
                                Audio604832.this.pendingItemIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        Audio604832.this.permissionRequestCode = -1;
                        Audio604832.this.pendingItemIndex = -1;
                    }
                };

                showPermissionDialog(message, clickListener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(Audio604832.this,
                                                  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                  requestType);
            }
        }
        else
        {
            switch (requestType)
            {
                case 1:

                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:

                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:

                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            this.permissionRequestCode = -1;
            this.pendingItemIndex = -1;
        }
    }

    /**
     * Code 50 is the return from the write-settings screen. If the permission is now granted and a
     * request is still pending, the flow continues to the storage permission step. Otherwise the
     * pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:

                if (canWriteSettings())
                {
                    if ((permissionRequestCode != -1) && (pendingItemIndex != -1))
                    {
                        requestSoundPermissionAndSet(permissionRequestCode, pendingItemIndex);
                    }
                }
                else
                {
                    permissionRequestCode = -1;
                    pendingItemIndex = -1;
                }

                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * The manager picks the list up through setCurrentPlaylist, so it must be set before the
     * service starts. Save, load and expand all use the same file name.
     */
    private void savePlaylist()
    {
        Intent playlistIntent = new Intent("com.telderen.djfullbassnonstop2019.Audio604832.PlaylistManager.action.SAVE", null, this, Audio604832_PlaylistManager.class);
        playlistIntent.putExtra("com.telderen.djfullbassnonstop2019.PlaylistManager.extra.FILENAME", "Audio604832_playlist.json");
        Audio604832_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Asks the manager to load the saved list, passing the age limit. The outcome arrives as
     * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR on the manager's receiver.
     */
    private void loadPlaylist(long maxAgeMilliSecs)
    {
        Intent playlistIntent = new Intent("com.telderen.djfullbassnonstop2019.Audio604832.PlaylistManager.action.LOAD", null, this, Audio604832_PlaylistManager.class);
        playlistIntent.putExtra("com.telderen.djfullbassnonstop2019.PlaylistManager.extra.FILENAME", "Audio604832_playlist.json");
        playlistIntent.putExtra("com.telderen.djfullbassnonstop2019.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(playlistIntent);
    }

    /**
     * Seeds the manager with an empty list that carries this screen's name, id and current modes.
     * It then sends the four resource array ids and asks for a save after expansion. The intent
     * uses the application context, and the refresh animation runs until PLAYLIST_EXPANDED or an
     * expansion error arrives.
     */
    private void expandPlaylist()
    {
        Intent playlistIntent = new Intent("com.telderen.djfullbassnonstop2019.Audio604832.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio604832_PlaylistManager.class);
        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.name = "Audio604832/playlist_1044436_911592_604832";
        playlistBuilder.source = Playlist.Source.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.id = getClass().getName();
        Audio604832_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        playlistIntent.putExtra("com.telderen.djfullbassnonstop2019.PlaylistManager.extra.FILES_RES_ID", R.array.Audio604832_track_files);
        playlistIntent.putExtra("com.telderen.djfullbassnonstop2019.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio604832_track_titles);
        playlistIntent.putExtra("com.telderen.djfullbassnonstop2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio604832_track_descriptions);
        playlistIntent.putExtra("com.telderen.djfullbassnonstop2019.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio604832_track_types);
        playlistIntent.putExtra("com.telderen.djfullbassnonstop2019.PlaylistManager.extra.FILENAME", "Audio604832_playlist.json");
        playlistIntent.putExtra("com.telderen.djfullbassnonstop2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        startRefreshAnimation();
    }

    /**
     * Hands one track to SetRingtoneService as a ringtone, notification or alarm sound. External
     * storage must be mounted, the index must pass canPlayAt, live streams are refused, and a
     * ringtone is refused on a device without a phone radio. Each refusal shows its own toast.
     */
    private void setItemAsSound(int itemIndex, int type)
    {
        String cardState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(cardState))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.canPlayAt(itemIndex) ? playlist.itemAt(itemIndex) : null;

                if (item != null)
                {
                    if (item.streamInfo.isLive())
                    {
                        String message = getString(R.string.unable_to_set_live_stream, getTypeLabel(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent ringtoneServiceIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneServiceIntent.putExtra("com.telderen.djfullbassnonstop2019.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneServiceIntent.putExtra("com.telderen.djfullbassnonstop2019.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneServiceIntent.putExtra("com.telderen.djfullbassnonstop2019.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(ringtoneServiceIntent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String message = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles the control buttons. Previous and next go to the service when it plays this list.
     * Otherwise they move only the local current index and redraw the rows. The shuffle button
     * toggles between SEQUENTIAL and SHUFFLE. The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS
     * and back to OFF.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null) return;

        int viewId = v.getId();

        if (viewId == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(audioService.playAction(), null, this, audioService.getClass());
                // Play resumes from the local list's current index, or 0 without a list, and hands
                // the local list to the service first.
                playIntent.putExtra("com.telderen.djfullbassnonstop2019.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
                playIntent.putExtra("com.telderen.djfullbassnonstop2019.extra.PLAYER_TYPE", 0);
                startService(playIntent);
            }
        }
        else if (viewId == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.pauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (viewId == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.stopAction(), null, this, audioService.getClass()));
            }
        }
        else if (viewId == R.id.prev)
        {
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.prevAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.nextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle)
        {
            Playlist.PlaylistMode mode = getShuffleMode();

            if (mode == Playlist.PlaylistMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode)
            {
                case OFF:

                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:

                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:

                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Negative indexes are ignored. Any other tap starts that row through playTrack.
     */
    @Override
    public final void onItemClick(int index)
    {
        if (index < 0) return;

        playTrack(index);
    }

    /**
     * The group id encodes the action and the item id carries the row index, which
     * onContextItemSelected reads back. The track-info entry (group 6) is added only when the row
     * has an item, and the ringtone entry only on devices with a phone radio.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int itemIndex)
    {
        if ((playlist != null) && playlist.canPlayAt(itemIndex))
        {
            AudioItem item = playlist.itemAt(itemIndex);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasPhoneService())
            {
                menu.add(1, itemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed)
            {
                menu.add(2, itemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed)
            {
                menu.add(3, itemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed)
            {
                menu.add(4, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Routes context actions by group id. An item id of -1 goes to the base class. Groups 1 to 3
     * set sounds through the permission chain, 4 shares, 6 opens track info, 11 to 13 and 19 drive
     * the cache service, and 14 to 18 control playback of the row.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        final int itemIndex = menuItem.getItemId();

        if (itemIndex == -1)
        {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();

        switch (groupId)
        {
            case 1:

                // Setting a sound first needs the write-settings permission on API 23+. Only after
                // that is the storage permission checked and the sound set.
                if (ringtoneAllowed)
                {
                    if (!canWriteSettings())
                    {
                        requestWriteSettingsPermission(1, itemIndex);
                    }
                    else
                    {
                        requestSoundPermissionAndSet(1, itemIndex);
                    }
                }
                break;

            case 2:

                if (notificationAllowed)
                {
                    if (!canWriteSettings())
                    {
                        requestWriteSettingsPermission(2, itemIndex);
                    }
                    else
                    {
                        requestSoundPermissionAndSet(2, itemIndex);
                    }
                }
                break;

            case 3:

                if (alarmAllowed)
                {
                    if (!canWriteSettings())
                    {
                        requestWriteSettingsPermission(3, itemIndex);
                    }
                    else
                    {
                        requestSoundPermissionAndSet(3, itemIndex);
                    }
                }
                break;

            case 4:
            {
                if (shareAllowed)
                {
                    Intent intent = null;

                    if (playlist != null)
                    {
                        AudioItem item = playlist.itemAt(itemIndex);

                        if (item != null)
                        {
                            String trackText = formatTrackText(item);

                            // formatTrackText wraps its result in the listening_to string, so this
                            // fallback to the app title applies only if that string itself comes
                            // out empty.
                            if (trackText.length() == 0)
                            {
                                trackText = getString(R.string.listening_to, AppUtils.getAppTitle(this, themeIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            }

            case 6:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.itemAt(itemIndex);

                    if (item != null)
                    {
                        // Stores the row and shows progress dialog 3. Its onPrepareDialog starts
                        // the metadata task that finally swaps in dialog 2.
                        trackInfoItem = item;
                        showDialog(3);
                    }
                }
                break;
            }

            // Downloads a non-live stream and then plays it. The play PendingIntent carries the
            // index, playlist id, manager prefix, optional title, and a second PendingIntent that
            // reloads the saved list, so the service can rebuild it. Each PendingIntent gets its
            // own request code from RequestCodes.next().
            case 11:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.itemAt(itemIndex);

                    if ((item != null) && item.isStream() && !item.streamInfo.isLive())
                    {
                        int playIntentId = RequestCodes.next();
                        Playlist list = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.telderen.djfullbassnonstop2019.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.telderen.djfullbassnonstop2019.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra("com.telderen.djfullbassnonstop2019.extra.PLAYER_TYPE", 0);

                        if (list != null)
                        {
                            playIntent.putExtra("com.telderen.djfullbassnonstop2019.extra.PLAYLIST_ID", list.id);
                        }

                        playIntent.putExtra("com.telderen.djfullbassnonstop2019.extra.PLAYLIST_MANAGER_PREFIX", Audio604832_PlaylistManager.getPrefix());

                        if ((title != null) && !title.isEmpty())
                        {
                            playIntent.putExtra("com.telderen.djfullbassnonstop2019.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio604832_PlaylistManager.makeLoadIntent(this, "Audio604832_playlist.json");
                        playIntent.putExtra("com.telderen.djfullbassnonstop2019.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, playIntentId, playIntent, 0);

                        if (playPendingIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // With the cache service bound, download is called directly. Otherwise an
                        // explicit DOWNLOAD intent with AUTOPLAY starts the service with the same
                        // play PendingIntent.
                        if (cacheService != null)
                        {
                            cacheService.download(item.url, false, true, playPendingIntent);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.telderen.djfullbassnonstop2019.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                                               AudioCacheService.class);
                            downloadIntent.putExtra("com.telderen.djfullbassnonstop2019.extra.FROM_URI", item.url);
                            downloadIntent.putExtra("com.telderen.djfullbassnonstop2019.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.telderen.djfullbassnonstop2019.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }

            case 12:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.itemAt(itemIndex);

                    if ((item != null) && item.isStream() && !item.streamInfo.isLive())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(item.url);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.telderen.djfullbassnonstop2019.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                                               AudioCacheService.class);
                            downloadIntent.putExtra("com.telderen.djfullbassnonstop2019.extra.FROM_URI", item.url);
                            downloadIntent.putExtra("com.telderen.djfullbassnonstop2019.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }

            case 13:
            {
                // Cancelling needs the bound cache service. There is no intent fallback here.
                if ((playlist != null) && (cacheService != null))
                {
                    AudioItem item = playlist.itemAt(itemIndex);

                    if (item != null)
                    {
                        cacheService.cancelDownload(item.url);
                    }
                }
                break;
            }

            case 14:
            case 15:
            {
                playTrack(itemIndex);
                break;
            }

            case 16:
            {
                if ((audioService != null) && (playlist != null))
                {
                    // Pause (16) and stop (17) act only when the service plays this list and the
                    // row is its current track. Any other row is ignored.
                    boolean playing = playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);

                    if (playing)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoplay(false);

                        Intent pauseIntent = new Intent(audioService.pauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            }

            case 17:
            {
                if ((audioService != null) && (playlist != null))
                {
                    boolean playing = playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);

                    if (playing)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoplay(false);

                        Intent stopIntent = new Intent(audioService.stopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }

            case 18:
            {
                if ((audioService != null) && (playlist != null))
                {
                    boolean updated = false;
                    boolean playing = playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);

                    // Restart: the current track seeks to 0 and its stored cache value is reset.
                    // For any other row only the cached value is reset, and that needs the bound
                    // cache service. The rows are redrawn only if something was written.
                    if (playing)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoplay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) cacheService.setItemValue(playlist.uriAt(itemIndex), 0);
                        updated = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setItemValue(playlist.uriAt(itemIndex), 0);
                        updated = true;
                    }

                    if (updated)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.itemAt(itemIndex);

                    if (item != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.delete(item.url);
                        }
                        else
                        {
                            Intent deleteIntent = new Intent("com.telderen.djfullbassnonstop2019.AudioCache.action.DELETE", null, getApplicationContext(),
                                                             AudioCacheService.class);
                            deleteIntent.putExtra("com.telderen.djfullbassnonstop2019.extra.FROM_URI", item.url);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }

            // Unknown groups, including 5, go to the base class. Every handled group returns true.
            default:

                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Dialog 2 shows the gathered track info. Dialog 3 is an indeterminate progress dialog shown
     * while the metadata task runs.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:

                // Kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                                                    .setView(trackInfoView)
                                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                                    {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int button)
                                                        {
                                                            showingTrackInfo = false;
                                                        }
                                                    })
                                                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                                                    {
                                                        @Override
                                                        public void onCancel(DialogInterface dialogInterface)
                                                        {
                                                            showingTrackInfo = false;
                                                        }
                                                    })
                                                    .create();

            case 3:

                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running metadata task and removes dialog 3, so the next
                // showDialog(3) builds a fresh one. Nothing happens if no task is set.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;

            default:

                return super.onCreateDialog(id);
        }
    }

    /**
     * Share is pinned to the toolbar or removed. Refresh is kept only when the list is expandable,
     * and a refresh animation that was asked for earlier starts now that refreshMenuItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuAllowed)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean handled = false;

        switch (menuItem.getItemId())
        {
            // Always answers with the "no current track" toast.
            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;

            case R.id.share:

                String shareText = "";

                // Share text comes from the service's current title, skipping the no-track
                // placeholder, plus the url of a link item. Without a service track it comes from
                // the local current item. As a last resort the app title is used.
                if ((audioService != null) && audioService.hasTrack())
                {
                    String audioText = audioService.currentTitle();

                    if ((audioText != null) && (audioText.length() > 0) &&
                        !audioText.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, audioText);
                    }

                    AudioItem currentItem = audioService.currentItem();

                    if ((currentItem != null) && (currentItem.isLink()))
                    {
                        if (shareText.length() > 0) shareText += " ";
                        shareText += currentItem.url;
                    }
                }
                else if ((playlist != null) && (playlist.currentIndex() != -1))
                {
                    AudioItem currentItem = playlist.current();
                    shareText = formatTrackText(currentItem);
                }

                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, AppUtils.getAppTitle(this, themeIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.stop:

                if (audioService != null)
                {
                    startService(new Intent(audioService.stopAction(), null, this, audioService.getClass()));
                }

                handled = true;
                break;

            case R.id.shuffle_mode_off:

                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:

                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:

                // Repeat entries apply only when a playlist exists. Without one they fall through
                // to the base class.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:

                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:

                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.refresh:

                // The scroll position is stored before expanding, so refreshList can restore it
                // when PLAYLIST_EXPANDED rebuilds the list.
                savePosition();
                expandPlaylist();

                handled = true;
                break;
        }

        // Handled items return true. Anything else returns the base class's answer.
        if (!handled)
        {
            if (super.onOptionsItemSelected(menuItem))
            {
                return true;
            }
        }
        else
        {
            return true;
        }

        return false;
    }

    @Override
    protected void onDestroy()
    {
        // A running metadata task is cancelled with interruption, and the item and service
        // references are dropped before the base class tears down.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Stores the list position every time the screen loses the foreground.
        savePosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:

                // Each optional field (artist, album, year, trackInfoShoutcast, description) shows
                // its heading, divider and text only when non-empty, and hides all three
                // otherwise. The title falls back to the track_has_no_title string.
                if (showingTrackInfo && (trackInfoView != null))
                {
                    TextView textView = trackInfoView.findViewById(R.id.title_text);

                    if (textView != null)
                    {
                        String displayTitle = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                                              trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(displayTitle);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);

                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after the description text has
                                // been laid out. It restores trackInfoScrollY, which is 0 for a
                                // newly opened dialog.
                                scrollView.post(new Runnable()  { @Override public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }});
                            }
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }

                break;

            case 3:

                final AudioItem item = trackInfoItem;

                if (item != null)
                {
                    // Live streams fetch online metadata unless this url failed before. A null
                    // result is remembered in lastBadHtml. The break skips the empty-metadata
                    // fallback below, which runs only for a url that failed earlier.
                    if (item.streamInfo.isLive())
                    {
                        if (differsFromLastBadHtml(item.url))
                        {
                            trackInfoItem = item;
                            LoadTask.Callback onlineCallback = new LoadTask.Callback()
                            {
                                @Override
                                public void onResult(StreamMetadata metadata)
                                {
                                    if (metadata == null)
                                    {
                                        lastBadHtml = item.url;
                                    }

                                    showTrackInfo(item, metadata);
                                }
                            };

                            OnlineMetadataTask onlineMetadataTask = new OnlineMetadataTask(onlineCallback);
                            infoTask = onlineMetadataTask;
                            onlineMetadataTask.execute(new String[] { item.url });
                            break;
                        }

                        showTrackInfo(item, StreamMetadata.empty());
                    }
                    else
                    {
                        trackInfoItem = item;
                        LoadTask.Callback fileCallback = new LoadTask.Callback()
                        {
                            @Override
                            public void onResult(StreamMetadata metadata)
                            {
                                showTrackInfo(item, metadata);
                            }
                        };

                        // Asset items are opened from the APK assets, prefixed with the playlist
                        // folder when it is set. For example, folder "music" and url "a.mp3" give
                        // "music/a.mp3". Other items are read through FileMetadataTask.
                        if (item.isAsset())
                        {
                            AssetMetadataTask assetMetadataTask = new AssetMetadataTask(fileCallback);
                            infoTask = assetMetadataTask;

                            try
                            {
                                String fromUri = item.url;
                                String folder = playlist.folder;
                                String assetName = (folder != null) && !"".equals(folder) ?
                                                   folder + "/" + fromUri : fromUri;
                                assetMetadataTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetName) });
                            }
                            catch (IOException ioe)
                            {
                                // If the asset cannot be opened, the dialog still switches to
                                // track info, with empty metadata, posted to the handler.
                                ioe.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable() { @Override public void run()
                                    {
                                        showTrackInfo(item, StreamMetadata.empty());
                                    }});
                                }
                            }
                        }
                        else
                        {
                            FileMetadataTask fileMetadataTask = new FileMetadataTask(fileCallback);
                            infoTask = fileMetadataTask;
                            fileMetadataTask.execute(new String[] { item.url });
                        }
                    }
                }
                else
                {
                    if (handler != null)
                    {
                        // Without an item, the progress dialog is removed through the handler
                        // rather than from inside this prepare call.
                        handler.post(new Runnable() { @Override public void run()
                        {
                            removeDialog(3);
                        }});
                    }
                }
        }
    }

    /**
     * Ticks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * opens. Anything other than ONE_TRACK or ALL_TRACKS ticks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null)
        {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();

            if (shuffleSubMenu != null)
            {
                Playlist.PlaylistMode mode = getShuffleMode();
                MenuItem modeItem = shuffleSubMenu.findItem((mode == Playlist.PlaylistMode.SEQUENTIAL) ?
                                                             R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null)
        {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();

            if (repeatSubMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int modeResId;

                switch (repeatMode)
                {
                    case ONE_TRACK: modeResId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: modeResId = R.id.repeat_mode_all; break;
                    default: modeResId = R.id.repeat_mode_off; break;
                }

                MenuItem modeItem = repeatSubMenu.findItem(modeResId);

                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 are the sound types from requestSoundPermissionAndSet. A grant sets
        // the pending row as that sound, and a denial or an empty result does nothing.
        switch (requestCode)
        {
            case 1:

                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:

                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:

                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared on every path, including codes handled by the base class.
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Loads the ad into the same container used in onCreate.
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdLoader.load(this, contentAdLayout);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable lists are refreshed on return. An EXPANDED status expands again, a SAVED
        // status reloads with a one-day age limit, and any other status does nothing.
        if (playlistExpandable)
        {
            AdLoader.resume();

            PlaylistStatus status = Audio604832_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Only sets the flag. onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read only while dialog 2 is showing. Otherwise the last
        // stored trackInfoScrollY is not written.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Re-reads the player type, binds the playback service unless it is bound or binding, binds
     * the cache service, registers the three receivers once, and repaints the controls. Every step
     * here is undone in onStop.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The START action binds with BIND_AUTO_CREATE. serviceStarting stops a second bind before
        // onServiceConnected sets serviceBound.
        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;
            final Intent svcPlayIntent = new Intent("com.telderen.djfullbassnonstop2019.audio.action.START", null,
                                                    this, AudioService.class);
            svcPlayIntent.putExtra("com.telderen.djfullbassnonstop2019.extra.PLAYER_TYPE", 0);
            bindService(svcPlayIntent, serviceConnection, BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound)
        {
            // Holds the bindService result, so onStop unbinds only after a successful bind.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // Registered with LocalBroadcastManager, so only broadcasts sent inside this app
            // through the same manager arrive.
            final IntentFilter actionIntentFilter = new IntentFilter("com.telderen.djfullbassnonstop2019.broadcast.STATE_CHANGED");
            actionIntentFilter.addAction("com.telderen.djfullbassnonstop2019.broadcast.NOW_PLAYING_TEXT_CHANGED");
            actionIntentFilter.addAction("com.telderen.djfullbassnonstop2019.broadcast.POSITION_CHANGED");
            actionIntentFilter.addAction("com.telderen.djfullbassnonstop2019.broadcast.TRACK_CHANGED");
            actionIntentFilter.addAction("com.telderen.djfullbassnonstop2019.broadcast.ERROR");
            actionIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, actionIntentFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            final IntentFilter actionIntentFilter = new IntentFilter("com.telderen.djfullbassnonstop2019.SetRingtoneService.RINGTONE_SET");
            actionIntentFilter.addAction("com.telderen.djfullbassnonstop2019.SetRingtoneService.ERROR");
            actionIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, actionIntentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            final IntentFilter actionIntentFilter = new IntentFilter("com.telderen.djfullbassnonstop2019.Audio604832.PlaylistManager.broadcast.PLAYLIST_LOADED");
            actionIntentFilter.addAction("com.telderen.djfullbassnonstop2019.Audio604832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            actionIntentFilter.addAction("com.telderen.djfullbassnonstop2019.Audio604832.PlaylistManager.broadcast.PLAYLIST_SAVED");
            actionIntentFilter.addAction("com.telderen.djfullbassnonstop2019.Audio604832.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            actionIntentFilter.addAction("com.telderen.djfullbassnonstop2019.Audio604832.PlaylistManager.broadcast.ERROR");
            actionIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, actionIntentFilter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The list is saved only when it is expandable and the manager is not already saving or
        // expanding it, so two writes of the same file do not overlap.
        if (playlistExpandable && !Audio604832_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // The cache sync pass is cancelled with interruption. A new one starts on the next cache
        // service connection.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next onStart and the title updates look them up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A background of -1 keeps the controls' existing background. The tint is always passed on,
     * and -1 there means theme-derived tints.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int tint)
    {
        if (background != -1)
        {
            toolbarColor = background;
            LinearLayout mainControls = findViewById(R.id.music_controls);

            if (mainControls != null)
            {
                mainControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTint(tint);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Without the menu item yet, the request is only recorded in startProgressWhenReady and
     * carried out in onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any deferred start, so a menu built later does not start an animation that was
     * already cancelled.
     */
    void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    void refreshPlaylistView()
    {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * Resumes the blinking time display while this screen's list is paused in the service.
     */
    void startBlinking()
    {
        // The && order makes sure audioService is non-null before isPaused is called.
        if (isPlayingThisPlaylist() && audioService.isPaused() && (blinkTimer != null)) blinkTimer.start();
    }

    /**
     * Fills the track-info fields from an item and optional stream metadata. With real metadata,
     * the title gains two line breaks and the song title, and trackInfoShoutcast lists status,
     * listeners, peak, maximum and bitrate, one per line. Artist, album and year are always
     * emptied, so dialog 2 hides those rows.
     */
    private void setTrackInfo(AudioItem item, StreamMetadata metadata)
    {
        String shoutcastText;

        // The comparison with StreamMetadata.empty() is by reference, so only that exact instance,
        // or null, takes the plain-title branch.
        if ((metadata != null) && (metadata != StreamMetadata.empty()))
        {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.songTitle().length() > 0 ?
                             item.title + lineSeparator + lineSeparator + metadata.songTitle() : item.title;
            // A status of 0 is shown as offline and any other value as online.
            shoutcastText = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                          + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator
                          + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator
                          + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator
                          + getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from the metadata task callbacks and the asset error path. It clears the task
     * references at once, then on the handler removes progress dialog 3, fills the fields, resets
     * the scroll and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        infoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // The parent screen is reachable only when the theme checker reports the "material" theme
        // for this activity.
        return themeChecker.hasTheme(this, "material");
    }
}
