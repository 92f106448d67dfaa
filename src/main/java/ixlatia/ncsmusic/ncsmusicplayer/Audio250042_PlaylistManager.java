/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread and reports each outcome as a broadcast with the default category. A loaded or expanded
 * playlist is kept in a static field that receivers read back through getCurrentPlaylist, and an
 * expand request works on that same playlist, so a load or a setCurrentPlaylist call must come
 * first. Every step records its PlaylistStatus both in a volatile field and in private shared
 * preferences, where the static query methods read it. Cancel intents are caught in onStartCommand
 * on the main thread, which flags the service and cancels the active loader or expander.
 */
package ixlatia.ncsmusic.ncsmusicplayer;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import ixlatia.ncsmusic.ncsmusicplayer.Playlist.PlaylistExpander;
import ixlatia.ncsmusic.ncsmusicplayer.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous load, expand and save requests
 * in a local background thread.
 */
public class Audio250042_PlaylistManager extends IntentService {
    /**
     * Senders and receivers must use these exact strings; extras share EXTRA_BASE, while actions
     * and broadcasts use their own prefixes.
     */
    private static final String EXTRA_BASE = "ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra";
    private static final String ACTION_BASE = "ixlatia.ncsmusic.ncsmusicplayer.Audio250042.PlaylistManager.action";
    private static final String ACTION_EXPAND = ACTION_BASE + ".EXPAND";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + ".PLAYLIST_ID";
    private static final String EXTRA_FILENAME = EXTRA_BASE + ".FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + ".SAVE_AFTER_EXPANDING";
    private static final String ACTION_LOAD = ACTION_BASE + ".LOAD";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + ".MAX_AGE_MILLISECS";
    private static final String ACTION_SAVE = ACTION_BASE + ".SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + ".CANCEL";
    /**
     * Receivers filter on these broadcast actions, and every broadcast here also adds
     * CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_BASE = "ixlatia.ncsmusic.ncsmusicplayer.Audio250042.PlaylistManager.broadcast";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + ".PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + ".PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = BROADCAST_BASE + ".ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + ".PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + ".PLAYLIST_EXPANDED";
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + ".FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + ".TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + ".DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + ".TRACK_TYPES_RES_ID";

    /**
     * The preferences file and key under which setStatus stores the status name that getStatus
     * parses back with valueOf.
     */
    private static final String SHARED_PREFS_MGR_NAME = "ixlatia.ncsmusic.ncsmusicplayer.Audio250042.PlaylistManager";
    private static final String SHARED_PREFS_PLAYLISTMGR_STATUS = "STATUS";
    private static final String EXTRA_STATUS = EXTRA_BASE + ".STATUS";

    /**
     * Static, so the playlist outlives this service instance and is shared with callers through
     * the getter and setter.
     */
    private static Playlist currentPlaylist;
    /**
     * Broadcasts copy this value's name into EXTRA_STATUS, so setStatus must run before any
     * broadcast that reports it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written by onStartCommand on the main thread and read on the worker thread; nothing shown
     * clears it, so later loads and expands in the same instance report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * The loader or expander of the current request, replaced on each load, save or expand, and
     * held in fields so onStartCommand and onDestroy can cancel it from another thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;

    public Audio250042_PlaylistManager() {
        // The name given to super names the worker thread.
        super("Audio250042_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // overrides
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the single worker thread, so loads, expands and saves never overlap within one
        // service instance.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // one day by default
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;
                // A null or empty filename skips loading and reports ERROR_LOADING; for null, the
                // error broadcast carries no filename extra.
                if (filename != null && !(filename.equals(""))) {
                    // load the playlist
                    playlist = loadPlaylist(filename, maxAge);
                    // NULL playlist means either it's bad, stale, or did not load
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // broadcast that the playlist handle can be retrieved
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The playlist is stored before the broadcast, so a receiver calling
                            // getCurrentPlaylist sees the new one.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING, which an empty file gives too.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // With no current playlist there is nothing to expand, and the error broadcast
                // goes out with neither filename nor ID.
                final Playlist unexpandedPlaylist = getCurrentPlaylist();
                if (unexpandedPlaylist != null) {
                    final String playlistID = unexpandedPlaylist.id;
                    // All four extras must be valid string-array resource IDs; a missing one gives
                    // 0, which getStringArray rejects with Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    Playlist playlist = null;
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // True only when the flag is set and the filename is not empty; a null
                    // filename passes this test, and savePlaylist then reports ERROR_SAVING after
                    // the EXPANDED broadcast.
                    final boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Returning here means no expander is built and no resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else if (unexpandedPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The constructor takes the ID and title, and the remaining metadata
                            // is copied onto fields before expand, whose result supplies the
                            // playlist through getPlaylist.
                            expander = new PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = unexpandedPlaylist.description;
                                expander.category = unexpandedPlaylist.category;
                                expander.author = unexpandedPlaylist.author;
                                expander.image = unexpandedPlaylist.image;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                            }
                        }
                    }
                    // if cancelled, broadcast error
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                    // otherwise, if not null, broadcast Playlist expanded
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // broadcast that the playlist handle can be retrieved
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast,
                            // which carries the playlist ID rather than a filename.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so receivers see EXPANDED
                        // first, then SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    // otherwise, broadcast error
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; a null playlist or a null or empty filename
                // ends as ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the loader neither failed nor was cancelled and the file is
     * within maxAge. Each other path returns null with the status saying why, except cancellation,
     * which leaves LOADING for the caller to overwrite.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;

        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so the age is measured from when the request started.
                long timestamp = System.currentTimeMillis();  // used for comparison with the file's saved time
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // cancelled or nothing loaded: skip out, a failure with ERROR_LOADING
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // a file older than maxAge is stale
                    final long diff = timestamp - loader.timestamp;
                    // Example: with maxAge 86400000 and a saved time 90000000 ms before now, diff
                    // is 90000000, which exceeds maxAge, so STALE and null. A negative diff, a
                    // saved time in the future, also counts as stale.
                    if (maxAge > 0L && (diff < 0L || diff > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Wraps the playlist in a fresh loader and writes it out, ending in SAVED plus a broadcast
     * with the filename, or in ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Storing it in the field lets a cancel reach this save, while onDestroy leaves it
            // running as long as the status is SAVING.
            loader = new PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so the stored status is already readable through getStatus when
     * the following broadcast goes out.
     */
    private void setStatus(final PlaylistStatus playlistStatus) {
        status = playlistStatus;

        final SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_MGR_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(SHARED_PREFS_PLAYLISTMGR_STATUS, playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Always carries the current status name; the filename and playlist ID are added only when
     * non-null.
     */
    private void broadcastError(final String filename, final String playlistID) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int id) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // if processing, cancel loading/expanding
                if (loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The intent is still passed to super afterwards, and onHandleIntent does nothing
                // for ACTION_CANCEL.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, id);
    }

    /**
     * Gives UNKNOWN when the preferences or the key are absent; valueOf would throw
     * IllegalArgumentException for a stored name that is not a constant, but only setStatus writes
     * this key.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREFS_MGR_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(SHARED_PREFS_PLAYLISTMGR_STATUS)) {
                returnStatus = PlaylistStatus.valueOf(sharedPreferences.getString(SHARED_PREFS_PLAYLISTMGR_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return returnStatus;
    }

    /**
     * True for LOADING and EXPANDING.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        // True for SAVING and also for EXPANDING.
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING so a save in progress can finish;
        // otherwise a pending or running loader is marked cancelled, and a pending or running
        // expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }
}
