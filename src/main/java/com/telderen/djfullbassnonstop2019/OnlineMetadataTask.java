package com.telderen.djfullbassnonstop2019;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast status page, 7.html at the stream's host and port. Its body
 * holds, comma-separated: current listeners, stream status, peak listeners, max listeners, unique
 * listeners, bitrate and the song title, which may itself hold commas. The result is null when the
 * page cannot be had or read.
 */
class OnlineMetadataTask extends LoadTask<String> {
    /**
     * Implemented by the screen's track-info helper variants; this task reports through its
     * Callback.
     */
    interface Listener {
        void onMetadata(StreamMetadata metadata);

        void onError(String html, int errorType);
    }

    OnlineMetadataTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        try {
            HttpURLConnection connection = (HttpURLConnection)new URL(new URL(urls[0]), "/7.html").openConnection();
            // A SHOUTcast server sends the status page to browsers only; anyone else gets the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");

            try {
                return parse(read(connection.getInputStream()));
            } finally {
                connection.disconnect();
            }
        } catch (IOException | NumberFormatException e) {
            return null;
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];

        try {
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }

        return out.toString("UTF-8");
    }

    /**
     * The page's text without its tags and entities, split into at most seven fields so the song
     * title keeps its commas.
     */
    private static StreamMetadata parse(String page) {
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);

        if (fields.length < 7) {
            return null;
        }

        StreamMetadata metadata = new StreamMetadata(fields[6].trim());
        metadata.currentListeners = Integer.parseInt(fields[0].trim());
        metadata.status = Integer.parseInt(fields[1].trim());
        metadata.peakListeners = Integer.parseInt(fields[2].trim());
        metadata.maxListeners = Integer.parseInt(fields[3].trim());
        metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
        metadata.bitrate = Integer.parseInt(fields[5].trim());
        return metadata;
    }
}
