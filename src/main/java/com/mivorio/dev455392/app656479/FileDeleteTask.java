/*
 * Deletes each given path in doInBackground and hands one combined result to the listener in
 * onPostExecute, on the main thread.
 */
package com.mivorio.dev455392.app656479;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the result to its listener on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteListener {
        void onDeleteComplete(boolean success);
    }

    private final FileDeleteListener listener;

    public FileDeleteTask(FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A path counts as deleted if delete succeeds or the file is already gone; &= keeps
            // going past a failure, so one false makes the whole result false. No paths gives
            // true.
            success &= file.delete() || !file.exists();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // The listener may be null when no one needs the result.
        if (listener != null) {
            listener.onDeleteComplete(success);
        }
    }
}
