/*
 * Background service that loads, expands and saves playlists as intents arrive, handling them one
 * at a time on a worker thread and reporting each outcome by broadcast. LOAD reads a playlist file
 * and rejects it if it is older than a maximum age. EXPAND builds a new playlist from four
 * string-array resources plus the current playlist's metadata, and SAVE writes the current
 * playlist to a file. The loaded or expanded playlist is kept in a static field that other code
 * reads and sets. Each step's status is written to shared preferences so other components can
 * query it statically, and a CANCEL intent is acted on at once from onStartCommand through
 * volatile fields the worker checks.
 */
package ixlatia.ncsmusic.ncsmusicplayer;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio250066_PlaylistManager extends IntentService {
	
	/**
	 * Name of the preferences file holding the single "STATUS" entry, written by setStatus and
	 * read by getStatus.
	 */
	private static final String SHARED_PREFERENCES_KEY = 
	  "ixlatia.ncsmusic.ncsmusicplayer." +
	  "Audio250066." +
	  "PlaylistManager";
	
	/**
	 * Shared by the whole process, not held per service instance. LOAD and EXPAND replace it on
	 * success, and EXPAND and SAVE read it, so an EXPAND needs an earlier successful LOAD or a
	 * setCurrentPlaylist call.
	 */
	private static Playlist currentPlaylist;
	
	private static final String KEY_PREFIX = 
	  "ixlatia.ncsmusic.ncsmusicplayer." + "PlaylistManager.";
	
	private static final String ACTION_PREFIX = 
	  "ixlatia.ncsmusic.ncsmusicplayer." +
	  "Audio250066." + "PlaylistManager.action.";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	
	public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	
	public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	
	public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	
	public static final String EXTRA_FILENAME = 
	  KEY_PREFIX + "extra.FILENAME";
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
	  KEY_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	public static final String EXTRA_FILES_RES_ID = 
	  KEY_PREFIX + "extra.FILES_RES_ID";
	
	public static final String EXTRA_TITLES_RES_ID = 
	  KEY_PREFIX + "extra.TITLES_RES_ID"; 
	
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
	  KEY_PREFIX + "extra.DESCRIPTIONS_RES_ID"; 
	
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
	  KEY_PREFIX + "extra.TRACK_TYPES_RES_ID"; 
	
	public static final String EXTRA_PLAYLIST_ID = 
	  KEY_PREFIX + "extra.PLAYLIST_ID";
	
	public static final String EXTRA_STATUS = 
	  KEY_PREFIX + "extra.STATUS";
	
	public static final String EXTRA_MAX_AGE_MILLISECS = 
	  KEY_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	private static final String BROADCAST_PREFIX = 
	  "ixlatia.ncsmusic.ncsmusicplayer." +
	  "Audio250066." + "PlaylistManager.broadcast.";
	
	public static final String BROADCAST_PLAYLIST_LOADED = 
	  BROADCAST_PREFIX + "PLAYLIST_LOADED";
	
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
	  BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	
	public static final String BROADCAST_PLAYLIST_SAVED = 
	  BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	public static final String BROADCAST_ERROR = 
	  BROADCAST_PREFIX + "ERROR";
	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
	  BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	
	/**
	 * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
	 * hence volatile; nothing in this class sets it back to false.
	 */
	private volatile boolean cancelRequested;
	
	/**
	 * In-memory copy of the last status set; setStatus also persists it, and the error and
	 * not-loaded broadcasts read this copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The loader and expander in use are kept in fields so that onStartCommand and onDestroy can
	 * cancel them from the main thread while the worker is running them.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	public Audio250066_PlaylistManager() {
	  super("Audio250066_PlaylistManager");
	}
	
	/**
	 * Returns null when the read is cancelled or fails, the file is missing or stale, or an
	 * IOException occurs. After a cancel the status stays LOADING; a failure gives ERROR_LOADING.
	 * A maxAgeMilliSeconds of zero or less disables the age check.
	 */
	private Playlist loadPlaylist(String filename, 
	                              long maxAgeMilliSeconds) {
	  Playlist playlist = null;
	  
	  playlistFile = new Playlist.PlaylistLoader();
	  if (playlistFile == null)
	    return null;
	  try {
	    // Get the current time (in millisecs.) beforehand, so it can 
	    // be compared with the file's timestamp
	    long now = System.currentTimeMillis();
	    playlistFile.load(this, filename);
	    if (playlistFile.hasFailed())
	      setStatus(PlaylistStatus.ERROR_LOADING);
	    // A cancel made by another thread while load() ran is seen here; the caller's own cancel
	    // check then reports it as CANCELLED_LOADING.
	    if (playlistFile.isCancelled() || playlistFile.hasFailed())
	      return null;
	    // Make sure the file is not too old 
	    long ageMilliSecs = now - playlistFile.timestamp;
	    // Example: with the default limit of 86400000 ms, a file stamped 3600000 ms before now has
	    // age 3600000 and is FRESH. A timestamp later than now gives a negative age and is STALE,
	    // as is any age above the limit.
	    if (maxAgeMilliSeconds <= 0 ||
	        (ageMilliSecs >= 0 && ageMilliSecs <= maxAgeMilliSeconds)) {
	      playlist = playlistFile.getPlaylist(this);
	      setStatus(PlaylistStatus.FRESH);
	    }
	    else
	      setStatus(PlaylistStatus.STALE);
	  }
	  catch (FileNotFoundException fnf) {
	    setStatus(PlaylistStatus.NOT_FOUND);
	  }
	  catch (IOException ioe) {
	    ioe.printStackTrace();
	    setStatus(PlaylistStatus.ERROR_LOADING);
	  }
	  return playlist;
	}
	  
	/**
	 * Sends whatever status is current, so callers set the status before calling this; a null
	 * filename or ID leaves that extra out.
	 */
	private void broadcastError(String filename, String playlistId) {
	  Intent broadcast = new Intent();
	  broadcast.setAction(BROADCAST_ERROR);
	  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	  broadcast.putExtra(EXTRA_STATUS, status.name());
	  if (filename != null)
	    broadcast.putExtra(EXTRA_FILENAME, filename);
	  if (playlistId != null)
	    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	  sendBroadcast(broadcast);
	}
	  	  
	/**
	 * A null playlist or a null or empty filename skips the write and falls through to
	 * ERROR_SAVING. An IOException from save() does the same after logging, so only a completed
	 * save broadcasts PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
	  if (playlist != null && 
	      filename != null && 
	      !"".equals(filename)) {
	    setStatus(PlaylistStatus.SAVING);
	    playlistFile = new Playlist.PlaylistLoader(playlist);
	    if (playlistFile == null)
	      return;
	    try {
	      playlistFile.save(this, filename);
	      setStatus(PlaylistStatus.SAVED);
	      Intent broadcast = new Intent();
	      broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
	      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	      broadcast.putExtra(EXTRA_FILENAME, filename);
	      sendBroadcast(broadcast);
	      return;
	    }
	    catch (IOException ioe) {
	      ioe.printStackTrace();
	    }
	  }
	  setStatus(PlaylistStatus.ERROR_SAVING);
	  broadcastError(filename, null);
	}
	
	static Playlist getCurrentPlaylist() {
	  return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
	  currentPlaylist = playlist;
	}
	  
	/**
	 * commit() writes synchronously, so the stored value already matches the field when the
	 * caller's next step runs.
	 */
	private void setStatus(PlaylistStatus status) {	
	  this.status = status;
	  SharedPreferences sharedPrefs = getSharedPreferences(
	      SHARED_PREFERENCES_KEY, ContextWrapper.MODE_PRIVATE);
	  if (sharedPrefs == null)
	    return;
	    
	  SharedPreferences.Editor editor = sharedPrefs.edit();
	  if (editor == null)
	    return;
	  editor.putString("STATUS", status.name());
	  editor.commit();
	}
	
	/**
	 * Falls back to UNKNOWN when nothing is stored. A stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
	  PlaylistStatus status = PlaylistStatus.UNKNOWN;
	  SharedPreferences sharedPrefs = ctx.getSharedPreferences(
	      SHARED_PREFERENCES_KEY, ContextWrapper.MODE_PRIVATE);
	  if (sharedPrefs == null || !sharedPrefs.contains("STATUS"))
	    return status;
	  String statusName = sharedPrefs.getString("STATUS", status.name());
	  status = PlaylistStatus.valueOf(statusName);
	  return status;
	}
	
	/**
	 * EXPANDING counts here as well as in isLoading, because an expand can end in a save when
	 * EXTRA_SAVE_AFTER_EXPANDING is set.
	 */
	static boolean isSaving(ContextWrapper ctx) {
	  PlaylistStatus status = getStatus(ctx);	  
	  return (status == PlaylistStatus.SAVING ||
	          status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper ctx) {
	  PlaylistStatus status = getStatus(ctx);
	  return (status == PlaylistStatus.LOADING ||
	          status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
	  PlaylistStatus status = getStatus(ctx);	  
	  return (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
	  // Cancels a pending or running load but leaves an in-progress save to finish, while any
	  // pending or running expander is cancelled in every case.
	  if (status != PlaylistStatus.SAVING &&
	      playlistFile != null && 
	      (playlistFile.isPending() || playlistFile.isRunning())) {
	    playlistFile.state = 
	      Playlist.PlaylistLoader.LoaderState.CANCELLED;
	  }
	  if (playlistExpander != null &&
	      (playlistExpander.isPending() || playlistExpander.isRunning())) {
	    playlistExpander.cancel();
	  }
	  super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
	  if (intent != null) {
	    final String action = intent.getAction();
	    if (ACTION_LOAD.equals(action)) {
	      // Set before the filename is checked, so anyone reading the status sees LOADING while
	      // the read runs.
	      setStatus(PlaylistStatus.LOADING);
	      String filename = intent.getStringExtra(EXTRA_FILENAME);
	      // Defaults to one day of valid cache time
	      long maxAgeMilliSeconds = intent.getLongExtra(
	        EXTRA_MAX_AGE_MILLISECS, 86400000); 
	      if (filename == null || "".equals(filename)) {
	        setStatus(PlaylistStatus.ERROR_LOADING);
	        broadcastError(filename, null);
	        return;
	      }
	      Playlist playlist = loadPlaylist(filename, maxAgeMilliSeconds);
	      // Checked after the load returns: a cancel from onStartCommand wins even if a playlist
	      // was read, and that playlist is then dropped and not made current.
	      if (cancelRequested ||
	          (playlistFile != null && playlistFile.isCancelled()) ||
	          (playlistExpander != null && playlistExpander.isCancelled())) {
	        setStatus(PlaylistStatus.CANCELLED_LOADING);	          
	        broadcastError(filename, null);   
	        return;
	      }
	      if (playlist != null) {
	        setCurrentPlaylist(playlist);
	        Intent broadcast = new Intent();
	        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
	        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	        broadcast.putExtra(EXTRA_FILENAME, filename);
	        sendBroadcast(broadcast);
	      }
	      else {
	        // The status carried here tells STALE, NOT_FOUND and ERROR_LOADING apart; a failed read
	        // gives ERROR_LOADING too.
	        Intent broadcast = new Intent();
	        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	        broadcast.putExtra(EXTRA_STATUS, status.name());
	        broadcast.putExtra(EXTRA_FILENAME, filename);
	        sendBroadcast(broadcast);
	      }
	    }
	    else if (ACTION_EXPAND.equals(action)) {
	      Playlist playlistBeforeExpand = null;
	      Playlist playlistAfterExpand = null;
	      boolean saveAfterExpanding = false;
	      setStatus(PlaylistStatus.EXPANDING);
	      // Expands whatever playlist is current at this moment; if there is none, it fails as
	      // ERROR_EXPANDING with no ID.
	      playlistBeforeExpand = currentPlaylist;
	      if (playlistBeforeExpand == null) {
	        setStatus(PlaylistStatus.ERROR_EXPANDING);	          
	        broadcastError(null, null);
	        return;
	      }
	      final String playlistId = playlistBeforeExpand.id;
	      // Resource IDs of the arrays of files, titles, 
	      // descriptions and track types
	      final int filesResId = intent.getIntExtra(
	        EXTRA_FILES_RES_ID, 0);
	      final int titlesResId = intent.getIntExtra(
	        EXTRA_TITLES_RES_ID, 0);
	      final int descriptionsResId = intent.getIntExtra(
	        EXTRA_DESCRIPTIONS_RES_ID, 0);
	      final int trackTypesResId = intent.getIntExtra(
	        EXTRA_TRACK_TYPES_RES_ID, 0);
	     
	      String filename = 
	        intent.getStringExtra(EXTRA_FILENAME);
	      // True only when the extra is set and the filename is not the empty string. A null
	      // filename passes this test, and the later savePlaylist call then ends in ERROR_SAVING.
	      saveAfterExpanding = 
	        (!"".equals(filename) && 
	         intent.getBooleanExtra(
	         EXTRA_SAVE_AFTER_EXPANDING, false));
	      
	      if (cancelRequested) {
	        setStatus(PlaylistStatus.CANCELLED_EXPANDING);	          
	        broadcastError(null, playlistBeforeExpand.id);
	        return;
	      }
	      else if (playlistBeforeExpand != null) {
	        Resources resources = getResources();
	        if (resources != null) {
	          playlistExpander = new Playlist.PlaylistExpander(
	            playlistBeforeExpand.id,
	            playlistBeforeExpand.title);
	        
	          if (playlistExpander != null) {
	            // All four IDs must be supplied. getStringArray throws Resources.NotFoundException
	            // for an ID it does not know, such as the default 0, and nothing here catches it.
	            final String[] files =
	              resources.getStringArray(filesResId);
	            final String[] titles = 
	              resources.getStringArray(titlesResId);
	            final String[] descriptions =
	              resources.getStringArray(descriptionsResId);
	            final String[] trackTypes =
	              resources.getStringArray(trackTypesResId);
	            // The old playlist's remaining metadata is set on the expander before expand() is
	            // called, so it is in place when the result is built.
	            playlistExpander.author =
	              playlistBeforeExpand.author;
	            playlistExpander.description = 
	              playlistBeforeExpand.description;
	            playlistExpander.category = 
	              playlistBeforeExpand.category;
	            playlistExpander.image = 
	              playlistBeforeExpand.image;
	            playlistAfterExpand = playlistExpander.expand(files, 
	              titles, descriptions, trackTypes).getPlaylist();
	          }
	        }
	      }
	      // A cancel from onStartCommand during expand() is reported as CANCELLED_EXPANDING even
	      // if a result was built, and that result is not made current.
	      if (playlistExpander != null && playlistExpander.isCancelled()) {
	        setStatus(PlaylistStatus.CANCELLED_EXPANDING);	          
	        broadcastError(null, playlistId);
	        return;	        	
	      }
	      if (playlistAfterExpand == null) {
	        setStatus(PlaylistStatus.ERROR_EXPANDING);	          
	        broadcastError(null, playlistId);
	        return;	        	
	      }
	      // Status moves to EXPANDED before the optional save, which then moves it through SAVING
	      // to SAVED or ERROR_SAVING.
	      setStatus(PlaylistStatus.EXPANDED);
	      if (playlistAfterExpand != null) {
	        setCurrentPlaylist(playlistAfterExpand);
	        Intent broadcast = new Intent();
	        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
	        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	        broadcast.putExtra(EXTRA_PLAYLIST_ID, 
	          playlistAfterExpand.id);
	        sendBroadcast(broadcast);
	      }
	      if (saveAfterExpanding) {
	        savePlaylist(playlistAfterExpand, filename);
	      }
	    }
	    else if (ACTION_SAVE.equals(action)) {
	      // savePlaylist sets SAVING again; a null current playlist or a missing filename ends in
	      // ERROR_SAVING.
	      setStatus(PlaylistStatus.SAVING);
	      String filename =
	        intent.getStringExtra(EXTRA_FILENAME);
	      savePlaylist(currentPlaylist, filename);
	    }
	    else if (ACTION_CANCEL.equals(action)) {
	      // Cancellation is handled in onStartCommand()
	    }
	  }
	}

	/**
	 * Runs on the main thread when the intent arrives, not when the worker reaches it, so a CANCEL
	 * takes effect while an earlier LOAD or EXPAND is still running. The intent is still passed on
	 * to the superclass and queued, and onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	  if (intent != null) {
	    String action = intent.getAction();
	    if (ACTION_CANCEL.equals(action)) {
	      cancelRequested = true;
	      if (playlistFile != null) {
	        playlistFile.state = 
	          Playlist.PlaylistLoader.LoaderState.CANCELLED;
	      }
	      if (playlistExpander != null) {
	        playlistExpander.cancel();
	      }
	      // stopSelf() asks the service to stop, which leads to onDestroy.
	      stopSelf();
	    }
	  }
	  return super.onStartCommand(intent, flags, startId);
	}
}
