package ixlatia.ncsmusic.ncsmusicplayer;

import java.io.Serializable;

/**
 * The cache's record of one track: whether its file is downloaded, its status, the file's path
 * and the stored playback position.
 */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        READY,
        PLAYING,
        STREAMING,
        STOPPED,
        PAUSED
    }

    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    public String filePath = "";
    public int progress;

    /**
     * A new item that is not downloaded, with status NONE and no path.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
