/*
 * Runs an audio playlist screen. It shows the tracks in a RecyclerView, binds to a player service
 * and a cache service, and listens for broadcasts from both and from a playlist manager service
 * that loads, expands and saves the playlist in the background. Buttons, options-menu items and
 * per-track context-menu items become calls or intents to those services, and their broadcasts
 * flow back into the seek bar, time labels, play/pause buttons, title and list rows. The activity
 * and the player service each hold a Playlist, and most paths first ask whether both hold the same
 * tracks before they drive playback or adopt the service's copy. Services and receivers are
 * attached in onStart and detached in onStop. Shuffle and repeat modes persist in shared
 * preferences and are read back whenever a playlist is built or a menu is drawn.
 */
package ixlatia.ncsmusic.ncsmusicplayer;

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
import android.content.res.Resources;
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
 * Acts as its own click handler for the transport buttons and toggles, and as the list's handler
 * for track taps and long-press menus; refreshList hands this activity to the adapter for those
 * roles.
 */
public class Audio250066 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.OnTrackSelectedListener,
        PlaylistAdapter.OnTrackContextMenuListener {
    /**
     * Reconciles cache entries with storage and player state off the UI thread. Cached entries are
     * dropped when storage is unavailable or when their file is missing. Queued entries are
     * downloaded when auto-download is on.
     * Playing, streaming and paused marks are corrected to match the service.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by runCacheTask before execute; every playlist, service and view the task touches is
         * reached through this reference.
         */
        Audio250066 activity;

        /**
         * Returns Boolean true when any cache mark changed, which onPostExecute turns into a list
         * redraw. Nothing runs until both a playlist and the cache service exist; without the
         * player service only the stale-file purge in the second loop runs.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean playlistChanged = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                final boolean storageAvailable = CachePolicy.isStorageAvailable();
                final boolean autoDownload = CachePolicy.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // The service may be playing a different list, so the current-track checks
                    // below apply only when it holds a playlist with the same tracks as this
                    // screen's.
                    final boolean servicePlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another list, AudioItem.empty() is compared instead;
                    // isCurrent then has no effect, because both of its uses below are paired with
                    // servicePlayingPlaylist.
                    AudioItem serviceItem = servicePlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int playlistSize = activity.playlist.size();

                    // isCancelled is checked on each pass so a newer runCacheTask or onStop can
                    // cut a long scan short; a cancelled AsyncTask gets onCancelled instead of
                    // onPostExecute, so its partial result is dropped.
                    for (int i = 0; i < playlistSize && !isCancelled(); ++ i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            final String cacheUri = item.uri;
                            final boolean isCurrent = item.isSameTrack(serviceItem);

                            // purge the cache if we need to
                            if (activity.audioCacheService.hasItem(cacheUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(cacheUri);
                                boolean deleting = false;

                                // a cached item is dropped unless storage is available and its file still exists
                                if (cacheItem.downloaded) {
                                    if (!storageAvailable) {
                                        deleting = true;
                                    } else if (storageAvailable) {
                                        if (activity.cacheFileExists(cacheUri)) {
                                            deleting = false;
                                        } else {
                                            deleting = true;
                                        }
                                    }
                                }

                                // The entry stays in the cache but its downloaded flag is cleared,
                                // so the row reverts to not-cached instead of pointing at a file
                                // that is not there.
                                if (deleting) {
                                    activity.audioCacheService.setDownloaded(cacheUri, false);
                                    playlistChanged = true;
                                }

                                // The two branches below are exclusive: a QUEUED item with
                                // auto-download off falls into the else-if, which ignores it
                                // because its state is neither PLAYING nor STREAMING.
                                final CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued items are downloaded only with auto-download on, and
                                // only when they are cacheable and not live. The flags match the
                                // "queue for download" menu action.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    // download queued items if we should
                                    if (item.isCacheable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.audioCacheService.download(item.uri, false, false);
                                        }
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // check items listed as playing or streaming, change to stopped
                                    // unless the current item is playing
                                    if (!servicePlayingPlaylist || !isCurrent) {
                                        // Example: row 3 was marked PLAYING, then the service
                                        // moved to row 4 of the same list; row 3 is not current,
                                        // so it becomes STOPPED here.
                                        activity.audioCacheService.setStatus(cacheUri, CacheItem.CacheState.STOPPED);
                                        playlistChanged = true;
                                    }
                                }
                            }

                            // Example: the current row is still marked PLAYING while the service
                            // is paused; it skipped the stop branch because it is current, and
                            // here becomes PAUSED. When the service is neither playing nor paused,
                            // the mark is left as it is.
                            if (servicePlayingPlaylist && isCurrent) {
                                // ensure that the current item is marked as playing or streaming
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(cacheUri, CacheItem.CacheState.STREAMING);
                                        playlistChanged = true;
                                    } else {
                                        activity.audioCacheService.setStatus(cacheUri, CacheItem.CacheState.PLAYING);
                                        playlistChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(cacheUri, CacheItem.CacheState.PAUSED);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // No player service yet; only purge stale cache entries
                    final int playlistSize = activity.playlist.size();

                    // Same purge rule as the first loop; play marks are not touched because there
                    // is no service to compare them with.
                    for (int i = 0; i < playlistSize && !isCancelled(); ++ i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String cacheUri = item.uri;
                            if (activity.audioCacheService.hasItem(cacheUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(cacheUri);
                                boolean deleting = false;
                                if (cacheItem.downloaded) {
                                    if (!storageAvailable) {
                                        deleting = true;
                                    } else if (storageAvailable) {
                                        if (activity.cacheFileExists(cacheUri)) {
                                            deleting = false;
                                        } else {
                                            deleting = true;
                                        }
                                    }
                                }
                                if (deleting) {
                                    activity.audioCacheService.setDownloaded(cacheUri, false);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            // Autoboxed to Boolean; onPostExecute unboxes it.
            return playlistChanged;
        }

        /**
         * Nothing to undo on cancel, since the task changes no views, only cache marks through the
         * cache service.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a boolean on every path, so this cast holds.
            Boolean notifyPlaylistChanged = (Boolean) result;

            // A full redraw is used because the pass does not record which rows changed.
            if (!isCancelled() && notifyPlaylistChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart with AudioCacheService.screenFilter() and removed in onStop, so cache
     * events reach only a started screen. Every event, with or without autoplay, triggers a fresh
     * cache sync.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A download asked for with autoplay plays its track once it is in the cache.
            if (playlist != null && intent.getBooleanExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.AUTOPLAY", false)) {
                // The track is found by uri in the current playlist; a negative index from
                // indexOfUri is ignored by onTrackSelected.
                onTrackSelected(playlist.indexOfUri(intent.getStringExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.FROM_URI")));
            }
            // Runs after the optional playback so the new cache state and play marks are synced
            // together.
            runCacheTask();
        }
    }

    /**
     * Turns player-service broadcasts into updates of the seek bar, time labels, play/pause
     * buttons, title and list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            // Only update if we're actually playing something
            if (Audio250066.this.isServicePlayingPlaylist() == false) {
                // Broadcasts about some other list are ignored entirely, so a service that
                // switched to another playlist leaves these controls as they were.
                return;
            }

            if ("ixlatia.ncsmusic.ncsmusicplayer.broadcast.STATE_CHANGED".equals(intentAction)) {
                // Service state has changed.
                String stateName = intent.getStringExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.STATE");

                // Enum.valueOf throws if the STATE extra is missing or names no PlayerState, so
                // senders must put one of the enum's names there.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);

                switch (state) {
                case Stopped:
                    // The seek bar reference is dropped in onStop, so it may need to be found
                    // again here.
                    if (Audio250066.this.seekBar == null) {
                        Audio250066.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }

                    if (Audio250066.this.seekBar != null) {
                        Audio250066.this.seekBar.setProgress(0);
                    }

                    // Stopped resets the elapsed time to zero wherever playback ended.
                    Audio250066.this.setCurrentTimeText("0:00");

                    Audio250066.this.updatePlayPauseButtons(false);

                    if (Audio250066.this.blinkRunner != null && Audio250066.this.currentTimeView != null) {
                        Audio250066.this.blinkRunner.stop();
                        Audio250066.this.currentTimeView.setVisibility(View.VISIBLE);
                    }

                    // Clears the title, except when it already shows the no-track message, which
                    // then stays visible.
                    if (Audio250066.this.statusText != null && Audio250066.this.statusText.equals(getString(R.string.no_track)) == false) {
                        Audio250066.this.setTrackTitle("");
                    }
                    break;

                // Preparing already counts as active for the buttons, so pause shows while the
                // track loads; position and elapsed time are zeroed for the new track.
                case Preparing:
                    if (Audio250066.this.audioService != null) {
                        Audio250066.this.setTrackTitle(Audio250066.this.audioService.getNowPlayingText());
                    }

                    Audio250066.this.updatePlayPauseButtons(true);

                    if (Audio250066.this.blinkRunner != null && Audio250066.this.currentTimeView != null) {
                        Audio250066.this.blinkRunner.stop();
                        Audio250066.this.currentTimeView.setVisibility(View.VISIBLE);
                    }

                    if (Audio250066.this.seekBar != null) {
                        Audio250066.this.seekBar.setProgress(0);
                    }

                    Audio250066.this.setCurrentTimeText("0:00");
                    break;

                case Playing:
                    // updateSeekBar reads duration and position again and, while playing, starts
                    // the once-a-second refresh chain.
                    Audio250066.this.updateSeekBar();

                    Audio250066.this.updatePlayPauseButtons(true);

                    if (Audio250066.this.blinkRunner != null && Audio250066.this.currentTimeView != null) {
                        Audio250066.this.blinkRunner.stop();
                        Audio250066.this.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;

                // Paused starts blinking the elapsed time; the other states stop the blinker and
                // force the label visible so it is never left hidden mid-blink.
                case Paused:
                    Audio250066.this.updatePlayPauseButtons(false);

                    if (Audio250066.this.blinkRunner != null) {
                        Audio250066.this.blinkRunner.start();
                    }
                    break;

                default:
                    break;
                }

                // Rows show per-track state, so each state change redraws the list and then
                // re-syncs cache marks in the background. recyclerView is set in onCreate, before
                // this receiver is registered in onStart.
                RecyclerView.Adapter adapter = Audio250066.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                runCacheTask();
            } else if ("ixlatia.ncsmusic.ncsmusicplayer.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (Audio250066.this.seekBar != null) {
                    // Only the SEEK_POSITION extra is read, defaulting to 0; the bar's maximum
                    // stays as updateSeekBar last set it.
                    int seekPosition = intent.getIntExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.SEEK_POSITION", 0);
                    Audio250066.this.seekBar.setProgress(seekPosition);

                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("ixlatia.ncsmusic.ncsmusicplayer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String text = intent.getStringExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.NOW_PLAYING_TEXT");
                // Example: an empty text shows the no-track message; a non-empty text while the
                // service is stopped blanks the title, unless the title currently shows the
                // no-track message, in which case the new text is shown.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (Audio250066.this.audioService != null && Audio250066.this.audioService.getState() == AudioService.PlayerState.Stopped &&
                        Audio250066.this.statusText != null &&
                        Audio250066.this.statusText.equals(getString(R.string.no_track)) == false) {
                    text = "";
                }

                Audio250066.this.setTrackTitle(text);
            } else if ("ixlatia.ncsmusic.ncsmusicplayer.broadcast.TRACK_CHANGED".equals(intentAction)) {
                // nothing to do
            } else if ("ixlatia.ncsmusic.ncsmusicplayer.broadcast.ERROR".equals(intentAction)) {
                // An error message replaces the title; a broadcast without one changes nothing.
                String error = intent.getStringExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.ERROR_MESSAGE");
                if (error != null) {
                    Audio250066.this.setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static boolean sFirstRun = true;

    /**
     * Set when the cache service connects; until then the menu actions reach the service through
     * intents instead.
     */
    private AudioCacheService audioCacheService;

    /**
     * Set on connection and cleared in onDestroy; many paths run before it connects and check it
     * for null.
     */
    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private AudioCacheServiceReceiver cacheServiceReceiver;

    /**
     * The one live cache pass; runCacheTask cancels it before starting a new one, and onStop
     * cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Guards bindService and unbindService for the cache connection in onStart and onStop.
     */
    private boolean cacheServiceBound = false;

    /**
     * Whether the options menu keeps the refresh item; set for an expandable playlist and carried
     * across recreation in the saved state.
     */
    private boolean needRefreshAction = false;

    /**
     * True when the track resources describe a list that the playlist manager must expand; it
     * gates reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable = false;

    /**
     * When true, track 0 plays as soon as both a playlist and the player service are ready;
     * onCreate clears it.
     */
    private boolean refreshPending = false;

    /**
     * Set while the framework keeps state for a configuration change and cleared in onPause.
     */
    private boolean retainingInstance = false;

    private boolean serviceBound = false;

    /**
     * Set when a bind is issued so onStart does not bind twice while the connection is pending;
     * onStop clears it together with serviceBound.
     */
    private boolean serviceBinding = false;

    /**
     * These flags decide which context-menu and share entries appear; the context-menu handlers
     * check them again, so an entry does nothing once its flag is false.
     */
    private boolean showRingtoneOption = true;

    private boolean showNotificationOption = true;

    private boolean showAlarmOption = true;

    private boolean showShareOption = true;

    private boolean showShareAction = true;

    /**
     * Tints for active controls (normalColor) and for the off state of the shuffle and repeat
     * toggles (accentColor); applyToolbarTheme replaces both.
     */
    private int normalColor = 0xdfffffff;

    private int accentColor = 0xdfffffff;

    /**
     * Resource id of the label used in fallback share texts; -1 until onCreate picks the default.
     */
    int sourceNameResId = -1;

    /**
     * The ringtone action (1 ringtone, 2 notification, 3 alarm) and playlist index waiting on a
     * permission; -1 in both means nothing is pending.
     */
    private int pendingPermissionType = -1;

    private int pendingPermissionTrack = -1;

    /**
     * Background of the controls bar, taken from the last toolbar swatch.
     */
    private int toolbarColor;

    /**
     * Visibility flag flipped on each blink tick.
     */
    private boolean blinkOn = false;

    private CacheSession cacheSession;

    private Playlist playlist;

    protected LinearLayoutManager layoutManager;

    protected RecyclerView recyclerView;

    private final Handler handler = new Handler();

    /**
     * Track-info dialog contents and scroll offset live in fields so onSaveInstanceState can store
     * them and onCreate can restore them.
     */
    int trackInfoScrollY;

    boolean showingTrackInfo;

    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * The item whose info is being fetched; set while the progress dialog (id 3) is up and saved
     * in the instance state.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * The running info lookup, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;

    /**
     * A stream URL recorded here is not looked up again, as isNewBadHtml compares against it.
     * Declared volatile, so a write from any thread is visible to the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Last text passed to setTrackTitle; the receivers compare it with the no-track message, and
     * it is saved across recreation.
     */
    private String statusText;

    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    private MenuItem refreshMenuItem;

    /**
     * Set when the refresh spinner was asked for before the menu item existed; onCreateOptionsMenu
     * starts the spinner once it finds the item.
     */
    private boolean startProgressWhenReady = false;

    private Toast toast = null;

    private View trackInfoView;

    /**
     * seekBar and trackTitleView are dropped in onStop and found again on next use.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView trackTitleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Read from preferences in onStart; the intents built in this class pass PLAYER_TYPE 0
     * explicitly.
     */
    private PlayMode playerType = PlayMode.STREAM;

    /**
     * The binder carries a reference to the cache service itself, so later calls go straight to
     * its methods.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio250066.this.audioCacheService = (AudioCacheService) ((CacheBinder) service).serviceRef.get();
            Audio250066.this.cacheServiceBound = true;

            // Selected before the sync starts, so the task's hasItem and getItem lookups use this
            // screen's cache file.
            Audio250066.this.audioCacheService.selectCache("Audio250066_cache.dat");
            runCacheTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing the bound flag lets onStart bind again.
            Audio250066.this.cacheServiceBound = false;
            Audio250066.this.cacheSession = null;
        }
    };

    /**
     * Reconciles the service's playlist with this screen's on each connection, then restores the
     * play controls and mode icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Both services hand back a CacheBinder whose serviceRef points at the service
            // instance.
            Audio250066.this.audioService = (AudioService) ((CacheBinder) service).serviceRef.get();
            Audio250066.this.serviceBound = true;

            // Runs first so the seek bar and buttons reflect whatever the service is already
            // doing.
            Audio250066.this.updateSeekBar();

            if (Audio250066.this.audioService.getState() == AudioService.PlayerState.Paused) {
                if (Audio250066.this.blinkRunner != null) {
                    Audio250066.this.blinkRunner.start();
                }
            }

            if (Audio250066.this.playlist != null && Audio250066.this.audioService != null) {
                Playlist servicePlaylist = Audio250066.this.audioService.getPlaylist();

                // Example: the service already plays a list with the same tracks as this screen;
                // the screen then uses the service's own instance so both see the same current
                // index. A service holding a different non-empty list is left alone and keeps
                // playing it.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The service has a playlist; adopt it only if it has the same tracks.
                    if (Audio250066.this.playlist.isSameAs(servicePlaylist)) {
                        Audio250066.this.playlist = servicePlaylist;
                        // Each place that hands playback control to the service zeroes startIndex
                        // and turns auto-resume off.
                        Audio250066.this.audioService.startIndex = 0;
                        Audio250066.this.audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) Audio250066.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist. We want to overwrite it.
                    Audio250066.this.audioService.setPlaylist(Audio250066.this.playlist);
                    Audio250066.this.audioService.startIndex = 0;
                    Audio250066.this.audioService.setAutoPlay(false);
                }

                // if the playlist has arrived and now we're able to play, go ahead and start.
                if (Audio250066.this.refreshPending) {
                    // Pending playback starts at track 0, and the flag is cleared so it runs once.
                    Audio250066.this.playTrack(0);
                    Audio250066.this.refreshPending = false;
                }
            }

            // Icons follow the stored modes rather than the service, so the screen shows what the
            // user last chose.
            Audio250066.this.updateShuffleIcon(Audio250066.this.loadShuffleMode());
            Audio250066.this.updateRepeatIcon(Audio250066.this.loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio250066.this.serviceBound = false;
        }
    };

    /**
     * Each tick flips the elapsed-time label while paused; every stop call in this class also sets
     * the label visible, since a stop may land while it is hidden.
     */
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio250066.this.currentTimeView != null) {
                if (Audio250066.this.blinkOn) {
                    Audio250066.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio250066.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                // invert visibility state
                Audio250066.this.blinkOn = !Audio250066.this.blinkOn;
            }
        }
    });

    /**
     * Handles the playlist manager's results; a loaded or expanded list replaces this screen's
     * playlist and may be pushed to the player service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("ixlatia.ncsmusic.ncsmusicplayer.Audio250066.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // canUpdateService is computed before this.playlist is replaced, so it compares
                // the service's playlist with the list this activity held until now. It is true
                // when the service has no playlist or holds the same tracks, and only then is the
                // new playlist pushed to the service.
                boolean canUpdateService = (Audio250066.this.audioService != null && (Audio250066.this.audioService.getPlaylist() == null || Audio250066.this.audioService.getPlaylist().isSameAs(Audio250066.this.playlist)));

                // The stored modes are copied onto the incoming list, overriding any modes it came
                // with.
                Playlist.RepeatMode savedRepeatMode = Audio250066.this.loadRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = Audio250066.this.loadShuffleMode();

                // The manager shares the list through a static slot, not the intent; null means
                // there is nothing to apply.
                Playlist newPlaylist = Audio250066_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio250066.this.playlist = newPlaylist;
                    Audio250066.this.playlist.repeatMode = savedRepeatMode;
                    Audio250066.this.playlist.shuffleMode = savedShuffleMode;

                    // replacePlaylist carries the service's current-track index over to the new
                    // list when the service already plays the same tracks.
                    Audio250066.this.replacePlaylist(Audio250066.this.playlist);
                    Audio250066.this.refreshList();

                    Audio250066.this.updateShuffleIcon(Audio250066.this.loadShuffleMode());
                    Audio250066.this.updateRepeatIcon(Audio250066.this.loadRepeatMode());

                    // The loaded list is written back with the stored modes applied.
                    Audio250066.this.savePlaylist();

                    if (canUpdateService) {
                        Audio250066.this.audioService.setPlaylist(Audio250066.this.playlist);
                        Audio250066.this.audioService.startIndex = 0;
                    }

                    // After a load the controls are refreshed and a paused service restarts the
                    // blinker, as on first connection.
                    Audio250066.this.updateSeekBar();

                    if (Audio250066.this.audioService != null && Audio250066.this.isServicePlayingPlaylist()) {
                        if (Audio250066.this.audioService.getState() == AudioService.PlayerState.Paused) {
                            if (Audio250066.this.blinkRunner != null) {
                                Audio250066.this.blinkRunner.start();
                            }
                        }
                    }
                }
            } else if ("ixlatia.ncsmusic.ncsmusicplayer.Audio250066.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // No saved list could be used, so one is rebuilt from resources by expansion.
                Audio250066.this.expandPlaylist();
            } else if ("ixlatia.ncsmusic.ncsmusicplayer.Audio250066.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                // Same rule as for a loaded list: only a service with no playlist, or one with the
                // same tracks as the list being replaced, gets the new one.
                boolean canUpdateService = (Audio250066.this.audioService != null && (Audio250066.this.audioService.getPlaylist() == null || Audio250066.this.audioService.getPlaylist().isSameAs(Audio250066.this.playlist)));

                Playlist.RepeatMode savedRepeatMode = Audio250066.this.loadRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = Audio250066.this.loadShuffleMode();

                Playlist newPlaylist = Audio250066_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio250066.this.playlist = newPlaylist;
                    Audio250066.this.playlist.repeatMode = savedRepeatMode;
                    Audio250066.this.playlist.shuffleMode = savedShuffleMode;

                    Audio250066.this.replacePlaylist(Audio250066.this.playlist);
                    Audio250066.this.refreshList();

                    Audio250066.this.updateShuffleIcon(Audio250066.this.loadShuffleMode());
                    Audio250066.this.updateRepeatIcon(Audio250066.this.loadRepeatMode());

                    if (canUpdateService) {
                        Audio250066.this.audioService.setPlaylist(Audio250066.this.playlist);
                        Audio250066.this.audioService.startIndex = 0;
                    }
                }

                // Ends the refresh spinner whether or not a playlist came back.
                Audio250066.this.stopRefreshAnimation();
            } else if ("ixlatia.ncsmusic.ncsmusicplayer.Audio250066.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
                // nothing to do
            } else if ("ixlatia.ncsmusic.ncsmusicplayer.Audio250066.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                // handle a playlist manager error
                PlaylistStatus status = null;

                String statusString = intent.getStringExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws on an unknown name; only an expansion error needs action
                    // here, to stop the spinner.
                    status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_EXPANDING:
                        Audio250066.this.stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Self-rescheduling position poll: each run updates the bar and label, then posts itself again
     * after 1000 ms only while the service is playing, so the chain ends on pause or stop.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio250066.this.audioService != null) {
                if (Audio250066.this.seekBar != null) {
                    int position = Audio250066.this.audioService.getPosition();

                    if (position != -1) {
                        Audio250066.this.seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        // A position of -1 is handed to the bar as is, and the label shows 0:00.
                        Audio250066.this.seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (Audio250066.this.audioService.isPlaying()) {
                        Audio250066.this.seekBar.postDelayed(Audio250066.this.seekBarUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Receives the ringtone service's two result actions and takes no action on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("ixlatia.ncsmusic.ncsmusicplayer.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                // nothing to do
            } else if ("ixlatia.ncsmusic.ncsmusicplayer.SetRingtoneService.ERROR".equals(intentAction)) {
                // nothing to do
            }
        }
    }

    /**
     * Used by the seek bar listener to label a dragged position.
     */
    static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * False without the cache service or with a null or empty uri; otherwise checks whether the
     * file at the cache service's path for that uri exists.
     */
    private boolean cacheFileExists(String uri) {
        return this.audioCacheService != null && uri != null && uri.length() > 0
                && new File(this.audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * playPauseColor -1 derives normalColor from the toolbar theme's text colour; any other
     * value is used as given. If the theme does not resolve, normalColor keeps its previous value.
     */
    private void applyToolbarTheme(int playPauseColor) {
        if (playPauseColor == -1) {
            int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Resources.Theme theme = ThemeAttrs.themeFor(this, toolbarTheme);

                this.normalColor = ThemeAttrs.getTextColor(theme);
            }
        } else {
            this.normalColor = playPauseColor;
        }

        // accentColor starts equal to normalColor and is dimmed only when a toolbar theme
        // resolves.
        this.accentColor = this.normalColor;

        // Resolved again because the first lookup runs only when playPauseColor is -1.
        int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Resources.Theme theme = ThemeAttrs.themeFor(this, toolbarTheme);

            this.accentColor = ThemeAttrs.getDimmedColor(theme, this.normalColor);
        }

        // Play, pause, skip icons and time labels take normalColor; the shuffle and repeat toggles
        // start in accentColor until their update methods pick the tint for the current mode.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.normalColor);
        }

        TextView currentText = (TextView) findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(this.normalColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalText = (TextView) findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(this.normalColor);
        }
    }

    /**
     * Below Build.VERSION_CODES.M no runtime grant is needed to write system settings, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio250066_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Only the three RingtoneManager types are valid; setAsRingtone, the only caller, passes one
     * of them.
     */
    private String getRingtoneTypeLabel(int type) {
        String label = "";

        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            label = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            label = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            label = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return label;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker, with the key "material", whether the parent screen is
        // reachable.
        return Audio250066.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings. The result code
     * is not read; canWriteSettings checks the grant again, and on success the pending ringtone
     * action moves on to the storage-permission step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean canWriteSettings = false;

        if (requestCode == 50) {
            canWriteSettings = canWriteSettings();
            if (canWriteSettings) {
                // Both pending values must still be set; a dismissal in the meantime leaves -1 and
                // nothing runs.
                if (this.pendingPermissionType != -1 && this.pendingPermissionTrack != -1) {
                    ensureStoragePermission(this.pendingPermissionType, this.pendingPermissionTrack);
                }
            } else {
                // permission declined
                this.pendingPermissionType = -1;
                this.pendingPermissionTrack = -1;
            }
        }

        // super still receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        return;
    }

    /**
     * Play, pause and stop go to the player service as intents; prev and next do too when the
     * service holds this list, otherwise they only move this list's cursor.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    // Play hands this screen's playlist to the service first, so pressing play
                    // takes the service over from any other list.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;

                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null,
                            this, this.audioService.getClass());
                    // Plays from the list's current index, or 0 when there is no playlist.
                    playIntent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null,
                            this, this.audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null,
                            this, this.audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // Example: the service plays another list; prev here only moves this list's
                // highlighted track and redraws the rows, leaving playback alone.
                if (isServicePlayingPlaylist()) {
                    Intent prevIntent = new Intent(this.audioService.getPreviousAction(), null,
                            this, this.audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    Intent nextIntent = new Intent(this.audioService.getNextAction(), null,
                            this, this.audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE starting from the stored mode,
                // not from the playlist's field.
                Playlist.ShuffleMode mode = loadShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
                // own toast.
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Context items carry the playlist index as the item id and the action as the group id, as
     * onCreateTrackContextMenu adds them. An id of -1 goes to super, as does any unknown group.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;

        int playlistIndex = item.getItemId();
        if (playlistIndex != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
            case 1:
                // ringtone
                if (this.showRingtoneOption) {
                    // Ringtone, notification and alarm share one flow: write-settings grant first,
                    // then storage permission, then setAsRingtone. The number passed (1, 2 or 3)
                    // becomes the pending type and later the permission request code.
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, playlistIndex);
                    } else {
                        requestWriteSettings(1, playlistIndex);
                    }
                }
                break;
            case 2:
                // notification
                if (this.showNotificationOption) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, playlistIndex);
                    } else {
                        requestWriteSettings(2, playlistIndex);
                    }
                }
                break;
            case 3:
                // alarm
                if (this.showAlarmOption) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, playlistIndex);
                    } else {
                        requestWriteSettings(3, playlistIndex);
                    }
                }
                break;
            // Share builds plain text from the track and falls back to the listening_to string
            // with this screen's label when the track gives no description.
            case 4: {
                // share
                if (this.showShareOption) {
                    Intent intent = null;

                    if (this.playlist != null) {
                        AudioItem trackItem = this.playlist.getItem(playlistIndex);
                        if (trackItem != null) {
                            String shareText = describeItem(trackItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, NowPlayingLabels.getLabel(this, this.sourceNameResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // We shouldn't get this far because a playlist is required to show a
                        // context menu in the first place
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // The item is parked in pendingTrackInfoItem and dialog 3 is shown; onPrepareDialog
            // starts the lookup.
            case 6:
                // get info
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(playlistIndex);
                    if (trackItem != null) {
                        this.pendingTrackInfoItem = trackItem;
                        showDialog(3);
                    }
                }
                break;
            // Cache-for-offline and queue-for-download differ only in autoplay: here the unbound
            // intent sends AUTOPLAY true and the bound call passes true as its last argument. Live
            // streams and non-cacheable items are skipped without a message.
            case 11:
                // cache for offline
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(playlistIndex);
                    if (trackItem != null) {
                        if (trackItem.isCacheable() && trackItem.type.isLiveStream() == false) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(trackItem.uri, false, true);
                            } else {
                                Intent serviceIntent = new Intent("ixlatia.ncsmusic.ncsmusicplayer.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.FROM_URI", trackItem.uri);
                                serviceIntent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.AUTOPLAY", true);
                                startService(serviceIntent);
                            }
                        }
                    }
                }
                break;
            // Same as the case above with autoplay off on both paths.
            case 12:
                // queue for download
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(playlistIndex);
                    if (trackItem != null) {
                        if (trackItem.isCacheable() && trackItem.type.isLiveStream() == false) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(trackItem.uri, false, false);
                            } else {
                                Intent serviceIntent = new Intent("ixlatia.ncsmusic.ncsmusicplayer.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.FROM_URI", trackItem.uri);
                                serviceIntent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                // cancel the download
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem trackItem = this.playlist.getItem(playlistIndex);
                    if (trackItem != null) {
                        this.audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            // Both play actions go through playTrack, which makes this list the service's
            // playlist.
            case 14:
                // play current
                playTrack(playlistIndex);
                break;
            case 15:
                // play selected
                playTrack(playlistIndex);
                break;
            case 16:
                // pause the current track
                if (this.audioService != null && this.playlist != null) {
                    // Pause acts only when the service holds this list and the chosen row is its
                    // current track.
                    boolean playingCurrent = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(playlistIndex);

                    if (playingCurrent) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null,
                                this, this.audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:
                // stop the current track
                if (this.audioService != null && this.playlist != null) {
                    boolean playingCurrent = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(playlistIndex);

                    if (playingCurrent) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(this.audioService.getStopAction(), null,
                                this, this.audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            // Example: reset on the current track of the playing list seeks the player to 0 and
            // zeroes the cache's saved progress; on any other row only the cache progress is
            // zeroed, and only with the cache service bound.
            case 18:
                // reset the saved position
                if (this.audioService != null && this.playlist != null) {
                    boolean refresh = false;

                    boolean playingCurrent = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(playlistIndex);

                    if (playingCurrent) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);

                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(playlistIndex), 0);
                        }

                        refresh = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(playlistIndex), 0);
                        refresh = true;
                    }

                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes through the bound service, or by intent when it is not bound.
            case 19:
                // delete from cache
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(playlistIndex);
                    if (trackItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(trackItem.uri);
                        } else {
                            Intent serviceIntent = new Intent("ixlatia.ncsmusic.ncsmusicplayer.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.FROM_URI", trackItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            // Returns directly, so unknown groups skip handled = true.
            default:
                return super.onContextItemSelected(item);
            }

            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Builds the controls, list and playlist. An expandable playlist is requested from the
     * playlist manager and arrives later by broadcast; a fixed one is built from resources here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio250066_activity_title);

        // The controls must be inflated before any findViewById below. View.NO_ID keeps the
        // inflated layout's own ids.
        ViewStub topSlot = (ViewStub) findViewById(R.id.music_controls);
        if (topSlot != null) {
            topSlot.setLayoutResource(R.layout.music_controls);
            topSlot.setInflatedId(View.NO_ID);
            if (topSlot.inflate() == null) {
                topSlot.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility;
        // the other buttons only need the click listener.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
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

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain the recycler; the receivers and playTrack use recyclerView
        // directly.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The label id is picked once per instance and reused for every share fallback.
        if (this.sourceNameResId == -1) {
            this.sourceNameResId = NowPlayingLabels.getDefaultId(this);
        }

        // True when a track-info dialog was showing or its lookup was pending when state was
        // saved.
        boolean retrieveTrackInfo = false;

        // Restores the fields written by onSaveInstanceState under the same keys.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            retrieveTrackInfo = this.showingTrackInfo;

            if (this.pendingTrackInfoItem != null) {
                retrieveTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The title is put back into the view at once so it shows before the service
            // reconnects.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A pending first-track play is never carried across recreation.
        this.refreshPending = false;

        // While the manager is still loading, no new request is sent; its broadcast will deliver
        // the list.
        if (Audio250066_PlaylistManager.isLoading(this) == false) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio250066_track_types,
                    R.array.Audio250066_track_files);

            if (this.playlistExpandable) {
                this.needRefreshAction = true;

                // Example: a normal start passes 86400000 ms, one day, as the maximum age of the
                // saved list; with track info showing or pending it passes 0 instead.
                loadPlaylist(((this.showingTrackInfo == false) && retrieveTrackInfo == false) ? 86400000L : 0);
            } else {
                // A non-expandable list is built straight from the four resource arrays with the
                // stored modes and shown at once.
                Playlist.Builder expander = new Playlist.Builder(this);
                expander.name = "Audio250066/playlist_731021_450419_250066";

                expander = expander.fromResources(this,
                        R.array.Audio250066_track_files,
                        R.array.Audio250066_track_titles,
                        R.array.Audio250066_track_descriptions,
                        R.array.Audio250066_track_types);

                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.activityClassName = getClass().getName();

                this.playlist = expander.build();

                refreshList();
            }
        } else {
            // On a fresh create during a load the flags are computed here; after recreation they
            // came from the saved state.
            if (savedInstanceState == null) {
                boolean expandable = Playlist.isExpandable(this,
                        R.array.Audio250066_track_types,
                        R.array.Audio250066_track_files);

                this.needRefreshAction = expandable;
                this.playlistExpandable = expandable;
            }

            // An expansion in progress resumes the spinner; startRefreshAnimation defers it until
            // the menu exists.
            if (Audio250066_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys control music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityTracker.setupContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take its colour from the toolbar theme; onToolbarSwatchReady
        // later passes a swatch colour.
        applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 shows collected track info and dialog 3 is the spinner during a lookup; both are
     * managed dialogs filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
        case 2:
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                    null);

            // OK and cancel both clear showingTrackInfo, which is the flag saved with the instance
            // state.
            dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            break;
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling stops the lookup and removes the dialog, so the next showDialog(3) builds
            // it anew and onPrepareDialog starts a fresh lookup. With no task running, the cancel
            // does nothing more.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (Audio250066.this.trackInfoTask != null) {
                        Audio250066.this.trackInfoTask.cancel(true);

                        Audio250066.this.trackInfoTask = null;
                        Audio250066.this.pendingTrackInfoItem = null;

                        Audio250066.this.removeDialog(3);
                    }
                }
            });
            break;
        default:
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is pinned to the toolbar when enabled and removed otherwise.
        if (this.showShareAction) {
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

        // Refresh is kept only for an expandable list, and its spinner starts here if it was asked
        // for before the menu existed.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any info lookup and clears the pending item; the player reference is dropped as
     * well.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackInfoItem = null;
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        // Refresh stores the scroll and track position, then re-expands the playlist from
        // resources.
        case R.id.refresh:
            handled = true;

            savePlaybackState();

            expandPlaylist();
            break;
        // Example: the service is prepared with now-playing text "Song" and a shareable uri u; the
        // text is listening_to("Song") + " " + u. Without a prepared service, the playlist's
        // current item is described instead.
        case R.id.share: {
            handled = true;

            String shareText = "";

            if (this.audioService != null && this.audioService.isPrepared()) {
                String serviceTitle = this.audioService.getNowPlayingText();
                if (serviceTitle != null && serviceTitle.length() > 0 && !serviceTitle.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, serviceTitle);
                }

                AudioItem currentItem = this.audioService.getCurrentItem();
                if (currentItem != null) {
                    if (currentItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += currentItem.uri;
                    }
                }
            } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                shareText = describeItem(this.playlist.getCurrentItem());
            }

            // Empty when nothing is known; the share then names this screen's label.
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, NowPlayingLabels.getLabel(this, this.sourceNameResId));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);

            startActivity(intent);
            break;
        }
        case R.id.stop:
            if (this.audioService != null) {
                Intent stopIntent = new Intent(this.audioService.getStopAction(), null,
                        this, this.audioService.getClass());
                startService(stopIntent);
            }

            handled = true;
            break;
        // handled stays false for the shuffle items, so super also processes them and its result
        // is returned.
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        // Repeat items count as handled only when a playlist exists.
        case R.id.repeat_mode_off:
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);

                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                handled = true;
            }
            break;
        // Only shows a toast; no row is scrolled to.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

            handled = true;
            break;
        default:
            break;
        }

        // super runs only when no case set handled.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the list scroll and current track each time the screen leaves the foreground.
        savePlaybackState();

        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is refilled from the track-info fields each time it shows. Artist, album, year,
        // stream status and description each appear with heading and divider only when the text is
        // non-empty; otherwise all three are hidden.
        if (id == 2) {
            if (this.showingTrackInfo) {
                View view;

                if (this.trackInfoView != null) {
                    TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A missing title shows a placeholder instead of hiding the heading.
                        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                            textView.setText(this.trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    view = this.trackInfoView.findViewById(R.id.artist_heading);
                    View line = this.trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = this.trackInfoView.findViewById(R.id.album_heading);
                    line = this.trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = this.trackInfoView.findViewById(R.id.year_heading);
                    line = this.trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = this.trackInfoView.findViewById(R.id.description_heading);
                    line = this.trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Scrolling is posted so it happens after the new text is laid out,
                            // using the offset saved from the earlier dialog.
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Audio250066.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the lookup for pendingTrackInfoItem; showTrackInfo later closes this
            // dialog and opens dialog 2.
            final AudioItem audioItem = this.pendingTrackInfoItem;

            if (audioItem != null) {
                // Live streams get a metadata lookup for the stream URL; other items are read from
                // the app's assets or fetched remotely.
                if (audioItem.type.isLiveStream()) {
                    // Fetch the stream status.

                    if (isNewBadHtml(audioItem.uri)) {
                        this.pendingTrackInfoItem = audioItem;

                        MetadataLookupTask.ResultListener listener = new Audio250066_MetadataLookupTaskListener(this, audioItem);

                        MetadataLookupTask task = new MetadataLookupTask(listener);
                        this.trackInfoTask = task;

                        task.execute(new String[] {
                                audioItem.uri });
                    } else {
                        // This URL failed before; show the basic info right away.
                        showTrackInfo(audioItem, LoadResult.empty());
                    }
                } else {
                    this.pendingTrackInfoItem = audioItem;

                    TrackInfoListener listener = new Audio250066_TrackInfoSearchListener(this, audioItem);

                    // Assets are opened by file descriptor, which the local task reads.
                    if (audioItem.isAsset()) {
                        LocalTrackInfoTask assetTask = new LocalTrackInfoTask(listener);

                        this.trackInfoTask = assetTask;

                        try {
                            String fromUri = audioItem.uri;
                            String path = fromUri;
                            // Example: folder "audio" and uri "t.mp3" give "audio/t.mp3"; a null
                            // or empty folder leaves "t.mp3".
                            String locationFolder = this.playlist != null ? this.playlist.folder : null;

                            if (locationFolder != null && ("".equals(locationFolder) == false)) {
                                path = locationFolder + "/" + fromUri;
                            }

                            AssetFileDescriptor fd = getAssets().openFd(path);
                            assetTask.execute(new AssetFileDescriptor[] { fd });
                        } catch (IOException ioe) {
                            // When the asset cannot be opened, the task is dropped and the basic
                            // info shown; posting lets dialog preparation finish before the dialog
                            // is removed.
                            ioe.printStackTrace();

                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;

                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);

                                        showTrackInfo(audioItem, LoadResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);

                        this.trackInfoTask = task;

                        task.execute(new String[] {
                                audioItem.uri });
                    }
                }
            } else {
                // There is no item to look up, so the spinner is removed once the current work
                // returns.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = loadShuffleMode();
                int modeId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(modeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = loadRepeatMode();

                int repeatModeId = R.id.repeat_mode_off;

                switch (mode) {
                case OFF:
                    repeatModeId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    repeatModeId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    repeatModeId = R.id.repeat_mode_all;
                    break;
                default:
                    repeatModeId = R.id.repeat_mode_off;
                    break;
                }

                item = subMenu.findItem(repeatModeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the ringtone action number, as ensureStoragePermission passes it. A
     * grant runs setAsRingtone for the pending track; a denial does nothing. The pending values
     * are cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
        case 1:
            // ringtone
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            // notification
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            // alarm
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Back from the background, an expandable list is re-synced: an expanded one is expanded
        // again, a saved one reloaded with a one-day maximum age; other statuses leave it as is.
        if (this.playlistExpandable) {
            ActivityTracker.onActivityRestart();

            PlaylistStatus status = Audio250066_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // Marks that the instance is kept across a configuration change.
        this.retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back, under the same keys. The scroll offset is written only while
     * the info dialog is showing; otherwise onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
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

    /**
     * Binds the player and cache services and registers the four receivers; each step is guarded
     * so a repeated onStart does not bind or register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The START action and PLAYER_TYPE 0 travel in the bind intent; serviceBinding blocks a
        // second bind while the first is pending.
        if (this.serviceBound == false && this.serviceBinding == false) {
            this.serviceBinding = true;

            Intent serviceIntent = new Intent("ixlatia.ncsmusic.ncsmusicplayer.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        // A receiver field is non-null only between onStart and onStop, which nulls it after
        // unregistering.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("ixlatia.ncsmusic.ncsmusicplayer.broadcast.STATE_CHANGED");
            filter.addAction("ixlatia.ncsmusic.ncsmusicplayer.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("ixlatia.ncsmusic.ncsmusicplayer.broadcast.POSITION_CHANGED");
            filter.addAction("ixlatia.ncsmusic.ncsmusicplayer.broadcast.TRACK_CHANGED");
            filter.addAction("ixlatia.ncsmusic.ncsmusicplayer.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("ixlatia.ncsmusic.ncsmusicplayer.SetRingtoneService.RINGTONE_SET");
            filter.addAction("ixlatia.ncsmusic.ncsmusicplayer.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("ixlatia.ncsmusic.ncsmusicplayer.Audio250066.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("ixlatia.ncsmusic.ncsmusicplayer.Audio250066.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("ixlatia.ncsmusic.ncsmusicplayer.Audio250066.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("ixlatia.ncsmusic.ncsmusicplayer.Audio250066.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("ixlatia.ncsmusic.ncsmusicplayer.Audio250066.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        if (!this.cacheServiceBound) {
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.cacheServiceReceiver == null) {
            this.cacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(this.cacheServiceReceiver, AudioCacheService.screenFilter());
        }

        // With the player not yet connected this only disables the bar; the connection callback
        // fills it later.
        updateSeekBar();
    }

    /**
     * Mirrors onStart: saves an expandable playlist, cancels the cache pass, unbinds both
     * services, unregisters every receiver and stops the blinker and spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // save the playlist unless a save is already in progress
        if (this.playlistExpandable && (Audio250066_PlaylistManager.isSaving(this) == false)) {
            savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        // Reconnecting in onStart starts the blinker again when the player is paused.
        if (this.blinkRunner != null && this.currentTimeView != null) {
            this.blinkRunner.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        if (this.cacheServiceBound) {
            unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }
        if (this.cacheServiceReceiver != null) {
            unregisterReceiver(this.cacheServiceReceiver);
            this.cacheServiceReceiver = null;
        }

        // The next setTrackTitle and updateSeekBar look these up again; a null trackTitleView also
        // makes updateSeekBar reset the title from the service.
        this.trackTitleView = null;
        this.seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int textSwatch) {
        // A toolbarSwatch of -1 leaves the controls background as it was; textSwatch goes on to
        // applyToolbarTheme, where -1 means take the colour from the theme.
        if (toolbarSwatch != -1) {
            this.toolbarColor = toolbarSwatch;

            LinearLayout container = (LinearLayout) findViewById(R.id.music_controls);
            if (container != null) {
                container.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarTheme(textSwatch);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Telephony is assumed when no TelephonyManager is available; otherwise any phone type other
     * than PHONE_TYPE_NONE counts.
     */
    private boolean hasTelephonyService() {
        boolean hasTelephony = true;

        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager != null) {
            int phoneType = telManager.getPhoneType();
            hasTelephony = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }

        return hasTelephony;
    }

    /**
     * Asks the playlist manager to load the saved JSON list, passing maxAgeMillis as its maximum
     * age; PlaylistManagerReceiver handles the outcome.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("ixlatia.ncsmusic.ncsmusicplayer.Audio250066.PlaylistManager.action.LOAD", null,
                this, Audio250066_PlaylistManager.class);
        loadIntent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.FILENAME", "Audio250066" + "_playlist.json");
        loadIntent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Starts a rebuild: the manager gets a seed list with name and stored modes through its static
     * slot, the resource ids in the intent, and is told to save after expanding. The spinner stops
     * on PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("ixlatia.ncsmusic.ncsmusicplayer.Audio250066.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio250066_PlaylistManager.class);
        Playlist.Builder expander = new Playlist.Builder(this);
        expander.name = "Audio250066/playlist_731021_450419_250066";

        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.activityClassName = getClass().getName();

        Audio250066_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.FILES_RES_ID", R.array.Audio250066_track_files);
        expandIntent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio250066_track_titles);
        expandIntent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio250066_track_descriptions);
        expandIntent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio250066_track_types);
        expandIntent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.FILENAME", "Audio250066" + "_playlist.json");
        expandIntent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * Example: title "T", album "A", artist "R", year "Y" gives "T (A, R, Y)"; with only the year
     * it gives "T (Y)". Without a title, the uri is used. A non-empty result is wrapped in the
     * listening_to string.
     */
    private String describeItem(AudioItem audioItem) {
        // Metadata is joined in album, artist, year order, skipping empty parts, and the uri is
        // appended when shareable.
        String description = "";

        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                description = audioItem.title;

                String album = audioItem.album;
                String albumArtist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasAlbumArtist = albumArtist != null && albumArtist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                boolean anyMetadata = hasAlbum || hasAlbumArtist || hasYear;
                if (anyMetadata) {
                    description += " (";

                    if (hasAlbum) {
                        description += album;

                        if (hasAlbumArtist) {
                            description += ", " + albumArtist;
                        }

                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasAlbumArtist) {
                        description += albumArtist;

                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }

                    description += ")";
                }

                if (audioItem.hasShareableUri()) {
                    if (description.length() > 0) {
                        description += " ";
                    }

                    description += audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                description = audioItem.uri;
            }
        }

        // Empty stays empty, so callers can detect it and choose their own fallback.
        return description.length() > 0 ? getString(R.string.listening_to, description) : description;
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then restores the scroll
     * saved by savePlaybackState.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        this.playlist, R.layout.audio_list_row_audio250066));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            int lastIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                lastIndex = prefs.getInt("listIndex", 0);

                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(lastIndex);
                }
            }

            if (this.refreshPending) {
                if (this.playlist != null && this.audioService != null) {
                    boolean serviceStopped = this.audioService.isStopped();
                    boolean servicePaused = this.audioService.isPaused();
                    // Example: with a pending refresh, a stopped service starts track 0; a paused
                    // service starts it only if paused on a different list, so a paused same list
                    // is not restarted.
                    boolean startFirstTrack = serviceStopped || (servicePaused && !this.playlist.isSameAs(this.audioService.getPlaylist()));

                    if (startFirstTrack) {
                        playTrack(0);
                    }

                    this.refreshPending = false;
                }
            }
        }
    }

    /**
     * Gives the player service the new list while keeping its current track. If the service
     * already holds a different list with other tracks, it is left untouched. Both callers pass
     * this.playlist, so the instance check compares the service's list with the new one.
     */
    private void replacePlaylist(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();

                if (servicePlaylist.isSameInstance(this.playlist) == false) {
                    if (servicePlaylist.isSameAs(playlist) == false) {
                        return;
                    }

                    AudioItem serviceItem = null;
                    int serviceTrackIndex = servicePlaylist.getCurrentIndex();

                    // if the tracks are different, find the other track
                    if (serviceTrackIndex == -1 || AudioItem.areSame(servicePlaylist.getItem(serviceTrackIndex), this.audioService.getCurrentItem()) == false) {
                        serviceItem = this.audioService.getCurrentItem();
                        if (serviceItem != null) {
                            // See if the new playlist has the same item playing.
                            // The index might be different. If so, use it.
                            serviceTrackIndex = playlist.indexOf(serviceItem);
                            if (serviceTrackIndex == -1) {
                                // try by uri
                                serviceTrackIndex = playlist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            // the service isn't playing anything
                            serviceTrackIndex = -1;
                        }
                    }

                    // An index not found in the new list leaves that list's current index as it
                    // was.
                    if (playlist.isValidIndex(serviceTrackIndex)) {
                        playlist.setCurrentIndex(serviceTrackIndex);
                    }
                }

                // The list records the service's state, which savePlaybackState later stores.
                playlist.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(playlist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Sets the current index, hands the list to the service and sends a play intent for that
     * index; nothing plays without an adapter item or a connected service.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;

        if (audioItem != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                this.audioService.setAutoPlay(false);

                Intent playIntent = new Intent(this.audioService.getPlayAction(), null,
                        this, this.audioService.getClass());

                playIntent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);

                // Clearing the title view makes updateSeekBar set the title from the service
                // again.
                this.trackTitleView = null;

                // If the service is not bound, the play intent also serves to bind; otherwise the
                // seek bar refreshes now.
                if (this.serviceBound == false) {
                    this.serviceBinding = true;
                    bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Records the pending action and asks the user to open the system write-settings screen; the
     * answer returns to onActivityResult with code 50. Any dismissal other than OK clears the
     * pending action.
     */
    private void requestWriteSettings(int settingType, int position) {
        this.pendingPermissionType = settingType;
        this.pendingPermissionTrack = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:ixlatia.ncsmusic.ncsmusicplayer"));
                            Audio250066.this.startActivityForResult(intent, 50);
                            break;
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Runs the ringtone action at once when storage permission is held; otherwise requests it,
     * first explaining when the system says to. The request code is the action number, which
     * onRequestPermissionsResult maps back to a ringtone type.
     */
    private void ensureStoragePermission(int settingType, int position) {
        this.pendingPermissionType = settingType;
        this.pendingPermissionTrack = position;

        String storagePermission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

        int permissionCheck = ContextCompat.checkSelfPermission(this, storagePermission);

        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            switch (settingType) {
            case 1:
                setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }

            this.pendingPermissionType = -1;
            this.pendingPermissionTrack = -1;
        } else {
            // should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, storagePermission)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingPermissionType = -1;
                                    pendingPermissionTrack = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingPermissionType still holds settingType here, so this
                                    // request matches the direct one below.
                                    ActivityCompat.requestPermissions(Audio250066.this,
                                            new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
                                    break;
                                default:
                                    pendingPermissionType = -1;
                                    pendingPermissionTrack = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { storagePermission }, settingType);
            }
        }
    }

    /**
     * Stores the first fully visible row, 0 when none is, and with a playlist the player state
     * name and current index, in this activity's own preferences; commit writes synchronously.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int scrollIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollIndex == -1) {
                scrollIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollIndex);

                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Without the menu item yet, only the request is remembered; onCreateOptionsMenu starts the
     * spinner when it creates the item.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * The pending request is dropped too, so a later menu build does not start a stale spinner.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar on every call, fills maximum, position and times from a prepared
     * service, installs the drag listener and sets play/pause. The bar is disabled unless the
     * service holds this playlist.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isServicePlayingPlaylist()) {
                this.seekBar.setEnabled(true);

                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());

                    // A null title view marks that the title needs resetting, as after onStop or
                    // playTrack.
                    if (this.trackTitleView == null) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = this.audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total.
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // while playing, refresh the position every second
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.seekBarUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek the service, and only when it holds this list;
                        // updates from code pass fromUser false and neither seek nor relabel here.
                        if (fromUser && audioService != null) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(formatTime(progress));
                        }
                    }
                });

                // The service holds this list here, so the buttons follow isPlaying.
                updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share okListener, which tells them apart by the which argument; back or an
        // outside touch goes to cancelListener.
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * for a phone ringtone a telephony service; each failure shows a toast. The ringtone service
     * does the actual work.
     */
    private void setAsRingtone(int itemIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(itemIndex)) {
                    item = this.playlist.getItem(itemIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephonyService() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent setIntent = new Intent(this, SetRingtoneService.class);
                            setIntent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.SetRingtoneService.AUDIO_ITEM", item);
                            setIntent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            setIntent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True when the service holds a playlist with the same tracks as this one, whether it is
     * playing, paused or stopped.
     */
    private boolean isServicePlayingPlaylist() {
        boolean samePlaylist = (this.audioService != null) && (this.playlist != null);
        if (samePlaylist) {
            samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        }

        return samePlaylist;
    }

    /**
     * Applies the mode to service and playlist, updates the icon and stores the name that
     * loadRepeatMode reads back. A null or empty toast text shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getSharedPreferences("ixlatia.ncsmusic.ncsmusicplayer.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null) {
            if (toastText.length() > 0) {
                showToast(toastText);
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            // OFF uses the plain icon in accentColor, ONE_TRACK the repeat-one icon in
            // normalColor, ALL_TRACKS the plain icon in normalColor, since the last colour filter
            // set is the one applied.
            switch (repeatMode) {
            case OFF:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIcon.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                repeatIcon.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Sets the mode on both playlists; on SHUFFLE this list is reshuffled, and the service's list
     * only when its order differs from this list's.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean regenerateShuffle = true;

                if (this.playlist != null) {
                    // no need to reshuffle if both playlists already share the same order
                    boolean samePlaylist = servicePlaylist.hasSameOrder(this.playlist);
                    if (samePlaylist) {
                        regenerateShuffle = false;
                    }
                }

                if (regenerateShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // The mode is stored under PLAYLIST_MODE, which loadShuffleMode reads back.
        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getSharedPreferences("ixlatia.ncsmusic.ncsmusicplayer.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null) {
            if (toastText.length() > 0) {
                showToast(toastText);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only switches to normalColor; other modes restore the
     * shuffle icon in accentColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleButton.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Reads the stored name, defaulting to OFF when none is stored; Enum.valueOf throws on an
     * unknown name. The fallbacks below run only if preferences are unavailable.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences("ixlatia.ncsmusic.ncsmusicplayer.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String repeatModeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }

        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same scheme as loadRepeatMode, with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences("ixlatia.ncsmusic.ncsmusicplayer.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String shuffleModeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }

        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /** Brings the cache's marks up to date with the playlist and the player in the background. */
    private void runCacheTask() {
        // A running pass is cancelled so the new one supersedes it; an AsyncTask can execute only
        // once, hence a new instance each time.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
        }
        this.cacheSyncTask = new CacheSyncTask();
        this.cacheSyncTask.activity = this;
        this.cacheSyncTask.execute();
    }

    /**
     * The playlist reaches the manager through its static slot; the intent only names the file.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("ixlatia.ncsmusic.ncsmusicplayer.Audio250066.PlaylistManager.action.SAVE", null,
                this, Audio250066_PlaylistManager.class);

        saveIntent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.FILENAME", "Audio250066" + "_playlist.json");

        Audio250066_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(saveIntent);
    }

    /**
     * The label is looked up once and reused until the activity ends.
     */
    private void setCurrentTimeText(String currentTimeString) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTimeString);
        }
    }

    private void setTotalTimeText(String totalTimeString) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(totalTimeString);
        }
    }

    /** Sets a new track title */
    private void setTrackTitle(String title) {
        // statusText is updated even without a view, so the text still reaches the saved state.
        this.statusText = title;

        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Example: with lastBadHtml "u1", "u2" is new and "u1" is not; a null url is never new, so no
     * lookup starts.
     */
    private boolean isNewBadHtml(String url) {
        boolean isNew = false;

        if (url != null) {
            isNew = (url.equals(this.lastBadHtml) == false);
        }

        return isNew;
    }

    /**
     * Pause shows and play hides only when the player is active and on this list; otherwise the
     * reverse, so exactly one of them is visible when both exist.
     */
    private void updatePlayPauseButtons(boolean playerActive) {
        boolean servicePlaying = playerActive && isServicePlayingPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (servicePlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (servicePlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Ends a lookup: clears the task and pending item, then closes the spinner, fills the info
     * fields and shows dialog 2. The handler was created with the activity, so posted work runs on
     * its main thread.
     */
    void showTrackInfo(final AudioItem audioItem, final LoadResult result) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;

        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    // LoadResult.empty() is compared by identity. Without results, only the item's
                    // title is shown, and the stream section stays empty and hidden.
                    if (result == null || result == LoadResult.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        // With a result, the song title goes below the item title after a blank
                        // line, and five status lines are built.
                        String newLine = System.getProperty("line.separator");

                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + newLine + newLine + result.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        trackInfoShoutcast = "";

                        // Example: status 0 gives the offline line, any other value the online
                        // line.
                        trackInfoShoutcast += (result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, result.maxListeners) + newLine;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    // Artist, album and year are cleared each time, so those sections stay hidden;
                    // the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);
                }
            });
        }
    }

    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                // One toast object is reused, so quick repeated toggles replace its text instead
                // of queuing new toasts.
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (this.toast != null) {
                    this.toast.setText(message);
                    this.toast.show();
                }
            }
        }
    }

    /**
     * Called when a track in the list is tapped.
     */
    @Override
    public void onTrackSelected(int index) {
        // Negative indices, such as a failed uri lookup, are ignored.
        if (index >= 0) {
            playTrack(index);
        }
    }

    /**
     * Item ids carry the track index and group ids the action that onContextItemSelected
     * dispatches on. Track info needs a non-null item, and the ringtone entry also needs
     * telephony.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(trackIndex)) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (this.showRingtoneOption && hasTelephonyService()) {
                    menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
                }
                if (this.showNotificationOption) {
                    menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
                }
                if (this.showAlarmOption) {
                    menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (this.showShareOption) {
                    menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }
}
