package ixlatia.ncsmusic.ncsmusicplayer;

import android.media.MediaMetadataRetriever;

/** Tags read from an audio file. Any of them may be null. */
public final class TrackInfo {
    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** The tags of the retriever's data source, which must be set. */
    static TrackInfo from(MediaMetadataRetriever retriever) {
        return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // Nothing left to free.
        }
    }
}
