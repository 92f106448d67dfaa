/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeping the single working playlist in a static field and reporting each outcome with a
 * broadcast. A cancel request arrives through onStartCommand on the main thread, which sets a
 * volatile flag and stops the active loader or expander; the worker checks for that after its
 * blocking call returns. Each status change goes to a field and to private SharedPreferences, so
 * readStatus and the is... helpers can report it to other components. An expand works on the
 * playlist from an earlier load or set call, using four string-array resource ids, and can be
 * followed by a save.
 */
package ixlatia.ncsmusic.ncsmusicplayer;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class Audio250116_PlaylistManager extends IntentService {
	/**
	 * Each action picks a branch in onHandleIntent, except ACTION_CANCEL, which is acted on in
	 * onStartCommand.
	 */
	public static final String ACTION_LOAD = "ixlatia.ncsmusic.ncsmusicplayer.Audio250116.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "ixlatia.ncsmusic.ncsmusicplayer.Audio250116.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "ixlatia.ncsmusic.ncsmusicplayer.Audio250116.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "ixlatia.ncsmusic.ncsmusicplayer.Audio250116.PlaylistManager.action.CANCEL";
	
	/**
	 * Every outcome broadcast carries CATEGORY_DEFAULT; BROADCAST_ERROR carries EXTRA_STATUS, plus
	 * EXTRA_FILENAME or EXTRA_PLAYLIST_ID when the failing branch knows it.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "ixlatia.ncsmusic.ncsmusicplayer.Audio250116.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "ixlatia.ncsmusic.ncsmusicplayer.Audio250116.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "ixlatia.ncsmusic.ncsmusicplayer.Audio250116.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "ixlatia.ncsmusic.ncsmusicplayer.Audio250116.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "ixlatia.ncsmusic.ncsmusicplayer.Audio250116.PlaylistManager.broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = "ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.FILENAME";
	/**
	 * Read as a long; if absent a load allows one day, and zero or a negative value accepts a
	 * playlist of any age.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Volatile because onStartCommand and onDestroy read these fields on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader from the latest load or save, replaced on each call, so a cancel can reach
	 * whichever one is running.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives any one service instance: an EXPAND or SAVE works on the playlist
	 * left by an earlier LOAD, EXPAND or setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Audio250116_PlaylistManager() {
		super("Audio250116_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		// commit() writes synchronously, so a readStatus call made after setStatus returns sees
		// the new status.
		SharedPreferences prefs = this.getSharedPreferences("ixlatia.ncsmusic.ncsmusicplayer.Audio250116.PlaylistManager", ContextWrapper.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored; a stored name matching no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper appContext) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = appContext.getSharedPreferences("ixlatia.ncsmusic.ncsmusicplayer.Audio250116.PlaylistManager", ContextWrapper.MODE_PRIVATE);
		if(prefs != null) {
			if(prefs.contains("STATUS")) {
				String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusStr);
			}
		}
		
		return status;
	}

	/**
	 * Reads the stored status, not the field, so it reports the last status written even when no
	 * service instance exists.
	 */
	static boolean isSavingOrExpanding(ContextWrapper appContext) {
		boolean isBlocked = false;
		
		PlaylistStatus status = readStatus(appContext);
		if(status != null) {
			if(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
				isBlocked = true;
			}
		}
		
		return isBlocked;
	}

	static boolean isLoadingOrExpanding(ContextWrapper appContext) {
		boolean isBlocked = false;
		
		PlaylistStatus status = readStatus(appContext);
		if(status != null) {
			if(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
				isBlocked = true;
			}
		}
		
		return isBlocked;
	}

	static boolean isExpanding(ContextWrapper appContext) {
		boolean isBlocked = false;
		
		PlaylistStatus status = readStatus(appContext);
		if(status != null) {
			if(status == PlaylistStatus.EXPANDING) {
				isBlocked = true;
			}
		}
		
		return isBlocked;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(playlistStore != null) {
					// The loader is cancelled by setting its state directly, the expander through
					// its cancel method.
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; loads and expands still pending or running are
		// cancelled.
		if(status != PlaylistStatus.SAVING) {
			if(playlistStore != null) {
				if(playlistStore.isPending() || playlistStore.isRunning()) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if(playlistExpander != null) {
			if(playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TimeUnit.DAYS.toMillis(1));
				
				if(fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAgeMs);
					// Cancellation is checked before the result, so a playlist that finished
					// loading just before a cancel is dropped and reported as CANCELLED_LOADING.
					if(cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if(playlist != null) {
						if(playlist != null) {
							Intent callbackIntent = new Intent();
							callbackIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							callbackIntent.putExtra(EXTRA_FILENAME, fileName);
							sendBroadcast(callbackIntent);
						}
					}
					else {
						// The status sent is whatever loadPlaylist left, for example STALE or
						// NOT_FOUND.
						Intent callbackIntent = new Intent();
						callbackIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
						callbackIntent.putExtra(EXTRA_STATUS, status.name());
						callbackIntent.putExtra(EXTRA_FILENAME, fileName);
						sendBroadcast(callbackIntent);
					}
				}
				else {
					// Reached when the file name extra is missing or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist unexpandedPlaylist = getCurrentPlaylist();
				
				if(unexpandedPlaylist != null) {
					final String playlistId = unexpandedPlaylist.id;
					// All four ids must be supplied: 0, the default, is not a valid resource id,
					// and getStringArray throws Resources.NotFoundException for it.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test; with the flag set, savePlaylist then
					// rejects it and broadcasts ERROR_SAVING after the EXPANDED broadcast.
					final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					// Catches a cancel that arrived before expansion started; the expander is
					// never created.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					}
					else
					if(unexpandedPlaylist != null) {
						Resources resources = getResources();
						if(resources != null) {
							// Kept in a field so onStartCommand and onDestroy can cancel it while
							// expand is running.
							playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
							if(playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
		        				String[] titles = resources.getStringArray(titlesResId);
		        				String[] descriptions = resources.getStringArray(descriptionsResId);
		        				String[] trackTypes = resources.getStringArray(trackTypesResId);

		        				playlistExpander.category = unexpandedPlaylist.category;
		        				playlistExpander.image = unexpandedPlaylist.image;
		        				playlistExpander.author = unexpandedPlaylist.author;
		        				playlistExpander.description = unexpandedPlaylist.description;
		        				
		        				expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).getPlaylist();
							}
						}
					}
					
					// Checked before the result, so a cancelled expansion is reported as
					// CANCELLED_EXPANDING even if it returned a playlist.
					if(playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					if(expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						if(expandedPlaylist != null) {
							Intent callbackIntent = new Intent();
							callbackIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers that call
							// getCurrentPlaylist get the expanded playlist.
							setCurrentPlaylist(expandedPlaylist);
							callbackIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(callbackIntent);
						}
						
						// The status moves on from EXPANDED to SAVING and then SAVED or
						// ERROR_SAVING.
						if(saveAfterExpanding) {
							savePlaylist(expandedPlaylist, fileName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// No current playlist exists, so neither file name nor id can be reported.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				
				// A null current playlist or an empty name ends in ERROR_SAVING and an error
				// broadcast.
				savePlaylist(getCurrentPlaylist(), fileName);
			}
			else if(ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Returns the playlist only when loading completed and the saved copy is young enough;
	 * otherwise returns null and leaves the reason in the status.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMs) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if(playlistStore != null) {
			try {
				// Taken before load, so age is measured from the start of the request. Example:
				// maxAgeMs 86,400,000 and a timestamp 90,000,000 ms before now give STALE and
				// null. A timestamp after now gives a negative age, which is STALE unless maxAgeMs
				// is zero or less.
				long now = System.currentTimeMillis();
        		playlistStore.load(this, fileName);
        		if(!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
        			long playlistAge = now - playlistStore.timestamp;
        			if(maxAgeMs <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMs)) {
        				playlist = playlistStore.getPlaylist(this);
        				setStatus(PlaylistStatus.FRESH);
        			}
        			else {
        				setStatus(PlaylistStatus.STALE);
        			}
        		}
        		else if(playlistStore.hasFailed()) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        		}
			}
			catch(FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Wraps the playlist in a fresh loader to write it; a null playlist, a null or empty name, or
	 * an IOException all end in ERROR_SAVING and an error broadcast with the file name.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		boolean saved = false;
		
		if(playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if(playlistStore != null) {
				try {
					playlistStore.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					saved = true;
				}
				catch(IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		
		if(saved) {
			Intent callbackIntent = new Intent();
			callbackIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
			callbackIntent.putExtra(EXTRA_FILENAME, fileName);
			sendBroadcast(callbackIntent);
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Sends the status field as it stands, so callers set the status before calling.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		Intent callbackIntent = new Intent();
		callbackIntent.setAction(BROADCAST_ERROR);
		callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
		callbackIntent.putExtra(EXTRA_STATUS, status.name());
		if(fileName != null) {
			callbackIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if(playlistId != null) {
			callbackIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(callbackIntent);
	}
}
