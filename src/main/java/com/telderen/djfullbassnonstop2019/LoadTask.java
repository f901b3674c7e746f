package com.telderen.djfullbassnonstop2019;

import android.os.AsyncTask;

/**
 * SKELETON - to be completed.
 */
abstract class LoadTask<Params> extends AsyncTask<Params, Void, StreamMetadata> {
    interface Callback {
        void onResult(StreamMetadata metadata);
    }

    private final Callback callback;

    LoadTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        callback.onResult(metadata);
    }
}
