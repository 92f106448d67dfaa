/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported by a broadcast and recorded as a PlaylistStatus in shared preferences,
 * so other components can poll it through the static getStatus helpers. onHandleIntent dispatches
 * on the action: loading goes through loadPlaylist, expansion builds a PlaylistExpander from four
 * string-array resources, and saving goes through savePlaylist, which expansion can also call
 * afterwards. The resulting playlist is held in a static field shared with the rest of the
 * package. Cancel requests are caught in onStartCommand on the main thread, which flags the
 * service and stops the running loader or expander.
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

/**
 * Responsibilities: To have static getters and setters for the playlists
 * and ask for their loading/saving/expanding.
 *
 * The progress of each task is stored in the shared preferences and reported
 * to the rest of the application by broadcasts.
 */
public class Audio250227_PlaylistManager extends IntentService {
	/**
	 * Name of the preferences file whose "STATUS" key holds the last PlaylistStatus name written
	 * by setStatus.
	 */
	public static final String PREFS_NAME = "ixlatia.ncsmusic.ncsmusicplayer.Audio250227.PlaylistManager";

// PlaylistManager extra parameters for the intents
	public static final String EXTRA_FILENAME = "ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.PLAYLIST_ID";

	public static final String BROADCAST_PLAYLIST_LOADED =
			"ixlatia.ncsmusic.ncsmusicplayer.Audio250227.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"ixlatia.ncsmusic.ncsmusicplayer.Audio250227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			"ixlatia.ncsmusic.ncsmusicplayer.Audio250227.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"ixlatia.ncsmusic.ncsmusicplayer.Audio250227.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR =
			"ixlatia.ncsmusic.ncsmusicplayer.Audio250227.PlaylistManager.broadcast.ERROR";

// PlaylistManager actions
	private static final String ACTION_LOAD = "ixlatia.ncsmusic.ncsmusicplayer.Audio250227.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "ixlatia.ncsmusic.ncsmusicplayer.Audio250227.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "ixlatia.ncsmusic.ncsmusicplayer.Audio250227.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "ixlatia.ncsmusic.ncsmusicplayer.Audio250227.PlaylistManager.action.CANCEL";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
	 * objects while onHandleIntent uses them on the worker thread. loader holds either the load
	 * loader or the save loader, whichever was created last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the status that is also written to preferences; broadcastError and
	 * onDestroy read this copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Shared between the worker thread, which replaces it after a successful load or expansion,
	 * and the rest of the package through the static accessors. A save writes whatever this holds
	 * when the request runs.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored. A stored string must be a PlaylistStatus
	 * constant name, because valueOf throws IllegalArgumentException for any other string.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((settings != null) && settings.contains("STATUS")) {
			result = PlaylistStatus.valueOf(settings.getString(
					"STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

// #########################################################################
//                LIFECYCLE METHODS
// #########################################################################

	public Audio250227_PlaylistManager() {
		super("Audio250227_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/* *****************************************************************************
	 * Cancels a pending or running load and expansion.
	 * A save in progress is left to complete.
	 */
	@Override
	public void onDestroy() {
		// savePlaylist also stores its loader in the loader field, so this status test keeps a
		// running save from being marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			// LOADING can be cancelled.
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

// #########################################################################
//                WORKER METHODS. Including INTENT RECEIVER
// #########################################################################

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String filename;
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age: one day.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
// Load only if there is a valid filename
				if ((filename == null) || ("".equals(filename))) {
					// A missing name gives an ERROR broadcast, and with a null filename that
					// broadcast carries no filename extra.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					// loadPlaylist replaces the loader field and sets STALE, FRESH, NOT_FOUND or
					// ERROR_LOADING. A cancelled load sets none of these and leaves LOADING until
					// the check below.
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
// Report a cancellation if the service, the loader or the expander was cancelled.
					if (cancelled || ((loader != null) && loader.isCancelled()) ||
							((expander != null) && expander.isCancelled())) {
						// The expander field is whatever an earlier expand request left, so its
						// cancelled state counts here too.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
// We were able to load the playlist.
						if (playlist != null) {
							Intent localIntent =
									new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast is sent, so receivers
							// can fetch it with getCurrentPlaylist.
							setCurrentPlaylist(playlist);
							localIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(localIntent);
						}
					}
					else {
						Intent localIntent =
								new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is the one left by loadPlaylist(): STALE, NOT_FOUND or
						// ERROR_LOADING, the last also if the loader failed without an
						// exception.
						localIntent.putExtra(EXTRA_STATUS, status.name());
						localIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(localIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				String currentPlaylistId;
				int filesArrayId, titlesArrayId, descriptionsArrayId, trackTypesArrayId;
				String saveFilename;
				boolean save;
				Playlist storedPlaylist = getCurrentPlaylist();
				if (storedPlaylist == null) {
					// There is no playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					currentPlaylistId = storedPlaylist.id;
					// All four IDs must name string-array resources. 0 is the default when an
					// extra is missing, and getStringArray throws Resources.NotFoundException for
					// an ID that does not exist.
					filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so a save request with no filename still
					// reaches savePlaylist and ends as ERROR_SAVING.
					save = (!"".equals(saveFilename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
// Don't expand if the service has been cancelled.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, storedPlaylist.id);
						return;
					}
					else if (storedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The id and title go through the constructor and the other metadata
							// fields are copied below, all from the stored playlist, before expand
							// is called.
							expander = new Playlist.PlaylistExpander(storedPlaylist.id,
									storedPlaylist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesArrayId);
								String[] titles = resources.getStringArray(titlesArrayId);
								String[] descriptions = resources.getStringArray(descriptionsArrayId);
								String[] trackTypes = resources.getStringArray(trackTypesArrayId);
								expander.category = storedPlaylist.category;
								expander.image = storedPlaylist.image;
								expander.description = storedPlaylist.description;
								expander.author = storedPlaylist.author;
								// expand runs on this worker thread and can be cancelled from
								// onStartCommand while it works.
								playlist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
							}
						}
					}
					// Cancellation is tested before the result, so a playlist returned after a
					// cancel is discarded.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
					else if (playlist != null) {
// The playlist was expanded from the resource arrays.
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent localIntent =
									new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// As with loading, the new playlist is stored before the broadcast is
							// sent.
							setCurrentPlaylist(playlist);
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(localIntent);
						}
						if (save) {
							// Saving after EXPANDED overwrites the status with SAVING and then
							// with SAVED or ERROR_SAVING, so getStatus reports the save outcome.
							savePlaylist(playlist, saveFilename);
						}
					}
					else {
						// ERROR.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself. The playlist saved is whatever
				// currentPlaylist holds when this request is handled; if that is null, the result
				// is ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}

// #########################################################################
//                LIFECYCLE METHODS
// #########################################################################

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread as soon as the intent arrives, even while
			// onHandleIntent is busy with an earlier request, so cancellation acts here instead of
			// waiting in the queue.
			if (ACTION_CANCEL.equals(action)) {
				// Mark as cancelled.
				cancelled = true;
				// Request cancellation of both loader and expander
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		// The super call queues every intent, CANCEL included, for onHandleIntent, which takes no
		// action for CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

// #########################################################################
//                WORKER METHODS
// #########################################################################

	/* *****************************************************************************
	 * Loads the playlist stored in the given file. Returns null if it could not
	 * be loaded or if it is older than the given maximum age (0 or less: no limit).
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// now is read before loading starts, so the time the load takes is not counted in
				// the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader was cancelled without failing, neither branch sets a status and
				// null is returned.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// Example: with the one-day default of 86400000 and a timestamp 90000000 ms
					// before now, the age exceeds the limit, giving STALE and a null playlist. A
					// timestamp after now gives a negative age and is also STALE.
					if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to be reported as NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/* *****************************************************************************
	 * Saves the playlist to the given file and broadcasts the result.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Null or empty input skips the save and falls through to the ERROR_SAVING report below,
		// and so does an IOException.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field, which onDestroy leaves alone while the status is
			// SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent localIntent =
						new Intent();
				localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				localIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(localIntent);
				// Returning here keeps a successful save from reaching the error report.
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/* *****************************************************************************
	 * Keeps the new status and stores it in the shared preferences.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		// commit writes the preferences synchronously on the calling thread before the caller goes
		// on to broadcast.
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent localIntent =
				new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra is read from the current field, so each caller sets the status before
		// calling this. Receivers tell the kinds of failure apart by this extra.
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(localIntent);
	}
}
