package com.telderen.djfullbassnonstop2019;

import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a track at a file path or URL.
 */
class FileMetadataTask extends TagTask<String> {
    FileMetadataTask(Callback callback) {
        super(callback);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, String path) {
        retriever.setDataSource(path);
    }
}
