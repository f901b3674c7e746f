/*
 * Drives AudioCacheService end to end under Robolectric against an HTTP server on a free loopback
 * port. AppHost creates the services and runs the intents they start. A local receiver records
 * every DOWNLOADED, DELETED and ERROR broadcast in seen, and broadcasts() filters them by name.
 * AsyncTasks run inline, so index loads and saves finish inside host.run(). For /slow.mp3, two
 * latches hold the download mid-body while the test thread sends a cancel.
 */
package com.telderen.djfullbassnonstop2019;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The audio cache service with its downloader, saver, loader and updater, against a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix shared by the cache service's actions, broadcasts and extras in the intents below.
     */
    private static final String PREFIX = "com.telderen.djfullbassnonstop2019.";
    /**
     * 20000 bytes that cycle through all 256 byte values, because the cast wraps, so a truncated
     * or shifted copy fails the byte comparison.
     */
    private static final byte[] BODY = new byte[20000];

    static {
        for (int i = 0; i < BODY.length; ++i)
            BODY[i] = (byte) i;
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> seen = new ArrayList<>();
    /**
     * Counted down by the server once /slow.mp3 has flushed its first 1000 bytes.
     */
    private final CountDownLatch midBody = new CountDownLatch(1);
    /**
     * Holds /slow.mp3 mid-body until the test counts it down; tearDown also counts it down, so no
     * blocked handler outlives the test.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Accept header of the latest request; it is volatile because the server thread writes it and
     * the test thread reads it.
     */
    private volatile String accept;
    private HttpServer server;
    private AppHost host;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        // Reports external storage as mounted to the code under test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Runs each AsyncTask's background work on the calling thread, so the looper idling in
        // host.run() delivers its result without waiting on another thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system choose a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        // A new AppHost clears the shared LocalBroadcastManager, so receivers from earlier tests
        // do not see this test's broadcasts.
        host = new AppHost();
        cache = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADED", "DELETED", "ERROR"})
            filter.addAction(PREFIX + "AudioCache.broadcast." + name);
        // Lets broadcasts that carry CATEGORY_DEFAULT match as well; an intent without categories
        // matches either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Frees a /slow.mp3 handler still blocked on the latch, before the server stops.
        release.countDown();
        server.stop(0);
        // Drops the a.dat and b.dat indexes that AudioCacheService keeps in static state, so the
        // next test starts without them.
        for (String name : new String[] {"a.dat", "b.dat"})
            AudioCacheService.putCacheMap(name, null);
    }

    /**
     * /missing.mp3 fails with 500, /page.mp3 is a web page, /slow.mp3 stops after 1000 bytes until
     * released.
     */
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // Recorded before any branch, so the failing paths also report what the client asked for.
        accept = exchange.getRequestHeaders().getFirst("Accept");
        if (path.equals("/missing.mp3")) {
            // A length of -1 sends no body, so the client sees a bare 500 status.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
            return;
        }
        // /page.mp3 answers 200 with an HTML content type, which the download must reject; every
        // other path is served as audio/mpeg.
        exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
        // The full 20000-byte length is announced even for /slow.mp3, which then pauses partway
        // through.
        exchange.sendResponseHeaders(200, BODY.length);
        OutputStream out = exchange.getResponseBody();
        int sent = 0;
        if (path.equals("/slow.mp3")) {
            // sent becomes 1000, so the write after the wait sends only the remaining 19000 bytes.
            out.write(BODY, 0, sent = 1000);
            // Flushed so the first 1000 bytes reach the client before midBody is counted down and
            // the handler blocks.
            out.flush();
            midBody.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set and then sends the rest.
                Thread.currentThread().interrupt();
            }
        }
        out.write(BODY, sent, BODY.length - sent);
        exchange.close();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Builds an explicit intent for AudioCacheService from an action suffix and a source URL;
     * SAVE_CACHE passes a null URL.
     */
    private Intent cacheIntent(String action, String fromUri) {
        return new Intent(PREFIX + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.FROM_URI", fromUri);
    }

    /**
     * Matches by action suffix and keeps the order in which the broadcasts arrived.
     */
    private List<Intent> broadcasts(String name) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : seen)
            if (intent.getAction().endsWith(".broadcast." + name))
                found.add(intent);
        return found;
    }

    @Test
    public void downloadIntentStoresTheFileAndDeleteIntentRemovesIt() throws IOException {
        String url = url("/track.mp3");
        // host.start runs the intent directly; host.run then handles what it started, such as the
        // downloader's intent, and delivers the broadcasts.
        host.start(cacheIntent("DOWNLOAD", url));
        host.run();
        List<Intent> downloaded = broadcasts("DOWNLOADED");
        assertEquals(1, downloaded.size());
        // The DOWNLOADED broadcast names the stored file in TO_PATH, and that file's bytes must
        // equal BODY exactly.
        File file = new File(downloaded.get(0).getStringExtra(PREFIX + "extra.TO_PATH"));
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        assertEquals("audio/*", accept);
        assertTrue(cache.isDownloaded(url));
        // already in the cache: nothing is fetched, so the download notification goes again
        host.start(cacheIntent("DOWNLOAD", url));
        assertTrue(shadowOf(cache).isForegroundStopped());

        host.start(cacheIntent("DELETE", url));
        host.run();
        assertEquals(1, broadcasts("DELETED").size());
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(url));
        // After the delete, the item returns to READY instead of disappearing, so getItem still
        // finds it.
        assertEquals(CacheItem.CacheState.READY, cache.getItem(url).state);
    }

    @Test
    public void cancelReachesTheRunningDownload() throws Exception {
        String url = url("/slow.mp3");
        // download() only queues a started intent for FileDownloader; the test takes that intent
        // off the queue instead of letting host.run() handle it.
        cache.download(url);
        FileDownloader downloader = host.service(FileDownloader.class);
        Intent request = shadowOf(app).getNextStartedService();
        // Android runs the download on the service's worker while the cancel arrives on the main thread
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        // Waits until the server has sent 1000 bytes, so the cancel lands mid-transfer; the
        // 10-second bound keeps a hang from stalling the test.
        assertTrue(midBody.await(10, TimeUnit.SECONDS));
        // The cancel is itself a started intent for the downloader, and it is handed to
        // onStartCommand on this thread.
        cache.cancelDownload(url);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Only now does the server send the rest, so the worker can finish its read and end the
        // download.
        release.countDown();
        worker.join();
        // Delivers what the worker started or broadcast, so the cache records the outcome.
        host.run();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(url).state);
        // A cancelled download leaves no partial file at the item's path.
        assertFalse(new File(cache.getPath(url)).exists());
    }

    @Test
    public void serverErrorAndWebPageEndInErrorWithMessage() {
        // Both the 500 status and the HTML content type end in ERROR with no file left behind.
        for (String path : new String[] {"/missing.mp3", "/page.mp3"}) {
            String url = url(path);
            cache.download(url);
            host.run();
            assertEquals(CacheItem.CacheState.ERROR, cache.getItem(url).state);
            assertFalse(new File(cache.getPath(url)).exists());
        }
        List<Intent> errors = broadcasts("ERROR");
        assertEquals(2, errors.size());
        // The FILE extra of each ERROR broadcast names the cause: first the status code, then the
        // content type.
        assertTrue(errors.get(0).getStringExtra(PREFIX + "extra.FILE").contains("500"));
        assertTrue(errors.get(1).getStringExtra(PREFIX + "extra.FILE").contains("text/html"));

        // a download that fails after the index was switched is no longer pending
        cache.switchCacheFile("a.dat");
        cache.download(url("/missing.mp3"));
        // The index switches before host.run() lets the download fail, so the failure arrives for
        // a.dat while b.dat is current.
        cache.switchCacheFile("b.dat");
        host.run();
        // The foreground state is dropped even though the failed download belongs to an index that
        // is no longer current.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void savedIndexIsMergedIntoTheScreensIndexAndDeleted() {
        String url = url("/track.mp3");
        // Marks the track as downloaded in the current index, which SAVE_CACHE then writes to
        // audio_cache.dat.
        cache.setDownloaded(url, true);
        host.start(cacheIntent("SAVE_CACHE", null).putExtra(PREFIX + "extra.FILENAME", "audio_cache.dat"));
        host.run();
        // as the screen does once bound; the screen's own index starts empty
        cache.loadAndMerge("audio_cache.dat");
        // Switching to a.dat gives an empty index; the merged entry appears only after host.run()
        // has carried out the queued load.
        cache.switchCacheFile("a.dat");
        assertFalse(cache.isDownloaded(url));
        host.run();
        assertTrue(cache.isDownloaded(url));
        // After the merge, the saved file is deleted and a notfound_ flag for it is stored in the
        // service's preferences.
        assertFalse(app.getFileStreamPath("audio_cache.dat").exists());
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_audio_cache.dat", false));
    }

    @Test
    public void downloadQueuedForAnotherIndexIsWrittenThere() {
        String url = url("/track.mp3");
        cache.switchCacheFile("a.dat");
        // The download is queued while a.dat is current and finishes after the switch to b.dat.
        cache.download(url);
        cache.switchCacheFile("b.dat");
        host.run();
        assertEquals(url, broadcasts("DOWNLOADED").get(0).getStringExtra(PREFIX + "extra.FROM_URI"));
        // The DOWNLOADED broadcast still arrives, but b.dat does not list the track.
        assertFalse(cache.isDownloaded(url));
        // after a restart a.dat is read from its file
        AudioCacheService.putCacheMap("a.dat", null);
        cache.switchCacheFile("a.dat");
        host.run();
        // Reading a.dat back from its file shows the track, and the downloaded file is still
        // there.
        assertTrue(cache.isDownloaded(url));
        assertTrue(new File(cache.getPath(url)).exists());
    }
}
