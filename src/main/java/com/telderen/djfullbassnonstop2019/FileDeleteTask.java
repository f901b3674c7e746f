package com.telderen.djfullbassnonstop2019;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread, then tells the callback on the main
 * thread whether it was deleted.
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
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onComplete(success);
    }
}
