/*
 * Deletes the given paths on a background thread and reports one boolean to an optional callback
 * on the main thread.
 */
package com.selvario.kou.faouzia;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread and reports on the main thread whether all of them went. */
public class DeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onResult(boolean deleted);
    }

    private final Callback callback;

    public DeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            File file = new File(path);
            // A path that is already gone counts as deleted, so only a failed delete of an
            // existing file gives false. With no paths at all the result is true.
            if (file.exists() && !file.delete()) {
                deleted = false;
            }
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null) {
            callback.onResult(deleted);
        }
    }
}
