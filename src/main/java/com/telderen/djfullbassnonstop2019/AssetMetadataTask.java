package com.telderen.djfullbassnonstop2019;

import android.content.res.AssetFileDescriptor;

/**
 * SKELETON - to be completed.
 */
class AssetMetadataTask extends LoadTask<AssetFileDescriptor> {
    AssetMetadataTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamMetadata doInBackground(AssetFileDescriptor... descriptors) {
        return null;
    }
}
