package com.telderen.djfullbassnonstop2019;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to the file TO_PATH with HttpURLConnection, sending ACCEPT_HEADER, one intent
 * at a time on the worker thread. A response that is not 200 OK, or whose type is one of
 * UNACCEPTABLE_MIME_TYPES, is refused. Without OVERWRITE an existing file counts as downloaded.
 * Broadcasts DOWNLOADING, PROGRESS with PROGRESS_BYTES and TOTAL_BYTES, then DOWNLOADED, CANCELLED
 * or ERROR with ERROR_MESSAGE, each carrying the request's extras (FROM_URI, TO_PATH,
 * AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT). A file left unfinished is deleted.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.telderen.djfullbassnonstop2019.extra.";
    private static final String ACTION_CANCEL = "com.telderen.djfullbassnonstop2019.FileDownloader.action.CANCEL";

    /**
     * The TIMESTAMP of the latest CANCEL of each source. A download of the source requested up to
     * that time is cancelled, whether it is running or still queued. Written on the main thread,
     * read on the worker.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here rather than in onHandleIntent, because a cancel queued there would only run
        // after the download it targets has finished.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0L));
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
        return (cancelTime != null) && (cancelTime >= request.getLongExtra(EXTRA + "TIMESTAMP", 0L));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ((intent == null) || ACTION_CANCEL.equals(intent.getAction()))
            return;
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        String result = "DOWNLOADED";
        String message = null;
        if (isCancelled(intent)) {
            result = "CANCELLED";
        } else if (intent.getBooleanExtra(EXTRA + "OVERWRITE", false) || !file.exists()) {
            broadcast(reply(intent, "DOWNLOADING"));
            try {
                if (!download(intent, file))
                    result = "CANCELLED";
            } catch (IOException e) {
                result = "ERROR";
                message = getString(R.string.unable_to_download, intent.getStringExtra(EXTRA + "FROM_URI"), e.getMessage());
            }
            if (!"DOWNLOADED".equals(result))
                file.delete();
        }
        broadcast(reply(intent, result).putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    /**
     * Returns false when the download was cancelled before it was complete.
     */
    private boolean download(Intent request, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
        try {
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException(getString(R.string.download_http_error, code));
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if ((type != null) && (unacceptable != null) && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
                throw new IOException(getString(R.string.download_unacceptable_type, type));

            long total = connection.getContentLength();
            long progress = 0;
            long lastProgressTime = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    if (isCancelled(request))
                        return false;
                    out.write(buffer, 0, count);
                    progress += count;
                    // at most two progress broadcasts a second, each updating the notification
                    if (SystemClock.elapsedRealtime() - lastProgressTime >= 500) {
                        lastProgressTime = SystemClock.elapsedRealtime();
                        broadcast(reply(request, "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", progress).putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
            return true;
        } finally {
            connection.disconnect();
        }
    }

    private static Intent reply(Intent request, String result) {
        Intent reply = new Intent("com.telderen.djfullbassnonstop2019.FileDownloader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(request);
        return reply;
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
