package com.telderen.djfullbassnonstop2019;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a track's tags with MediaMetadataRetriever. The song title of the result holds the title,
 * artist, album and year the track has, joined by " - "; a track without tags gives
 * StreamMetadata.empty(), one that cannot be read null.
 */
abstract class TagTask<Params> extends LoadTask<Params> {
    private static final int[] KEYS = { MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                                        MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR };

    TagTask(Callback callback) {
        super(callback);
    }

    abstract void setSource(MediaMetadataRetriever retriever, Params source) throws IOException;

    @Override
    protected StreamMetadata doInBackground(Params... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            setSource(retriever, sources[0]);
            StringBuilder tags = new StringBuilder();

            for (int key : KEYS) {
                String tag = retriever.extractMetadata(key);

                if ((tag != null) && (tag.trim().length() > 0)) {
                    tags.append(tags.length() > 0 ? " - " : "").append(tag.trim());
                }
            }

            return tags.length() > 0 ? new StreamMetadata(tags.toString()) : StreamMetadata.empty();
        } catch (IOException | RuntimeException e) {
            // setDataSource throws when the track cannot be opened or holds no media
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to free
            }
        }
    }
}
