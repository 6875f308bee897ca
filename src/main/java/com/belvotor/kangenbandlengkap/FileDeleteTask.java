/*
 * Runs File.delete for each path on AsyncTask's background executor and hands one combined result
 * to the callback on the main thread. Every path is tried even after a failure, because &= does
 * not short-circuit.
 */
package com.belvotor.kangenbandlengkap;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths in the background and reports on the main thread whether all went.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteResultCallback {
        void onDeleteFinished(boolean deleted);
    }

    private final DeleteResultCallback callback;

    FileDeleteTask(DeleteResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean allDeleted = true;
        for (String path : paths) {
            // With no paths the result stays true.
            allDeleted &= new File(path).delete();
        }
        return allDeleted;
    }

    @Override
    protected void onPostExecute(Boolean allDeleted) {
        this.callback.onDeleteFinished(allDeleted);
    }
}
