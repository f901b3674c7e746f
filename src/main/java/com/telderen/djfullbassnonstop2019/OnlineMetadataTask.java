package com.telderen.djfullbassnonstop2019;

/**
 * SKELETON - to be completed.
 */
class OnlineMetadataTask extends LoadTask<String> {
    interface Listener {
        void onMetadata(StreamMetadata metadata);

        void onError(String html, int errorType);
    }

    OnlineMetadataTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        return null;
    }
}
