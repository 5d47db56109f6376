/*
 * An AsyncTask deletes the given paths on a background thread and reports one combined result to
 * an optional listener on the main thread.
 */
package com.brameto.lagujikustikoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread; the listener is told on the main thread whether every file
 * was deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteListener {
        void onDeleted(boolean success);
    }

    private final DeleteListener listener;

    public FileDeleter(DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // &= keeps the result false once any path is null or fails to delete, yet every
            // remaining path is still tried. A null path skips delete through the short-circuit.
            // With no paths at all, the result is true.
            success &= path != null && new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null) {
            listener.onDeleted(success);
        }
    }
}
