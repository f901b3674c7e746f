package com.telderen.djfullbassnonstop2019;

import android.os.AsyncTask;

/**
 * SKELETON - to be completed.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface FileDeleteTaskCallback {
        void onComplete(boolean success);
    }

    private final FileDeleteTaskCallback callback;

    FileDeleteTask(FileDeleteTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return false;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onComplete(success);
    }
}
