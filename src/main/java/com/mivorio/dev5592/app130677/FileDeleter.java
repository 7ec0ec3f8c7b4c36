/*
 * Runs the deletions in doInBackground and hands the combined outcome to the listener in
 * onPostExecute.
 */
package com.mivorio.dev5592.app130677;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports once whether every given file is gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteListener {
        void onDeleteFinished(boolean success);
    }

    private final FileDeleteListener listener;

    public FileDeleter(FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // A missing file counts as deleted and one failed delete does not stop the rest; only a
        // file that exists but refuses deletion makes the result false, and an empty path list
        // gives true.
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            if (file.exists() && !file.delete()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // The listener may be null, for deletes whose outcome nobody needs.
        if (listener != null) {
            listener.onDeleteFinished(success);
        }
    }
}
