/*
 * Callers pass one path to execute, and only paths[0] is read. The callback gets false when the
 * file was missing or could not be removed.
 */
package com.fenvetor.maryland;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute, off the UI thread, and reports on the UI thread
 * whether it was deleted.
 */
public class AsyncFileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteResultCallback {
        void onDeleteResult(boolean success);
    }

    private final DeleteResultCallback callback;

    public AsyncFileDeleteTask(DeleteResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // File.delete reports a missing file by returning false, not by throwing.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleteResult(success);
    }
}
