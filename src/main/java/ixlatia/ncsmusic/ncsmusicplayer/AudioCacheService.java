/*
 * Keeps a map of audio URIs to cache entries and hands the actual work to three helper services:
 * one downloads files, one saves the map to a file and one loads a map from a file. Start intents
 * and bound clients reach it through CacheSession, whose methods forward to the current map.
 * Results from the helpers come back as broadcasts to the three inner receivers registered in
 * onCreate, which update the map and send this service's own broadcasts. The saving, loading and
 * file-name fields are shared by those receivers, loadCache, startSaving and selectCache.
 * Switching to another cache file saves the loaded one first, and the new file is loaded only once
 * the save reports saved, cancelled or error.
 */
package ixlatia.ncsmusic.ncsmusicplayer;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Each CacheSession method forwards to the cache field. When the field is null, as it is after
 * onDestroy, getters return false, NONE, an empty string or CacheItem.empty(), and setters do
 * nothing.
 */
public class AudioCacheService extends Service implements CacheSession {

    // This service can be started with different actions.
    public static final String ACTION_START = "ixlatia.ncsmusic.ncsmusicplayer.AudioCache.action.START";
    public static final String ACTION_SET_ITEM = "ixlatia.ncsmusic.ncsmusicplayer.AudioCache.action.SET_ITEM";
    public static final String ACTION_SAVE_CACHE = "ixlatia.ncsmusic.ncsmusicplayer.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "ixlatia.ncsmusic.ncsmusicplayer.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_DOWNLOAD = "ixlatia.ncsmusic.ncsmusicplayer.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "ixlatia.ncsmusic.ncsmusicplayer.AudioCache.action.DELETE";

    // Useful public broadcast actions.
    public static final String ACTION_SAVED = "ixlatia.ncsmusic.ncsmusicplayer.AudioCache.broadcast.SAVED";
    public static final String ACTION_LOADED = "ixlatia.ncsmusic.ncsmusicplayer.AudioCache.broadcast.LOADED";
    public static final String ACTION_STATUS_CHANGE = "ixlatia.ncsmusic.ncsmusicplayer.AudioCache.broadcast.STATUS_CHANGE";
    public static final String ACTION_DOWNLOADED = "ixlatia.ncsmusic.ncsmusicplayer.AudioCache.broadcast.DOWNLOADED";
    public static final String ACTION_DOWNLOADING = "ixlatia.ncsmusic.ncsmusicplayer.AudioCache.broadcast.DOWNLOADING";
    public static final String ACTION_CANCELLED = "ixlatia.ncsmusic.ncsmusicplayer.AudioCache.broadcast.CANCELLED";
    public static final String ACTION_ERROR = "ixlatia.ncsmusic.ncsmusicplayer.AudioCache.broadcast.ERROR";
    public static final String ACTION_DELETED = "ixlatia.ncsmusic.ncsmusicplayer.AudioCache.broadcast.DELETED";
    public static final String ACTION_ALREADY_IN_CACHE = "ixlatia.ncsmusic.ncsmusicplayer.AudioCache.broadcast.ALREADY_IN_CACHE";

    // Additional parameters for the actions.
    private static final String EXTRA_AUDIO_CACHE = "ixlatia.ncsmusic.ncsmusicplayer.extra.AUDIO_CACHE";
    private static final String EXTRA_FILENAME = "ixlatia.ncsmusic.ncsmusicplayer.extra.FILENAME";
    private static final String EXTRA_FILE = "ixlatia.ncsmusic.ncsmusicplayer.extra.FILE";
    private static final String EXTRA_STATUS_NAME = "ixlatia.ncsmusic.ncsmusicplayer.extra.STATUS";
    private static final String EXTRA_FROM_URI = "ixlatia.ncsmusic.ncsmusicplayer.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "ixlatia.ncsmusic.ncsmusicplayer.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "ixlatia.ncsmusic.ncsmusicplayer.extra.ACCEPT_HEADER";
    private static final String EXTRA_AUTOPLAY = "ixlatia.ncsmusic.ncsmusicplayer.extra.AUTOPLAY";
    private static final String EXTRA_OVERWRITE = "ixlatia.ncsmusic.ncsmusicplayer.extra.OVERWRITE";
    private static final String EXTRA_ERROR_MESSAGE = "ixlatia.ncsmusic.ncsmusicplayer.extra.ERROR_MESSAGE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "ixlatia.ncsmusic.ncsmusicplayer.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Used by the save and load actions when the start intent has no file name extra, or an empty
     * one.
     */
    private static final String DEFAULT_CACHE_FILENAME = "ixlatia.ncsmusic.ncsmusicplayer_cache.dat";

    /**
     * Each receiver is non-null exactly while it is registered: onCreate registers it only when
     * null, and onDestroy unregisters it and sets it back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    // State of the external listener and of the cache save/load operations.
    private CacheSession.StatusListener listener;
    /**
     * Set by startSaving and cleared when the saver reports SAVED, CANCELLED or ERROR for
     * savingFileName. Replies for any other file name are ignored, and a second save of the name
     * already in progress is not started.
     */
    private boolean saving;
    private String savingFileName;
    private boolean loading;
    private String loadingFileName;
    /**
     * An empty loadedFileName means no map has been loaded yet. In that case selectCache loads
     * directly, and the save in onDestroy is skipped because startSaving rejects empty names.
     * pendingFileName is the file to load once the current save finishes.
     */
    private String loadedFileName = "";
    private String pendingFileName = "";

    /**
     * Starts as an empty map, is replaced by each map the loader returns, and is set to null in
     * onDestroy.
     */
    private CacheSession cache = new AudioCacheMap();

    // Private Implementation ------------------------------------------------------------------

    /** The broadcasts on which a screen brings its cache marks up to date. */
    static IntentFilter screenFilter() {
        IntentFilter filter = new IntentFilter(ACTION_LOADED);
        filter.addAction(ACTION_DOWNLOADED);
        filter.addAction(ACTION_ALREADY_IN_CACHE);
        filter.addAction(ACTION_DELETED);
        // Every broadcast this service sends adds CATEGORY_DEFAULT, so the filter must carry it
        // too for those broadcasts to match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    // Registers a receiver that only gets broadcasts sent from within this app.
    private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        // Context.RECEIVER_NOT_EXPORTED exists only from API 33, so older versions use the
        // two-argument registration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    // Broadcast receiver used to get download status from a FileDownloader service instance.
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Marks the item as downloading and relays the URI and target path as
            // ACTION_DOWNLOADING. This check is a plain if, so the else-if chain below is still
            // evaluated for the same action.
            if ("ixlatia.ncsmusic.ncsmusicplayer.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("ixlatia.ncsmusic.ncsmusicplayer.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // Sets the downloaded flag and the DOWNLOADED status, then passes on the
                    // autoplay flag the download was started with, so the DOWNLOADED broadcast
                    // tells receivers whether to play.
                    cache.setDownloaded(fromUri, true);
                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                    boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    broadcastDownloaded(fromUri, toPath, autoPlay);
                }
            } else if ("ixlatia.ncsmusic.ncsmusicplayer.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
                    // A cancelled download only changes the item's status here.
                    cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                }
            } else if ("ixlatia.ncsmusic.ncsmusicplayer.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
                    cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // With a non-empty message, the error broadcast carries both the message and
                    // the URI. Otherwise it falls back to the bare error broadcast.
                    if (error != null && error.length() > 0) {
                        broadcastError(error, fromUri);
                    } else broadcastError();
                }
            }
        }
    }

    // Broadcast receiver used to get save status from a AudioCacheSaver service instance.
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ixlatia.ncsmusic.ncsmusicplayer.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The name must equal savingFileName, so a late reply from an earlier save of
                // another file leaves the current state untouched.
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastSaved(fileName);
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("ixlatia.ncsmusic.ncsmusicplayer.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("ixlatia.ncsmusic.ncsmusicplayer.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    // Broadcast receiver used to get load status from a AudioCacheLoader service instance.
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ixlatia.ncsmusic.ncsmusicplayer.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    loadedFileName = fileName;
                    // Replaces the whole map with the one the loader sent back. Items that were
                    // queued or downloading in the previous map are no longer found by the
                    // download receiver.
                    cache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
                    // A finished load of the pending file means the requested switch is complete,
                    // so nothing is left waiting.
                    if (fileName.equals(pendingFileName)) pendingFileName = "";
                    // Attaches the same relay as onCreate, so status changes on the loaded map
                    // still produce broadcasts and reach the external listener.
                    cache.setListener(new StatusListener() {
                        @Override
                        public void onStatusChanged(final String uri, final CacheItem.CacheState status) {
                            broadcastStatus(uri, status);
                            if (listener != null) listener.onStatusChanged(uri, status);
                        }
                    });
                    broadcastLoaded(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("ixlatia.ncsmusic.ncsmusicplayer.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("ixlatia.ncsmusic.ncsmusicplayer.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    // CacheSession implementation ---------------------------------------------

    @Override
    public void setListener(final StatusListener listener) {
        // The external listener is kept here rather than on the map. The relay listener calls it,
        // so it survives the map being replaced by a load.
        this.listener = listener;
    }

    @Override
    public boolean hasItem(final String uri) {
        return cache != null ? cache.hasItem(uri) : false;
    }

    @Override
    public boolean isCached(final String uri) {
        return cache != null ? cache.isCached(uri) : false;
    }

    @Override
    public CacheItem.CacheState getStatus(final String uri) {
        return cache != null ? cache.getStatus(uri) : CacheItem.CacheState.NONE;
    }

    @Override
    public String getFilePath(final String uri) {
        return cache != null ? cache.getFilePath(uri) : "";
    }

    @Override
    public String getTempPath(final String uri) {
        return cache != null ? cache.getTempPath(uri) : "";
    }

    @Override
    public String createPath(final String uri) {
        return cache != null ? cache.createPath(uri) : "";
    }

    @Override
    public String getCachePath() {
        return cache != null ? cache.getCachePath() : "";
    }

    @Override
    public void setProgress(final String uri, final int progress) {
        if (cache != null) cache.setProgress(uri, progress);
    }

    @Override
    public void setStatus(final String uri, final CacheItem.CacheState status) {
        if (cache != null) cache.setStatus(uri, status);
    }

    @Override
    public void setItemStatus(final String uri,
                              final int progress, final CacheItem.CacheState status) {
        if (cache != null) cache.setItemStatus(uri, progress, status);
    }

    @Override
    public void setFilePath(final String uri, final String path) {
        if (cache != null) cache.setFilePath(uri, path);
    }

    @Override
    public void setDownloaded(final String uri, final boolean downloaded) {
        if (cache != null) cache.setDownloaded(uri, downloaded);
    }

    @Override
    public CacheItem getItem(final String uri) {
        // Returns CacheItem.empty() rather than null when there is no map, so callers can use the
        // result without a null check.
        return  cache != null ? cache.getItem(uri) : CacheItem.empty();
    }

    // AudioCacheService Methods -------------------------------------------------------------

    final void loadCache(final String fileName) {
        // Skips empty names, a missing map, and a file that is already loading. The state is set
        // before the loader starts so its reply can be matched against loadingFileName.
        if (fileName != null && fileName.length() > 0 &&
                cache != null && !fileName.equals(loadingFileName)) {
            Intent mapOpIntent = new Intent(this, AudioCacheLoader.class);
            mapOpIntent.putExtra(EXTRA_FILENAME, fileName);
            loading = true;
            loadingFileName = fileName;
            startService(mapOpIntent);
            // Loading the pending file directly also completes the switch, so the saver receiver
            // will not load it a second time.
            if (fileName.equals(pendingFileName)) pendingFileName = "";
        }
    }

    private void startSaving(final String fileName) {
        // The map travels to the saver as a parcelable extra, so the cast requires the field to
        // hold an AudioCacheMap.
        if (fileName != null && fileName.length() > 0 &&
                cache != null && !fileName.equals(savingFileName)) {
            Intent mapOpIntent = new Intent(this, AudioCacheSaver.class);
            mapOpIntent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap)cache);
            mapOpIntent.putExtra(EXTRA_FILENAME, fileName);
            saving = true;
            savingFileName = fileName;
            startService(mapOpIntent);
        }
    }

    /**
     * Each broadcast helper builds a fresh intent with CATEGORY_DEFAULT and sends it app-wide,
     * which lets filters such as screenFilter match it.
     */
    private final void broadcastLoaded(final String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(broadcastIntent);
    }

    private final void broadcastSaved(final String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(final String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(broadcastIntent);
    }

    final void broadcastError() {
        // Sends an error that has an empty file extra and no message extra.
        broadcastError("");
    }

    /**
     * The single argument is placed under the file extra, not the message extra. Only the
     * two-argument form carries a message.
     */
    final void broadcastError(final String file) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILE, file);
        sendBroadcast(broadcastIntent);
    }

    final void broadcastError(final String message, final String file) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastIntent.putExtra(EXTRA_FILE, file);
        sendBroadcast(broadcastIntent);
    }

    final void broadcastStatus(final String uri, final CacheItem.CacheState status) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_STATUS_CHANGE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum name, so receivers can turn it back into a CacheState
        // with valueOf.
        broadcastIntent.putExtra(EXTRA_STATUS_NAME, status.name());
        broadcastIntent.putExtra(EXTRA_FILE, uri);
        sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloading(final String fromUri, final String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloaded(
            final String fromUri, final String toPath, final boolean autoPlay) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastIntent.putExtra(EXTRA_AUTOPLAY, autoPlay);
        sendBroadcast(broadcastIntent);
    }

    // Service Methods -------------------------------------------------------

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action is compared directly, so every start intent must carry one. START and
        // SET_ITEM do no work here: starting the service is enough to run onCreate the first time.
        // For example, LOAD_CACHE with no file name extra loads DEFAULT_CACHE_FILENAME.
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // Nothing to do.
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if (fileName == null || fileName.length() == 0) {
                fileName = DEFAULT_CACHE_FILENAME;
            }
            startSaving(fileName);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if (fileName == null || fileName.length() == 0) {
                fileName = DEFAULT_CACHE_FILENAME;
            }
            loadCache(fileName);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // Nothing to do.
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            download(fromUri, overwrite, autoPlay);
        } else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(fromUri);
        }
        // START_NOT_STICKY means the system does not restart the service after killing it unless a
        // new start request arrives.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // The binder wraps this service as a CacheSession, so bound clients call the forwarding
        // methods directly.
        return new CacheBinder<CacheSession>(this);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // A null map or the shared EMPTY instance is replaced with a fresh map before the relay
        // listener is attached.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        cache.setListener(new CacheSession.StatusListener() {
            @Override
            public void onStatusChanged(final String uri, final CacheItem.CacheState status) {
                broadcastStatus(uri, status);
                if (listener != null) listener.onStatusChanged(uri, status);
            }
        });
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("ixlatia.ncsmusic.ncsmusicplayer.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("ixlatia.ncsmusic.ncsmusicplayer.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("ixlatia.ncsmusic.ncsmusicplayer.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("ixlatia.ncsmusic.ncsmusicplayer.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            registerAppReceiver(downloaderReceiver, downloaderFilter);
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("ixlatia.ncsmusic.ncsmusicplayer.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("ixlatia.ncsmusic.ncsmusicplayer.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("ixlatia.ncsmusic.ncsmusicplayer.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            registerAppReceiver(saverReceiver, saverFilter);
            // The save and load state is reset together with registering each receiver, so no
            // stale in-progress flag remains from an earlier instance.
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("ixlatia.ncsmusic.ncsmusicplayer.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("ixlatia.ncsmusic.ncsmusicplayer.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("ixlatia.ncsmusic.ncsmusicplayer.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            registerAppReceiver(loaderReceiver, loaderFilter);
            loading = false;
            loadingFileName = "";
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            // The receivers are unregistered first, so the reply to the save started below is
            // never received by this instance.
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // Runs after savingFileName is cleared, so its duplicate-name check cannot block the final
        // save. It must also run before the map is set to null, because startSaving does nothing
        // without a map.
        startSaving(loadedFileName);
        if (cache != null) cache.setListener(null);
        // After this, the CacheSession methods return their neutral values and download or delete
        // return false.
        cache = null;
    }

    // Exposed service interface ---------------------------------------------

    public boolean download(
            final String fromUri, final boolean overwrite, final boolean autoPlay) {
        // A download starts when overwrite is requested, when the item is not cached, or when its
        // cached file is missing on disk. Returns false for a null or empty URI, no map, or no
        // available storage. Returns true when the downloader is started or the file is already
        // present.
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (overwrite || !cache.isCached(fromUri) ||
                    !new File(cache.getFilePath(fromUri)).exists()) {
                if (CachePolicy.isStorageAvailable()) {
                    cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                    File dir = new File(cache.getCachePath());
                    // Creates the cache directory if needed. The result is not checked; a
                    // directory that already exists is fine.
                    dir.mkdirs();
                    String filePath = cache.createPath(fromUri);
                    cache.setFilePath(fromUri, filePath);
                    // Start the downloader service for this url/target file pair
                    Intent downloaderIntent = new Intent(
                            this, FileDownloader.class);
                    downloaderIntent.putExtra(
                            EXTRA_FROM_URI, fromUri);
                    downloaderIntent.putExtra(
                            EXTRA_TO_PATH, cache.getFilePath(fromUri));
                    downloaderIntent.putExtra(
                            EXTRA_ACCEPT_HEADER, "audio/*");
                    downloaderIntent.putExtra(
                            EXTRA_AUTOPLAY, autoPlay);
                    downloaderIntent.putExtra(
                            EXTRA_OVERWRITE, false);
                    ArrayList<String> errMimes = new ArrayList<>();
                    errMimes.add("text/html");
                    downloaderIntent.putStringArrayListExtra(
                            EXTRA_UNACCEPTABLE_MIME_TYPES, errMimes);
                    startService(downloaderIntent);
                    return true;
                }
                return false;
            } else {
                // The file is already downloaded and no overwrite was requested.
                String filePath = cache.getFilePath(fromUri);
                // Example: a cached item whose file exists and with overwrite false is set to
                // READY, and ACTION_ALREADY_IN_CACHE is sent with its path and the autoplay flag.
                cache.setStatus(fromUri, CacheItem.CacheState.READY);
                Intent existsIntent = new Intent();
                existsIntent.setAction(ACTION_ALREADY_IN_CACHE);
                existsIntent.addCategory(Intent.CATEGORY_DEFAULT);
                existsIntent.putExtra(EXTRA_FROM_URI, fromUri);
                existsIntent.putExtra(EXTRA_TO_PATH, filePath);
                existsIntent.putExtra(EXTRA_AUTOPLAY, autoPlay);
                sendBroadcast(existsIntent);
                return true;
            }
        }
        return false;
    }

    public void cancelDownload(final String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // Only a DOWNLOADING item is sent a cancel request to the downloader. Its new status
            // arrives later through the CANCELLED broadcast. Items in any other status are left as
            // they are.
            CacheItem.CacheState status = cache.getStatus(fromUri);
            if (status == CacheItem.CacheState.QUEUED) {
                // A queued download is left as it is.
            } else if (status == CacheItem.CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent(
                        "ixlatia.ncsmusic.ncsmusicplayer.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra(EXTRA_FROM_URI, fromUri);
                this.startService(cancelIntent);
            }
        }
    }

    public void selectCache(final String fileName) {
        // fileName must be non-null. If nothing is loaded, the file is loaded directly. If it is
        // already loaded, any pending switch is dropped. Otherwise it becomes pending and the
        // loaded file is saved first. For example, with "a" loaded, selecting "b" saves "a" and
        // loads "b" once the save reports back.
        if (fileName.length() > 0) {
            if (loadedFileName == null || loadedFileName.length() == 0) {
                loadCache(fileName);
            } else if (fileName.equals(loadedFileName)) {
                pendingFileName = "";
            } else {
                pendingFileName = fileName;
                startSaving(loadedFileName);
            }
        }
    }

    public boolean deleteCachedFile(final String fromUri) {
        // Returns false only when this guard fails. Once the item is cached it returns true, even
        // if its path is empty or the asynchronous delete fails later.
        if (cache != null && fromUri != null && fromUri.length() > 0 &&
                CachePolicy.isStorageAvailable() && cache.isCached(fromUri)) {
            String filePath = cache.getFilePath(fromUri);
            if (filePath != null && filePath.length() > 0) {
                File audioFile = new File(filePath);
                if (audioFile.exists()) {
                    // Asynchronously delete the file
                    FileDeleter deleter = new FileDeleter(
                            new FileDeleter.DeleteCallback() {
                        @Override
                        public void onDeleted(final boolean success) {
                            if (success) {
                                // A successful delete marks the item as not downloaded, sets it to
                                // READY so it can be fetched again, and announces the deleted
                                // path.
                                cache.setDownloaded(fromUri, false);
                                cache.setStatus(fromUri, CacheItem.CacheState.READY);
                                broadcastDeleted(fromUri, filePath);
                            } else {
                                broadcastError(getString(
                                        R.string.unable_to_delete_file, filePath), fromUri);
                            }
                        }
                    });
                    deleter.execute(filePath);
                } else {
                    // If the file is already gone, the map is updated at once and no DELETED
                    // broadcast is sent.
                    cache.setDownloaded(fromUri, false);
                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                }
            }
        } else return false;
        return true;
    }

    /**
     * The deleted file's path is sent under the same path key the download broadcasts use, and
     * ACTION_DELETED is one of the actions in screenFilter.
     */
    final void broadcastDeleted(final String fromUri, final String filePath) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction(ACTION_DELETED);
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra(EXTRA_FROM_URI, fromUri);
        deletedIntent.putExtra(EXTRA_TO_PATH, filePath);
        sendBroadcast(deletedIntent);
    }
}
