/*
 * AsyncTask that deletes the given paths on a worker thread, then passes one combined result to
 * the callback on the main thread.
 */
package com.ixlerel.dev500880.app1287455;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the result on it.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            File file = path != null ? new File(path) : null;
            // A null path fails and a file that is already missing counts as deleted; &= keeps
            // trying later paths after a failure, and zero paths give true.
            deleted &= file != null && (!file.exists() || file.delete());
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null) {
            callback.onDeleted(result);
        }
    }
}
