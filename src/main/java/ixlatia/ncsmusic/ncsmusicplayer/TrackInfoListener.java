package ixlatia.ncsmusic.ncsmusicplayer;

/** Receives the tags found by a {@link LocalTrackInfoTask} or {@link RemoteTrackInfoTask}. */
public interface TrackInfoListener {
    /** Called on the main thread; {@code info} is null when the tags could not be read. */
    void onTrackInfo(TrackInfo info);
}
