package com.telderen.djfullbassnonstop2019;

import android.os.AsyncTask;

/**
 * Looks up a track's metadata in the background and hands it to the callback on the main thread.
 * A cancelled task never calls back: AsyncTask then runs onCancelled instead of onPostExecute.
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
