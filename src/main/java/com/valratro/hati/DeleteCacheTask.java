package com.valratro.hati;

import android.os.AsyncTask;

import java.io.File;

/** Deletes cached files in the background, then tells its callback on the main thread whether all went. */
final class DeleteCacheTask extends AsyncTask<String, Void, Boolean> {

    private final DeleteFinishedCallback callback;

    DeleteCacheTask(DeleteFinishedCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleteFinished(deleted);
    }
}
