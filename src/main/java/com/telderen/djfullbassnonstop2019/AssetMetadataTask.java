package com.telderen.djfullbassnonstop2019;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track from its asset file descriptor, which it closes.
 */
class AssetMetadataTask extends TagTask<AssetFileDescriptor> {
    AssetMetadataTask(Callback callback) {
        super(callback);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor descriptor) throws IOException {
        // The retriever keeps its own copy, so the descriptor may be closed once it is set
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        } finally {
            descriptor.close();
        }
    }
}
