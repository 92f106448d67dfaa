/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one intent at a time,
 * and reports each outcome as a broadcast. LOAD reads a cached file and, if it is fresh, makes it
 * the static current playlist. EXPAND builds a new playlist from four string-array resources plus
 * the current playlist's metadata, replaces the current one and can then save it. SAVE writes the
 * current playlist to a named file. Each step records a PlaylistStatus in a field and in private
 * SharedPreferences, where the static helpers read it. CANCEL is handled in onStartCommand, on the
 * main thread, by flagging the running loader or expander, and the worker checks those flags after
 * its call returns.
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
import ixlatia.ncsmusic.ncsmusicplayer.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio250217_PlaylistManager extends IntentService
{
    /**
     * The loader and expander are volatile because onStartCommand and onDestroy read and cancel
     * them on the main thread while onHandleIntent runs them on the worker thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Holds the last value passed to setStatus. broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once a CANCEL intent sets this, it stays true for this service instance. LOAD checks it
     * after loading, and EXPAND checks it before expanding.
     */
    private volatile boolean cancelled;

    /**
     * Static so the playlist outlives the service instance, which the IntentService stops once its
     * queue is empty. LOAD and EXPAND replace it on success, and SAVE writes it.
     */
    private static Playlist currentPlaylist;

    public Audio250217_PlaylistManager()
    {
        super("Audio250217_PlaylistManager");
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    // load & expand
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs)
    {
        // Returns null unless the file loaded without cancel or failure and is fresh enough.
        // STALE, NOT_FOUND or ERROR_LOADING tells the caller why; a failed load also sets
        // ERROR_LOADING. A cancelled load sets no status here.
        Playlist playlist = null;
        
        // Kept in the field rather than a local so that a CANCEL arriving mid-load can mark this
        // loader as cancelled.
        loader = new PlaylistLoader();
        
        if (loader != null)
        {
            try
            {
                // The time is taken before the load, so time spent loading does not add to the
                // playlist's age.
                long timeNow = System.currentTimeMillis();
                
                // load the cached list from the named file
                loader.load(this, fileName);
                
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // check that cached file isn't too old, if we have a max age
                    
                    long playlistAgeMillisecs = timeNow - loader.timestamp;
                    
                    // A maxAge of zero or less turns the check off, and a timestamp in the future
                    // (negative age) counts as stale. With the default of 86,400,000 ms and a file
                    // saved 25 hours ago, the age is 90,000,000 ms, which is over the limit, so
                    // the result is STALE.
                    if (maxAgeMillisecs > 0L && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = loader.getPlaylist(this);
                        
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ex)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    /**
     * Reads the persisted status, so other components can poll it without a service instance. It
     * returns UNKNOWN when no status has ever been written, and valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("ixlatia.ncsmusic.ncsmusicplayer.Audio250217.PlaylistManager", Context.MODE_PRIVATE);
        
        if (sharedPreferences != null)
        {
            if (sharedPreferences.contains("STATUS"))
            {
                status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
                
            }
        }
        
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty name skips straight to ERROR_SAVING and the error
     * broadcast. On success it sends PLAYLIST_SAVED and returns early, so only a failed save falls
     * through to the error path.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if (playlist != null && fileName != null && !"".equals(fileName))
        {
            setStatus(PlaylistStatus.SAVING);
            
            loader = new PlaylistLoader(playlist);
            
            if (loader != null)
            {
                try
                {
                    // save the list to the named file
                    loader.save(this, fileName);
                    
                    setStatus(PlaylistStatus.SAVED);
                    
                    Intent broadcastIntent = new Intent();
                    
                    broadcastIntent.setAction("ixlatia.ncsmusic.ncsmusicplayer.Audio250217.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    
                    broadcastIntent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.FILENAME", fileName);
                    
                    sendBroadcast(broadcastIntent);
                    
                    return;
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                }
            }
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        
        broadcastError(fileName, null);
    }

    /**
     * commit() writes synchronously, so getStatus in another component already sees the new value
     * by the time any broadcast that follows is sent.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;

        final SharedPreferences sharedPreferences = getSharedPreferences("ixlatia.ncsmusic.ncsmusicplayer.Audio250217.PlaylistManager", Context.MODE_PRIVATE);

        if (sharedPreferences != null)
        {
            final SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

            if (sharedPreferencesEditor != null)
            {
                sharedPreferencesEditor.putString("STATUS", newStatus.name());

                sharedPreferencesEditor.commit();
            }
        }
    }
    
    /**
     * The status extra lets one ERROR action serve LOAD, EXPAND and SAVE failures, since receivers
     * can tell which step failed from it. The file name and playlist ID extras are added only when
     * non-null.
     */
    private void broadcastError(String failedFileName, String failedPlaylistId)
    {
        Intent broadcastIntent = new Intent();
        
        broadcastIntent.setAction("ixlatia.ncsmusic.ncsmusicplayer.Audio250217.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");

        broadcastIntent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.STATUS", status.name());

        if (failedFileName != null)
        {
            broadcastIntent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.FILENAME", failedFileName);
        }
        
        if (failedPlaylistId != null)
        {
            broadcastIntent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.PLAYLIST_ID", failedPlaylistId);
        }
        
        sendBroadcast(broadcastIntent);
    }
    
    /**
     * These helpers read the persisted status rather than the field, so they work from any
     * ContextWrapper without a service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // While a save is in progress the loader is left running, so destroying the service does
        // not cancel a save. A pending or running expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isPending() || loader.isRunning()))
            {
                loader.state = LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("ixlatia.ncsmusic.ncsmusicplayer.Audio250217.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                
                String fileName = intent.getStringExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.FILENAME");
                // The default age limit is 24*60*60*1000 = 86,400,000 ms, one day, which fits in
                // an int before being widened to long.
                long maxAgeMillisecs = intent.getLongExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);
                
                if (fileName != null && !"".equals(fileName))
                {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                    
                    // Cancellation is checked before the result, so a playlist that finished
                    // loading just as a cancel arrived is dropped and reported as
                    // CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(fileName, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction("ixlatia.ncsmusic.ncsmusicplayer.Audio250217.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");

                            // The current playlist is replaced before the broadcast is sent, so a
                            // receiver that calls getCurrentPlaylist sees the new list. The status
                            // stays FRESH, as set in loadPlaylist.
                            currentPlaylist = playlist;
                            
                            broadcastIntent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.FILENAME", fileName);

                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction("ixlatia.ncsmusic.ncsmusicplayer.Audio250217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");

                        // Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        // It is ERROR_LOADING too if the loader reported failure.
                        broadcastIntent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.FILENAME", fileName);

                        sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    // Reached when the FILENAME extra is missing or empty. The error broadcast
                    // then carries no file name.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    
                    broadcastError(fileName, null);
                }
            }
            else if ("ixlatia.ncsmusic.ncsmusicplayer.Audio250217.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                
                Playlist livePlaylist = getCurrentPlaylist();

                Playlist expandedPlaylist = null;
                
                if (livePlaylist != null)
                {
                    String livePlaylistId = livePlaylist.id;
                    // A missing extra gives 0, which is not a valid resource ID, so getStringArray
                    // would throw Resources.NotFoundException. The caller must therefore pass all
                    // four IDs.
                    int filesResId = intent.getIntExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    
                    String fileName = intent.getStringExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.FILENAME");
                    
                    // A missing file name is null, which passes the empty-string test, so
                    // saveAfter can be true. savePlaylist then rejects the null name with
                    // ERROR_SAVING.
                    boolean saveAfter = !"".equals(fileName) && intent.getBooleanExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        
                        broadcastError(null, livePlaylist.id);

                        return;
                    }
                    else if (livePlaylist != null)
                    {
                        Resources res = getResources();

                        if (res != null)
                        {
                            // Stored in the field so CANCEL and onDestroy can reach it. It takes
                            // the live playlist's id and title here, and its author, image,
                            // description and category below.
                            expander = new PlaylistExpander(livePlaylist.id, livePlaylist.title);

                            if (expander != null)
                            {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                PlaylistExpander currentExpander = expander;

                                currentExpander.author = livePlaylist.author;
                                currentExpander.image = livePlaylist.image;
                                currentExpander.description = livePlaylist.description;
                                currentExpander.category = livePlaylist.category;

                                expandedPlaylist = currentExpander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                            }
                        }
                    }

                    // Checked after expand returns, so a cancel that arrived during expansion
                    // discards the result even if a playlist was built.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, livePlaylistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        if (expandedPlaylist != null)
                        {
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction("ixlatia.ncsmusic.ncsmusicplayer.Audio250217.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");

                            // The playlist is replaced and announced before any save. When
                            // saveAfter is set, the status then moves from EXPANDED to SAVING,
                            // then to SAVED or ERROR_SAVING.
                            currentPlaylist = expandedPlaylist;

                            broadcastIntent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                            sendBroadcast(broadcastIntent);
                        }
                        
                        if (saveAfter)
                        {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, livePlaylistId);
                    }
                }
                else
                {
                    // Reached when there is no current playlist to expand, so the error broadcast
                    // carries neither a file name nor a playlist ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            }
            else if ("ixlatia.ncsmusic.ncsmusicplayer.Audio250217.PlaylistManager.action.SAVE".equals(action))
            {
                // Set even when savePlaylist will reject its inputs, in which case it is
                // immediately overwritten with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                
                String fileName = intent.getStringExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.FILENAME");
                
                savePlaylist(getCurrentPlaylist(), fileName);
            }
            else if ("ixlatia.ncsmusic.ncsmusicplayer.Audio250217.PlaylistManager.action.CANCEL".equals(action))
            {
                // cancelling is handled in onStartCommand
            }

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            // onStartCommand runs on the main thread before the intent is queued, so CANCEL
            // reaches work that is already running instead of waiting behind it. stopSelf() then
            // stops the service, and onDestroy runs its own cancel checks.
            if ("ixlatia.ncsmusic.ncsmusicplayer.Audio250217.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;

                if (loader != null)
                {
                    loader.state = LoaderState.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }
                
                stopSelf();
            }
        }

        // The superclass queues every intent for onHandleIntent, including CANCEL, which does
        // nothing there.
        return super.onStartCommand(intent, flags, startId);
    }
}
