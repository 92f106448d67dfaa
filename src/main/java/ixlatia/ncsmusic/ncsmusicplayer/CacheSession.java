package ixlatia.ncsmusic.ncsmusicplayer;

/**
 * The download cache's records: one CacheItem per track URI. AudioCacheMap holds them;
 * AudioCacheService hands the calls on to its current map.
 */
public interface CacheSession {

    /**
     * Told of every status change.
     */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheState status);
    }

    void setListener(StatusListener listener);

    boolean hasItem(String uri);

    boolean isCached(String uri);

    CacheItem.CacheState getStatus(String uri);

    String getFilePath(String uri);

    String getTempPath(String uri);

    String createPath(String uri);

    String getCachePath();

    void setProgress(String uri, int progress);

    void setStatus(String uri, CacheItem.CacheState status);

    void setItemStatus(String uri, int progress, CacheItem.CacheState status);

    void setFilePath(String uri, String path);

    void setDownloaded(String uri, boolean downloaded);

    CacheItem getItem(String uri);
}
