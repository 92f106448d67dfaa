package ixlatia.ncsmusic.ncsmusicplayer;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;

/**
 * The cache's records, keyed by track URI. It travels as a parcelable to AudioCacheSaver and
 * back from AudioCacheLoader; the listener stays behind.
 */
public class AudioCacheMap implements CacheSession, Parcelable {
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    // The app's own folder on external storage, which CachePolicy.isStorageAvailable checks.
    private static final String CACHE_FOLDER = "Android/data/ixlatia.ncsmusic.ncsmusicplayer/cache";

    final HashMap<String, CacheItem> items;
    private StatusListener listener;

    public AudioCacheMap() {
        this(new HashMap<String, CacheItem>());
    }

    AudioCacheMap(final HashMap<String, CacheItem> items) {
        this.items = items;
    }

    // Every setter makes the item when the map has none yet, e.g. when a download is queued.
    private CacheItem itemFor(final String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public void setListener(final StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean hasItem(final String uri) {
        return items.containsKey(uri);
    }

    @Override
    public boolean isCached(final String uri) {
        return getItem(uri).downloaded;
    }

    @Override
    public CacheItem.CacheState getStatus(final String uri) {
        return getItem(uri).state;
    }

    @Override
    public String getFilePath(final String uri) {
        return getItem(uri).filePath;
    }

    /**
     * The file a running download writes to; FileDownloader renames it to the file path when
     * the download is complete.
     */
    @Override
    public String getTempPath(final String uri) {
        String path = getFilePath(uri);
        return path.length() > 0 ? path + ".tmp" : "";
    }

    @Override
    public String createPath(final String uri) {
        return new File(getCachePath(),
                Integer.toHexString(uri.hashCode()) + "-" + System.currentTimeMillis()).getPath();
    }

    @Override
    public String getCachePath() {
        return new File(Environment.getExternalStorageDirectory(), CACHE_FOLDER).getPath();
    }

    @Override
    public void setProgress(final String uri, final int progress) {
        itemFor(uri).progress = progress;
    }

    @Override
    public void setStatus(final String uri, final CacheItem.CacheState status) {
        itemFor(uri).state = status;
        if (listener != null) listener.onStatusChanged(uri, status);
    }

    @Override
    public void setItemStatus(final String uri, final int progress, final CacheItem.CacheState status) {
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    @Override
    public void setFilePath(final String uri, final String path) {
        itemFor(uri).filePath = path;
    }

    @Override
    public void setDownloaded(final String uri, final boolean downloaded) {
        itemFor(uri).downloaded = downloaded;
    }

    /**
     * Returns a new empty item for a URI that the map does not hold.
     */
    @Override
    public CacheItem getItem(final String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeSerializable(items);
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        @SuppressWarnings("unchecked")
        public AudioCacheMap createFromParcel(final Parcel in) {
            return new AudioCacheMap((HashMap<String, CacheItem>) in.readSerializable());
        }

        @Override
        public AudioCacheMap[] newArray(final int size) {
            return new AudioCacheMap[size];
        }
    };
}
