package com.telderen.djfullbassnonstop2019;

/**
 * SKELETON - to be completed.
 */
class FileMetadataTask extends LoadTask<String> {
    FileMetadataTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamMetadata doInBackground(String... paths) {
        return null;
    }
}
