/*
 * Plays tracks as a started and bound service. Commands arrive through onStartCommand. A PLAY for
 * a list other than the one held is parked in pendingPlaylistId and pendingIndex while the list's
 * load intent is fired. The static load and expand hooks later give the loaded list to the running
 * instance on the main thread. play prepares each track asynchronously: onPrepared starts it,
 * onCompletion chooses what follows, and setup errors and player errors both end in fail. Each
 * state change is copied into the held playlist's playerState and broadcast as STATE_CHANGED.
 */
package com.telderen.djfullbassnonstop2019;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of the playlist a screen hands it, one MediaPlayer per track, and reports its
 * state through local broadcasts. Bundled tracks are opened from the playlist's asset folder,
 * streams from their URL.
 */
public class AudioService extends Service
    implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    /**
     * Stopped is the initial state and the state after stop, fail or the end of the list.
     * Preparing lasts from setDataSource until onPrepared.
     */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "com.telderen.djfullbassnonstop2019.audio.action.";
    private static final String BROADCAST_PREFIX = "com.telderen.djfullbassnonstop2019.broadcast.";
    private static final String EXTRA_PREFIX = "com.telderen.djfullbassnonstop2019.extra.";

    // The running service, so the playlist managers can reach it
    private static volatile AudioService runningService;

    /**
     * Read only by setAutoplay, so it must be set before setAutoplay(true) is called.
     */
    public int startIndex;

    /**
     * Tied to the main looper, so deliver can move work from a playlist manager's thread onto the
     * thread that runs onStartCommand.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;
    // A play request that waits for its playlist to be loaded
    private String pendingPlaylistId;
    /**
     * Only meaningful while pendingPlaylistId is non-null. It is -1 when the PLAY intent had no
     * TRACK_INDEX.
     */
    private int pendingIndex;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        runningService = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this instance.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public void onDestroy() {
        // Cleared first, so deliver stops posting to this instance.
        runningService = null;
        releasePlayer();
        super.onDestroy();
    }

    /**
     * Loading and expanding a list are handled alike, and either one may complete a waiting play
     * request.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        deliver(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        deliver(playlist);
    }

    /**
     * Called on a playlist manager's thread: the service takes the list on the main thread when a
     * play request waits for it and it holds the requested track.
     */
    private static void deliver(final Playlist loaded) {
        // The volatile field is read once into a local, because onDestroy can clear it between the
        // null check and the post.
        final AudioService service = runningService;

        if ((service != null) && (loaded != null)) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // This check runs on the main thread, where onStartCommand writes the pending
                    // fields, so the two can't interleave. A list with another id, or one that
                    // can't play the index yet, is ignored, and a later load or expand may still
                    // satisfy the request.
                    if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId) && loaded.canPlayAt(service.pendingIndex)) {
                        // Cleared before play, so a later expand of the same list doesn't restart
                        // the track.
                        service.pendingPlaylistId = null;
                        service.setPlaylist(loaded);
                        service.play(service.pendingIndex);
                    }
                }
            });
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action, so only START_NOT_STICKY is returned.
        String action = (intent != null) ? intent.getAction() : null;

        if (playAction().equals(action)) {
            // -1 means no index was given: a paused track resumes, or else the list's current
            // track plays.
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");

            // Applies only when the caller gives both an id and a load intent and no list, or a
            // different list, is held. Otherwise PLAY acts on the current list.
            if ((playlistId != null) && (loadIntent != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
                // Another screen's list: it is loaded from its file first
                pendingPlaylistId = playlistId;
                pendingIndex = index;

                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent drops the request, and nothing plays.
                    pendingPlaylistId = null;
                }
            } else if ((state == PlayerState.Paused) && ((index == -1) || playlist.isCurrentIndex(index))) {
                // A PLAY for the paused track continues from its position instead of restarting
                // it.
                resume();
            } else {
                // Example: with no index and current index 2, track 2 plays. With no playlist, -1
                // reaches play, which finds no item and returns.
                play((index == -1) && (playlist != null) ? playlist.currentIndex() : index);
            }
        } else if (pauseAction().equals(action)) {
            pause();
        } else if (stopAction().equals(action)) {
            stop();
        } else if (prevAction().equals(action)) {
            if (playlist != null) {
                playlist.previous();
                // Plays the track at whatever index previous leaves current.
                play(playlist.currentIndex());
            }
        } else if (nextAction().equals(action)) {
            // NEXT plays only when advance reports a next track. Otherwise playback is left as it
            // is.
            if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.currentIndex());
            }
        }

        // START_NOT_STICKY: the system doesn't recreate the service after its process is killed.
        return START_NOT_STICKY;
    }

    public String playAction() {
        // Senders must build the same strings for onStartCommand to match them.
        return ACTION_PREFIX + "PLAY";
    }

    public String pauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String stopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String prevAction() {
        return ACTION_PREFIX + "PREV";
    }

    public String nextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;

        // The new list learns the state at once, since setState only updates the list held at that
        // moment.
        if (playlist != null) playlist.playerState = state;
    }

    /**
     * With autoplay on, the list starts playing at startIndex.
     */
    public void setAutoplay(boolean autoplay) {
        // Does nothing when autoplay is off or no list is set.
        if (autoplay && (playlist != null)) play(startIndex);
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    /**
     * Preparing or playing a track.
     */
    public boolean isActive() {
        return (state == PlayerState.Preparing) || (state == PlayerState.Playing);
    }

    public boolean isStreaming() {
        return (currentItem != null) && currentItem.isStream();
    }

    /**
     * A track is loaded: preparing, playing or paused.
     */
    public boolean hasTrack() {
        return player != null;
    }

    public AudioItem currentItem() {
        return currentItem;
    }

    public String currentTitle() {
        return (currentItem != null) ? currentItem.title : getString(R.string.no_track);
    }

    /**
     * The position in milliseconds, or -1 before the track is prepared.
     */
    public int position() {
        // Only Playing and Paused count as prepared, so Preparing and Stopped return -1.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * The track's length in milliseconds, or -1 before it is prepared.
     */
    public int duration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            // The broadcast carries the requested position and is sent as soon as the seek is
            // issued, not when it completes.
            broadcastManager.sendBroadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED")
                                           .putExtra(EXTRA_PREFIX + "SEEK_POSITION", position));
        }
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return (playlist != null) ? playlist.mode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Ignored without a list. The mode lives on the playlist, so a new list brings its own.
        if (playlist != null) playlist.repeatMode = repeatMode;
    }

    private boolean isPrepared() {
        return (state == PlayerState.Playing) || (state == PlayerState.Paused);
    }

    private void play(int index) {
        AudioItem item = (playlist != null) ? playlist.itemAt(index) : null;

        // With no item at the index, or no list, the current playback is left untouched.
        if (item == null) return;

        // The previous track's player is released before a new one is made for this track.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset paths are relative to the playlist's folder when it has one: folder
                // "mixes" and url "a.mp3" open "mixes/a.mp3". An empty or null folder uses the url
                // as it is.
                AssetFileDescriptor descriptor = getAssets().openFd((folder != null) && !folder.isEmpty() ? folder + "/" + item.url : item.url);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // MediaPlayer lets the caller close the descriptor once setDataSource returns.
                descriptor.close();
            } else {
                player.setDataSource(item.url);
            }

            // Preparing and the two broadcasts go out before prepareAsync, so listeners see the
            // new track while it loads.
            setState(PlayerState.Preparing);
            broadcastManager.sendBroadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
            broadcastManager.sendBroadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
                                           .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", item.title));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Any failure while setting the source stops playback and broadcasts ERROR naming the
            // track.
            fail();
        }
    }

    private void resume() {
        // The state guards let PAUSE and resume arrive in any state without touching the player.
        if (state == PlayerState.Paused) {
            player.start();
            setState(PlayerState.Playing);
        }
    }

    private void pause() {
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        // With currentItem cleared, currentTitle falls back to no_track and isStreaming is false.
        currentItem = null;
        setState(PlayerState.Stopped);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // A prepared player starts at once, so no state means prepared but waiting.
        mediaPlayer.start();
        setState(PlayerState.Playing);
    }

    /**
     * One track repeats it; otherwise the list goes on in play order, and past the last track only
     * when all tracks repeat.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The ONE_TRACK branch is only reached with a list, since getRepeatMode returns OFF when
        // there is none.
        if (getRepeatMode() == Playlist.RepeatMode.ONE_TRACK) {
            play(playlist.currentIndex());
        } else if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            play(playlist.currentIndex());
        } else {
            // No next track: the player is released and the state becomes Stopped.
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer doesn't also call
        // onCompletion.
        return true;
    }

    private void fail() {
        // The title is read before stop clears currentItem. An empty title is used when nothing
        // was loaded.
        String title = (currentItem != null) ? currentItem.title : "";
        stop();
        broadcastManager.sendBroadcast(new Intent(BROADCAST_PREFIX + "ERROR")
                                       .putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.unable_to_play_track, title)));
    }

    private void setState(PlayerState newState) {
        // Every call broadcasts, even one setting the same state again.
        state = newState;

        if (playlist != null) playlist.playerState = newState;

        broadcastManager.sendBroadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED")
                                       .putExtra(EXTRA_PREFIX + "STATE", newState.name()));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            // Nulled so that hasTrack turns false and a second release is skipped.
            player = null;
        }
    }
}
