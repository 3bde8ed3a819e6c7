/*
 * Deletes files by path on a background thread and hands the outcome to an optional callback on
 * the main thread. The outcome is true only when every file that existed was removed.
 */
package com.mivorio.dev453956.app932755;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread and reports on the main thread whether all of them
 * are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onDeleted(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A missing path counts as deleted, and a failed delete does not stop the loop, so the
            // remaining files are still tried.
            if (file.exists() && !file.delete())
                success = false;
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null)
            callback.onDeleted(success);
    }
}
