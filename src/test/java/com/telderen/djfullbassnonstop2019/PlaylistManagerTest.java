/*
 * Runs each case against three playlist manager services that share extra keys but differ in
 * action prefix and static accessors. setUp clears every manager's static current playlist and
 * registers one local receiver for all five broadcast names under all three prefixes. run() then
 * starts an intent through AppHost and turns the broadcasts it caused into a short text such as
 * "PLAYLIST_NOT_LOADED:NOT_FOUND". Tests that write the playlist file delete it at the end of each
 * manager's pass, so the next manager starts without a saved file.
 */
package com.telderen.djfullbassnonstop2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The three playlist managers, each started by intent as the host does: every case runs on all
 * three, since each keeps its own flow, prefix and broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * All three managers read the same extra keys, so one prefix builds every extra and every
     * status read back from a broadcast.
     */
    private static final String EXTRA = "com.telderen.djfullbassnonstop2019.PlaylistManager.extra.";
    /**
     * Sent as FILENAME on every intent built by intent(). The tests reach the written file through
     * getFileStreamPath, which points into the app's private files folder.
     */
    private static final String FILE = "test_playlist.json";

    /** One manager: its class, action prefix and static getters. */
    private abstract static class Manager {
        final Class<? extends Service> type;
        final String prefix;

        Manager(Class<? extends Service> type, String prefix) {
            this.type = type;
            this.prefix = prefix;
        }

        abstract PlaylistStatus status(ContextWrapper context);
        abstract Playlist current();
        abstract void setCurrent(Playlist playlist);
    }

    /**
     * Each anonymous subclass forwards to one manager's static methods and passes that manager's
     * action prefix to the constructor.
     */
    private final Manager[] managers = {
        new Manager(Audio604832_PlaylistManager.class, Audio604832_PlaylistManager.getPrefix()) {
            PlaylistStatus status(ContextWrapper c) { return Audio604832_PlaylistManager.getStatus(c); }
            Playlist current() { return Audio604832_PlaylistManager.getCurrentPlaylist(); }
            void setCurrent(Playlist p) { Audio604832_PlaylistManager.setCurrentPlaylist(p); }
        },
        new Manager(Audio604824_PlaylistManager.class, Audio604824_PlaylistManager.getActionPrefix()) {
            PlaylistStatus status(ContextWrapper c) { return Audio604824_PlaylistManager.readStatus(c); }
            Playlist current() { return Audio604824_PlaylistManager.getCurrentPlaylist(); }
            void setCurrent(Playlist p) { Audio604824_PlaylistManager.setCurrentPlaylist(p); }
        },
        new Manager(Audio604826_PlaylistManager.class, Audio604826_PlaylistManager.getActionPrefix()) {
            PlaylistStatus status(ContextWrapper c) { return Audio604826_PlaylistManager.readStatus(c); }
            Playlist current() { return Audio604826_PlaylistManager.getCurrentPlaylist(); }
            void setCurrent(Playlist p) { Audio604826_PlaylistManager.setCurrentPlaylist(p); }
        },
    };

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver registered in setUp. run() clears it first, so after a run it holds
     * only that intent's broadcasts, and tests may read broadcasts.get(0) directly.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
        IntentFilter filter = new IntentFilter();
        for (Manager manager : managers) {
            // The current playlists are static and outlive a test. Without this reset, a playlist
            // left by an earlier case would hide the ERROR_EXPANDING expected when no playlist is
            // set.
            manager.setCurrent(null);
            // One filter collects 15 actions: five names under each of the three prefixes.
            for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
                filter.addAction(manager.prefix + "broadcast." + name);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Builds an explicit intent for the manager's class with action "<prefix>action.<name>".
     * Callers can override FILENAME afterwards, because a later putExtra replaces the earlier
     * value.
     */
    private Intent intent(Manager manager, String action) {
        return new Intent(manager.prefix + "action." + action, null, app, manager.type).putExtra(EXTRA + "FILENAME", FILE);
    }

    /**
     * Every manager is fed the Audio604832 resource arrays. SAVE_AFTER_EXPANDING makes one run
     * send both EXPANDED and SAVED.
     */
    private Intent expandIntent(Manager manager) {
        return intent(manager, "EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio604832_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio604832_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio604832_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio604832_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Runs the intent and returns the names of the broadcasts it sent, with their status. */
    private String run(Manager manager, Intent intent) {
        // Dropping earlier broadcasts keeps each result limited to this intent.
        broadcasts.clear();
        host.start(intent);
        StringBuilder sent = new StringBuilder();
        for (Intent broadcast : broadcasts) {
            String action = broadcast.getAction();
            // Keeps only the text after the last dot, so "<prefix>broadcast.ERROR" becomes
            // "ERROR". A space goes before every name except the first.
            sent.append(sent.length() > 0 ? " " : "").append(action.substring(action.lastIndexOf('.') + 1));
            // Adds the status only when the broadcast carries one. For example, a stale load reads
            // "PLAYLIST_NOT_LOADED:STALE".
            if (broadcast.hasExtra(EXTRA + "STATUS")) sent.append(':').append(broadcast.getStringExtra(EXTRA + "STATUS"));
        }
        return sent.toString();
    }

    private void expandAndSave(Manager manager) {
        // Expansion needs a current playlist to fill, as expandAndSaveFailWithoutAPlaylistOrAName
        // shows. The id "list-id" is the one the audio service and the load tests expect.
        manager.setCurrent(new Playlist.Builder("list-id", "Audio604832/playlist_1044436_911592_604832").build());
        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", run(manager, expandIntent(manager)));
    }

    @Test
    public void expandBuildsTheTracksFromTheArraysAndSavesThem() {
        // Every data source reports a 10000 ms track with no preparation delay, so the audio
        // service can prepare whatever track it is given.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        AudioService service = host.service(AudioService.class);
        for (Manager manager : managers) {
            // The audio service waits for track 2 of this list, which only the expansion holds
            service.setPlaylist(null);
            // Calls onStartCommand directly with flags 0 and start id 1. The pending intent wraps
            // this manager's LOAD intent for the same file.
            service.onStartCommand(new Intent(service.playAction()).putExtra("com.telderen.djfullbassnonstop2019.extra.TRACK_INDEX", 1)
                    .putExtra("com.telderen.djfullbassnonstop2019.extra.PLAYLIST_ID", "list-id")
                    .putExtra("com.telderen.djfullbassnonstop2019.extra.PLAYLIST_LOAD_INTENT",
                              PendingIntent.getService(app, 0, intent(manager, "LOAD"), PendingIntent.FLAG_IMMUTABLE)), 0, 1);
            expandAndSave(manager);
            // The title can only appear once the service has picked up the saved expansion after
            // expandAndSave.
            assertEquals("Bass Line", service.currentTitle());
            Playlist expanded = manager.current();
            // The three tracks come from the arrays, while the id stays the one given to the
            // builder.
            assertEquals(3, expanded.size());
            assertEquals("list-id", expanded.id);
            assertEquals("Bass Line", expanded.itemAt(1).title);
            assertTrue(expanded.itemAt(1).isAsset());
            assertEquals(PlaylistStatus.SAVED, manager.status(app));
            // Checks that the file was written, and removes it so the next manager's pass starts
            // without it.
            assertTrue(app.getFileStreamPath(FILE).delete());
        }
    }

    @Test
    public void loadOfAFreshFileBroadcastsItsId() {
        for (Manager manager : managers) {
            expandAndSave(manager);
            // Clears the in-memory playlist so the load has to read the file just saved.
            manager.setCurrent(null);
            assertEquals("PLAYLIST_LOADED", run(manager, intent(manager, "LOAD")));
            assertEquals("list-id", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(3, manager.current().size());
            // A successful save leaves SAVED, and a successful load of a recent file leaves FRESH.
            assertEquals(PlaylistStatus.FRESH, manager.status(app));
            assertTrue(app.getFileStreamPath(FILE).delete());
        }
    }

    @Test
    public void loadReportsStaleMissingDamagedAndUnnamedFiles() throws Exception {
        for (Manager manager : managers) {
            // No file exists yet in this pass, so the load reports NOT_FOUND.
            assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND", run(manager, intent(manager, "LOAD")));

            expandAndSave(manager);
            File file = app.getFileStreamPath(FILE);
            String json = new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
            // Moves the stored timestamp back 2 × 86400000 = 172800000 ms (two days). The test
            // expects this to exceed the default maximum age and give STALE.
            write(file, json.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + (System.currentTimeMillis() - 2 * 86400000L)));
            assertEquals("PLAYLIST_NOT_LOADED:STALE", run(manager, intent(manager, "LOAD")));
            // A max age of 0 takes a playlist of any age
            assertEquals("PLAYLIST_LOADED", run(manager, intent(manager, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L)));

            // Unparseable content gives NOT_LOADED with ERROR_LOADING. An empty file name instead
            // sends the ERROR broadcast with the same status.
            write(file, "{ not json");
            assertEquals("PLAYLIST_NOT_LOADED:ERROR_LOADING", run(manager, intent(manager, "LOAD")));
            assertEquals("ERROR:ERROR_LOADING", run(manager, intent(manager, "LOAD").putExtra(EXTRA + "FILENAME", "")));
            assertTrue(file.delete());
        }
    }

    /**
     * Replaces the whole file with the text as UTF-8. try-with-resources closes the stream even
     * when the write fails.
     */
    private static void write(File file, String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    @Test
    public void expandAndSaveFailWithoutAPlaylistOrAName() {
        for (Manager manager : managers) {
            // setUp left no playlist, so expansion fails and leaves none behind.
            assertEquals("ERROR:ERROR_EXPANDING", run(manager, expandIntent(manager)));
            assertNull(manager.current());
            assertEquals("ERROR:ERROR_SAVING", run(manager, intent(manager, "SAVE")));
            manager.setCurrent(new Playlist.Builder("list-id", "name").build());
            // With a playlist set, an empty file name still fails, while the default name from
            // intent() succeeds.
            assertEquals("ERROR:ERROR_SAVING", run(manager, intent(manager, "SAVE").putExtra(EXTRA + "FILENAME", "")));
            assertEquals("PLAYLIST_SAVED", run(manager, intent(manager, "SAVE")));
            assertEquals(PlaylistStatus.SAVED, manager.status(app));
        }
    }

    @Test
    public void cancelStopsLaterLoadsAndExpansions() {
        for (Manager manager : managers) {
            manager.setCurrent(new Playlist.Builder("list-id", "name").build());
            // The cancel goes straight to the service instance held by the host rather than
            // through run(), so no broadcasts are expected from it.
            host.service(manager.type).onStartCommand(intent(manager, "CANCEL"), 0, 1);
            assertEquals("ERROR:CANCELLED_LOADING", run(manager, intent(manager, "LOAD")));
            assertEquals("ERROR:CANCELLED_EXPANDING", run(manager, expandIntent(manager)));
            // The cancelled expansion leaves the playlist in place. It still has zero tracks,
            // because the builder gave it no resources.
            assertNotNull(manager.current());
            assertEquals(0, manager.current().size());
        }
    }
}
