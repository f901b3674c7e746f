/*
 * Opens the info dialog of a track from context-menu group 6 and checks what it shows for live,
 * asset and file tracks. AsyncTask work is redirected into a list, so runTasks() decides when
 * lookups run and reports how many were queued. idle() then delivers their results on the main
 * looper. Live status comes from a local HttpServer or from closed ports, and tags come from
 * ShadowMediaMetadataRetriever entries registered before the lookup.
 */
package com.telderen.djfullbassnonstop2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/**
 * Track info as the user opens it from a track's context menu: the lookup task runs on the test
 * thread when the test says so, and its answer shows in dialog 2.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Lookups queued by the overridden executor, waiting until runTasks().
     */
    private final List<Runnable> tasks = new ArrayList<>();
    private Audio604832 screen;

    @Before
    public void startScreen() {
        AppHost host = new AppHost();
        screen = Robolectric.buildActivity(Audio604832.class).setup().get();
        host.run();
        // Set after the screen is set up, so only tasks started afterwards are held back.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
    }

    /** Puts the tracks into the screen's list as the playlist manager does after a load. */
    private void load(String type, String... urls) {
        // Only the first track has a description, and every track gets the same type.
        String[] titles = { "Radio", "Mix", "Set" };
        Audio604832_PlaylistManager.setCurrentPlaylist(new Playlist.Builder("test", "test")
                .setResources(urls, titles, new String[] { "On air", "", "" }, new String[] { type, type, type }).build());
        // Makes the screen pick up the new playlist as if the manager had just loaded it. idle()
        // delivers the broadcast.
        LocalBroadcastManager.getInstance(screen).sendBroadcast(
                new Intent("com.telderen.djfullbassnonstop2019.Audio604832.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens a track's info from its context menu. Robolectric prepares a dialog only when it creates
     * it (Android at every show), so the info dialog of an earlier request is removed first.
     */
    private void select(int index) {
        screen.removeDialog(2);
        RoboMenuItem item = new RoboMenuItem(index);
        // Group 6 opens track info. The item id is the track index.
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        idle();
    }

    /** Runs the lookup tasks started so far and returns how many there were. */
    private int runTasks() {
        // The count is taken before the tasks run, so a return of 0 shows the selection started no
        // lookup.
        int count = tasks.size();
        for (Runnable task : tasks) task.run();
        tasks.clear();
        idle();
        return count;
    }

    private static View view(int id) {
        // The latest dialog is the progress dialog while a lookup waits, and the info dialog once
        // results are delivered.
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private static String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Binds a free loopback port and closes it, so a request to the returned URL is refused.
     */
    private static String closedPortUrl() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"))) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/;stream";
        }
    }

    @Test
    public void liveTrackShowsTheSongAndListenersOfItsStatusPage() throws Exception {
        // Port 0 lets the system pick a free port, which the track URL then uses.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // As a SHOUTcast server, it sends the status page to browsers only and the stream to others
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            // The status page body is read as comma-separated fields. Here listeners 12, online 1,
            // peak 30, max 100, unique 9, bitrate 128, and everything after the sixth comma is the
            // song, with "&amp;" shown as "&". The request must carry a browser-like User-Agent to
            // get this page.
            byte[] page = (agent.startsWith("Mozilla") ? "<html><body>12,1,30,100,9,128,Artist - Song, Live &amp; Loud</body></html>"
                                                       : "ICY 200 OK").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            load("live", "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3");
            select(0);
            assertEquals(1, runTasks());
        } finally {
            // Stops the server even when an assertion fails, freeing its port.
            server.stop(0);
        }
        assertEquals("Radio\n\nArtist - Song, Live & Loud", text(R.id.title_text));
        assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 30\nMax listeners: 100\nBitrate: 128 kbps",
                     text(R.id.shoutcast_text));
    }

    @Test
    public void unreachableLiveTrackShowsThePlainInfoAndIsNotAskedAgain() throws Exception {
        String url = closedPortUrl();
        load("live", url, url);
        select(0);
        assertEquals(1, runTasks());
        // After the failed lookup, the dialog falls back to the track's title and description and
        // hides the status text.
        assertEquals("Radio", text(R.id.title_text));
        assertEquals("On air", text(R.id.description_text));
        assertEquals(View.GONE, view(R.id.shoutcast_text).getVisibility());

        select(1);
        // The second track has the same unreachable URL, and selecting it starts no new lookup.
        assertEquals(0, runTasks());
        assertEquals("Mix", text(R.id.title_text));
        assertEquals(View.GONE, view(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void cancellingTheLookupCancelsItsTask() throws Exception {
        load("live", closedPortUrl());
        select(0);
        // Before runTasks(), the latest dialog is the progress one.
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        idle();
        // Running the cancelled task must open no new dialog, and the progress dialog must stay
        // closed.
        runTasks();
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }

    @Test
    public void assetTrackShowsItsTags() throws Exception {
        // The screen opens its own descriptor: tags are keyed by the asset's place in the apk
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        // Registers the artist under the data source the screen builds for track2.wav, with the
        // asset's offset and length taken from openFd().
        try (AssetFileDescriptor asset = screen.getAssets().openFd("Audio604832/playlist_1044436_911592_604832/track2.wav")) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()),
                                                     MediaMetadataRetriever.METADATA_KEY_ARTIST, "DJ Bass");
        }
        // Track index 1 is the asset track2.wav.
        select(1);
        assertEquals(1, runTasks());
        assertEquals("Bass Line\n\nDJ Bass", text(R.id.title_text));
    }

    @Test
    public void fileTrackShowsItsTagsAndPlainInfoWithoutThem() {
        String tagged = "file:///tagged.mp3";
        // Four tags are joined with " - " below the title and a blank line, giving "Radio\n\nSong
        // - DJ - Hits - 2019".
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(tagged), MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(tagged), MediaMetadataRetriever.METADATA_KEY_ARTIST, "DJ");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(tagged), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Hits");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(tagged), MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        // Reading the third file throws. The second has no tags, so both should show only their
        // titles and hide the status text.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("file:///unreadable.mp3"), new IllegalArgumentException());
        load("stream", tagged, "file:///untagged.mp3", "file:///unreadable.mp3");

        select(0);
        runTasks();
        assertEquals("Radio\n\nSong - DJ - Hits - 2019", text(R.id.title_text));
        for (int index = 1; index < 3; ++index) {
            select(index);
            assertEquals(1, runTasks());
            assertEquals(index == 1 ? "Mix" : "Set", text(R.id.title_text));
            assertEquals(View.GONE, view(R.id.shoutcast_text).getVisibility());
        }
    }
}
