/*
 * Runs File.delete on the AsyncTask background thread and hands its result to the callback on the
 * main thread.
 */
package com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute off the main thread, and reports the outcome on
 * the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    /** Told whether the file was deleted. */
    public interface FileDeleteCallback {
        void onResult(boolean result);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; delete returns false when the file is absent or cannot be
        // removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Runs on the main thread. The callback is called without a null check, so it must be set.
        callback.onResult(result);
    }
}
