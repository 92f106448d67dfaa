package ixlatia.ncsmusic.ncsmusicplayer;

/**
 * The kind of a track, read from the integer strings of the AudioNNNNNN_track_types arrays.
 */
public enum TrackType {
    ASSET,
    REMOTE_FILE,
    LIVE_STREAM,
    PODCAST_FEED;

    public boolean isLiveStream() {
        return this == LIVE_STREAM;
    }

    /** A podcast feed is replaced by its episodes when the playlist is expanded. */
    public boolean needsExpanding() {
        return this == PODCAST_FEED;
    }

    /** "0" asset, "1" remote file, "2" live stream, "3" podcast feed. */
    public static TrackType fromValue(String value) {
        return values()[Integer.parseInt(value.trim())];
    }
}
