/*
 * Runs the screen for one audio playlist. It lists the tracks in a RecyclerView, sends play,
 * pause, stop, previous and next requests to AudioService as start intents, and mirrors the
 * service's state in the seek bar, the time labels, the title and the play/pause buttons. onStart
 * binds AudioService and AudioCacheService and registers four broadcast receivers, and onStop
 * unbinds and unregisters them. The playlist is either built directly from resource arrays or,
 * when it needs expansion, loaded, expanded and saved by Audio250044_PlaylistManager, whose
 * broadcasts hand the result back through that class's static current-playlist slot. Shuffle and
 * repeat modes are kept in a shared preferences file and copied into both the UI's playlist and
 * the service's. Track context menus also start metadata lookups shown in managed dialogs, a
 * permission chain for setting a track as a system sound, and cache downloads whose marks a
 * background task keeps in step with the player.
 */
package ixlatia.ncsmusic.ncsmusicplayer;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The two PlaylistAdapter listener interfaces let the adapter send row taps to onTrackSelected and
 * row long-presses to onCreateTrackContextMenu. View.OnClickListener covers the transport and
 * indicator buttons wired up in onCreate.
 */
public class Audio250044
		extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextMenuListener {

	/**
	 * Managed dialog IDs for showDialog. onCreateDialog builds each dialog once, and
	 * onPrepareDialog runs on every show. For TRACK_INFO_PROGRESS_DIALOG, onPrepareDialog is also
	 * where the metadata lookup starts.
	 */
	private static final int SHOW_TRACK_INFO_DIALOG = 2;
	private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

	/**
	 * Request codes 1 to 3 pick the sound type. They travel through requestPermissions and come
	 * back in onRequestPermissionsResult, which maps each one to a RingtoneManager type. They
	 * share values with the dialog IDs, but the two sets are passed through separate callbacks.
	 */
	private static final int REQUEST_PERM_SET_RINGTONE = 1;
	private static final int REQUEST_PERM_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_PERM_SET_ALARM_SOUND = 3;
	/**
	 * Passed to startActivityForResult when opening the system write-settings screen.
	 * onActivityResult matches on it to resume the pending set-as action.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	private static boolean firstLaunch = true;
	/**
	 * Static, so all instances of this activity share one checker. isParentReachable queries it
	 * with the key "material".
	 */
	private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();
	private int toolbarColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * -1 means not yet set. onCreate fills it from NowPlayingLabels.getDefaultId, and the share
	 * handlers pass it to NowPlayingLabels.getLabel when no track text is available.
	 */
	int listeningFallbackId = -1;
	/**
	 * Together with pendingTrackIndex, this carries one set-as request across the write-settings
	 * screen, the rationale dialog and the permission prompt. Every decline, cancel or completion
	 * path puts both back to -1. onActivityResult resumes only when both are set.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayMode playerType = PlayMode.STREAM;
	private Toast toast = null;
	/**
	 * Starting tint for the controls. applyToolbarTheme, called at the end of onCreate and again
	 * from onToolbarSwatchReady, replaces it.
	 */
	private int activeTintColor = -536870913;
	/**
	 * Tint for the shuffle and repeat icons when their mode is off. applyToolbarTheme derives it
	 * from activeTintColor, either dimmed through the toolbar theme or equal to it.
	 */
	private int inactiveTintColor = -536870913;
	/**
	 * serviceBound becomes true in onServiceConnected. serviceStarting becomes true as soon as
	 * bindService is called. onStart and playTrack check these flags to avoid binding twice, and
	 * onStop unbinds when either is set, so a bind still waiting for its connection is undone as
	 * well.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * The four flags gate both whether the context menu offers an action and whether
	 * onContextItemSelected acts on it.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	/**
	 * When true, onCreateOptionsMenu pins the share item to the toolbar; otherwise it removes that
	 * item.
	 */
	private boolean shareAsAction = true;
	private boolean blinkVisible = false;
	/**
	 * Bound to the thread that constructs the activity. Dialog removal and display from
	 * showTrackInfo and onPrepareDialog are posted here so they run after the current call
	 * returns.
	 */
	private final Handler handler = new Handler();
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show refresh progress made before the refresh menu item existed.
	 * onCreateOptionsMenu honours it, and it is saved and restored across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * When true, the first track is played as soon as either the service connects or
	 * updateRecycler runs with a service present, and the flag is then cleared. onCreate resets it
	 * to false.
	 */
	private boolean pendingRefresh;
	/**
	 * True when the track resources need expansion by the playlist manager. It controls loading in
	 * onCreate, reloading in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	private int lastRotation = -1;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheSession pendingLoad;
	/**
	 * The single running cache reconciliation task. runCacheTask cancels it before starting
	 * another, and onStop cancels it.
	 */
	private CacheStateTask cacheTask;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Each run flips the current-time label. blinkVisible starts false, so the first tick hides
	 * the label and sets the flag to true, the next tick shows it, and so on. The null check
	 * covers the label not having been looked up yet, since setCurrentTimeText finds it lazily.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (Audio250044.this.currentTimeView != null) {
				if (Audio250044.this.blinkVisible) {
					Audio250044.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {
					Audio250044.this.currentTimeView.setVisibility(View.INVISIBLE);
				}
				Audio250044.this.blinkVisible = !Audio250044.this.blinkVisible;
			}
		}
	});
	/**
	 * Defines callbacks for service binding, passed to bindService()
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		// Order matters. The seek bar is refreshed first so its state matches the service, the
		// blinker restarts if the player is paused (onStop stopped it), the UI and service
		// playlists are reconciled, and only then are the mode indicators redrawn.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Both connections receive a CacheBinder and read the service from its serviceRef.
			Audio250044.this.audioService = (AudioService) ((CacheBinder) service).serviceRef.get();
			Audio250044.this.serviceBound = true;

			Audio250044.this.updateSeekBar();
			if (Audio250044.this.audioService.getState() == AudioService.PlayerState.Paused) {
				if (Audio250044.this.blinker != null) {
					Audio250044.this.blinker.start();
				}
			}

			// Synchronize the playlists of the UI and the service.
			if (Audio250044.this.playlist != null && Audio250044.this.audioService != null) {
				Playlist playlist = Audio250044.this.audioService.getPlaylist();
				// An empty or absent service playlist gets the UI's playlist. startIndex 0 and
				// autoplay off mean that binding alone does not start playback.
				if (playlist == null || playlist.size() == 0) {
					// Playlist doesn't exist or is empty. Transfer the one from the UI.
					Audio250044.this.audioService.setPlaylist(Audio250044.this.playlist);
					Audio250044.this.audioService.startIndex = 0;
					Audio250044.this.audioService.setAutoPlay(false);
				} else {
					// Playlist is already in place. See if it's the same one.
					if (Audio250044.this.playlist.isSameAs(playlist)) {
						// Playlists match. Use the one from the service.
						Audio250044.this.playlist = playlist;
						Audio250044.this.audioService.startIndex = 0;
						Audio250044.this.audioService.setAutoPlay(false);
						// Update the RecyclerView adapter.
						PlaylistAdapter adapter = (PlaylistAdapter) Audio250044.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlist);
						}
					}
				}

				// A refresh that asked for playback starts track 0 now that the service exists.
				// The flag is cleared so this happens only once.
				if (Audio250044.this.pendingRefresh) {
					// Play the first track.
					Audio250044.this.playTrack(0);
					Audio250044.this.pendingRefresh = false;
				}
			}

			// Both getters read the stored preference first, so the indicators follow the saved
			// modes rather than the service's.
			Audio250044.this.updateShuffleIndicator(Audio250044.this.getShuffleMode());
			Audio250044.this.updateRepeatIndicator(Audio250044.this.getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			Audio250044.this.serviceBound = false;
		}
	};
	/**
	 * On connect, the activity's own cache file is selected before runCacheTask, so the
	 * reconciliation reads this playlist's cache entries.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			Audio250044.this.cacheService = (AudioCacheService) ((CacheBinder) service).serviceRef.get();
			Audio250044.this.cacheServiceBound = true;
			Audio250044.this.cacheService.selectCache("Audio250044_cache.dat");
			Audio250044.this.runCacheTask();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			Audio250044.this.cacheServiceBound = false;
			// Only the flag and pendingLoad are cleared here; cacheService keeps its last
			// reference.
			Audio250044.this.pendingLoad = null;
		}
	};

	/**
	 * Negative positions are dropped. AudioCacheServiceReceiver passes the result of indexOfUri
	 * here, which is -1 when the URI is not in the playlist.
	 */
	@Override
	public final void onTrackSelected(int position) {
		if (position >= 0) {
			this.playTrack(position);
		}
	}

	/**
	 * Each item's group ID names the action and its item ID carries the track position.
	 * onContextItemSelected decodes the pair. Track info (group 6) is offered only when the row
	 * has an item, and the ringtone entry also requires telephony.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem audioItem = this.playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneAllowed && this.hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is ignored. Permission is re-checked through canWriteSettings, so returning
		// from the settings screen in any way resumes the pending action only if the permission is
		// now granted.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (this.canWriteSettings()) {
				if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
					this.requestStorageAndSetAs(this.pendingRequestCode, this.pendingTrackIndex);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startIndex = 0;
					Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					// With no playlist, index 0 is sent.
					intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.PLAYER_TYPE", 0);
					this.startService(intent);
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
			} else if (id == R.id.prev) {
				// When another playlist is playing, only the highlighted row moves and nothing is
				// sent to the service.
				if (this.isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (this.isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else {
				// Any mode other than SEQUENTIAL switches back to SEQUENTIAL, so the button always
				// alternates between the two.
				if (id == R.id.indicator_shuffle) {
					Playlist.ShuffleMode mode = this.getShuffleMode();
					if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
						this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
					} else {
						this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
					}
					return;
				}

				if (id == R.id.indicator_repeat) {
					Playlist.RepeatMode mode = this.getRepeatMode();
					// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each new
					// mode in a toast.
					switch (mode) {
						case OFF: {
							this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						}
						break;
						case ONE_TRACK: {
							this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						}
						break;
						case ALL_TRACKS: {
							this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						}
						break;
					}
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		int id = item.getItemId();
		if (id != -1) {
			int trackIndex = id;
			id = item.getGroupId();
			if (id == 1) {
				if (this.ringtoneAllowed) {
					// Where the write-settings permission is missing, the user is first sent
					// through requestWriteSettingsAndSetAs; onActivityResult later resumes with
					// requestStorageAndSetAs.
					if (this.canWriteSettings()) {
						this.requestStorageAndSetAs(REQUEST_PERM_SET_RINGTONE, trackIndex);
					} else {
						this.requestWriteSettingsAndSetAs(REQUEST_PERM_SET_RINGTONE, trackIndex);
					}
				}
			} else if (id == 2) {
				if (this.notificationAllowed) {
					if (this.canWriteSettings()) {
						this.requestStorageAndSetAs(REQUEST_PERM_SET_NOTIFICATION_SOUND, trackIndex);
					} else {
						this.requestWriteSettingsAndSetAs(REQUEST_PERM_SET_NOTIFICATION_SOUND, trackIndex);
					}
				}
			} else if (id == 3) {
				if (this.alarmAllowed) {
					if (this.canWriteSettings()) {
						this.requestStorageAndSetAs(REQUEST_PERM_SET_ALARM_SOUND, trackIndex);
					} else {
						this.requestWriteSettingsAndSetAs(REQUEST_PERM_SET_ALARM_SOUND, trackIndex);
					}
				}
			} else if (id == 4) {
				if (this.shareAllowed) {
					Intent intent = null;
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(trackIndex);
						if (audioItem != null) {
							String trackDesc = this.describeTrack(audioItem);
							// describeTrack returns an empty string when the item has neither a
							// title nor a URI. In that case the share text falls back to the
							// generic listening label.
							if (trackDesc.length() == 0) {
								trackDesc = this.getString(R.string.listening_to, NowPlayingLabels.getLabel(this, this.listeningFallbackId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, trackDesc);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						this.startActivity(intent);
					}
				}
			} else if (id == 6) {
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(trackIndex);
					if (audioItem != null) {
						// pendingTrack must be set before showDialog, because onPrepareDialog for
						// the progress dialog reads it to start the lookup.
						this.pendingTrack = audioItem;
						this.showDialog(TRACK_INFO_PROGRESS_DIALOG);
					}
				}
			} else if (id == 11) {
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(trackIndex);
					// Only cacheable, non-live items are downloaded. Group 11 sets autoplay so
					// that AudioCacheServiceReceiver plays the track when the download finishes;
					// group 12 only downloads.
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (this.cacheService != null) {
							this.cacheService.download(audioItem.uri, false, true);
						} else {
							// Let the cache service download it.
							Intent downloadIntent = new Intent("ixlatia.ncsmusic.ncsmusicplayer.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.AUTOPLAY", true);
							this.startService(downloadIntent);
						}
					}
				}
			} else if (id == 12) {
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (this.cacheService != null) {
							this.cacheService.download(audioItem.uri, false, false);
						} else {
							// Let the cache service download it.
							Intent downloadIntent = new Intent("ixlatia.ncsmusic.ncsmusicplayer.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.AUTOPLAY", false);
							this.startService(downloadIntent);
						}
					}
				}
			} else if (id == 13) {
				// Cancelling needs the bound service; there is no intent-based path for it.
				if (this.playlist != null && this.cacheService != null) {
					AudioItem audioItem = this.playlist.getItem(trackIndex);
					if (audioItem != null) {
						this.cacheService.cancelDownload(audioItem.uri);
					}
				}
			} else if (id == 14) {
				this.playTrack(trackIndex);
			} else if (id == 15) {
				this.playTrack(trackIndex);
			} else if (id == 16) {
				// Pauses only when the row is the current track of the playlist the service is
				// playing; otherwise the selection is ignored.
				if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
					this.audioService.startIndex = 0;
					this.audioService.setAutoPlay(false);
					Intent resumeIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					this.startService(resumeIntent);
				}
			} else if (id == 17) {
				if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
					this.audioService.startIndex = 0;
					this.audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(stopIntent);
				}
			} else if (id == 18) {
				if (this.audioService != null && this.playlist != null) {
					// Rewinds a track. The current playing track is sought to 0 and its stored
					// progress cleared. Any other track only has its stored cache progress
					// cleared. The list redraws only when something changed.
					boolean redraw = false;
					if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);
						this.audioService.seekTo(0);
						if (this.cacheService != null) {
							this.cacheService.setProgress(this.playlist.getUri(trackIndex), 0);
						}
						redraw = true;
					} else
						// Reset progress.
						if (this.cacheService != null) {
							this.cacheService.setProgress(this.playlist.getUri(trackIndex), 0);
							redraw = true;
						}

					if (redraw) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			} else if (id == 19) {
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (this.cacheService != null) {
							// Deletion goes through the bound service when present, otherwise
							// through a start intent on the application context.
							this.cacheService.deleteCachedFile(audioItem.uri);
						} else {
							// Let the cache service delete it.
							Intent deleteIntent = new Intent("ixlatia.ncsmusic.ncsmusicplayer.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.FROM_URI", audioItem.uri);
							this.startService(deleteIntent);
						}
					}
				}
			} else {
				result = super.onContextItemSelected(item);
			}
		} else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set the title.
		this.setToolbarTitle(R.string.Audio250044_activity_title);

		// Prepare the music controls.
		ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated root keeps the ID from its own layout. onToolbarSwatchReady
			// finds the controls bar by that ID.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				// Hide the controls if nothing was inflated.
				stub.setVisibility(View.GONE);
			}
		}
		// The play and pause buttons are kept in fields because updatePlayPauseButtons swaps their
		// visibility on each state change.
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Get a reference to the RecyclerView.
		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		// Safe here because rows change in content, not in number, without a new adapter;
		// setPlaylist and notifyDataSetChanged handle those changes.
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		// -1 means not yet set. The value comes from NowPlayingLabels.getDefaultId and is later passed to
		// NowPlayingLabels.getLabel for the share text fallback.
		if (this.listeningFallbackId == -1) {
			this.listeningFallbackId = NowPlayingLabels.getDefaultId(this);
		}

		boolean startExpanding = false;
		// A saved GettingTrackInfo item means a lookup was in flight. It is restored into
		// pendingTrack and later forces a fresh playlist load with a zero maximum age.
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			AudioItem item = savedInstanceState.getParcelable("GettingTrackInfo");
			if (item != null) {
				this.pendingTrack = item;
				startExpanding = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				// Puts the last title back on screen immediately instead of waiting for a service
				// broadcast.
				this.setStatusText(this.statusText);
			}

			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Load the playlist.
		this.pendingRefresh = false;
		// When the manager is not already loading, an expandable playlist is requested from the
		// saved JSON. Otherwise a fixed playlist is built straight from the four resource arrays
		// and shown at once.
		if (!Audio250044_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio250044_track_types, R.array.Audio250044_track_files);
			if (this.playlistExpandable) {
				// Playlist needs expansion. Initiate that.
				this.needRefreshAction = true;
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. The product fits in an int before
				// widening to long. A value of 0 is used when track info is showing or was being
				// fetched.
				long ttl = 24 * 60 * 60 * 1000;
				if (this.showingTrackInfo || startExpanding) {
					ttl = 0;
				}
				this.loadPlaylist(ttl);
			} else {
				// Create the playlist.
				Playlist.Builder expander = new Playlist.Builder(this);
				expander.name = "Audio250044/playlist_731021_450419_250044";
				// fromResources returns the builder whose fields are then set and built. The name
				// stays on expander and the modes go on the returned builder.
				Playlist.Builder tracks = expander.fromResources(this, R.array.Audio250044_track_files, R.array.Audio250044_track_titles, R.array.Audio250044_track_descriptions, R.array.Audio250044_track_types);
				tracks.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				tracks.shuffleMode = this.getShuffleMode();
				tracks.repeatMode = this.getRepeatMode();
				tracks.activityClassName = this.getClass().getName();
				this.playlist = tracks.build();
				this.updateRecycler();
			}
		} else {
			// A load is already running. On a fresh start the expandable flags are computed here.
			// After recreation the restored values are kept. Progress is shown only while the
			// manager is expanding.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio250044_track_types, R.array.Audio250044_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			if (Audio250044_PlaylistManager.isExpanding(this)) {
				this.showRefreshAction();
			}
		}

		// Set the volume control stream.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Show the ad.
		LinearLayout contentLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
		ActivityTracker.setupContentAd(this, contentLayout);

		// Remember the current display rotation.
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 tells applyToolbarTheme to take the active tint from the toolbar_theme attribute
		// instead of a swatch color.
		this.applyToolbarTheme(-1);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		// SHOW_TRACK_INFO_DIALOG inflates its view into trackInfoView, which onPrepareDialog fills
		// before each show. Both OK and cancel clear showingTrackInfo, so the dialog is not
		// reopened after recreation.
		switch (id) {
			case SHOW_TRACK_INFO_DIALOG: {
				LayoutInflater inflater = LayoutInflater.from(this);
				this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				Dialog dialog = new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(this.trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								Audio250044.this.showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								Audio250044.this.showingTrackInfo = false;
							}
						})
						.create();
				return dialog;
			}
			case TRACK_INFO_PROGRESS_DIALOG: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the running lookup and drops pendingTrack.
				// removeDialog discards the managed dialog, so the next request builds a new one
				// and reaches onPrepareDialog cleanly. Nothing happens when no task is set.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (Audio250044.this.trackInfoTask != null) {
							Audio250044.this.trackInfoTask.cancel(true);
							Audio250044.this.trackInfoTask = null;
							Audio250044.this.pendingTrack = null;
							Audio250044.this.removeDialog(TRACK_INFO_PROGRESS_DIALOG);
						}
					}
				});
				return progressDialog;
			}
			default:
				break;
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (this.shareAsAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				this.showRefreshAction();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);    // Let the parent class add more if it wants to.
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrack = null;

		this.audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			// While the service has a prepared track, the share text uses its now-playing text,
			// skipping empty text and the no_track placeholder, and then appends a shareable URI.
			// For example "Song" with URI U gives the listening_to string for "Song", a space,
			// then U. Without a prepared track, the selected row is described instead.
			case R.id.share: {
				String description = "";
				if (this.audioService != null && this.audioService.isPrepared()) {
					String trackName = this.audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0 && !trackName.equals(this.getString(R.string.no_track))) {
						description = this.getString(R.string.listening_to, trackName);
					}

					// Append the track's link when it can be shared.
					AudioItem audioItem = this.audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUri()) {
						if (description.length() > 0) {
							description = description + " ";
						}
						description = description + audioItem.uri;
					}
				} else {
					// Describe the selected track.
					if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
						description = this.describeTrack(this.playlist.getCurrentItem());
					}
				}

				if (description.length() == 0) {
					description = this.getString(R.string.listening_to, NowPlayingLabels.getLabel(this, this.listeningFallbackId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, description);
				this.startActivity(intent);

				break;
			}
			case R.id.stop: {
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
				break;
			}
			case R.id.refresh: {
				// Save the current list position.
				this.savePlaylistState();

				// Expand the playlist anew, from the links.
				this.expandPlaylist();
				break;
			}
			// The shuffle items return false after setting the mode, so the superclass also sees
			// them. The repeat items do so only when no playlist exists.
			case R.id.shuffle_mode_on: {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;
			}
			case R.id.shuffle_mode_off: {
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;
			}
			case R.id.repeat_mode_off: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					result = false;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					result = false;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					result = false;
				}
				break;
			}
			case R.id.goto_current_track: {
				// This item always answers with the no-current-track toast.
				Toast.makeText(Audio250044.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			default: {
				result = false;
				break;
			}
		}

		// Anything left unhandled, or marked false above, is passed to the superclass.
		if (!result) {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The list position and player state are saved on every pause, so updateRecycler can
		// scroll back to them.
		this.savePlaylistState();

		this.retainingInstance = false;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs on each show of a managed dialog, including the re-show after recreation. The info
		// dialog is filled from the trackInfo fields. The progress dialog starts the lookup that
		// matches pendingTrack's type.
		super.onPrepareDialog(id, dialog);
		if (id == SHOW_TRACK_INFO_DIALOG) {
			if (this.showingTrackInfo) {
				if (this.trackInfoView != null) {
					// Title
					TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						// An empty or null title shows the track_has_no_title text instead of a
						// blank line.
						if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
							titleView.setText(this.trackInfoTitle);
						} else {
							titleView.setText(this.getString(R.string.track_has_no_title));
						}
					}
					// Artist
					View heading = this.trackInfoView.findViewById(R.id.artist_heading);
					View headingLine = this.trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
					if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (headingLine != null) {
							headingLine.setVisibility(View.VISIBLE);
						}
						if (artistView != null) {
							artistView.setText(this.trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (headingLine != null) {
							headingLine.setVisibility(View.GONE);
						}
						if (artistView != null) {
							artistView.setVisibility(View.GONE);
						}
					}
					// Album
					heading = this.trackInfoView.findViewById(R.id.album_heading);
					headingLine = this.trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
					if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (headingLine != null) {
							headingLine.setVisibility(View.VISIBLE);
						}
						if (albumView != null) {
							albumView.setText(this.trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (headingLine != null) {
							headingLine.setVisibility(View.GONE);
						}
						if (albumView != null) {
							albumView.setVisibility(View.GONE);
						}
					}
					// Year
					heading = this.trackInfoView.findViewById(R.id.year_heading);
					headingLine = this.trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
					if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (headingLine != null) {
							headingLine.setVisibility(View.VISIBLE);
						}
						if (yearView != null) {
							yearView.setText(this.trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (headingLine != null) {
							headingLine.setVisibility(View.GONE);
						}
						if (yearView != null) {
							yearView.setVisibility(View.GONE);
						}
					}
					// Shoutcast Status
					heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					headingLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
					if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (headingLine != null) {
							headingLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastView != null) {
							shoutcastView.setText(this.trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (headingLine != null) {
							headingLine.setVisibility(View.GONE);
						}
						if (shoutcastView != null) {
							shoutcastView.setVisibility(View.GONE);
						}
					}
					// Description
					heading = this.trackInfoView.findViewById(R.id.description_heading);
					headingLine = this.trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
					if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (headingLine != null) {
							headingLine.setVisibility(View.VISIBLE);
						}
						if (descriptionView != null) {
							descriptionView.setText(this.trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);

							ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Scroll to the saved position once the view has been laid out.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, Audio250044.this.trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (headingLine != null) {
							headingLine.setVisibility(View.GONE);
						}
						if (descriptionView != null) {
							descriptionView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == TRACK_INFO_PROGRESS_DIALOG) {
			if (this.pendingTrack != null) {
				AudioItem item = this.pendingTrack;
				// Live streams use MetadataLookupTask, unless this URL is the one stored in
				// lastBadHtml. In that case the dialog is shown with LoadResult.empty() and no
				// lookup runs.
				if (item.type.isLiveStream()) {
					// Only look the stream up if it hasn't failed before.
					if (this.isNewTrackInfo(item.uri)) {
						MetadataLookupTaskListener listener = new MetadataLookupTaskListener(this, item);
						MetadataLookupTask task = new MetadataLookupTask(listener);
						this.trackInfoTask = task;
						task.execute(item.uri);
					} else {
						// Show the track without metadata.
						this.showTrackInfo(item, LoadResult.empty());
					}
				} else {
					TrackInfoSearchListener listener = new TrackInfoSearchListener(this, item);
					// Bundled assets are read locally through an AssetFileDescriptor. The playlist
					// folder is prefixed when set, so folder "music" and URI "a.mp3" open
					// "music/a.mp3". Any other non-live item goes to RemoteTrackInfoTask by URI.
					if (item.isAsset()) {
						LocalTrackInfoTask task = new LocalTrackInfoTask(listener);
						this.trackInfoTask = task;
						try {
							String fullPath = item.uri;
							String folder = this.playlist != null ? this.playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								fullPath = folder + "/" + fullPath;
							}
							AssetFileDescriptor fd = this.getAssets().openFd(fullPath);
							task.execute(fd);
						} catch (IOException e) {
							// Couldn't get the file.
							e.printStackTrace();
							// On a failed open, the task and pendingTrack are cleared. Removing
							// the progress dialog and showing the empty info are posted, so they
							// run after this onPrepareDialog call has returned.
							this.trackInfoTask = null;
							this.pendingTrack = null;
							if (this.handler != null) {
								this.handler.post(new Runnable() {
									@Override
									public final void run() {
										Audio250044.this.removeDialog(TRACK_INFO_PROGRESS_DIALOG);
										Audio250044.this.showTrackInfo(item, LoadResult.empty());
									}
								});
							}
						}
					} else {
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
						this.trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			} else if (this.handler != null) {
				this.handler.post(new Runnable() {
					@Override
					public final void run() {
						Audio250044.this.removeDialog(TRACK_INFO_PROGRESS_DIALOG);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null) {
				Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
				int menuItemId;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					menuItemId = R.id.shuffle_mode_off;
				} else {
					menuItemId = R.id.shuffle_mode_on;
				}
				MenuItem modeItem = shuffleSubMenu.findItem(menuItemId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null) {
				int menuItemId;
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				switch (repeatMode) {
					case OFF: {
						menuItemId = R.id.repeat_mode_off;
					}
					break;
					case ONE_TRACK: {
						menuItemId = R.id.repeat_mode_single;
					}
					break;
					case ALL_TRACKS: {
						menuItemId = R.id.repeat_mode_all;
					}
					break;
					default: {
						menuItemId = R.id.repeat_mode_off;
					}
					break;
				}
				MenuItem modeItem = repeatSubMenu.findItem(menuItemId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQUEST_PERM_SET_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setTrackAs(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_PERM_SET_NOTIFICATION_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setTrackAs(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_PERM_SET_ALARM_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setTrackAs(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed here. An EXPANDED status triggers another
		// expansion, SAVED reloads from JSON with a one-day maximum age (86,400,000 ms), and any
		// other status does nothing.
		if (this.playlistExpandable) {
			ActivityTracker.onActivityRestart();
			PlaylistStatus status = Audio250044_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				// It's expanded. Expand it again.
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// It's saved in JSON format. Reload it.
				this.loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being kept across a configuration change; onPause sets it
		// back to false.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The keys must match those read in onCreate exactly, including "LastBad7Html". The scroll
		// position is captured only while the info dialog is showing, since trackInfoView exists
		// only then.
		super.onSaveInstanceState(outState);

		if (this.pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingTrack);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo) {
			if (this.trackInfoView != null) {
				View view = this.trackInfoView.findViewById(R.id.scrollview);
				if (view != null) {
					this.trackInfoScrollY = view.getScrollY();
					outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		this.playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to the player.
		if (!this.serviceBound && !this.serviceStarting) {
			this.serviceStarting = true;
			// The bind uses a START action intent with PLAYER_TYPE 0, and BIND_AUTO_CREATE creates
			// the service if needed. serviceStarting was set just above to cover the time until
			// onServiceConnected.
			Intent intent = new Intent("ixlatia.ncsmusic.ncsmusicplayer.audio.action.START", null, this, AudioService.class);
			intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Register the receiver.
		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("ixlatia.ncsmusic.ncsmusicplayer.broadcast.STATE_CHANGED");
			filter.addAction("ixlatia.ncsmusic.ncsmusicplayer.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("ixlatia.ncsmusic.ncsmusicplayer.broadcast.POSITION_CHANGED");
			filter.addAction("ixlatia.ncsmusic.ncsmusicplayer.broadcast.TRACK_CHANGED");
			filter.addAction("ixlatia.ncsmusic.ncsmusicplayer.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		if (!this.cacheServiceBound) {
			this.bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (this.cacheReceiver == null) {
			this.cacheReceiver = new AudioCacheServiceReceiver();
			// AudioCacheService.screenFilter supplies the actions this receiver listens for.
			this.registerReceiver(this.cacheReceiver, AudioCacheService.screenFilter());
		}

		// Register the ringtone receiver.
		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("ixlatia.ncsmusic.ncsmusicplayer.SetRingtoneService.RINGTONE_SET");
			filter.addAction("ixlatia.ncsmusic.ncsmusicplayer.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.registerReceiver(this.ringtoneReceiver, filter);
			}
		}

		// Register the receiver.
		if (this.playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("ixlatia.ncsmusic.ncsmusicplayer.Audio250044.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("ixlatia.ncsmusic.ncsmusicplayer.Audio250044.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("ixlatia.ncsmusic.ncsmusicplayer.Audio250044.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("ixlatia.ncsmusic.ncsmusicplayer.Audio250044.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

			filter.addAction("ixlatia.ncsmusic.ncsmusicplayer.Audio250044.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.registerReceiver(this.playlistReceiver, filter);
			}
		}

		// Refreshes the controls at once. If the service is still unbound, the seek bar is only
		// disabled, and onServiceConnected refreshes it again.
		this.updateSeekBar();
	}

	/**
	 * The UI's playlist. It is replaced by the service's instance when the two match, and by the
	 * manager's playlist after a load or expansion.
	 */
	private Playlist playlist;
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's text, carried across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while the info dialog should be shown. It is also saved, so a recreated activity knows
	 * the dialog was open.
	 */
	boolean showingTrackInfo;
	/**
	 * The track whose info is being fetched. It is parcelled into the saved state and cleared by
	 * showTrackInfo, a cancel of the progress dialog, a failed asset open, or onDestroy.
	 */
	AudioItem pendingTrack;
	TrackInfoTask trackInfoTask;
	/**
	 * URL compared in isNewTrackInfo to skip repeating a lookup for that stream. volatile so that
	 * a write from a background thread is seen by the UI thread.
	 */
	volatile String lastBadHtml;

	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist state.
		if (this.playlistExpandable) {
			if (!Audio250044_PlaylistManager.isSaving(this)) {
				this.savePlaylistToFile();
			}
		}

		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}

		// serviceStarting covers a bind that was requested but not yet connected, which still has
		// to be unbound.
		if (this.serviceBound || this.serviceStarting) {
			this.unbindService(this.playerConnection);
			this.serviceBound = false;
			this.serviceStarting = false;
		}
		// Reconnecting in onStart starts the blinker again when the player is paused.
		if (this.blinker != null && this.currentTimeView != null) {
			this.blinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}

		if (this.audioServiceReceiver != null) {
			this.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.cacheServiceBound) {
			this.unbindService(this.cacheConnection);
			this.cacheServiceBound = false;
		}
		if (this.cacheReceiver != null) {
			this.unregisterReceiver(this.cacheReceiver);
			this.cacheReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
			this.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null) {
			this.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// Dropping trackTitleView makes updateSeekBar take the status text from the service again
		// after the next connect.
		this.trackTitleView = null;
		this.seekBar = null;
		this.hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int themeRgb) {
		// -1 means no swatch color. The controls bar keeps its current color, but the theme tint
		// is still applied.
		if (swatchRgb != -1) {
			this.toolbarColor = swatchRgb;
			// Recolor the music controls bar.
			LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyToolbarTheme(themeRgb);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Builds "title (artist, album, year)" with the missing parts left out, and appends the URI
	 * for web links. For example, title "Intro" with artist "Band" and album "Live" gives "Intro
	 * (Band, Live)". With no title the URI is used alone. A non-empty result goes through the
	 * listening_to string.
	 */
	private String describeTrack(AudioItem item) {
		String trackName = "";
		if (item != null && item.title != null && item.title.length() > 0) {
			trackName = item.title;
			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			boolean hasArtist = (artist != null && artist.length() > 0);
			boolean hasAlbum = (album != null && album.length() > 0);
			boolean hasYear = (year != null && year.length() > 0);
			// Only present parts go inside the parentheses. A year alone gives "Intro (1999)", and
			// artist with year gives "Intro (Band, 1999)".
			if (hasArtist || hasAlbum || hasYear) {
				trackName += " (";
				if (hasArtist) {
					trackName += artist;
					if (hasAlbum) {
						trackName += ", " + album;
					}
					if (hasYear) {
						trackName += ", " + year;
					}
				} else if (hasAlbum) {
					trackName += album;
					if (hasYear) {
						trackName += ", " + year;
					}
				} else if (hasYear) {
					trackName += year;
				}
				trackName += ")";
			}
			if (item.hasShareableUri()) {
				if (trackName.length() > 0) {
					trackName += " ";
				}
				trackName += item.uri;
			}
		} else if (item != null && item.uri != null && item.uri.length() > 0) {
			trackName = item.uri;
		}

		if (trackName.length() > 0) {
			trackName = this.getString(R.string.listening_to, trackName);
		}

		return trackName;
	}

	private void expandPlaylist() {
		// Initiate an expansion in the background.
		Intent intent = new Intent("ixlatia.ncsmusic.ncsmusicplayer.Audio250044.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio250044_PlaylistManager.class);
		Playlist.Builder expander = new Playlist.Builder(this);
		expander.name = "Audio250044/playlist_731021_450419_250044";
		expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		expander.shuffleMode = this.getShuffleMode();
		expander.repeatMode = this.getRepeatMode();
		expander.activityClassName = this.getClass().getName();
		Audio250044_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.FILES_RES_ID", R.array.Audio250044_track_files);
		intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio250044_track_titles);
		intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio250044_track_descriptions);
		intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio250044_track_types);
		intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.FILENAME", "Audio250044_playlist.json");
		intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);

		this.showRefreshAction();
	}

	private void loadPlaylist(long maxAgeMillis) {
		// Initiate a load in the background.
		Intent intent = new Intent("ixlatia.ncsmusic.ncsmusicplayer.Audio250044.PlaylistManager.action.LOAD", null, this, Audio250044_PlaylistManager.class);
		intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.FILENAME", "Audio250044_playlist.json");
		intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}

	private void updateRecycler() {
		// The first call creates the adapter and later calls point it at the current playlist. The
		// scroll position comes from getPreferences, the activity's own file, which
		// savePlaylistState writes. It is separate from the shared file that holds the modes.
		if (this.recyclerView != null) {
			if (this.recyclerView.getAdapter() == null) {
				this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio250044));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}

			// Set the list index.
			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (this.layoutManager != null) {
					this.layoutManager.scrollToPosition(listIndex);
				}
			}

			// Start playing the first track if a refresh asked for it.
			if (this.pendingRefresh && this.playlist != null && this.audioService != null) {
				Playlist playlist = this.audioService.getPlaylist();
				boolean matching = this.playlist.isSameAs(playlist);
				if (this.audioService.isStopped()) {
					this.playTrack(0);
				} else if (this.audioService.isPaused() && !matching) {
					this.playTrack(0);
				}
				this.pendingRefresh = false;
			}
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Allow a setting in Preferences to override the one in the playlist.
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = this.getSharedPreferences("ixlatia.ncsmusic.ncsmusicplayer.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			String modeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			result = Playlist.ShuffleMode.valueOf(modeStr);
		}
		if (result == null) {
			if (this.playlist != null) {
				result = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				result = this.audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	private Playlist.RepeatMode getRepeatMode() {
		// Allow a setting in Preferences to override the one in the playlist.
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = this.getSharedPreferences("ixlatia.ncsmusic.ncsmusicplayer.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			String modeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			result = Playlist.RepeatMode.valueOf(modeStr);
		}
		if (result == null) {
			if (this.playlist != null) {
				result = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				result = this.audioService.getRepeatMode();
			} else {
				result = Playlist.RepeatMode.OFF;
			}
		}
		return result;
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton indicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			// SHUFFLE changes only the tint and keeps the current icon. Every other mode resets
			// the icon and applies the inactive tint.
			switch (mode) {
				case SEQUENTIAL: {
					indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(this.inactiveTintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					indicator.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(this.inactiveTintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// The UI playlist and the service's playlist both take the mode. When both already hold
		// the same order, as when they are one instance just shuffled through this.playlist, the
		// service's copy is not shuffled again. The mode is stored with commit, which writes
		// synchronously. A toast appears only when a message is given, so the menu path passes
		// null.
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist playlist = null;
		if (this.audioService != null) {
			playlist = this.audioService.getPlaylist();
		}
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// Shuffle the service's playlist unless it already
				// has the same order as the one from the UI.
				if (this.playlist == null || !playlist.hasSameOrder(this.playlist)) {
					playlist.shuffle();
				}
			}
		}
		this.updateShuffleIndicator(mode);
		SharedPreferences prefs = this.getSharedPreferences("ixlatia.ncsmusic.ncsmusicplayer.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			// ONE_TRACK switches to the repeat-one icon. ALL_TRACKS and ONE_TRACK use the active
			// tint, and OFF or any other mode uses the inactive tint.
			switch (mode) {
				case ALL_TRACKS: {
					indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case OFF: {
					indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(this.inactiveTintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(this.inactiveTintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The mode goes to the service first, then to the UI playlist, so both follow it even when
		// they are different instances. It is then persisted and optionally announced.
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}
		this.updateRepeatIndicator(mode);
		SharedPreferences prefs = this.getSharedPreferences("ixlatia.ncsmusic.ncsmusicplayer.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	private void savePlaylistState() {
		// Save some state variables so we can pick up where we left off.
		if (this.layoutManager != null) {
			// If no view is completely visible, the result will be RecyclerView.NO_POSITION
			int firstVisiblePos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePos == RecyclerView.NO_POSITION) {
				firstVisiblePos = 0;
			}
			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisiblePos);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void savePlaylistToFile() {
		// Save the playlist to a file.
		Intent intent = new Intent("ixlatia.ncsmusic.ncsmusicplayer.Audio250044.PlaylistManager.action.SAVE", null, this, Audio250044_PlaylistManager.class);
		intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.FILENAME", "Audio250044_playlist.json");
		// Hand the current playlist to the Playlist Manager.
		Audio250044_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * Hands a newly loaded playlist to the service, keeping the playing track selected in it.
	 */
	private void transferPlaylist(Playlist playlist) {
		if (this.audioService != null && playlist != null) {
			// Get the one actually playing from the service.
			Playlist currentPlaylist = this.audioService.getPlaylist();
			if (currentPlaylist != null) {
				// Matching state is reset before each comparison so an earlier call cannot affect
				// this isSameInstance() result.
				Playlist.reset();
				// By the time receivers call this, this.playlist already holds the new playlist.
				// If the service holds that same instance, no index matching is needed. If the
				// service holds something not isSameAs the new one, nothing is handed over.
				if (!currentPlaylist.isSameInstance(this.playlist)) {
					if (!currentPlaylist.isSameAs(playlist)) {
						return;
					}
					int index = currentPlaylist.getCurrentIndex();
					// Use the same position if it holds the playing track,
					// else look the track up in the new playlist.
					if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem audioItem = this.audioService.getCurrentItem();
						if (audioItem != null) {
							index = playlist.indexOf(audioItem);
							if (index == -1) {
								// Try matching by media file.
								index = playlist.indexOfUri(audioItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the service's player state before the service receives
				// it.
				playlist.playerState = this.audioService.getState();
			}
			this.audioService.setPlaylist(playlist);
			this.audioService.startIndex = 0;
		}
	}

	/** Brings the cache's marks up to date with the playlist and the player in the background. */
	private void runCacheTask() {
		// Cancels the previous run so that only the latest task writes state. The task reads the
		// activity through its activity field, which is set here because it is not passed in
		// through execute.
		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
		}
		this.cacheTask = new CacheStateTask();
		this.cacheTask.activity = this;
		this.cacheTask.execute();
	}

	/**
	 * True when the service's playlist isSameAs the UI's. Most controls use this to decide whether
	 * to send a command or only change the local selection.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	private void setStatusText(String text) {
		// Save the current track title.
		this.statusText = text;

		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(text);
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only while the service plays this playlist; otherwise the play
		// button shows. Exactly one of the two is visible.
		boolean isPlayingSelectedPlaylist = playing && this.isPlayingCurrentPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (isPlayingSelectedPlaylist) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (isPlayingSelectedPlaylist) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTotalTimeText(String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	private void updateSeekBar() {
		// Initialize or update the location indicator (SeekBar).
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService == null || !this.isPlayingCurrentPlaylist()) {
				this.seekBar.setEnabled(false);
			} else {
				this.seekBar.setEnabled(true);
				if (this.audioService.isPrepared()) {
					this.seekBar.setMax(this.audioService.getDuration());
					if (this.trackTitleView == null) {
						this.setStatusText(this.audioService.getNowPlayingText());
					}
					int position = this.audioService.getPosition();
					if (position != -1) {
						this.seekBar.setProgress(position);
						this.setCurrentTimeText(TimeFormatter.format(position));
					} else {
						this.seekBar.setProgress(0);
						this.setCurrentTimeText("0:00");
					}
					int duration = this.audioService.getDuration();
					if (duration != -1) {
						this.setTotalTimeText(TimeFormatter.format(duration));
					} else {
						this.setTotalTimeText("0:00");
					}
					// Keep updating the seek bar while playing.
					if (this.audioService.isPlaying()) {
						// Starts the one-second polling of progressUpdater, which keeps
						// rescheduling itself while the service reports playing.
						this.seekBar.postDelayed(this.progressUpdater, 1000);
					}
				} else {
					this.seekBar.setProgress(0);
				}
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek the service, and only when it plays this playlist.
						// The time label follows the thumb either way.
						if (fromUser) {
							if (Audio250044.this.audioService != null) {
								if (Audio250044.this.isPlayingCurrentPlaylist()) {
									Audio250044.this.audioService.seekTo(progress);
								}

								Audio250044.this.setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// Do nothing
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Do nothing
					}
				});

				this.updatePlayPauseButtons(this.audioService.isPlaying());
			}
		}
	}

	private void playTrack(int trackIndex) {
		// The UI playlist's index moves first. The adapter's item confirms that the index is
		// valid; with no item, nothing is sent. The play intent carries the index, and if the
		// service is not bound yet, that same intent is used to bind.
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) Audio250044.this.recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
		if (audioItem != null) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.startIndex = 0;
				this.audioService.setAutoPlay(false);
				Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.TRACK_INDEX", trackIndex);
				this.startService(intent);

				// Clear any existing title so it will be reloaded.
				this.trackTitleView = null;

				// If it isn't already bound, bind to it.
				if (!this.serviceBound) {
					this.serviceStarting = true;
					this.bindService(intent, Audio250044.this.playerConnection, BIND_AUTO_CREATE);
				} else {
					this.updateSeekBar();
				}
			}
		}
	}

	private Runnable progressUpdater = new Runnable() {
		// Polls the position every 1000 ms and stops rescheduling as soon as the service stops
		// playing, so a pause ends the chain.
		@Override
		public void run() {
			if (Audio250044.this.audioService != null) {
				if (Audio250044.this.seekBar != null) {
					int position = Audio250044.this.audioService.getPosition();
					if (position != -1) {
						Audio250044.this.seekBar.setProgress(position);
						Audio250044.this.setCurrentTimeText(TimeFormatter.format(position));
					} else {
						Audio250044.this.seekBar.setProgress(position);
						Audio250044.this.setCurrentTimeText("0:00");
					}
					if (Audio250044.this.audioService.isPlaying()) {
						Audio250044.this.seekBar.postDelayed(Audio250044.this.progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	private boolean isNewTrackInfo(String url) {
		// False for a null URL. Otherwise true unless the URL equals lastBadHtml. With lastBadHtml
		// null, every non-null URL counts as new.
		boolean result = false;
		if (url != null && !url.equals(this.lastBadHtml)) {
			result = true;
		}
		return result;
	}

	void showTrackInfo(final AudioItem item, final LoadResult result) {
		// Lookup listeners can call this from outside the UI thread, so the dialog work is posted
		// to handler. The task and pending track are cleared at once so a cancel or onDestroy does
		// not act on them again.
		this.trackInfoTask = null;
		this.pendingTrack = null;

		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio250044.this.removeDialog(TRACK_INFO_PROGRESS_DIALOG);
					// LoadResult.empty() is compared by reference; only a real result builds the
					// stream block. A song title is placed after two line separators below the
					// item title. The status block stacks online or offline, current and unique
					// listeners, peak, maximum and bitrate on separate lines.
					if (result != null && result != LoadResult.empty()) {
						String lineSep = System.getProperty("line.separator");
						if (result.getSongTitle().length() > 0) {
							Audio250044.this.trackInfoTitle = item.title + lineSep + lineSep + result.getSongTitle();
						} else {
							Audio250044.this.trackInfoTitle = item.title;
						}
						Audio250044.this.trackInfoShoutcast = (result.status != 0 ? Audio250044.this.getString(R.string.metadata_status_online) : Audio250044.this.getString(R.string.metadata_status_offline))
								+ lineSep + Audio250044.this.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSep
								+ Audio250044.this.getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSep
								+ Audio250044.this.getString(R.string.metadata_max_listeners, result.maxListeners) + lineSep
								+ Audio250044.this.getString(R.string.metadata_bitrate, result.bitrate);
					} else {
						Audio250044.this.trackInfoTitle = item.title;
						Audio250044.this.trackInfoShoutcast = "";
					}
					// Artist, album and year are blanked so that onPrepareDialog hides their
					// sections, and the description comes from the playlist item.
					Audio250044.this.trackInfoArtist = "";
					Audio250044.this.trackInfoAlbum = "";
					Audio250044.this.trackInfoYear = "";
					Audio250044.this.trackInfoDescription = item.description;
					Audio250044.this.trackInfoScrollY = 0;

					Audio250044.this.showingTrackInfo = true;
					Audio250044.this.showDialog(SHOW_TRACK_INFO_DIALOG);
				}
			});
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio250044_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isParentReachable() {
		return parentReachability.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	private String getTypeLabel(int ringtoneType) {
		// Only the three RingtoneManager types have labels. Any other value throws
		// IllegalArgumentException.
		String label;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				label = Audio250044.this.getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				label = Audio250044.this.getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				label = Audio250044.this.getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return label;
	}

	private boolean canWriteSettings() {
		// Settings.System.canWrite exists from API 23 (M). Earlier versions get true without a
		// check.
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	private boolean hasPhoneService() {
		// A missing TelephonyManager counts as having phone service. PHONE_TYPE_NONE marks devices
		// without a telephony radio.
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void requestWriteSettingsAndSetAs(int requestCode, int trackIndex) {
		// The pending pair is stored before the dialog so that onActivityResult can resume it. One
		// listener serves both buttons. Positive opens the system write-settings page for this
		// package with REQUEST_WRITE_SETTINGS; negative, any other button and cancel clear the
		// pair.
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:ixlatia.ncsmusic.ncsmusicplayer"));
						Audio250044.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						Audio250044.this.pendingRequestCode = -1;
						Audio250044.this.pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Audio250044.this.pendingRequestCode = -1;
				Audio250044.this.pendingTrackIndex = -1;
			}
		});
	}

	private void requestStorageAndSetAs(int requestCode, int trackIndex) {
		// Without storage permission, a rationale dialog or a direct prompt follows, and the
		// answer arrives in onRequestPermissionsResult. The rationale path reads
		// pendingRequestCode when OK is pressed. With permission already granted, the track is set
		// right away and the pending pair is cleared.
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = this.getString(R.string.file_save_permission_request);
				this.showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio250044.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio250044.this.pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								Audio250044.this.pendingRequestCode = -1;
								Audio250044.this.pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Audio250044.this.pendingRequestCode = -1;
						Audio250044.this.pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Permission has already been granted
			switch (requestCode) {
				case REQUEST_PERM_SET_RINGTONE:
					this.setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_PERM_SET_NOTIFICATION_SOUND:
					this.setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_PERM_SET_ALARM_SOUND:
					this.setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			this.pendingRequestCode = -1;
			this.pendingTrackIndex = -1;
		}
	}

	private void setTrackAs(int trackIndex, int type) {
		// Ask the service to set it as the ringtone.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem audioItem = null;
			if (this.playlist != null) {
				if (this.playlist.isValidIndex(trackIndex)) {
					audioItem = this.playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(Audio250044.this, Audio250044.this.getString(R.string.unable_to_set_live_stream, Audio250044.this.getTypeLabel(type)), Toast.LENGTH_LONG).show();
					} else if (!this.hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Audio250044.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(Audio250044.this, SetRingtoneService.class);
						intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.SetRingtoneService.RINGTONE_TYPE", type);
						Audio250044.this.startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String msg = Audio250044.this.getString(R.string.unable_to_set_no_external_storage, Audio250044.this.getTypeLabel(type));
			Toast.makeText(Audio250044.this, msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Shows the refresh progress on the refresh action, or remembers to do so
	 * once the menu item exists.
	 */
	private void showRefreshAction() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.startProgressWhenReady = false;
		} else {
			this.startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		// Also clears startProgressWhenReady, so a menu created later does not start the progress
		// again.
		if (this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.startProgressWhenReady = false;
	}

	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
		// The same listener handles OK and Cancel and tells them apart by the button argument. The
		// cancel listener covers dismissal by back or outside touch.
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener);
		Dialog dialog = builder.create();
		dialog.show();
	}

	private void showToast(String message) {
		// A single Toast is reused, so rapid mode toggles replace its text instead of queuing
		// several toasts.
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	private void applyToolbarTheme(int themeColor) {
		// -1 takes the text color of the toolbar_theme attribute, and a theme ID of 0 means the
		// attribute is absent, so the previous tint stays. The inactive tint is then dimmed from
		// the active one through the same theme, or equals it.
		if (themeColor == -1) {
			int themeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				this.activeTintColor = ThemeAttrs.getTextColor(ThemeAttrs.themeFor(this, themeId));
			}
		} else {
			this.activeTintColor = themeColor;
		}

		// Default to the active color.
		this.inactiveTintColor = this.activeTintColor;
		// Or, use the color from the toolbar theme.
		int themeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			this.inactiveTintColor = ThemeAttrs.getDimmedColor(ThemeAttrs.themeFor(this, themeId), this.activeTintColor);
		}
		ImageView image = (ImageView) this.findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) this.findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView) this.findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(this.activeTintColor);
		}
		text = (TextView) this.findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(this.activeTintColor);
		}
		image = (ImageView) this.findViewById(R.id.prev);
		if (image != null) {
			image.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) this.findViewById(R.id.next);
		if (image != null) {
			image.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);
		}
		// Both indicators start with the inactive tint. updateShuffleIndicator and
		// updateRepeatIndicator later re-tint them by mode.
		image = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (image != null) {
			image.setColorFilter(this.inactiveTintColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (image != null) {
			image.setColorFilter(this.inactiveTintColor, PorterDuff.Mode.SRC_IN);
		}
		text = (TextView) this.findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(this.activeTintColor);
		}
	}

	/**
	 * Receives the playlist manager's broadcasts. Each new playlist is read from
	 * Audio250044_PlaylistManager's static slot, takes the stored modes, and is handed to the
	 * service through transferPlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("ixlatia.ncsmusic.ncsmusicplayer.Audio250044.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before this.playlist is replaced, so it compares against the old
				// playlist. A service without a playlist counts as playing this one.
				boolean playingThisPlaylist = Audio250044.this.audioService != null && (Audio250044.this.audioService.getPlaylist() == null || Audio250044.this.audioService.getPlaylist().isSameAs(Audio250044.this.playlist));
				Playlist.RepeatMode repeatMode = Audio250044.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio250044.this.getShuffleMode();
				Playlist playlist = Audio250044_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio250044.this.playlist = playlist;
					Audio250044.this.playlist.repeatMode = repeatMode;
					Audio250044.this.playlist.shuffleMode = shuffleMode;
					Audio250044.this.transferPlaylist(Audio250044.this.playlist);
					Audio250044.this.updateRecycler();
					Audio250044.this.updateShuffleIndicator(Audio250044.this.getShuffleMode());
					Audio250044.this.updateRepeatIndicator(Audio250044.this.getRepeatMode());
					// Save the updated playlist.
					Audio250044.this.savePlaylistToFile();
					if (playingThisPlaylist) {
						Audio250044.this.audioService.setPlaylist(Audio250044.this.playlist);
						Audio250044.this.audioService.startIndex = 0;
					}
					Audio250044.this.updateSeekBar();
					// The blinker resumes when the reloaded playlist is the paused one.
					if (Audio250044.this.audioService != null && Audio250044.this.isPlayingCurrentPlaylist() && Audio250044.this.audioService.getState() == AudioService.PlayerState.Paused) {
						if (Audio250044.this.blinker != null) {
							Audio250044.this.blinker.start();
						}
					}
				}
			} else if ("ixlatia.ncsmusic.ncsmusicplayer.Audio250044.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Loading failed or found nothing usable, so the playlist is rebuilt from the
				// resource links.
				Audio250044.this.expandPlaylist();
			} else if ("ixlatia.ncsmusic.ncsmusicplayer.Audio250044.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingThisPlaylist = Audio250044.this.audioService != null && (Audio250044.this.audioService.getPlaylist() == null || Audio250044.this.audioService.getPlaylist().isSameAs(Audio250044.this.playlist));
				Playlist.RepeatMode repeatMode = Audio250044.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio250044.this.getShuffleMode();
				Playlist playlist = Audio250044_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio250044.this.playlist = playlist;
					Audio250044.this.playlist.repeatMode = repeatMode;
					Audio250044.this.playlist.shuffleMode = shuffleMode;
					Audio250044.this.transferPlaylist(Audio250044.this.playlist);
					Audio250044.this.updateRecycler();
					Audio250044.this.updateShuffleIndicator(Audio250044.this.getShuffleMode());
					Audio250044.this.updateRepeatIndicator(Audio250044.this.getRepeatMode());
					if (playingThisPlaylist) {
						Audio250044.this.audioService.setPlaylist(Audio250044.this.playlist);
						Audio250044.this.audioService.startIndex = 0;
					}
				}
				// Progress is hidden whether or not the manager supplied a playlist.
				Audio250044.this.hideRefreshAction();
			} else if ("ixlatia.ncsmusic.ncsmusicplayer.Audio250044.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("ixlatia.ncsmusic.ncsmusicplayer.Audio250044.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws IllegalArgumentException on a status name that is not a
					// PlaylistStatus constant. Only ERROR_EXPANDING changes the UI, by hiding the
					// refresh progress.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							Audio250044.this.hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("ixlatia.ncsmusic.ncsmusicplayer.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("ixlatia.ncsmusic.ncsmusicplayer.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A download asked for with autoplay plays its track once it is in the cache.
			if (Audio250044.this.playlist != null && intent.getBooleanExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.AUTOPLAY", false)) {
				Audio250044.this.onTrackSelected(Audio250044.this.playlist.indexOfUri(intent.getStringExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.FROM_URI")));
			}
			Audio250044.this.runCacheTask();
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Audio250044.this.isPlayingCurrentPlaylist()) {
				if ("ixlatia.ncsmusic.ncsmusicplayer.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.STATE");
					// Enum.valueOf throws NullPointerException for a missing extra and
					// IllegalArgumentException for an unknown name.
					AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
					switch (playerState) {
						case Paused: {
							Audio250044.this.updatePlayPauseButtons(false);

							// Start blinking the current time.
							if (Audio250044.this.blinker != null) {
								Audio250044.this.blinker.start();
							}
						}
						break;
						case Playing: {
							// updateSeekBar also restarts the one-second progress polling.
							Audio250044.this.updateSeekBar();

							Audio250044.this.updatePlayPauseButtons(true);

							// Stop the blinker and make the text View visible again.
							if (Audio250044.this.blinker != null && Audio250044.this.currentTimeView != null) {
								Audio250044.this.blinker.stop();
								Audio250044.this.currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;
						case Preparing: {
							if (Audio250044.this.audioService != null) {
								Audio250044.this.setStatusText(Audio250044.this.audioService.getNowPlayingText());
							}
							Audio250044.this.updatePlayPauseButtons(true);

							// Stop the blinker and make the text View visible again.
							if (Audio250044.this.blinker != null && Audio250044.this.currentTimeView != null) {
								Audio250044.this.blinker.stop();
								Audio250044.this.currentTimeView.setVisibility(View.VISIBLE);
							}

							if (Audio250044.this.seekBar != null) {
								Audio250044.this.seekBar.setProgress(0);
							}
							Audio250044.this.setCurrentTimeText("0:00");
						}
						break;
						// Resets the position and clears the title, unless the title already shows
						// the no_track placeholder.
						case Stopped: {
							// Reset the UI
							if (Audio250044.this.seekBar == null) {
								Audio250044.this.seekBar = (SeekBar) Audio250044.this.findViewById(R.id.seekbar);
							}
							if (Audio250044.this.seekBar != null) {
								Audio250044.this.seekBar.setProgress(0);
							}
							Audio250044.this.setCurrentTimeText("0:00");

							Audio250044.this.updatePlayPauseButtons(false);

							// Stop the blinker and make the text View visible again.
							if (Audio250044.this.blinker != null && Audio250044.this.currentTimeView != null) {
								Audio250044.this.blinker.stop();
								Audio250044.this.currentTimeView.setVisibility(View.VISIBLE);
							}

							if (Audio250044.this.statusText != null && !Audio250044.this.statusText.equals(Audio250044.this.getString(R.string.no_track))) {
								Audio250044.this.setStatusText("");
							}
						}
						break;
						default:
							break;
					}

					// Update the list to reflect the status change.
					RecyclerView.Adapter adapter = Audio250044.this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					Audio250044.this.runCacheTask();
				} else if ("ixlatia.ncsmusic.ncsmusicplayer.broadcast.POSITION_CHANGED".equals(action)) {
					// Update the location indicator (SeekBar).
					if (Audio250044.this.seekBar != null) {
						// The seek position defaults to 0 when the extra is absent.
						int seekPos = intent.getIntExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.SEEK_POSITION", 0);
						Audio250044.this.seekBar.setProgress(seekPos);

						Audio250044.this.setCurrentTimeText(TimeFormatter.format(seekPos));
					}
				} else if ("ixlatia.ncsmusic.ncsmusicplayer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String trackInfo = intent.getStringExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.NOW_PLAYING_TEXT");
					// Empty or missing text shows the no_track placeholder. Non-empty text that
					// arrives while the player is stopped and the title shows something other than
					// the placeholder is replaced by a blank title.
					if (trackInfo != null && trackInfo.length() != 0) {
						if (Audio250044.this.audioService != null && Audio250044.this.audioService.getState() == AudioService.PlayerState.Stopped && Audio250044.this.statusText != null
								&& !Audio250044.this.statusText.equals(Audio250044.this.getString(R.string.no_track))) {
							trackInfo = "";
						}
					} else {
						trackInfo = Audio250044.this.getString(R.string.no_track);
					}
					Audio250044.this.setStatusText(trackInfo);
				} else if ("ixlatia.ncsmusic.ncsmusicplayer.broadcast.TRACK_CHANGED".equals(action)) {
					// Do nothing, yet
				} else if ("ixlatia.ncsmusic.ncsmusicplayer.broadcast.ERROR".equals(action)) {
					String error = intent.getStringExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.ERROR_MESSAGE");
					if (error != null) {
						Audio250044.this.setStatusText(error);
					}
				}
			}
		}
	}

	final class CacheStateTask
			extends AsyncTask<Void, Integer, Boolean> {
		Audio250044 activity;

		@Override
		protected Boolean doInBackground(Void[] params) {
			boolean changed = false;
			if (this.activity.playlist != null && this.activity.cacheService != null) {
				boolean keepCached = CachePolicy.isStorageAvailable();
				boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
				if (this.activity.audioService != null) {
					boolean playingThisPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
					// When the service plays another playlist, rows are compared with
					// AudioItem.empty() instead of the service's item.
					AudioItem currentAudioItem = playingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = this.activity.playlist.size();
					for (int i = 0; i < trackCount && !this.isCancelled(); ++i) {
						AudioItem audioItem = this.activity.playlist.getItem(i);
						if (audioItem != null) {
							String cacheID = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameTrack(currentAudioItem);
							if (this.activity.cacheService.hasItem(cacheID)) {
								CacheItem cacheItem = this.activity.cacheService.getItem(cacheID);
								// A row marked as downloaded loses that mark when storage is
								// unavailable or its cached file no longer exists, for example
								// after the file was deleted.
								if (cacheItem.downloaded) {
									boolean isFileCached = (keepCached && this.activity.cacheService != null && cacheID != null && cacheID.length() > 0 && new File(this.activity.cacheService.getFilePath(cacheID)).exists());
									if (!isFileCached) {
										this.activity.cacheService.setDownloaded(cacheID, false);
										changed = true;
									}
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued downloads restart only when auto-download is on,
								// and never for live streams or items that are not downloadable.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
										this.activity.cacheService.download(audioItem.uri, false, false);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									if (!playingThisPlaylist || !isCurrentItem) {
										// Take it back to stopped
										this.activity.cacheService.setStatus(cacheID, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current row is marked STREAMING or PLAYING while playing, or
							// PAUSED. changed is set on each write even when the mark was already
							// equal, so the list redraws after every run in those states.
							if (playingThisPlaylist && isCurrentItem) {
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										this.activity.cacheService.setStatus(cacheID, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										this.activity.cacheService.setStatus(cacheID, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (this.activity.audioService.isPaused()) {
									this.activity.cacheService.setStatus(cacheID, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// No service.
					int trackCount = this.activity.playlist.size();
					for (int i = 0; i < trackCount && !this.isCancelled(); ++i) {
						AudioItem audioItem = this.activity.playlist.getItem(i);
						if (audioItem != null) {
							String cacheID = audioItem.uri;
							if (this.activity.cacheService.hasItem(cacheID)) {
								CacheItem cacheItem = this.activity.cacheService.getItem(cacheID);
								if (cacheItem.downloaded) {
									boolean isFileCached = (keepCached && this.activity.cacheService != null && cacheID != null && cacheID.length() > 0 && new File(this.activity.cacheService.getFilePath(cacheID)).exists());
									if (!isFileCached) {
										this.activity.cacheService.setDownloaded(cacheID, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (!this.isCancelled()) {
				if (result && this.activity.recyclerView != null) {
					RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
