package ixlatia.ncsmusic.ncsmusicplayer;

import android.os.Environment;

/**
 * When the download cache may work. AudioCacheService and the screens' cache tasks ask it.
 */
public final class CachePolicy {

    private CachePolicy() {
    }

    /**
     * The cache folder is on external storage (AudioCacheMap.getCachePath), so it needs that
     * storage mounted.
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Whether queued downloads are sent to the downloader again. No setting turns this off.
     */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
