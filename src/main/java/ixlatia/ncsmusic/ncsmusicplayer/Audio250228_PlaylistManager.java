/*
 * Runs playlist work (load from file, expand from string-array resources, save to file) one intent
 * at a time on the IntentService worker thread. Progress is kept as a PlaylistStatus name in
 * private SharedPreferences, so other components can poll it with readStatus, and each outcome is
 * announced by a broadcast. The last loaded or expanded playlist is held in the static
 * currentPlaylist: EXPAND uses it as its template and SAVE writes it out, so those actions expect
 * an earlier LOAD or setCurrentPlaylist. CANCEL is acted on in onStartCommand on the main thread,
 * through flags that the worker checks.
 */
package ixlatia.ncsmusic.ncsmusicplayer;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio250228_PlaylistManager extends IntentService {

    /**
     * Preferences file and key under which updateStatus stores the status enum name.
     */
    public static final String PREFS_NAME = "ixlatia.ncsmusic.ncsmusicplayer.Audio250228.PlaylistManager";
    public static final String PREF_STATUS = "STATUS";

    /**
     * Handled in onHandleIntent, except CANCEL, which onStartCommand acts on before the intent is
     * queued.
     */
    public static final String ACTION_LOAD = "ixlatia.ncsmusic.ncsmusicplayer.Audio250228.PlaylistManager.action.LOAD";
    public static final String ACTION_CANCEL = "ixlatia.ncsmusic.ncsmusicplayer.Audio250228.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "ixlatia.ncsmusic.ncsmusicplayer.Audio250228.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "ixlatia.ncsmusic.ncsmusicplayer.Audio250228.PlaylistManager.action.SAVE";

    /**
     * Each result action adds a suffix to this prefix, and every broadcast here is sent with
     * CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_ACTION = "ixlatia.ncsmusic.ncsmusicplayer.Audio250228.PlaylistManager.broadcast";

    public static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION + ".ERROR";
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION + ".PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION + ".PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION + ".PLAYLIST_EXPANDED";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION + ".PLAYLIST_SAVED";

    public static final String EXTRA_FILENAME = "ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager" + ".extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager" + ".extra.PLAYLIST_ID";
    /**
     * Read as a long. Zero or a negative value turns off the age check in loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager" + ".extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager" + ".extra.SAVE_AFTER_EXPANDING";
    /**
     * Resource ids of string arrays used by EXPAND; a missing extra reads as 0.
     */
    public static final String EXTRA_FILES_RES_ID = "ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager" + ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager" + ".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager" + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager" + ".extra.TRACK_TYPES_RES_ID";
    /**
     * Carries the status name on error and not-loaded broadcasts so receivers can tell why.
     */
    public static final String EXTRA_STATUS = "ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager" + ".extra.STATUS";

    /**
     * Static, so the playlist outlives a single service instance and is shared with the rest of
     * the process through the accessors below.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and read or change
     * these while the worker thread is using them. fileLoader is reused by both load and save.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status;
    private volatile boolean cancelled;

    /**
     * Only the in-memory status starts as UNKNOWN; the stored preference keeps whatever was last
     * written.
     */
    public Audio250228_PlaylistManager() { super("Audio250228_PlaylistManager"); status = PlaylistStatus.UNKNOWN; }

    /*******************************************************************************************
     * Accessors                                                                               *
     *******************************************************************************************/
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static void setCurrentPlaylist(Playlist currentPlaylist) { Audio250228_PlaylistManager.currentPlaylist = currentPlaylist; }

    static boolean isExpanding(ContextWrapper context) { return readStatus(context) == PlaylistStatus.EXPANDING; }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so a caller polling either one
     * sees an expansion as work in progress.
     */
    static boolean isLoading(ContextWrapper context) { PlaylistStatus s = readStatus(context); return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING; }

    static boolean isSaving(ContextWrapper context){ PlaylistStatus s = readStatus(context); return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING; }

    /**
     * Reads the stored value, not the in-memory field, so it reflects the last updateStatus from
     * any instance. An absent key gives UNKNOWN; a stored string that is not an enum constant name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String st = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(st);
        }
        return result;
    }

    /*******************************************************************************************
     * Load and save methods                                                                   *
     *******************************************************************************************/
    private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
        // Returns the playlist only when the loader finished without cancel or failure and its
        // timestamp is fresh enough. Otherwise it returns null, with the status set to STALE,
        // NOT_FOUND or ERROR_LOADING.
        Playlist result = null;
        // Stored in the field before loading so a CANCEL arriving mid-load can mark this loader
        // cancelled.
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            try {
                // now is taken before the load, so the age is measured from when loading began.
                long now = System.currentTimeMillis();
                fileLoader.load(this, filename);
                if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
                    long age = now - fileLoader.timestamp;
                    // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now,
                    // age exceeds maxAge, the status is STALE and the result stays null. A
                    // timestamp later than now gives a negative age and is also treated as stale.
                    if (maxAgeMillisec > 0 && (age < 0 || age > maxAgeMillisec)) updateStatus(PlaylistStatus.STALE);
                    else {
                        result = fileLoader.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (fileLoader.hasFailed()) updateStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException e) { updateStatus(PlaylistStatus.NOT_FOUND); }
            catch (IOException e) { e.printStackTrace(); updateStatus(PlaylistStatus.ERROR_LOADING); }
        }
        // Null when the loader was cancelled or failed without throwing. A cancel leaves the
        // status as it was before, normally LOADING; a failure sets ERROR_LOADING.
        return result;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
     * without touching any file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            updateStatus(PlaylistStatus.SAVING);
            // Kept in fileLoader so onDestroy, seeing status SAVING, leaves the write running. An
            // explicit CANCEL still marks it cancelled.
            fileLoader = new Playlist.PlaylistLoader(playlist);
            if (fileLoader != null) {
                try {
                    fileLoader.save(this, filename);
                    // SAVED is written before the broadcast so a receiver that calls readStatus
                    // already sees it.
                    updateStatus(PlaylistStatus.SAVED);
                    Intent playlistSavedIntent = new Intent();
                    playlistSavedIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                    playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(playlistSavedIntent);
                }
                catch (IOException e) { e.printStackTrace(); updateStatus(PlaylistStatus.ERROR_SAVING); broadcastError(filename, null); }
            }
        }
    }

    /*******************************************************************************************
     * Status methods                                                                          *
     *******************************************************************************************/
    private void updateStatus(PlaylistStatus newStatus) {
        // commit writes synchronously, so the new status is stored before this returns and before
        // any broadcast that follows.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /*******************************************************************************************
     * Broadcast methods                                                                       *
     *******************************************************************************************/
    private void broadcastError(String filename, String playlistId) {
        // Reports the current status, so callers must run updateStatus first for the broadcast to
        // carry the right reason.
        Intent errIntent = new Intent();
        errIntent.setAction(BROADCAST_ACTION_ERROR);
        errIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) errIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) errIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(errIntent);
    }

    /*******************************************************************************************
     * IntentService methods                                                                   *
     *******************************************************************************************/
    @Override
    public void onCreate() { super.onCreate(); }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so a half-written file is not abandoned.
        // Otherwise a pending or running load is marked cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING && fileLoader != null && (fileLoader.isPending() || fileLoader.isRunning())) fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) { // Load
                // LOADING is stored before the filename is checked, so observers may briefly see
                // it even for a request that fails at once.
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86,400,000 ms applies only when the extra is absent.
                final long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // Cache for 24 hours = (24h)(60m/h)(60s/m)(1000ms/s) ms
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisec);
                // The service-wide flag and the cancelled state of either worker all count as a
                // cancel. The result is reported through the error broadcast with
                // CANCELLED_LOADING, even if a playlist was read.
                if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null) {
                    if (playlist != null) { // Publish the loaded playlist
                        Intent plIntent = new Intent();
                        plIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                        plIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before broadcasting so receivers that call getCurrentPlaylist get
                        // the new playlist.
                        currentPlaylist = playlist;
                        plIntent.putExtra(EXTRA_FILENAME, filename); // Set the EXTRA_FILENAME extra so that receivers know what file was loaded
                        sendBroadcast(plIntent);
                    }
                }
                else { // Load failed for some reason
                    // Reached for STALE, NOT_FOUND or ERROR_LOADING. EXTRA_STATUS tells receivers
                    // which one.
                    Intent plIntent = new Intent();
                    plIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                    plIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    plIntent.putExtra(EXTRA_STATUS, status.name());
                    plIntent.putExtra(EXTRA_FILENAME, filename); // Set the EXTRA_FILENAME extra so that receivers know what file failed to load
                    sendBroadcast(plIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) { // Expand
                updateStatus(PlaylistStatus.EXPANDING);
                // The template is the current playlist. Without one, expansion fails at once with
                // ERROR_EXPANDING.
                Playlist template = currentPlaylist, expanded = null;
                if (template == null) { updateStatus(PlaylistStatus.ERROR_EXPANDING); broadcastError(null, null); return; }
                // The id is captured here so the error broadcasts below can name the playlist even
                // if no expanded playlist is built.
                String id = template.id;
                // All four arrays are read without checks, so each id must be given. A missing
                // extra leaves 0, which is not a valid resource id, and getStringArray then throws
                // Resources.NotFoundException, which is not caught here.
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename turns saving off. A null filename with the flag set still
                // reaches savePlaylist, which then reports ERROR_SAVING after a successful
                // expansion.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // Checks for a cancel that arrived before any arrays are read or an expander is
                // built.
                if (cancelled) { updateStatus(PlaylistStatus.CANCELLED_EXPANDING); broadcastError(null, template.id); return; }
                else if (template != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before the slow work so onStartCommand and onDestroy
                        // can cancel this expander.
                        expander = new Playlist.PlaylistExpander(template.id, template.title);
                        if (expander != null) {
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] files = resources.getStringArray(filesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = template.description;
                            expander.category = template.category;
                            expander.author = template.author;
                            expander.image = template.image;
                            // expand takes files first and titles second, which is not the order
                            // the arrays were read above.
                            expanded = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                        }
                    }
                }
                // A cancel seen after expand discards any playlist already built and leaves
                // currentPlaylist unchanged.
                if (expander != null && expander.isCancelled()) { updateStatus(PlaylistStatus.CANCELLED_EXPANDING); broadcastError(null, id); }
                else if (expanded != null) {
                    updateStatus(PlaylistStatus.EXPANDED);
                    if (expanded != null) { // Publish the expanded playlist
                        Intent plIntent = new Intent();
                        plIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                        plIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing currentPlaylist here means a later SAVE writes the expanded
                        // playlist, not the template.
                        currentPlaylist = expanded;
                        plIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id); // Set the EXTRA_PLAYLIST_ID extra so that receivers know what playlist was expanded
                        sendBroadcast(plIntent);
                    }
                    // Runs after the expanded broadcast, so the stored status moves from EXPANDED
                    // to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) savePlaylist(expanded, filename);
                }
                else { updateStatus(PlaylistStatus.ERROR_EXPANDING); broadcastError(null, id); }
            } else if (ACTION_SAVE.equals(action)) { // Save
                // Writes whatever currentPlaylist holds. If it is null, savePlaylist sets
                // ERROR_SAVING and broadcasts an error.
                updateStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) { // Cancel
                // Handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while the worker may be busy, so a cancel takes effect without
        // waiting behind queued intents. stopSelf asks the system to stop the service, which leads
        // to onDestroy.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileLoader != null) fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        // The super call still queues every intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
