package ixlatia.ncsmusic.ncsmusicplayer;

/**
 * Status of a live stream, as its server's status page (7.html) reports it. The shared
 * {@link #empty()} instance stands for "no status".
 */
public final class LoadResult {
    private static final LoadResult EMPTY = new LoadResult(0, 0, 0, 0, 0, 0, "");

    /** Non-zero when the server reports the stream as up. */
    public final int status;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** In kbps. */
    public final int bitrate;
    private final String songTitle;

    LoadResult(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    public static LoadResult empty() {
        return EMPTY;
    }

    /** The current song; never null, empty when unknown. */
    public String getSongTitle() {
        return songTitle;
    }
}
