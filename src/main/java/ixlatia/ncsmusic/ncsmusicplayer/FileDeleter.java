package ixlatia.ncsmusic.ncsmusicplayer;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file on a worker thread and tells its callback the result on the main thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleter(final DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        callback.onDeleted(success);
    }
}
