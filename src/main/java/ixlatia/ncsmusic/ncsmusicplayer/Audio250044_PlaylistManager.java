package ixlatia.ncsmusic.ncsmusicplayer;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * {@link IntentService} that loads, expands and saves playlists on a worker thread and
 * reports the results by broadcast.
 */
public class Audio250044_PlaylistManager extends IntentService
{
    /**
     * Action strings are matched exactly in onHandleIntent and onStartCommand, so senders must use
     * these same values.
     */
    private static final String ACTION_LOAD = "ixlatia.ncsmusic.ncsmusicplayer.Audio250044.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "ixlatia.ncsmusic.ncsmusicplayer.Audio250044.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "ixlatia.ncsmusic.ncsmusicplayer.Audio250044.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "ixlatia.ncsmusic.ncsmusicplayer.Audio250044.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "ixlatia.ncsmusic.ncsmusicplayer.Audio250044.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "ixlatia.ncsmusic.ncsmusicplayer.Audio250044.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "ixlatia.ncsmusic.ncsmusicplayer.Audio250044.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "ixlatia.ncsmusic.ncsmusicplayer.Audio250044.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "ixlatia.ncsmusic.ncsmusicplayer.Audio250044.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Status is persisted here so readStatus can report it to any component, not only this service
     * instance.
     */
    private static final String PREFS_NAME = "ixlatia.ncsmusic.ncsmusicplayer.Audio250044.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * 24 * 60 * 60 * 1000 = 86400000; the default maximum playlist age for a load.
     */
    private static final long MILLISECS_PER_DAY = 86400000L;

    /**
     * State of the manager.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Cancellation flag.
     */
    private volatile boolean cancelled;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and set this task's
     * state while the worker thread is using it.
     */
    private volatile Playlist.PlaylistLoader ioTask;

    private volatile Playlist.PlaylistExpander expander;

    public Audio250044_PlaylistManager()
    {
        super("Audio250044_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * Called by the system to notify a Service that it is no longer used and is being removed.  The
     * service should clean up any resources it holds (threads, registered
     * receivers, etc) at this point.  Upon return, there will be no more calls
     * in to this Service object and it is effectively dead.  Do not call this method directly.
     */
    @Override
    public void onDestroy()
    {
        // If saving, allow to finish.
        if (status != PlaylistStatus.SAVING)
        {
            // A running save is not cancelled, so the file being written can be finished.
            if (ioTask != null)
            {
                if (ioTask.isPending() || ioTask.isRunning())
                    ioTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null)
        {
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles an intent. Called as each intent is received. It runs on a worker thread. This means that only
     * one intent is handled at a time. In principle, queueing of callers that use {@link #startService(android.content.Intent)}
     * would prevent multiple simultaneous save actions.
     * <p/>
     * Handles the actions it is intended to handle processing all extra parameters required for each action.
     * <p/>
     * Intents handled:
     * <ul>
     *     <li>{@link #ACTION_LOAD}</li>
     *     <li>{@link #ACTION_EXPAND}</li>
     *     <li>{@link #ACTION_SAVE}</li>
     *     <li>{@link #ACTION_CANCEL}</li>
     * </ul>
     * Cancellation is ignored in this handler as it is implemented in {@link #onStartCommand(android.content.Intent, int, int)}.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        Playlist playlist = null;
        String filename = "";
        String playlistId = null;
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                updateStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra a playlist older than one day is treated as stale.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
                // A null or empty name is rejected before any file access, with no playlist id in
                // the error broadcast.
                if (filename == null || "".equals(filename))
                {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, playlistId);
                }
                else
                {
                    // The result is dropped if the cancel flag is set or either task reports
                    // cancelled, even when a playlist was loaded.
                    playlist = loadPlaylist(filename, maxAge);
                    // Don't proceed if cancelled.
                    if (!cancelled && !(ioTask != null && ioTask.isCancelled()) && !(expander != null && expander.isCancelled()))
                    {
                        if (playlist != null)
                        {
                            broadcastPlaylistLoaded(filename, playlist);
                        }
                        else
                        {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                    else
                    {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, playlistId);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                updateStatus(PlaylistStatus.EXPANDING);
                // Create expanded playlist, optionally saving it afterwards.
                Playlist current = getCurrentPlaylist();
                // Expansion needs a current playlist; without one it ends in ERROR_EXPANDING.
                if (current != null)
                {
                    playlistId = current.id;
                    // All four ids must be supplied. A missing extra gives 0, which is not a valid
                    // resource id, and getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so the later save reports ERROR_SAVING
                    // after the EXPANDED broadcast.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrives before this point skips all resource and expansion
                    // work.
                    if (cancelled)
                    {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    }
                    else if (current != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // Stored in the field before expanding so that a cancel from
                            // onStartCommand can reach this expander.
                            expander = new Playlist.PlaylistExpander(current.id, current.title);
                            if (expander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.author = current.author;
                                expander.description = current.description;
                                expander.category = current.category;
                                expander.image = current.image;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a cancelled expansion is never
                    // reported as expanded.
                    if (expander != null && expander.isCancelled())
                    {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null)
                    {
                        // The expanded broadcast goes out before the optional save, and it also
                        // makes this playlist the current one.
                        updateStatus(PlaylistStatus.EXPANDED);
                        broadcastPlaylistExpanded(filename, playlist);
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    }
                    else
                    {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                updateStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; if there is none, savePlaylist reports
                // ERROR_SAVING.
                playlist = getCurrentPlaylist();
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // ignore: handled in onStartCommand().
            }
        }
    }

    /**
     * Handle request to cancel. Request is handled on the thread supplying the request so it
     * doesn't have to wait for {@link #onHandleIntent(android.content.Intent)} to finish.
     *
     * @param intent {@link Intent} giving request.
     * @param flags Flags for the request.
     * @param startId Unique id of this start request.
     *
     * @return the return for {@link IntentService#onStartCommand(Intent, int, int)}.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // The IntentService worker runs one intent at a time, so a cancel queued behind a
            // running load would arrive too late. It is therefore applied here, on the calling
            // thread.
            if (ACTION_CANCEL.equals(action))
            {
                // Run on the supplying thread as the worker thread may be blocked in a load.
                cancelled = true;
                if (ioTask != null)
                {
                    ioTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads a playlist.
     * <p/>
     * Sets the status to {@link PlaylistStatus#FRESH},
     * {@link PlaylistStatus#ERROR_LOADING}, {@link PlaylistStatus#STALE}
     * or {@link PlaylistStatus#NOT_FOUND} as appropriate. Loading can be cancelled by sending a
     * request to cancel, see {@link #ACTION_CANCEL}.
     *
     * @param filename Name of the file to load.
     * @param maxAgeMillis Maximum allowed age of the playlist in milliseconds. Use 0 or negative to allow any age.
     *
     * @return Playlist if loaded, null otherwise.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        // Published in the field before loading so that a cancel can mark it.
        ioTask = new Playlist.PlaylistLoader();
        if (ioTask != null)
        {
            try
            {
                // The time is taken before the load, so the time spent loading does not count
                // toward the age.
                long now = System.currentTimeMillis();
                ioTask.load(this, filename);
                // If the load is cancelled, no status is set here; if it fails without an
                // exception, the status is ERROR_LOADING. Either way null is returned.
                if (!ioTask.isCancelled() && !ioTask.hasFailed())
                {
                    // To be recent enough
                    long age = now - ioTask.timestamp;
                    // For example, a file modified 2 hours ago with the default one-day limit is
                    // FRESH. A negative age (modified in the future) is STALE unless the limit is
                    // 0 or less.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
                    {
                        playlist = ioTask.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                    else
                    {
                        updateStatus(PlaylistStatus.STALE);
                    }
                }
                else if (ioTask.hasFailed())
                    updateStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException fnfe)
            {
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves a playlist.
     * <p/>
     * Sets the status to {@link PlaylistStatus#SAVED} or
     * {@link PlaylistStatus#ERROR_SAVING} as appropriate.
     *
     * @param playlist Playlist to save.
     * @param filename Name of file to save to.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            updateStatus(PlaylistStatus.SAVING);
            // Held in ioTask while status is SAVING; onDestroy leaves the task uncancelled in that
            // state.
            ioTask = new Playlist.PlaylistLoader(playlist);
            if (ioTask != null)
            {
                try
                {
                    ioTask.save(this, filename);
                    updateStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    updateStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }

    }

    /**
     * Returns the last recorded status.
     *
     * @param contextWrapper Context wrapper (activity, service)
     *
     * @return Status (defaults to {@link PlaylistStatus#UNKNOWN})
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Records the current status in preferences.
     */
    private void updateStatus(PlaylistStatus newStatus)
    {
        // The field is set first, because broadcastError and broadcastPlaylistNotLoaded read it.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_STATUS, newStatus.name());
                // commit writes synchronously, so readStatus sees the new value as soon as this
                // returns. That is acceptable because this runs on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast message "playlist loaded".
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The playlist is not put in the intent. Receivers get it from getCurrentPlaylist, so it
        // must be set before sending.
        setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    /**
     * Broadcast message "playlist saved".
     */
    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    /**
     * Broadcast message "playlist expanded".
     */
    private void broadcastPlaylistExpanded(String filename, Playlist playlist)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(playlist);
        // Only the id is sent; receivers get the playlist itself from getCurrentPlaylist.
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        sendBroadcast(intent);
    }

    /**
     * Broadcast error message.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the last status set by updateStatus, so callers update the status before
        // broadcasting.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(intent);
    }

    /**
     * Broadcast message "playlist not loaded".
     */
    private void broadcastPlaylistNotLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    /**
     * Gets the current playlist (may be null).
     *
     * @return The playlist, or null if none.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Sets the current playlist (may be null).
     *
     * @param playlist The playlist to set.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        // Static, so the playlist is shared by every caller in the process and outlives this
        // service instance.
        currentPlaylist = playlist;
    }

    /**
     * Checks if {@link Audio250044_PlaylistManager} is saving a playlist. Reads the status from preferences,
     * which are written on the manager thread.
     *
     * @return True if {@link Audio250044_PlaylistManager} is saving, false otherwise.
     */
    static boolean isSaving(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING also counts as saving, since an expand may end with a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks if {@link Audio250044_PlaylistManager} is loading a playlist. Reads the status from preferences,
     * which are written on the manager thread.
     *
     * @return True if {@link Audio250044_PlaylistManager} is loading, false otherwise.
     */
    static boolean isLoading(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING also counts as loading.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks if {@link Audio250044_PlaylistManager} is expanding a playlist. Reads the status from preferences,
     * which are written on the manager thread.
     *
     * @return True if {@link Audio250044_PlaylistManager} is expanding, false otherwise.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Current playlist.
     */
    private static Playlist currentPlaylist;
}
