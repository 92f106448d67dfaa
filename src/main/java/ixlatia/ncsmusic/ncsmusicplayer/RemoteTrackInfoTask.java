/*
 * Reads a remote file's title, artist, album and year on a background thread and hands the result,
 * or null, to the listener on the main thread.
 */
package ixlatia.ncsmusic.ncsmusicplayer;

import android.media.MediaMetadataRetriever;
import java.util.HashMap;

/** Reads the tags of a file at a URL. */
public class RemoteTrackInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    public RemoteTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Passes an empty header map. Any runtime failure to open or read gives null, and the
            // retriever is released either way.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return TrackInfo.from(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            TrackInfo.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
