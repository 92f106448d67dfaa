package ixlatia.ncsmusic.ncsmusicplayer;

import android.os.AsyncTask;

/**
 * A track-info lookup run off the main thread. Its result reaches the listener in
 * {@code onPostExecute}, on the main thread, and never after {@link #cancel(boolean)}.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
