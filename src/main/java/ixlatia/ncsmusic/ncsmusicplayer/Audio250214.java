/*
 * Shows a playlist of audio tracks in a RecyclerView under a control bar (play, pause, previous,
 * next, shuffle, repeat and a seek bar), and drives playback by sending intents to a bound
 * AudioService. onCreate either builds the playlist directly from resource arrays or, when
 * Playlist.isExpandable says so, asks Audio250214_PlaylistManager to load or expand it; the result
 * returns as broadcasts handled by PlaylistManagerReceiver. onStart binds the player and cache
 * services and registers four receivers, and onStop undoes each of these, so the two must stay
 * paired. Shuffle and repeat modes live in one shared preferences file and are reread from there
 * whenever the menu, the indicators or a new playlist need them. Per-track context menus share a
 * track, show its metadata in a dialog, set it as a ringtone after permission checks, or manage
 * its cached download, with CacheSyncTask keeping cache marks in step with playback.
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

public class Audio250214 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextMenuListener {
    private static boolean initialFlag = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether a parent
     * activity can be reached under the "material" key.
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * a pending ringtone, notification or alarm request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Background color of the control bar, set only when onToolbarSwatchReady receives a color
     * other than -1.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing, saved in the
     * instance state, and compared with the no_track string by the player receiver.
     */
    private String statusText;
    /**
     * Filled from the binder in onServiceConnected and cleared in onDestroy; every control path
     * checks it for null, because the binding is asynchronous and may not have completed.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between the cache connection's onServiceConnected and onServiceDisconnected or onStop;
     * onStart binds again only while it is false.
     */
    private boolean cacheServiceBound;
    /**
     * Null until cacheConnection connects; the download and delete paths then fall back to
     * starting AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * At most one sync task is kept; runCacheTask cancels the previous one before starting
     * another, and onStop cancels it so it stops reading this activity's fields.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the track info dialog, inflated in onCreateDialog(2); onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog; it is saved across recreation, restored by
     * onPrepareDialog, and reset to 0 by showTrackInfo for each new track.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings hold the info dialog's sections; showTrackInfo fills them,
     * onPrepareDialog shows each one only when it is non-empty, and all six travel in the saved
     * instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched; non-null from the menu choice until the lookup ends
     * or is cancelled. It is saved as a parcelable so onCreate can tell that a lookup was in
     * progress.
     */
    AudioItem gettingTrackItem;
    /**
     * Running metadata or track-info task, kept so the progress dialog's cancel and onDestroy can
     * stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI whose station lookup is recorded here; isNewHtml skips a fresh lookup for it. It is
     * volatile, so a write made on another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays need the playlist manager to expand them; this decides whether
     * onStop saves the playlist and whether onRestart reloads or expands it.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshPlaylistView or onServiceConnected starts track 0 and clears the flag
     * again.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    /**
     * The list of tracks; onCreate assumes the layout contains R.id.recycler, since it calls
     * methods on the result of findViewById without a null check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Saved refresh option menu state
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress that came before refreshMenuItem existed;
     * onCreateOptionsMenu replays it once the item is found.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; it is set only when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is open; cleared by its OK button and by cancel, and used
     * in onCreate to choose the playlist's maximum age.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    private CacheSession pendingCache;

    /**
     * Looked up again by updateSeekBar and resetSeekBar, because onStop sets it to null;
     * progressUpdater stops rescheduling itself while it is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Set to null by onStop and playTrackAt; while it is null, updateSeekBar copies the service's
     * now-playing text into the title again.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Label id for the fallback share text; -1 means it has not yet been read from
     * NowPlayingLabels.
     */
    int listeningFallbackId = -1;

    // Context menu variables
    private int pendingRequestType = -1;
    /**
     * Track index that the pending sound request applies to; it is cleared together with
     * pendingRequestType.
     */
    private int pendingTrackPosition = -1;

    // Instance variables
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * One Toast is created lazily and reused by showToast, so a new message replaces the text of
     * the previous one instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Starting tint for active controls and text; applyToolbarTheme replaces it from the toolbar
     * theme or from a color passed in.
     */
    private int normalColor = -536870913;
    /**
     * Tint for controls in an off state, such as shuffle off or repeat off; applyToolbarTheme
     * derives it from normalColor.
     */
    private int inactiveColor = -536870913;
    /**
     * True only after playerConnection has connected; a disconnect clears it without clearing
     * audioService.
     */
    private boolean serviceBound = false;
    /**
     * Set before bindService is called, so onStop unbinds even when the connection has not
     * completed yet.
     */
    private boolean serviceStartRequested = false;
    /**
     * These four flags decide which context menu entries onCreateTrackContextMenu adds and which
     * ones onContextItemSelected acts on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true the Share item is forced into the toolbar; when false it is removed from the menu.
     */
    private boolean shareAsAction = true;
    /**
     * Visibility of the current-time text on the next blink tick; each tick flips it.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it,
     * such as removeDialog and showDialog, run on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Display rotation recorded when onCreate runs; it stays -1 when there is no default display.
     */
    private int rotation = -1;


    /**
     * Sets up the controls and the list, restores dialog and refresh state from the bundle, then
     * obtains the playlist in one of three ways: a load through the playlist manager, building it
     * directly from resources, or waiting for a manager job already under way.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio250214_activity_title);

        // The control bar comes from a ViewStub; if inflation returns nothing the stub is hidden,
        // so the later lookups of individual controls simply find nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps the id its own root declares.
            // onToolbarSwatchReady looks the bar up as R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control sends its clicks to this activity's onClick, which dispatches on the view
        // id; a control missing from the layout is skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip a full relayout when rows change, since the list's
        // own dimensions do not depend on its content.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means not yet resolved. The field holds the value from
        // NowPlayingLabels.getDefaultId, used in the fallback share text.
        if (listeningFallbackId == -1) {
            listeningFallbackId = NowPlayingLabels.getDefaultId(this);
        }

        // Restore dialog data
        boolean restoringTrackInfo;
        // The bundle keys read here must match the ones written in onSaveInstanceState, including
        // the spelling "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // restoringTrackInfo is true when a lookup was in progress, shown by a saved
            // gettingTrackItem, or when the info dialog was open; it selects the maximum age
            // below.
            restoringTrackInfo = (gettingTrackItem != null) ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is put back into the title view straight away, before any
            // service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // Auto-start of track 0 is off on every creation; only code that sets refreshPending again
        // can turn it on.
        refreshPending = false;
        // A manager job already loading means the playlist will arrive by broadcast, so only the
        // refresh flags are set; otherwise the playlist is requested or built here.
        if (!Audio250214_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio250214_track_types,
                    R.array.Audio250214_track_files);
            if (playlistExpandable) {
                // The load passes 86400000 ms, which is 24 hours, in the normal case, and 0 when
                // track info was showing or being fetched. PLAYLIST_NOT_LOADED in the receiver
                // falls back to expandPlaylist.
                needRefreshAction = true;
                // Load the saved playlist; accept any age while track info is being restored
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Non-expandable tracks: the playlist is built directly from the files, titles,
                // descriptions and types arrays, takes the stored shuffle and repeat modes, and is
                // attached to the list at once.
                Playlist.Builder expander = new Playlist.Builder(this);
                expander.name = "Audio250214/playlist_731021_450419_250214";
                Playlist.Builder loaded = expander.fromResources(this, R.array.Audio250214_track_files,
                        R.array.Audio250214_track_titles,
                        R.array.Audio250214_track_descriptions,
                        R.array.Audio250214_track_types);
                loaded.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                loaded.shuffleMode = loadShuffleMode();
                loaded.repeatMode = loadRepeatMode();
                loaded.activityClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the expandable flag is computed here; after recreation the values
            // restored from the bundle are kept instead.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio250214_track_types, R.array.Audio250214_track_files);
            }
            // If the manager is expanding, progress is requested now; before the menu exists this
            // only sets progressWhenReady, which onCreateOptionsMenu acts on later.
            if (Audio250214_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityTracker.setupContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 tells applyToolbarTheme to take the text color from the toolbar theme instead of from
        // an explicit color.
        applyToolbarTheme(-1);
    }


    /**
     * Runs each time the menu is about to show, checking the submenu entries that match the stored
     * modes. Shuffle maps SEQUENTIAL to "off" and any other mode to "on"; repeat maps OFF,
     * ONE_TRACK and ALL_TRACKS to their entries, defaulting to "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = loadShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = loadRepeatMode();
                int id;
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Inflates the toolbar menu, places or removes Share according to shareAsAction, and keeps the
     * refresh item only when a refresh action is needed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater;
        MenuItem item;

        // Inflate a menu to be displayed in the toolbar
        inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareAsAction) {
            // Always show the Share action in the toolbar
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // With the refresh item present, a progress request that arrived before the menu existed
        // is replayed now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshProgress();
            }
        } else {
            // Without a refresh item, showRefreshProgress can only record the flag and
            // hideRefreshProgress only clears it.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    /**
     * Handles share, stop, refresh, the shuffle and repeat submenus and go-to-current-track;
     * anything not handled here goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.share: {
                // Share text is chosen in this order: the service's now-playing text, followed by
                // the item's shareable URI; the playlist's current item through getNowPlayingText;
                // and finally the fallback label. For example, service text "Song" with shareable
                // URI "u" gives listening_to("Song") followed by " u".
                String nowPlayingText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String text = audioService.getNowPlayingText();
                    // Empty text, or text equal to the no_track placeholder, is left out, so only
                    // the URI, or the fallback, is shared.
                    if (text != null && text.length() > 0
                            && !text.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, text);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlayingText = getNowPlayingText(audioItem);
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            NowPlayingLabels.getLabel(this, listeningFallbackId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                // Start new activity
                startActivity(shareIntent);
                handled = true;
                break;
            }

            // Stop goes to the service as an intent to its own class; before the service connects
            // the item does nothing.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // The scroll position and track state are saved before expanding, so
            // refreshPlaylistView can restore the listIndex once the new list arrives.
            case R.id.refresh: {
                // Save the current playing index
                savePlaybackState();

                // Refresh the playlist
                expandPlaylist();


                handled = true;
                break;
            }

            // Shuffle submenu
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            // Repeat submenu
            case R.id.repeat_mode_off:
                // The repeat choices act only when a playlist exists; without one they fall
                // through to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Only shows a message that there is no current track; the list is not scrolled.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }


    /**
     * Sets the mode on the activity's playlist and on the service's, shuffling them when the new
     * mode is SHUFFLE, then updates the indicator, stores the mode and shows the message if one is
     * given. Choosing SEQUENTIAL only changes the flag on each list.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = (audioService != null)
                ? audioService.getPlaylist() : null;

        // After onServiceConnected the activity and the service may share one list object.
        // hasSameOrder then holds, so it is not shuffled a second time. A service list in a
        // different order is shuffled on its own.
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!audioServicePlaylist.hasSameOrder(playlist)) {
                        audioServicePlaylist.shuffle();
                    }
                } else {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        // Update indicator
        updateShuffleIndicator(mode);

        // Save status
        SharedPreferences prefs = getSharedPreferences("ixlatia.ncsmusic.ncsmusicplayer.AudioActivity",
                MODE_PRIVATE);
        // Written to the same file and key that loadShuffleMode reads; commit writes before
        // returning, so a following loadShuffleMode sees the new value.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }


    /**
     * The service, the activity's playlist, the indicator and the stored preference all receive
     * the new repeat mode; the key REPEAT_MODE must match loadRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update indicator
        updateRepeatIndicator(mode);

        // Save status
        SharedPreferences prefs = getSharedPreferences("ixlatia.ncsmusic.ncsmusicplayer.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }


    /**
     * Tints the shuffle button to show the mode; the view is looked up on every call, and nothing
     * happens if the layout lacks it.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button;

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button == null) {
            return;
        }

        // Off states use inactiveColor and on states use normalColor. SHUFFLE keeps whichever
        // drawable is already set.
        switch (mode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }


    /**
     * Picks the repeat drawable and tint for the given mode; nothing happens when the indicator is
     * not in the layout.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator;

        indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator == null) {
            return;
        }

        // ONE_TRACK switches to the single-repeat drawable. OFF and ALL_TRACKS share one drawable
        // and differ only in tint: inactiveColor for off, normalColor for all.
        switch (mode) {
            case OFF:
                indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }


    /**
     * Both indicators are set from the stored preferences, not from the playlist, so they show
     * what setShuffleMode and setRepeatMode last saved.
     */
    private void updateIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }


    /**
     * The playlist is handed to the manager through its static setCurrentPlaylist before the SAVE
     * intent starts, so the service finds it there; it is written to Audio250214_playlist.json,
     * the file that loadPlaylist and expandPlaylist also name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("ixlatia.ncsmusic.ncsmusicplayer.Audio250214.PlaylistManager.action.SAVE", null, this,
                Audio250214_PlaylistManager.class);
        intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.FILENAME",
                "Audio250214_playlist.json");
        Audio250214_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    /**
     * Undoes onStart: saves an expandable playlist, cancels the sync task, unbinds both services,
     * unregisters all four receivers and drops cached views, so the next onStart can set
     * everything up again without doubling it.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist if we are losing control
        if (playlistExpandable && !Audio250214_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancel earlier tasks
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding follows either flag, because bindService was already called once
        // serviceStartRequested became true, even if the connection had not completed.
        if (serviceBound || serviceStartRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        // Reconnecting in onStart starts the blinker again when the player is paused.
        stopBlinking();

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these views makes updateSeekBar look them up again and copy the now-playing
        // text into the title on the next start.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }


    // Playlist row handlers
    @Override
    public final void onTrackSelected(int position) {
        if (position >= 0) {
            playTrackAt(position);

        }
    }


    /**
     * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id carries the track index; onContextItemSelected decodes both.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with a phone radio, since setRingtone
            // refuses a ringtone without one.
            final boolean showRingtone = ringtoneEnabled && hasCellularPhone();
            if (showRingtone) {
                contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }


    /**
     * Builds the listening_to text from the title, then artist, album and year in parentheses as
     * present, then the public URI. Example: title "Intro", artist "X", album "Y" give "Intro (X,
     * Y)". Without a title, only the URI is wrapped; with no URI either, the text is empty.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String text = "";

        if (audioItem != null) {
            text = audioItem.title;
            if (text != null && text.length() > 0) {
                String artistText = audioItem.artist;
                String albumText = audioItem.album;
                String yearText = audioItem.year;

                boolean haveArtist = (artistText != null && artistText.length() > 0);
                boolean haveAlbum = (albumText != null && albumText.length() > 0);
                boolean haveYear = (yearText != null && yearText.length() > 0);

                if (haveArtist || haveAlbum || haveYear) {
                    text = text + " (";
                    if (haveArtist) {
                        text = text + artistText;
                        if (haveAlbum) {
                            text = text + ", " + albumText;
                        }
                        if (haveYear) {
                            text = text + ", " + yearText;
                        }
                    } else if (haveAlbum) {
                        text = text + albumText;
                        if (haveYear) {
                            text = text + ", " + yearText;
                        }
                    } else if (haveYear) {
                        text = text + yearText;
                    }
                    text = text + ")";
                }

                // Append the track's address, if it is shareable
                if (audioItem.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else {
                // An untitled item shares only its URI, which is then wrapped in listening_to like
                // a title would be.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                } else {
                    text = "";
                }
            }
        }

        // An empty result stays empty so callers can substitute the fallback label.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }


    /**
     * Dialog 2 is the track info view and dialog 3 the progress shown while a lookup runs;
     * onPrepareDialog fills or starts each one every time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView, because onPrepareDialog and
                // onSaveInstanceState reach into it later.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Clearing the flag stops onSaveInstanceState from recording the
                                // dialog as open, so a recreated activity does not reopen it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running task and removes dialog 3, so
                // the next request builds a new one and onPrepareDialog starts a fresh lookup.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }


    /**
     * Looks the seek bar up again, enables it only while the service plays this activity's
     * playlist, and copies position, duration, title and button state from the service.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                // Playing another playlist, or haven't started a track
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The maximum is the duration in milliseconds, so progress, seekTo and
                    // TimeFormatter all work in milliseconds; for example 95000 ms of 180000 ms
                    // shows as the fraction 95000/180000.
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int msec = audioService.getPosition();
                    // A position of -1 means the service has none, which shows as 0:00 with the
                    // bar at the start.
                    if (msec != -1) {
                        seekBar.setProgress(msec);
                        setCurrentTimeText(TimeFormatter.format(msec));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int msecTotal = audioService.getDuration();
                    if (msecTotal != -1) {
                        setTotalTimeText(TimeFormatter.format(msecTotal));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Update the progress periodically
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only touch changes seek, and only when this playlist is the one playing; in
                // either case the current-time text follows the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromTouch) {
                        if (fromTouch && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }


    /**
     * Puts the bar and current time back to zero after playback stops, looking up the seek bar
     * first if onStop dropped it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }


    /**
     * When both buttons exist exactly one is visible: pause while the service is playing this
     * activity's playlist, play otherwise, including when another playlist is playing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Are we playing our current playlist
        boolean isPlaying = playing && isPlayingCurrentPlaylist();

        // Show play button only when not actually playing
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Show pause button only when actually playing
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }


    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }


    /**
     * statusText is updated even when the view is missing, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }


    /**
     * Only for expandable playlists: a manager status of EXPANDED expands the playlist again,
     * SAVED reloads the file with a 24-hour maximum age, and any other status leaves the current
     * list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            ActivityTracker.onActivityRestart();
            PlaylistStatus status = Audio250214_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load a cached version
                loadPlaylist(86400000L);
            }
        }
    }



    /**
     * Writes the dialog, refresh and title state that onCreate reads back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save dialog data
        if (gettingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while it is open; otherwise the key is not
        // written and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }


    /**
     * The list position and playback state are saved on every pause, so refreshPlaylistView can
     * return to the same row later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }


    /**
     * Cancels any metadata lookup so it cannot call back into a destroyed activity, and drops the
     * service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;

        audioService = null;
    }


    /**
     * Marks that a configuration change is retaining this instance; onPause clears the mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Sets the layout used as this activity's main layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    /**
     * Uses the activity's own preferences file, not the shared AudioActivity file. NO_POSITION,
     * when no row is fully visible, becomes 0. The player state and track index are written only
     * when a playlist exists.
     */
    private void savePlaybackState() {
        // Save the current list position
        if (layoutManager != null) {
            int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollIndex == RecyclerView.NO_POSITION) {
                scrollIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // Scroll position
                    editor.putInt("listIndex", scrollIndex);
                    if (playlist != null) {
                        // Playback state
                        editor.putString("playerState", playlist.playerState.name());
                        // Track index
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }


    /**
     * Returns the Activity's normal toolbar title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio250214_activity_title);
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }


    /**
     * Maps the three RingtoneManager types to their labels for messages; any other type throws
     * IllegalArgumentException, and the callers here pass only those three.
     */
    private String getRingtoneTypeLabel(int type) {
        String label;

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
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Returns the class names of the possible parent activities.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }


    /**
     * Continues a pending ringtone request after returning from the write-settings screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the write-settings screen: if the right was granted, the saved request moves on to
        // the storage permission step; if not, the saved request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackPosition != -1) {
                    requestStoragePermission(pendingRequestType, pendingTrackPosition);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Asks the shared ParentChecker whether a parent activity can be reached under the "material"
     * key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    /**
     * Dispatches control bar clicks by view id; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        Intent intent;
        AudioService service;
        Playlist.ShuffleMode shuffleMode;
        if (view != null) {
            int id = view.getId();

            // Play hands the activity's playlist to the service and asks it to play the playlist's
            // current index, or 0 without a playlist; before the service connects the tap does
            // nothing.
            if (id == R.id.play) {
                service = audioService;
                if (service != null) {
                    service.setPlaylist(playlist);
                    // startIndex is reset to 0 before every play request, as in the other paths
                    // that hand the service a playlist.
                    service.startIndex = 0;

                    intent = new Intent(service.getPlayAction(), null,
                            this, service.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.PLAYER_TYPE", 0);
                    startService(intent);

                }
            } else if (id == R.id.pause) {
                service = audioService;
                if (service != null) {
                    intent = new Intent(service.getPauseAction(), null,
                            this, service.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                service = audioService;
                if (service != null) {
                    intent = new Intent(service.getStopAction(), null,
                            this, service.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is on this playlist it moves to the previous track itself;
                // otherwise only the local current index moves and the rows are redrawn to show
                // the new highlight.
                if (isPlayingCurrentPlaylist()) {
                    service = audioService;
                    intent = new Intent(service.getPreviousAction(), null, this, service.getClass());
                    startService(intent);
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
                // Mirror of previous: the service advances when it plays this playlist, otherwise
                // the local index moves with reason MANUAL.
                if (isPlayingCurrentPlaylist()) {
                    service = audioService;
                    intent = new Intent(service.getNextAction(), null,
                            this, service.getClass());
                    startService(intent);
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
            } else if (id == R.id.indicator_shuffle) {
                // Toggles based on the stored mode rather than the playlist's field, so the click
                // always flips what the indicator shows.
                shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a message
                // at each step.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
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
     * The item id is the track index and the group id selects the action; a track index of -1, or
     * an unknown group, goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int trackPosition = menuItem.getItemId();
        boolean handled;
        if (trackPosition != -1) {
            switch (menuItem.getGroupId()) {
                case 1: {
                    if (ringtoneEnabled) {
                        // Check for write permission as necessary, then bring up dialog
                        if (canWriteSettings()) {
                            requestStoragePermission(1, trackPosition);
                        } else {
                            requestWriteSettingsPermission(1, trackPosition);
                        }
                    }
                    break;
                }

                case 2: {
                    if (notificationEnabled) {
                        // Check for write permission as necessary, then bring up dialog
                        if (canWriteSettings()) {
                            requestStoragePermission(2, trackPosition);
                        } else {
                            requestWriteSettingsPermission(2, trackPosition);
                        }
                    }
                    break;
                }

                case 3: {
                    if (alarmEnabled) {
                        // Check for write permission as necessary, then bring up dialog
                        if (canWriteSettings()) {
                            requestStoragePermission(3, trackPosition);
                        } else {
                            requestWriteSettingsPermission(3, trackPosition);
                        }
                    }
                    break;
                }

                // Shares one row's text built by getNowPlayingText, falling back to the label
                // text; a missing playlist or item shows an error message instead.
                case 4: {
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackPosition);
                            if (audioItem != null) {
                                String nowPlayingText = getNowPlayingText(audioItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to,
                                            NowPlayingLabels.getLabel(this, listeningFallbackId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            // Start new activity
                            startActivity(intent);
                        }
                    }
                    break;
                }

                // Stores the chosen item and shows the progress dialog; onPrepareDialog(3) then
                // starts the right lookup for it.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackPosition);
                        if (audioItem != null) {
                            gettingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }

                // Download with autoplay: called directly on the bound cache service, or sent as a
                // DOWNLOAD intent carrying the same URI and AUTOPLAY flag. Uncacheable items and
                // live streams are skipped.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackPosition);
                        // AudioCacheServiceReceiver later plays the track once a broadcast with
                        // AUTOPLAY true arrives for its URI.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("ixlatia.ncsmusic.ncsmusicplayer.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                        }
                    }
                    break;
                }

                // Same as the autoplay download, with autoplay off, so the file is only cached.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackPosition);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("ixlatia.ncsmusic.ncsmusicplayer.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Cancelling needs the bound cache service; with no connection the choice does
                // nothing.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackPosition);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                case 14:
                case 15: {
                    playTrackAt(trackPosition);

                    break;
                }

                // Pause acts only when the row is the current track of the playlist the service is
                // playing; autoplay is turned off before the pause intent is sent.
                case 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Stop follows the same rule as pause: only the current track of the playlist
                // being played, with autoplay turned off first.
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Restart seeks the playing track to 0 and resets its cached progress; for another
                // row only the cached progress is reset, and only with the cache service bound.
                // Rows are redrawn only if something changed.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean needNotify;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackPosition), 0);
                            }
                            needNotify = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackPosition), 0);
                            needNotify = true;
                        } else {
                            needNotify = false;
                        }
                        if (needNotify) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Deletes the cached file, directly through the bound service or by starting it
                // with a DELETE intent.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackPosition);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("ixlatia.ncsmusic.ncsmusicplayer.AudioCache.action.DELETE", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                default:
                    // Unknown groups return the superclass answer at once, skipping the
                    // handled=true that the listed cases reach.
                    return super.onContextItemSelected(menuItem);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Binds the player and cache services and registers the four receivers, each only if not
     * already done, then refreshes the seek bar, which stays disabled until the player connects.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // serviceStartRequested is set before binding, so a second onStart while the bind is still
        // pending does not bind twice.
        if (!serviceBound && !serviceStartRequested) {
            // Get ready to bind to service while playing audio
            serviceStartRequested = true;
            Intent intent = new Intent("ixlatia.ncsmusic.ncsmusicplayer.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Listens to the cache service's broadcasts with the filter AudioCacheService.screenFilter
        // supplies.
        if (cacheReceiver == null) {
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, AudioCacheService.screenFilter());
        }
        // The player broadcasts handled by AudioServiceReceiver: state, now-playing text,
        // position, track change and error.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("ixlatia.ncsmusic.ncsmusicplayer.broadcast.STATE_CHANGED");
            filter.addAction("ixlatia.ncsmusic.ncsmusicplayer.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("ixlatia.ncsmusic.ncsmusicplayer.broadcast.POSITION_CHANGED");
            filter.addAction("ixlatia.ncsmusic.ncsmusicplayer.broadcast.TRACK_CHANGED");
            filter.addAction("ixlatia.ncsmusic.ncsmusicplayer.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("ixlatia.ncsmusic.ncsmusicplayer.SetRingtoneService.RINGTONE_SET");
            filter.addAction("ixlatia.ncsmusic.ncsmusicplayer.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // The manager broadcasts for load, failed load, save, expansion and error, handled by
        // PlaylistManagerReceiver.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("ixlatia.ncsmusic.ncsmusicplayer.Audio250214.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("ixlatia.ncsmusic.ncsmusicplayer.Audio250214.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("ixlatia.ncsmusic.ncsmusicplayer.Audio250214.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("ixlatia.ncsmusic.ncsmusicplayer.Audio250214.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("ixlatia.ncsmusic.ncsmusicplayer.Audio250214.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }


    /**
     * Sets normalColor from the given color, or from the toolbar theme when the color is -1,
     * derives inactiveColor from it, and repaints every control. If the theme has no toolbar
     * theme, normalColor keeps its previous value.
     */
    private void applyToolbarTheme(int toolbarTextColor) {
        // The text color may have been set in the toolbar theme
        if (toolbarTextColor == -1) {
            int toolbarThemeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                normalColor = ThemeAttrs.getTextColor(ThemeAttrs.themeFor(this, toolbarThemeId));
            }
        } else {
            normalColor = toolbarTextColor;
        }

        // Compute and save the color for inactive items
        inactiveColor = normalColor;
        // inactiveColor is the theme's secondary text color, falling back to normalColor.
        int toolbarThemeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeAttrs.getDimmedColor(ThemeAttrs.themeFor(this, toolbarThemeId), normalColor);
        }

        // Update button colors
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(normalColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(normalColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            // Shuffle and repeat start with inactiveColor; their indicators retint them once a mode
            // is set.
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(normalColor);
        }
    }


    /**
     * Dialog 2 is refilled from the trackInfo fields each time it shows; dialog 3 starts the
     * lookup for gettingTrackItem, or closes itself when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist, album, year, shoutcast and description each show their heading, divider
                // and text only when the text is non-empty, and hide all three otherwise.
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, after the new
                        // text has been laid out, and only when a description is present.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // A live stream gets a station metadata lookup; any other item gets a local asset
            // lookup or a remote lookup. Each task calls back through a listener built with this
            // activity.
            final AudioItem audioItem = gettingTrackItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // Live streams: look up the station metadata unless this address failed before
                    if (isNewHtml(audioItem.uri)) {
                        gettingTrackItem = audioItem;
                        MetadataLookupTask lookupTask = new MetadataLookupTask(new Audio250214_MetadataLookupTaskListener(this, audioItem));
                        trackInfoTask = lookupTask;
                        lookupTask.execute(new String[]{audioItem.uri});
                    } else {
                        // A stream whose URI failed before goes straight to the info dialog with
                        // an empty result.
                        showTrackInfo(audioItem, LoadResult.empty());
                    }
                } else {
                    gettingTrackItem = audioItem;
                    TrackInfoListener callback = new Audio250214_TrackInfoSearchListener(this, audioItem);
                    if (audioItem.isAsset()) {
                        LocalTrackInfoTask localTask = new LocalTrackInfoTask(callback);
                        trackInfoTask = localTask;
                        try {
                            String filename = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path joins the playlist folder and file name: folder
                            // "music" and file "a.mp3" give "music/a.mp3", while an empty or
                            // missing folder gives "a.mp3".
                            String path = (folder != null && !"".equals(folder)) ? folder + "/" + filename : filename;
                            localTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException exc) {
                            exc.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (uiHandler != null) {
                // With no item to look up, the progress dialog is closed on the next pass of the
                // main loop.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }


    /**
     * True only for a non-null URI different from lastBadHtml; a null URI never starts a lookup.
     */
    private boolean isNewHtml(String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }


    /**
     * Called when a lookup finishes: clears the lookup state at once, then on the UI thread closes
     * the progress dialog, fills the trackInfo fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem audioItem, final LoadResult result) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // A non-empty result adds the current song under the item title after a blank
                    // line; for example title "Radio" and song "Tune" give "Radio", two line
                    // separators, then "Tune".
                    if (result != null && result != LoadResult.empty()) {
                        String sep = System.getProperty("line.separator");
                        String titleText = result.getSongTitle();
                        if (titleText.length() > 0) {
                            trackInfoTitle = audioItem.title + sep + sep + result.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        StringBuilder builder = new StringBuilder();
                        // A nonzero status counts as online. The following lines give current
                        // and unique listeners, the peak, the limit and the bitrate, one per
                        // line.
                        builder.append(result.status != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline));
                        builder.append(sep);
                        builder.append(getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners));
                        builder.append(sep);
                        builder.append(getString(R.string.metadata_peak_listeners,
                                result.peakListeners));
                        builder.append(sep);
                        builder.append(getString(R.string.metadata_max_listeners,
                                result.maxListeners));
                        builder.append(sep);
                        builder.append(getString(R.string.metadata_bitrate,
                                result.bitrate));
                        trackInfoShoutcast = builder.toString();
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always cleared here, so this dialog shows only
                    // the title, the station block and the item description.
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


    /**
     * Request codes 1, 2 and 3 are the sound types used by requestStoragePermission; when the
     * grant succeeds, setRingtone runs for the stored track position.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // User allowed write
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // User allowed write
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // User allowed write
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, granted or not and for any request
        // code.
        pendingRequestType = -1;
        pendingTrackPosition = -1;
    }


    /**
     * Selects the index in the activity's playlist, then sends a play request for that index only
     * when the adapter has an item there and the service is connected.
     */
    private void playTrackAt(int trackIndex) {
        // Start with the current playlist
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // A null title view makes updateSeekBar copy the new now-playing text into the title.
            trackTitleView = null;

            // If the service is not bound yet, the same play intent is used to bind; otherwise the
            // seek bar is refreshed at once.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }


    /**
     * A color of -1 means no swatch color, so the control bar keeps its background; the title
     * color is always passed on to applyToolbarTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int actionBarColor, int actionBarTitleColor) {
        if (actionBarColor != -1) {
            toolbarColor = actionBarColor;
            LinearLayout buttons = (LinearLayout) findViewById(R.id.music_controls);
            if (buttons != null) {
                buttons.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(actionBarTitleColor);
    }


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    @Override
    protected void onUserLeaveHint() {
    }


    /**
     * Updates the controls from player broadcasts, ignoring all of them while the service plays a
     * playlist other than this activity's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            RecyclerView.Adapter adapter;

            // Adjust the display unless we're playing something else
            if (isPlayingCurrentPlaylist()) {
                if ("ixlatia.ncsmusic.ncsmusicplayer.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.STATE");
                    // The STATE extra must hold the name of a PlayerState constant, because
                    // valueOf throws for any other string.
                    switch (AudioService.PlayerState.valueOf(stateName)) {
                        // Preparing already shows the pause button and a reset time, so the
                        // controls change before the audio begins.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            stopBlinking();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // Stopped resets the bar and clears the title unless it already shows the
                        // no_track placeholder.
                        case Stopped:
                            resetSeekBar();

                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing: {
                            updateSeekBar();

                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        }

                        // Paused makes the current time blink; every other state stops the
                        // blinking.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;

                        default:
                            break;
                    }
                    // Notify the adapter of the change in state (highlighting).
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    runCacheTask();
                } else if ("ixlatia.ncsmusic.ncsmusicplayer.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("ixlatia.ncsmusic.ncsmusicplayer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text becomes the no_track placeholder, and while the player is
                    // stopped a real title is blanked, so a stopped player shows no stale track
                    // name.
                    String text = intent.getStringExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        // Force a blank something
                        text = getString(R.string.no_track);
                    } else {
                        // While stopped, blank out the title
                        if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                } else if (!"ixlatia.ncsmusic.ncsmusicplayer.broadcast.TRACK_CHANGED".equals(action)
                        && "ixlatia.ncsmusic.ncsmusicplayer.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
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


    /**
     * Applies playlists delivered by the manager, keeping the stored modes and the playing track,
     * and passes them to the service when it was on this playlist or had none.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean restart;
            Playlist newPlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;

            if ("ixlatia.ncsmusic.ncsmusicplayer.Audio250214.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // restart is computed before the playlist field is replaced, because afterwards
                // isSameAs would compare against the new list.
                restart = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist)));

                // Use current savable values
                repeatMode = loadRepeatMode();
                shuffleMode = loadShuffleMode();

                newPlaylist =
                        Audio250214_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Use current savable values
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    selectPlaylist(playlist);

                    refreshPlaylistView();
                    updateIndicators();
                    // The loaded list is saved back once applied, so the file matches what the
                    // activity shows.
                    savePlaylist();

                    if (restart) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // Start blinking, if we're paused on our playlist
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("ixlatia.ncsmusic.ncsmusicplayer.Audio250214.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that found no usable saved playlist falls back to expanding the resource
                // arrays.
                expandPlaylist();
            } else if ("ixlatia.ncsmusic.ncsmusicplayer.Audio250214.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expansion follows the same steps as a load except that it does not save, because
                // expandPlaylist asked the manager to save after expanding; the refresh progress
                // is hidden afterwards.
                restart = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist)));

                // Use current savable values
                repeatMode = loadRepeatMode();
                shuffleMode = loadShuffleMode();

                newPlaylist =
                        Audio250214_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Use current savable values
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    selectPlaylist(playlist);

                    refreshPlaylistView();
                    updateIndicators();

                    if (restart) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshProgress();
            } else if (!"ixlatia.ncsmusic.ncsmusicplayer.Audio250214.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "ixlatia.ncsmusic.ncsmusicplayer.Audio250214.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect, hiding the refresh progress; the status
                // extra must name a PlaylistStatus constant for valueOf.
                String statusName = intent.getStringExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }


    /**
     * Every cache broadcast reruns the cache sync; one with AUTOPLAY true also plays the track
     * whose URI it names, if that URI is in the playlist.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A download asked for with autoplay plays its track once it is in the cache.
            if (playlist != null && intent.getBooleanExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.AUTOPLAY", false)) {
                onTrackSelected(playlist.indexOfUri(intent.getStringExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.FROM_URI")));
            }
            runCacheTask();
        }
    }


    /** Brings the cache's marks up to date with the playlist and the player in the background. */
    private void runCacheTask() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }


    // Blinks the current time while playback is paused
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });


    /**
     * Starts the timer for the pause blink; onStop stops it and onStart starts it again through
     * the service connection.
     */
    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }


    /**
     * Stops only once the time view is known, and leaves the text visible so a stop during an
     * invisible tick does not hide it.
     */
    private void stopBlinking() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Copies the service position into the bar and time text, then reschedules itself after 1000
     * ms while the service is playing; it stops once playback stops or onStop drops the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int msec = audioService.getPosition();
                    if (msec != -1) {
                        seekBar.setProgress(msec);
                        setCurrentTimeText(TimeFormatter.format(msec));
                    } else {
                        seekBar.setProgress(msec);
                        setCurrentTimeText("0:00");
                    }

                    // Update the progress periodically
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };


    /**
     * Runs on a worker thread, reading the activity's playlist and both services through the
     * activity field, and reports whether any cache mark changed so the list can be redrawn.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio250214 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean storageAvailable;
            boolean autoDownload;
            boolean playingThisList;
            boolean currentTrack;
            AudioItem nowPlaying;
            AudioItem audioItem;
            String uri;
            CacheItem cacheItem;
            CacheItem.CacheState status;
            boolean needUpdate = false;

            // Both the playlist and the cache service are required; otherwise nothing is checked
            // and false is returned.
            if (activity.playlist != null && activity.audioCacheService != null) {
                storageAvailable = CachePolicy.isStorageAvailable();
                autoDownload = CachePolicy.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    playingThisList =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // With the service on another playlist no row counts as current, so no row
                    // receives a playback mark.
                    nowPlaying = (playingThisList) ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    final int size = activity.playlist.size();
                    // The loop checks isCancelled on each item, so runCacheTask can stop an older
                    // pass partway through.
                    for (int index = 0; index < size && !isCancelled(); ++index) {
                        audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            uri = audioItem.uri;
                            currentTrack = audioItem.isSameTrack(nowPlaying);
                            // If we have it cached, check the file and the cache state first
                            if (activity.audioCacheService.hasItem(uri)) {
                                cacheItem = activity.audioCacheService.getItem(uri);
                                // A downloaded mark is cleared when storage is unavailable or the
                                // file is missing at the cache path.
                                if (cacheItem.downloaded && !(storageAvailable && activity.isCached(uri))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    needUpdate = true;
                                }
                                status = cacheItem.state;
                                // Queued items start downloading only when auto-download is on,
                                // and never for uncacheable items or live streams.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    // Skip the ones we can't cache
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService
                                                .download(audioItem.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING)
                                        && (!playingThisList || !currentTrack)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    needUpdate = true;
                                }
                            }

                            // The current track gets STREAMING or PLAYING while audio plays,
                            // depending on isStreaming, or PAUSED while paused.
                            if (playingThisList && currentTrack) {
                                // Set the entry to the current playback status
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        needUpdate = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        needUpdate = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Not connected to the player, so only check the cached files
                    final int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); ++index) {
                        audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri)
                                    && activity.audioCacheService.getItem(uri).downloaded
                                    && !(storageAvailable && activity.isCached(uri))) {
                                activity.audioCacheService.setDownloaded(uri, false);
                                needUpdate = true;
                            }
                        }
                    }
                }
            }

            return needUpdate;
        }


        @Override
        protected final void onCancelled() {
        }


        @Override
        protected final void onPostExecute(Object result) {
            Boolean needUpdate = (Boolean) result;
            RecyclerView.Adapter adapter;
            // The list is redrawn only when this task was not cancelled and at least one mark
            // changed.
            if (!isCancelled() && needUpdate && activity.recyclerView != null) {
                adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * On connect, takes the service, refreshes the controls and settles which playlist object both
     * sides use.
     */
    private ServiceConnection playerConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder binder) {
                    // The binder must be a CacheBinder holding the AudioService.
                    audioService = (AudioService) ((CacheBinder) binder).serviceRef.get();
                    serviceBound = true;

                    // The seek bar can be filled now that the service is known; the blinking
                    // starts if the player is already paused.
                    updateSeekBar();

                    // Start blinking, if we're paused
                    if (audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }

                    if (playlist != null && audioService != null) {
                        Playlist svcPlaylist = audioService.getPlaylist();
                        // If the service already holds a non-empty list that matches this
                        // playlist, the activity adopts the service's instance so both share one
                        // object; if the service holds a different list, the service keeps it.
                        // With none, the service receives this playlist.
                        if (svcPlaylist != null && svcPlaylist.size() != 0) {
                            if (playlist.isSameAs(svcPlaylist)) {
                                // Use the service's copy of this playlist
                                playlist = svcPlaylist;
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.setPlaylist(svcPlaylist);
                                }
                            }
                        } else {
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                        }

                        if (refreshPending) {
                            playTrackAt(0);
                            refreshPending = false;
                        }
                    }

                    // Show the initial shuffle and repeat modes
                    updateIndicators();
                }

                // Only the bound flag is cleared; audioService keeps its reference until
                // onDestroy.
                @Override
                public void onServiceDisconnected(ComponentName className) {
                    serviceBound = false;
                }
            };


    /**
     * Takes the cache service, selects the cache file Audio250214_cache.dat, and runs a sync so
     * the rows show the cache state.
     */
    private ServiceConnection cacheConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder binder) {
                    audioCacheService = (AudioCacheService) ((CacheBinder) binder).serviceRef.get();
                    cacheServiceBound = true;
                    audioCacheService.selectCache("Audio250214_cache.dat");
                    runCacheTask();
                }


                @Override
                public void onServiceDisconnected(ComponentName className) {
                    cacheServiceBound = false;
                    pendingCache = null;
                }
            };


    /**
     * The first call creates the adapter with this activity as context, selection listener and
     * context menu listener; later calls only swap in the new playlist.
     */
    private void refreshPlaylistView() {
        SharedPreferences prefs;

        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio250214));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Use any leftover scroll position from earlier
            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int scrollIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(scrollIndex);
                }
            }

            // A pending refresh starts track 0 when the service is stopped, or paused on a
            // different playlist, and is then cleared either way.
            if (refreshPending && playlist != null && audioService != null) {
                boolean ours = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !ours)) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }


    // Hands the new playlist to the player, keeping the playing track selected
    private void selectPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // When the service's list is not the activity's current object, the new list's
                // index is taken from the service: its current index if that still names the
                // playing item, otherwise found by item and then by URI.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                // Example: the service plays an item with URI u at index 4 of its
                                // old list; if the new list holds u at index 2, index 2 becomes
                                // current.
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the player's state, so rows highlight correctly before any
                // state broadcast arrives.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }


    /**
     * Reads REPEAT_MODE, defaulting to OFF; a stored name that is not a RepeatMode constant makes
     * valueOf throw. The fallbacks to the playlist, the service and then OFF apply only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("ixlatia.ncsmusic.ncsmusicplayer.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }


    /**
     * Same scheme as loadRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences("ixlatia.ncsmusic.ncsmusicplayer.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }


    /**
     * True only when both exist and the service's playlist is the same as this activity's; most UI
     * updates are skipped otherwise.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }


    /**
     * True only for a non-empty URI whose cache file path, as reported by the bound cache service,
     * exists on storage.
     */
    private boolean isCached(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }


    /**
     * Before Android 6 there is no runtime check for writing system settings, so it counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        boolean can;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        } else {
            can = true;
        }
        return can;
    }


    /**
     * PHONE_TYPE_NONE means no phone radio; a missing TelephonyManager counts as having one.
     */
    private boolean hasCellularPhone() {
        boolean hasPhone;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasPhone = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            hasPhone = true;
        }

        return hasPhone;
    }


    /**
     * Empty or null messages are dropped; otherwise the shared Toast shows the new text.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }


    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * a phone radio for ringtones; each failure shows its own message. Otherwise
     * SetRingtoneService receives the item, the folder and the type.
     */
    private void setRingtone(int trackPosition, int type) {
        // Check external storage state
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = (playlist.isValidIndex(trackPosition))
                        ? playlist.getItem(trackPosition) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }


    /**
     * The request is stored first, because the permission dialog answers asynchronously through
     * onRequestPermissionsResult, which reads the track position back from these fields.
     */
    private void requestStoragePermission(int manageSoundType, int trackPosition) {
        // Save for later
        pendingRequestType = manageSoundType;
        pendingTrackPosition = trackPosition;

        // With permission missing, a rationale dialog comes first if the system asks for one; its
        // OK button requests the permission with pendingRequestType as the request code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show explanation to user *asynchronously*
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        // Clear pending data
                                        pendingRequestType = -1;
                                        pendingTrackPosition = -1;
                                        break;
                                    }

                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio250214.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    }

                                    default: {
                                        // Clear pending data
                                        pendingRequestType = -1;
                                        pendingTrackPosition = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Clear pending data
                                pendingRequestType = -1;
                                pendingTrackPosition = -1;
                            }
                        }
                );
            } else {
                /* No explanation needed, just ask for the permission. The callback for this
                 * request will go to onRequestPermissionsResult(), which will retrieve the
                 * pending position and type, and continue processing.*/
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        manageSoundType);
            }
        } else {
            // Storage permission was already granted--just do as requested
            switch (manageSoundType) {
                // Permission already held: the sound is set at once and the pending request is
                // cleared.
                case 1: {
                    setRingtone(trackPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtone(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtone(trackPosition, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }

            // Clear pending data
            pendingRequestType = -1;
            pendingTrackPosition = -1;
        }
    }


    /**
     * Asks the user to allow this app to modify system settings.
     *
     * @param manageSoundType
     * @param trackPosition
     */
    private void requestWriteSettingsPermission(int manageSoundType, int trackPosition) {
        // Save for later
        pendingRequestType = manageSoundType;
        pendingTrackPosition = trackPosition;

        // OK opens the system write-settings screen for this package, and onActivityResult
        // continues under REQUEST_WRITE_SETTINGS; Cancel, any other button or back clears the
        // stored request.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                // Clear pending data
                                pendingRequestType = -1;
                                pendingTrackPosition = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:ixlatia.ncsmusic.ncsmusicplayer"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            default: {
                                // Clear pending data
                                pendingRequestType = -1;
                                pendingTrackPosition = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Clear pending data
                        pendingRequestType = -1;
                        pendingTrackPosition = -1;
                    }
                }
        );
    }


    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers dismissal with back.
     */
    private void showConfirmDialog(
            String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }


    /**
     * Asks the manager to read Audio250214_playlist.json no older than the given age;
     * PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts it
     * listens for.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        // Start a service to load the playlist in a background thread
        Intent intent = new Intent("ixlatia.ncsmusic.ncsmusicplayer.Audio250214.PlaylistManager.action.LOAD", null, this,
                Audio250214_PlaylistManager.class);

        intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.FILENAME",
                "Audio250214_playlist.json");
        intent.putExtra(
                "ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(intent);
    }


    /**
     * An empty playlist with the name, expansion mode and stored modes is placed in the manager's
     * static slot before the EXPAND intent, which carries the four resource array ids and asks for
     * the result to be saved afterwards.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("ixlatia.ncsmusic.ncsmusicplayer.Audio250214.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio250214_PlaylistManager.class);
        // Set up parameters
        Playlist.Builder expander = new Playlist.Builder(this);
        expander.name = "Audio250214/playlist_731021_450419_250214";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.activityClassName = getClass().getName();

        Audio250214_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio250214_track_files);
        intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio250214_track_titles);
        intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio250214_track_descriptions);
        intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio250214_track_types);
        intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.FILENAME",
                "Audio250214_playlist.json");
        intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Progress stays up until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it, or until onStop.
        showRefreshProgress();
    }


    /**
     * Expands the refresh item's action view when it exists; otherwise it records the request in
     * progressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }


    /**
     * Collapses the progress view if present and always clears the deferred request, so a later
     * menu build does not show progress again.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }
}
