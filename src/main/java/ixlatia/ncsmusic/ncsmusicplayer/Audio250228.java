/*
 * Shows an audio playlist in a RecyclerView with play, pause, seek, shuffle and repeat controls,
 * and hands playback to a bound AudioService and per-track cache marks to a bound
 * AudioCacheService. Playlist data goes through Audio250228_PlaylistManager: the activity sends
 * LOAD, EXPAND or SAVE intents, passes playlists through that class's static current-playlist
 * accessors, and applies the answers in PlaylistManagerReceiver. onStart binds both services and
 * registers the receivers, and onStop undoes each step, so every broadcast handler runs only
 * between those two calls. Shuffle and repeat modes live in shared preferences and are copied into
 * both the activity's playlist and the service's playlist. Per-track actions from the context
 * menu, such as setting a sound, sharing, track info and caching, keep their target row in pending
 * fields across dialogs and permission prompts.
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

public class Audio250228 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener,
        PlaylistAdapter.OnTrackContextMenuListener {

    /**
     * -1 means the label id has not been looked up yet. onCreate fills it from NowPlayingLabels,
     * and both share paths use it to build a fallback "listening to" text when no track text can
     * be made.
     */
    int defaultSourceId = -1;
    private static boolean isFirstRun = true;
    /**
     * Root of the layout inflated for DIALOG_TRACK_INFO. onPrepareDialog fills its sections, and
     * onSaveInstanceState reads its scroll view's offset while the dialog is showing.
     */
    View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog. It is saved in onSaveInstanceState,
     * restored in onCreate and applied in a posted runnable after layout. showTrackInfo resets it
     * to 0 for each newly fetched track.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the text of the track-info dialog. showTrackInfo sets them and
     * they survive recreation through the saved bundle. A null or empty value hides that section's
     * heading, line and text in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The lookup running behind the progress dialog. It is non-null only while a lookup is in
     * flight, and is cancelled when the progress dialog is cancelled or the activity is destroyed.
     * showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The row whose details are being fetched. It must be set before
     * showDialog(DIALOG_TRACK_INFO_PROGRESS), because onPrepareDialog reads it to choose the
     * lookup. It is saved as a parcelable so that a recreated activity repeats the lookup.
     */
    AudioItem pendingItem;
    /**
     * Compared against a live-stream URI by isNewBadHtml. A metadata lookup runs only for a URI
     * that differs from this value. It is saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog is meant to be on screen. The OK button and cancel clear
     * it, so a recreated activity does not fill the dialog again. onCreate also uses it to pick
     * the playlist load age.
     */
    boolean showingTrackInfo;
    /**
     * True when the resource arrays describe a playlist that the manager service must expand. That
     * path loads, saves and refreshes through the manager. Otherwise onCreate builds the playlist
     * directly and no saving is done.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set only on the expandable
     * path, because refreshing means expanding again.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a refresh-animation request made before the options menu existed.
     * onCreateOptionsMenu starts the animation once refreshMenuItem is found, and the flag is
     * saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Null until the menu is created, and also whenever refresh was removed. startRefreshAnimation
     * and stopRefreshAnimation check it before expanding or collapsing its action view.
     */
    private MenuItem refreshMenuItem;
    private boolean retainingInstance;
    private String statusText;
    /**
     * Ids for the managed dialogs. The progress dialog triggers a lookup, and its result opens the
     * info dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 milliseconds, which fits in an int. It is passed to
     * loadPlaylist as the maximum age of the saved playlist file.
     */
    private static final int PLAYLIST_MAX_AGE_MILLISECS = (1000 * 60 * 60 * 24);    // 24 hrs
    /**
     * Context-menu group ids for player actions on a row, dispatched in onContextItemSelected.
     * RESUME is handled exactly like PLAY.
     */
    private static final int CONTEXT_TYPE_PLAY = 14;
    private static final int CONTEXT_TYPE_RESUME = 15;
    private static final int CONTEXT_TYPE_PAUSE = 16;
    private static final int CONTEXT_TYPE_STOP = 17;
    private static final int CONTEXT_TYPE_RESET = 18;
    // Music player controls
    private SeekBar seekBar;
    /**
     * Cached lazily by setCurrentTime. The blinker toggles its visibility while playback is
     * paused, and several paths force it back to VISIBLE when blinking stops.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Nulled in onStop and in playTrackAt so that the next setTrackTitle looks the view up again.
     * updateSeekBar writes the service's title only while this is null.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's own playlist. It can be replaced by the manager's loaded or expanded
     * playlist, or by the service's instance when onServiceConnected finds the same list there.
     */
    private Playlist playlist;
    private AudioCacheService cacheService;    // Manages the cache
    private CacheSession cacheHandle;
    /**
     * Set when the cache connection arrives and cleared on unbind or disconnect. onStart binds the
     * cache service only while this is false.
     */
    private boolean cacheBound;
    private AudioService audioService;
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * The receiver fields are null while unregistered. onStart creates and registers each one only
     * if it is null, and onStop unregisters each one and nulls it.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * A single Toast reused by showToast, so a new message replaces the old one instead of
     * stacking.
     */
    private Toast toast = null;
    /**
     * Which sound type and row wait for a permission answer. -1 means none. The type is 1 for
     * ringtone, 2 for notification and 3 for alarm, and it also serves as the permission request
     * code.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;
    /**
     * At most one cache reconciliation task at a time. runCacheTask cancels the old task before
     * starting a new one, and onStop cancels it.
     */
    private CacheStatusTask cacheStatusTask;

    /**
     * serviceStarted is set before bindService returns, so a second onStart does not bind again
     * while the connection is pending. serviceBound turns true only in onServiceConnected. onStop
     * clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * These flags gate both the context-menu entries and their handlers. They start true and are
     * not reassigned in this class.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Phase of the blinker. Each tick shows or hides the current-time view and then flips this
     * flag.
     */
    private boolean blinkOn = false;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    /**
     * Created when the activity is constructed, so posts run on the main thread. Task callbacks
     * such as showTrackInfo use it to change dialogs there.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Shared by every instance. isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int screenRotation = -1;

    /**
     * Colours for the control bar. toolbarColor comes from the toolbar swatch. activeColor tints
     * controls that are on, and inactiveColor tints shuffle and repeat when they are off.
     */
    private int toolbarColor;
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * Asks for track 0 to be played once both a playlist and the service are available. onCreate
     * resets it to false, and refreshList and onServiceConnected consume it.
     */
    private boolean pendingAutoPlay;

    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;


    /**
     * Show a confirmation dialog when the user needs to grant permission to save files before
     * saving an item to storage.
     *
     * @param type The type of sound to set (ringtone, notification sound, or alarm sound).
     */
    private void requestSoundSet(int type, int listIndex) {
        // The pending pair is stored before any branch, because the permission dialogs and
        // callbacks finish later and need to know which sound and row to act on. Each denial,
        // cancellation or completed set clears it back to -1.
        pendingPermissionType = type;
        pendingPermissionIndex = listIndex;

        // Setting a sound needs WRITE_EXTERNAL_STORAGE. If it is already granted, the else branch
        // calls setAsSound at once.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // When the system says a rationale is due, the explanation dialog comes first. Only
            // its positive button triggers the real permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show explanation
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending type, 1 to 3, so
                                        // onRequestPermissionsResult can map the answer back to
                                        // the matching RingtoneManager type.
                                        ActivityCompat.requestPermissions(Audio250228.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType
                                        );
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // The negative button and any other button drop the
                                        // pending request, so a later permission result cannot act
                                        // on a stale row.
                                        pendingPermissionType = -1;
                                        pendingPermissionIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing with back or a touch outside also drops the request,
                                // in the same way as the negative button.
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type
                );
            }
        } else {
            // Maps 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM. Any other value
            // sets nothing, but the pending pair is still cleared afterwards.
            switch (type) {
                case 1:
                    setAsSound(listIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(listIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(listIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }


    /**
     * Wires the controls to onClick and restores dialog and flag state from the bundle. The
     * playlist then comes from one of three places: the manager when the arrays need expansion, a
     * direct build from resource arrays otherwise, or a load still in progress.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        setToolbarTitle(R.string.Audio250228_activity_title);
        // The stub is inflated with the music_controls layout. NO_ID lets the inflated root keep
        // the id from its own layout. A null inflate result hides the stub.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(ViewStub.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only when not already cached. Every control sends its clicks to
        // this activity's onClick, which dispatches on the view id.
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
        // The layout must contain R.id.recycler. Unlike the buttons, it is used without a null
        // check. A vertical LinearLayoutManager is kept in a field so refreshList and
        // savePlaylistState can scroll and read positions.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultSourceId == -1) {
            defaultSourceId = NowPlayingLabels.getDefaultId(this);
        }
        boolean trackInfoPending;
        // Restores the dialog and flag state written by onSaveInstanceState. The keys must match
        // on both sides, including "LastBad7Html" and "GettingTrackInfo".
        if (state != null) {
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            lastBadHtml = state.getString("LastBad7Html");
            pendingItem = state.getParcelable("GettingTrackInfo");
            // A lookup is pending if an item was mid-fetch or the info dialog was up. Either case
            // changes the maximum age passed to loadPlaylist below.
            trackInfoPending = pendingItem != null ? true : showingTrackInfo;
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            statusText = state.getString("StatusText");
            // Puts the last status line back on screen, because the title view is new after
            // recreation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        pendingAutoPlay = false;
        // If the manager is not busy, this activity decides how to get the playlist. If it is
        // busy, the else branch waits for its broadcast.
        if (!Audio250228_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio250228_track_types, R.array.Audio250228_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh start with no dialog state passes 86,400,000 ms. A recreation
                // with pendingItem restored or showingTrackInfo true passes 0L.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
            } else {
                // Non-expandable arrays are turned into a playlist in place. The name string is
                // the same one expandPlaylist uses, and the modes come from preferences.
                Playlist.Builder expander = new Playlist.Builder(this);
                expander.name = "Audio250228/playlist_731021_450419_250228";
                Playlist.Builder loaded = expander.fromResources(this,
                        R.array.Audio250228_track_files,
                        R.array.Audio250228_track_titles,
                        R.array.Audio250228_track_descriptions,
                        R.array.Audio250228_track_types);
                loaded.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.activityClassName = getClass().getName();
                playlist = loaded.build();
                // refreshList attaches the adapter for the newly built playlist and restores the
                // saved scroll position.
                refreshList();
            }
        } else {
            // The manager is still loading or expanding. On a fresh start the flags are recomputed;
            // after recreation the flags restored from the bundle are kept.
            if (state == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio250228_track_types, R.array.Audio250228_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If an expansion is already running, the refresh indicator is shown now. Its end
            // arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
            if (Audio250228_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Maybe show ad
        LinearLayout adFrame = (LinearLayout)findViewById(R.id.contentAdLayout);
        ActivityTracker.setupContentAd(this, adFrame);

        // Get display rotation
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // Rotation is read only when a default display is available; otherwise screenRotation
        // stays -1.
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }
        // -1 means no swatch yet, so the initial colours come from the toolbar theme.
        // onToolbarSwatchReady may apply them again later.
        applyColorTheme(-1);
    }


    /**
     * The managed-dialog API keeps one dialog per id until removeDialog is called. So this method
     * only builds each dialog, and onPrepareDialog does the per-show work.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {

            // An indeterminate spinner. Cancelling it stops the lookup and forgets the pending
            // item.
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // removeDialog discards the cached dialog, so the next showDialog for this
                        // id builds it fresh.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;


            // The inflated view is kept in trackInfoView, so onPrepareDialog and
            // onSaveInstanceState can reach the section views and the scroll view.
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK and on cancel stops onSaveInstanceState
                                // from recording the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;


            // Other ids fall through to the superclass.
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }


    /**
     * For the info dialog, shows only the sections whose strings are non-empty. For the progress
     * dialog, starts the lookup that suits pendingItem's type: metadata for live streams, local
     * for assets, remote otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled when the flag is false or the view was never inflated.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or null title falls back to the track_has_no_title string, so the
                    // header never shows blank.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Each section follows the same pattern: heading, line and text are VISIBLE only
                // when the string is non-empty, and GONE otherwise. showTrackInfo sets artist,
                // album and year to "", so those three sections stay hidden after a fresh lookup.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View scHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View scLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView scText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (scHeading != null) {
                        scHeading.setVisibility(View.VISIBLE);
                    }
                    if (scLine != null) {
                        scLine.setVisibility(View.VISIBLE);
                    }
                    if (scText != null) {
                        scText.setText(trackInfoShoutcast);
                        scText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (scHeading != null) {
                        scHeading.setVisibility(View.GONE);
                    }
                    if (scLine != null) {
                        scLine.setVisibility(View.GONE);
                    }
                    if (scText != null) {
                        scText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the description text
                        // has been measured. Otherwise the saved offset would be clamped against
                        // an empty view.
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
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            // Live streams get a metadata lookup. Assets are read locally through a file
            // descriptor, and other URIs are fetched remotely. Each started task is stored in
            // trackInfoTask so it can be cancelled.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // The lookup runs only for a URI that differs from lastBadHtml. Otherwise the
                    // dialog is filled straight from LoadResult.empty(), which gives only title
                    // and description.
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        MetadataLookupTask.ResultListener listener = new Audio250228_MetadataLookupTaskListener(this, item);
                        MetadataLookupTask lookupTask = new MetadataLookupTask(listener);
                        trackInfoTask = lookupTask;
                        lookupTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, LoadResult.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoListener listener = new Audio250228_TrackInfoSearchListener(this, item);
                    if (item.isAsset()) {
                        LocalTrackInfoTask task = new LocalTrackInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String uri = item.uri;
                            String dir = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder. For example, folder
                            // "music" and uri "a.mp3" open "music/a.mp3". An empty or null folder
                            // leaves the uri unchanged.
                            if (dir != null && !"".equals(dir)) {
                                uri = dir + "/" + uri;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(uri);
                            task.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(Audio250228.DIALOG_TRACK_INFO_PROGRESS);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item, for example after a recreation where the lookup already
                // ended, there is nothing to fetch, so the spinner is dismissed.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(Audio250228.DIALOG_TRACK_INFO_PROGRESS);
                        }
                    });
                }
            }
        }
    }


    /**
     * Saves the list scroll position and playback index to preferences each time the activity
     * leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();

        retainingInstance = false;
    }

    
    /**
     * Asks the playlist manager service to expand the playlist from the resource arrays. The
     * template playlist goes over through setCurrentPlaylist before the service starts. The service saves
     * the result to Audio250228_playlist.json, and the outcome arrives as a PLAYLIST_EXPANDED or
     * ERROR broadcast.
     */
    private void expandPlaylist() {
        // Explicit intent to the manager service, built with the application context. The four
        // resource-array ids and the file name tell the service what to expand and where to save.
        Intent intent = new Intent("ixlatia.ncsmusic.ncsmusicplayer.Audio250228.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio250228_PlaylistManager.class);
        Playlist.Builder expander = new Playlist.Builder(this);
        expander.name = "Audio250228/playlist_731021_450419_250228";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio250228_PlaylistManager.setCurrentPlaylist(expander.build());
        // These are the same four parallel arrays that onCreate uses for a non-expandable
        // playlist, so both paths start from identical data.
        intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.FILES_RES_ID", R.array.Audio250228_track_files);
        intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio250228_track_titles);
        intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio250228_track_descriptions);
        intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio250228_track_types);
        intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.FILENAME", "Audio250228_playlist.json");
        intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until a PLAYLIST_EXPANDED broadcast, or an ERROR broadcast with status
        // ERROR_EXPANDING, stops it.
        startRefreshAnimation();
    }

    
    /**
     * The "material" tag is passed to the shared checker.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }


    /**
     * Parent screen class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        String[] parentClassNames = res.getStringArray(R.array.activity_000_classes);
        return parentClassNames;
    }


    /**
     * Binds the player and cache services and registers four receivers. Each step is guarded by
     * its own flag or null check, so repeated onStart calls do not duplicate work. onStop undoes
     * the same steps.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // Bind to service
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("ixlatia.ncsmusic.ncsmusicplayer.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("ixlatia.ncsmusic.ncsmusicplayer.broadcast.STATE_CHANGED");
            audioFilter.addAction("ixlatia.ncsmusic.ncsmusicplayer.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("ixlatia.ncsmusic.ncsmusicplayer.broadcast.POSITION_CHANGED");
            audioFilter.addAction("ixlatia.ncsmusic.ncsmusicplayer.broadcast.TRACK_CHANGED");
            audioFilter.addAction("ixlatia.ncsmusic.ncsmusicplayer.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, audioFilter);
            }
        }
        // The cache binding completes in cacheConnection, which loads the cache file and starts a
        // cache pass.
        if (!cacheBound) {
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            cacheReceiver = new AudioCacheServiceReceiver();
            // The filter comes from AudioCacheService.screenFilter. Every matching broadcast
            // reruns the cache task.
            registerReceiver(cacheReceiver, AudioCacheService.screenFilter());
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("ixlatia.ncsmusic.ncsmusicplayer.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("ixlatia.ncsmusic.ncsmusicplayer.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        // The playlist receiver handles load, not-loaded, expanded and error results. Saved
        // broadcasts are registered but ignored.
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("ixlatia.ncsmusic.ncsmusicplayer.Audio250228.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("ixlatia.ncsmusic.ncsmusicplayer.Audio250228.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("ixlatia.ncsmusic.ncsmusicplayer.Audio250228.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("ixlatia.ncsmusic.ncsmusicplayer.Audio250228.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("ixlatia.ncsmusic.ncsmusicplayer.Audio250228.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // If the player connection has not arrived yet, audioService is null and the seek bar is
        // disabled. onServiceConnected calls updateSeekBar again.
        updateSeekBar();
    }


    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }


    /**
     * No extra work on resume. Service binding and receivers are handled in onStart.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * One listener serves both buttons, so callers must switch on the button constant. Cancel,
     * through back or a touch outside, goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create()
                .show();
    }


    /**
     * Shows the play or pause button as necessary.
     * @param playOrResume If true and this playlist is playing, show the pause button; otherwise show the play button.
     */
    private void updateControlsVisibility(boolean playOrResume) {
        // Both conditions are needed. For example, playOrResume true while the service plays
        // another playlist still shows the play button.
        boolean isPlaying = playOrResume && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton!= null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    // Get total runtime for currently-playing track and set up seek bar
    private void updateSeekBar() {
        // The seek bar is looked up on every call, because onStop nulls the field. It is enabled
        // only when this activity's playlist is the one the service holds.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // The bar's maximum is the track duration, so progress values are positions in the
                // same unit. A reported position of -1 shows as 0 and "0:00".
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // While playing, progressUpdater is scheduled after 1000 ms and then keeps
                    // rescheduling itself.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Add listeners
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }


                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }


                    // Only user drags are acted on, so programmatic setProgress calls do not loop
                    // back into a seek. The service seeks only when it holds this playlist, but
                    // the time label follows the thumb either way.
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });
                // audioService is non-null here because of the guard at the top of this branch.
                updateControlsVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }


    /**
     * The playlist is handed over through the manager's static setter before the SAVE intent. The
     * file name matches the one used for load and expand.
     */
    private void savePlaylist() {
        Intent intent = new Intent("ixlatia.ncsmusic.ncsmusicplayer.Audio250228.PlaylistManager.action.SAVE", null,
                this, Audio250228_PlaylistManager.class);
        intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.FILENAME", "Audio250228_playlist.json");
        Audio250228_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    /**
     * Mirrors onStart: unbinds both services, unregisters every receiver and clears cached views.
     * Expandable playlists are saved first, unless the manager is already saving one.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio250228_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        // Either flag means a bind call was made, so unbinding is needed even if the connection
        // never arrived.
        if (serviceBound || serviceStarted) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        // Reconnecting in onStart starts the blinker again when the player is paused.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // These views are looked up again after the next start, and a null trackTitleView lets
        // updateSeekBar write the service's title.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh indicator. If an expansion is still running, the next onCreate
        // shows it again through isExpanding.
        stopRefreshAnimation();
    }


    /**
     * This is a list screen rather than a detail screen, with a toolbar and default window colour
     * handling.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    /**
     * Analytics use the activity title string and the fixed type "Audio".
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio250228_activity_title);
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }



    /**
     * Sets the audio_main layout, which must contain the controls stub and the recycler.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    /**
     * Drops the service reference after super.onDestroy, so late callbacks find no player.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any outstanding track-info lookup when the activity goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Writes every field that onCreate reads back. The scroll offset is captured from the live
     * dialog only when it is showing; otherwise no offset is saved and onCreate defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Reads the current scroll of the dialog view, so a rotation keeps the reader's place in a
        // long description.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }


    /**
     * A dominant colour of -1 means none; otherwise it becomes the control bar's background. A
     * contrastingBody of -1 makes applyColorTheme fall back to theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int dominantColor, int contrastingBody) {
        if (dominantColor != -1) {
            toolbarColor = dominantColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(contrastingBody);
    }


    /**
     * Sets activeColor from contrastingBody, or from the toolbar theme's text colour when
     * contrastingBody is -1. inactiveColor is a dimmed version when a toolbar theme exists. Play,
     * pause, prev, next, title and times get the active colour; shuffle and repeat start in the
     * inactive colour.
     */
    private void applyColorTheme(int contrastingBody) {
        if (contrastingBody == -1) {
            int contrastingIndex = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (contrastingIndex != 0) {
                activeColor = ThemeAttrs.getTextColor(ThemeAttrs.themeFor(this, contrastingIndex));
            }
        } else {
            activeColor = contrastingBody;
        }
        // inactiveColor equals activeColor unless a toolbar theme resource is found to dim it
        // against.
        inactiveColor = activeColor;
        int contrastingIndex = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (contrastingIndex != 0) {
            inactiveColor = ThemeAttrs.getDimmedColor(ThemeAttrs.themeFor(this, contrastingIndex),
                    activeColor);
        }
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }


    /**
     * Empty override, so nothing extra runs when the user leaves through home.
     */
    @Override
    protected void onUserLeaveHint() {
    }


    /**
     * Records that a configuration change is retaining this instance. onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * The share item is pinned as an action when enabled and removed when not. The refresh item is
     * kept only when needRefreshAction is set, and an animation requested earlier starts as soon
     * as the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Calls the superclass overload that takes the inflater, passing false as its third
        // argument.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }


    /**
     * Checks the radio item that matches the stored modes each time the menu opens. Any shuffle
     * mode other than SEQUENTIAL shows as on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu submenu = shuffleMenu.getSubMenu();
            if (submenu != null) {
                int id;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem shuffleOption = submenu.findItem(id);
                if (shuffleOption != null) {
                    shuffleOption.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu submenu = repeatMenu.getSubMenu();
            if (submenu != null) {
                int id;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    // Any unlisted repeat mode falls through to the OFF item.
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatOption = submenu.findItem(id);
                if (repeatOption != null) {
                    repeatOption.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done = false;

        switch (item.getItemId()) {
            // Share text is chosen in order. First: the prepared service's now-playing text,
            // unless it equals no_track, plus a shareable URI. Next: the playlist's current item.
            // Last: the default label. For example, title "Song" and shareable URI u give
            // "listening to Song" plus a space and u.
            case R.id.share:
                String message = "";
                AudioService player = audioService;
                if (player != null && player.isPrepared()) {
                    String trackTitle = player.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = player.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                } else {
                    Playlist list = playlist;
                    if (list != null && list.getCurrentIndex() != -1) {
                        message = buildNowPlayingText(list.getCurrentItem());
                    }
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            NowPlayingLabels.getLabel(this, defaultSourceId));
                }
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sharingIntent);
                done = true;
                break;

            // Only shows a toast; no scrolling is done.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                done = true;
                break;

            // Saves the scroll position first, then asks the manager to expand again, which shows
            // the refresh spinner.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                done = true;
                break;

            // The shuffle cases leave done false, so the superclass also receives the item.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat changes are applied only when a playlist exists, and only then count as
            // handled.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    done = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    done = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    done = true;
                }
                break;

            // Stop is sent as an intent to the service's own class and action.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                done = true;
                break;
        }

        return done || super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean done = false;

        // Context menu entries carry the playlist position as their item id and the action as
        // their group id. onCreateTrackContextMenu adds groups 1, 2, 3, 4 and 6.
        int index = item.getItemId();

        // An index of -1 means no row, and such items pass straight to the superclass.
        if (index != -1) {
            switch (item.getGroupId()) {
                // For groups 1 to 3, WRITE_SETTINGS is checked first. Without it, the system
                // settings screen is offered, and onActivityResult comes back to requestSoundSet,
                // which then checks storage permission.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSoundSet(1, index);
                        } else {
                            requestWriteSettings(1, index);
                        }
                    }
                    done = true;
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSoundSet(2, index);
                        } else {
                            requestWriteSettings(2, index);
                        }
                    }
                    done = true;
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSoundSet(3, index);
                        } else {
                            requestWriteSettings(3, index);
                        }
                    }
                    done = true;
                    break;

                // Shares the row's text, with the default label as a fallback. A missing playlist
                // or item shows an error toast instead.
                case 4:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String message = buildNowPlayingText(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            NowPlayingLabels.getLabel(this, defaultSourceId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    done = true;
                    break;

                // Sets pendingItem before showDialog, because onPrepareDialog reads it to choose
                // and start the lookup.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    done = true;
                    break;

                // Group 11 downloads with autoplay. The bound service gets the call directly;
                // otherwise an intent carries the AUTOPLAY extra. AudioCacheServiceReceiver then
                // plays the row. Live streams and non-cacheable items are skipped.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("ixlatia.ncsmusic.ncsmusicplayer.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    done = true;
                    break;

                // Cancelling a download needs the bound cache service; there is no intent
                // fallback.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    done = true;
                    break;

                // Group 12 is the same download as group 11 but without autoplay, both in the
                // direct call and in the intent extra.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("ixlatia.ncsmusic.ncsmusicplayer.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    done = true;
                    break;

                // Deletes the cached file, directly when bound and by a DELETE intent otherwise.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("ixlatia.ncsmusic.ncsmusicplayer.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    done = true;
                    break;

                case CONTEXT_TYPE_PLAY:
                    playTrackAt(index);
                    done = true;
                    break;

                case CONTEXT_TYPE_RESUME:
                    playTrackAt(index);
                    done = true;
                    break;

                // Pause and stop act only when the row is the current track of the playlist the
                // service holds. Any other row is ignored but still counts as handled.
                case CONTEXT_TYPE_PAUSE:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    done = true;
                    break;

                case CONTEXT_TYPE_STOP:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    done = true;
                    break;

                // For the service's current row, RESET seeks to 0 and zeroes cached progress. For
                // any other row, only the cached progress is zeroed, which needs the cache
                // service. The list redraws only when something changed.
                case CONTEXT_TYPE_RESET:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    done = true;
                    break;
            }
        }
        return done || super.onContextItemSelected(item);
    }


    /**
     * Only expandable playlists react. A manager status of EXPANDED triggers a new expansion, and
     * SAVED reloads the file with the 24-hour age. Any other status leaves things as they are.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            ActivityTracker.onActivityRestart();
            PlaylistStatus status = Audio250228_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not consulted. The permission is read again with canWriteSettings, and the
        // pending sound is continued only if both pending values are set.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                    requestSoundSet(pendingPermissionType, pendingPermissionIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Request codes 1 to 3 come from requestSoundSet and map to ringtone, notification and alarm.
     * An empty grantResults array means the request was cancelled, and nothing is set.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending pair is cleared after every result, including codes passed to the
        // superclass.
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }


    /**
     * Before API 23 (M) there is no separate write-settings permission, so the check always
     * passes.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }


    /**
     * Stores the pending pair, then offers the system screen. The positive button opens it with
     * request code 50. Any other choice or a cancel clears the pending pair.
     */
    private void requestWriteSettings(final int type, final int pos) {
        pendingPermissionType = type;
        pendingPermissionIndex = pos;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI sends the settings screen straight to this app's
                                // entry.
                                permIntent.setData(Uri.parse("package:ixlatia.ncsmusic.ncsmusicplayer"));
                                startActivityForResult(permIntent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                }
        );
    }

    
    /**
     * Phone type NONE means no radio. If there is no TelephonyManager, the method answers true.
     */
    private boolean hasPhoneRadio() {
        boolean hasPhone;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            hasPhone = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            hasPhone = true;
        }
        return hasPhone;
    }


    /**
     * Negative positions are ignored. For example, a cache broadcast whose URI is not in the
     * playlist gives indexOfUri -1.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position >= 0) {
            playTrackAt(position);
        }
    }


    /**
     * Every entry uses the row position as its item id and the action as its group id, so
     * onContextItemSelected can decode both. Nothing is added for an invalid index.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled) {
                // The ringtone entry also needs a phone radio, so devices without one never offer
                // it.
                if (hasPhoneRadio()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }


    /**
     * If the menu is not built yet, the request is kept in progressWhenReady and
     * onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }


    /**
     * Always clears the pending request, even when no menu item exists to collapse.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }


    /**
     * Merges a newly loaded playlist with the playlist held by the audio service and hands it
     * to the service.
     */
    private void mergeServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist oldList = audioService.getPlaylist();
            if (oldList != null) {
                Playlist.reset();
                // If the service already holds the activity's own playlist instance, index
                // matching is skipped and only the player state is copied.
                if (!oldList.isSameInstance(playlist)) {
                    // A service playlist with different content is left alone, and the method
                    // returns before handing anything over.
                    if (!oldList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The old index is kept if it still points at the service's current item.
                    // Otherwise the item is found in the new list, first by item and then by URI.
                    // For example, an item moved from row 3 to row 5 gives index 5.
                    int index = oldList.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.areSame(oldList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem curItem = audioService.getCurrentItem();
                        if (curItem != null) {
                            index = newPlaylist.indexOf(curItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(curItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }


    private boolean isCachedFileOnDisk(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }


    /**
     * Applies the manager's broadcasts: a loaded or expanded playlist replaces the activity's
     * playlist, a not-loaded answer starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService = true;
            String action = intent.getAction();
            if ("ixlatia.ncsmusic.ncsmusicplayer.Audio250228.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is false when no service is bound, or when the service holds a
                // playlist other than this one. For example, if it is playing another screen's
                // list, that list is not replaced.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                // Modes from preferences override those stored in the loaded file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio250228_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Combine playlist JSON file with any playlist data in service
                    mergeServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The merged playlist is written back at once, so the saved file reflects the
                    // current index and state.
                    savePlaylist();
                    if (updateService) {
                        // Handle playlist update in service
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // If the service holds this playlist and is paused, the time label starts
                    // blinking as it does after a reconnect.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("ixlatia.ncsmusic.ncsmusicplayer.Audio250228.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is built again from the resource arrays.
                expandPlaylist();
            } else if ("ixlatia.ncsmusic.ncsmusicplayer.Audio250228.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, except there is no save here, because the
                // expand intent asked the manager to save. The spinner stops even if no playlist
                // came back.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio250228_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Combine playlist JSON file with any playlist data in service
                    mergeServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        // Handle playlist update in service
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"ixlatia.ncsmusic.ncsmusicplayer.Audio250228.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "ixlatia.ncsmusic.ncsmusicplayer.Audio250228.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A download asked for with autoplay plays its track once it is in the cache.
            if (playlist != null && intent.getBooleanExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.AUTOPLAY", false)) {
                // A URI missing from the playlist gives -1, which onTrackSelected ignores.
                onTrackSelected(playlist.indexOfUri(intent.getStringExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.FROM_URI")));
            }
            // Every cache broadcast triggers a full reconciliation of the cache marks.
            runCacheTask();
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
     * Updates the controls for player broadcasts. Broadcasts are ignored entirely unless the
     * service holds this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playingHere = isPlayingThisPlaylist();
            if (playingHere) {
                if ("ixlatia.ncsmusic.ncsmusicplayer.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.STATE");
                    switch (AudioService.PlayerState.valueOf(stateString)) {
                        // Stopped resets the seek bar and time, shows play and stops blinking. The
                        // title is blanked unless it already reads no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updateControlsVisibility(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Playing sets up the seek bar and timer again, shows pause and keeps the
                        // time label steady.
                        case Playing:
                            updateSeekBar();
                            updateControlsVisibility(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Preparing shows the new title and resets progress to 0 while the track
                        // loads.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updateControlsVisibility(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // Paused shows play and starts the blinker on the time label.
                        case Paused:
                            updateControlsVisibility(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // After any state change the rows redraw and the cache marks are reconciled,
                    // so playing and paused badges follow the player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    runCacheTask();
                } else if ("ixlatia.ncsmusic.ncsmusicplayer.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position broadcasts are applied only while the seek bar is set; it is null
                    // between onStop and the next updateSeekBar.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("ixlatia.ncsmusic.ncsmusicplayer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text shows no_track. A text that arrives while stopped
                    // becomes "" unless the status already reads no_track, in which case the new
                    // text is shown.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                    setTrackTitle(nowPlaying);
                } else if ("ixlatia.ncsmusic.ncsmusicplayer.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("ixlatia.ncsmusic.ncsmusicplayer.broadcast.ERROR".equals(action)) {
                    // The error message replaces the title line; a broadcast without a message
                    // changes nothing.
                    String message = intent.getStringExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    

    /**
     * Gives the label used in toasts. Any type other than the three RingtoneManager constants
     * throws IllegalArgumentException, so setAsSound callers must pass one of them.
     */
    private String getSoundTypeLabel(int type) {
        String typeLabel;

        if (type == RingtoneManager.TYPE_RINGTONE) {
            typeLabel = getString(R.string.ringtone);
        } else if (type == RingtoneManager.TYPE_NOTIFICATION) {
            typeLabel = getString(R.string.notification_sound);
        } else if (type == RingtoneManager.TYPE_ALARM) {
            typeLabel = getString(R.string.alarm_sound);
        } else {
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeLabel;
    }


    /**
     * Runs a pass over the playlist in the background that brings cache entries in line with the
     * files on disk and with the player state. The activity field must be set before execute. The
     * result is a Boolean that says whether any entry changed, which decides if the list redraws.
     */
    final class CacheStatusTask extends AsyncTask {

        Audio250228 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean contentChanged = false;

            // Without both a playlist and the cache service, the pass reports no change.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean storageAvailable = CachePolicy.isStorageAvailable();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays another playlist, AudioItem.empty() stands in as the
                    // current track, so no row here counts as playing.
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack;
                    if (samePlaylist) {
                        currentTrack = activity.audioService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }
                    int max = activity.playlist.size();
                    // The loop stops early once cancelled, for example when runCacheTask has
                    // started a newer pass.
                    for (int index = 0; index < max && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String filePath = item.uri;
                            boolean sameTrack = item.isSameTrack(currentTrack);
                            if (activity.cacheService.hasItem(filePath)) {
                                // Clear the downloaded flag when the file is not kept on the device
                                CacheItem cacheItem = activity.cacheService.getItem(filePath);
                                // The flag survives only when storage is available and the cached
                                // file exists on disk.
                                if (cacheItem.downloaded && !(storageAvailable && activity.isCachedFileOnDisk(filePath))) {
                                    activity.cacheService.setDownloaded(filePath, false);
                                    contentChanged = true;
                                }
                                CacheItem.CacheState existingState = cacheItem.state;
                                // With auto-download on, entries still QUEUED are sent to
                                // download again, without autoplay, if they are downloadable and
                                // not live.
                                if (autoDownload && existingState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if (existingState == CacheItem.CacheState.PLAYING || existingState == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !sameTrack) {
                                        activity.cacheService.setStatus(filePath, CacheItem.CacheState.STOPPED);
                                        contentChanged = true;
                                    }
                                }
                            }
                            // The current track is then marked STREAMING or PLAYING while playing,
                            // or PAUSED when paused. Each of these writes sets contentChanged, so
                            // the list always redraws while a track of this playlist is active.
                            if (samePlaylist && sameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(filePath, CacheItem.CacheState.STREAMING);
                                        contentChanged = true;
                                    } else {
                                        activity.cacheService.setStatus(filePath, CacheItem.CacheState.PLAYING);
                                        contentChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(filePath, CacheItem.CacheState.PAUSED);
                                    contentChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no player bound, only the downloaded flags are checked against storage
                    // and disk.
                    int max = activity.playlist.size();
                    for (int index = 0; index < max && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String filePath = item.uri;
                            // Clear the downloaded flag when the file is not kept on the device
                            if (activity.cacheService.hasItem(filePath)
                                    && activity.cacheService.getItem(filePath).downloaded
                                    && !(storageAvailable && activity.isCachedFileOnDisk(filePath))) {
                                activity.cacheService.setDownloaded(filePath, false);
                                contentChanged = true;
                            }
                        }
                    }
                }

            }
            return contentChanged;
        }


        @Override
        protected final void onPostExecute(Object result) {
            Boolean contentChanged = (Boolean) result;
            if (!isCancelled() && contentChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }


        /**
         * Empty override; a cancelled pass makes no UI changes.
         */
        @Override
        protected final void onCancelled() {
        }

    }


    /** Brings the cache's marks up to date with the playlist and the player in the background. */
    private void runCacheTask() {
        // cancel(true) also interrupts the old pass, and its onPostExecute is skipped because of
        // the isCancelled check.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
        }
        cacheStatusTask = new CacheStatusTask();
        cacheStatusTask.activity = this;
        cacheStatusTask.execute();
    }


    /**
     * True only when both a service and a playlist exist and the service's playlist isSameAs this
     * one. Controls and broadcasts follow the service only in that case.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }


    /**
     * Builds text for sharing. Title "Intro" with artist "Ann" and album "Live" gives "Intro (Ann,
     * Live)"; with only the album it gives "Intro (Live)". A web URI is appended after a space.
     * With no title, the URI alone is used, or an empty string. A non-empty result is wrapped in
     * the listening_to string.
     */
    private String buildNowPlayingText(final AudioItem trackItem) {
        // With both artist and album present, the year goes last. For example, title, artist,
        // album and year give "title (artist, album, year)", and a year alone gives "title
        // (year)".
        String nowPlayingText = "";
        String trackTitle = "";
        if (trackItem != null) {
            trackTitle = trackItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist;
                String album;
                String year;
                boolean haveArtist = false;
                boolean haveAlbum = false;
                boolean haveYear = false;
                artist = trackItem.artist;
                if (artist != null && artist.length() > 0) {
                    haveArtist = true;
                }
                album = trackItem.album;
                if (album != null && album.length() > 0) {
                    haveAlbum = true;
                }
                year = trackItem.year;
                if (year != null && year.length() > 0) {
                    haveYear = true;
                }
                if (haveArtist || haveAlbum || haveYear) {
                    trackTitle += " (";
                    if (haveArtist) {
                        trackTitle += artist;
                        if (haveAlbum) {
                            trackTitle += ", " + album;
                        }
                        if (haveYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (haveAlbum) {
                        trackTitle += album;
                        if (haveYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (haveYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                if (trackItem.hasShareableUri()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += trackItem.uri;
                }

            } else {
                // Without a title, the URI is used as it is, or "" if it is also missing. An empty
                // result stays unwrapped, and callers use that to choose their fallback label.
                trackTitle = trackItem.uri;
                if (trackTitle == null || trackTitle.length() <= 0) {
                    trackTitle = "";
                }
            }
        }
        nowPlayingText = trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : trackTitle;
        return nowPlayingText;
    }

    
    /**
     * Called by the lookup listeners when a result arrives. Task state is cleared at once. The
     * dialog changes are posted to the UI thread: the progress dialog is removed, the fields are
     * rebuilt and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        trackInfoTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    // LoadResult.empty() is compared by identity. It gives only the item's title,
                    // while a real result adds the song line and the stream details.
                    if (result != null && result != LoadResult.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            // The song title goes under the item title after a blank line. For
                            // example, item "Radio" and song "Tune" give "Radio", an empty line,
                            // then "Tune".
                            trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = "";
                        // The stream section lists online or offline (a non-zero status means
                        // online), then current and unique listeners, peak listeners, max
                        // listeners and bitrate, one per line.
                        trackInfoShoutcast += (result.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast += newLine + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        trackInfoShoutcast += newLine + getString(R.string.metadata_peak_listeners, result.peakListeners);
                        trackInfoShoutcast += newLine + getString(R.string.metadata_max_listeners, result.maxListeners);
                        trackInfoShoutcast += newLine + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always set to "", so onPrepareDialog hides those
                    // sections. The description comes from the item and the scroll starts at the
                    // top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }


    /**
     * True only for a non-null URI that differs from lastBadHtml. For example, lastBadHtml null
     * and uri "u" give true, and a null uri gives false.
     */
    private boolean isNewBadHtml(String uri) {
        boolean newBadHtml = false;

        if (uri != null && !uri.equals(lastBadHtml)) {
            newBadHtml = true;
        }

        return newBadHtml;
    }


    /**
     * Show a toast message, reusing the previous toast.
     *
     * @param message    The message to show.
     */
    private void showToast(String message) {
        // Null or empty messages are ignored. The single toast is created once with "" and then
        // only has its text replaced.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio250228.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }


    private void setCurrentTime(String newTime) {
        // The view is looked up lazily; setting the text is skipped silently if the layout has no
        // time_current.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(newTime);
        }
    }


    private void setTotalTime(String newTime) {
        // Same lazy lookup as setCurrentTime, for the total-time label.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(newTime);
        }
    }


    private void setTrackTitle(String newTitle) {
        // statusText is stored even when the view is missing, so onSaveInstanceState and the
        // Stopped checks see the latest title.
        statusText = newTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newTitle);
        }
    }


    /**
     * Uses the current playlist to populate the adapter
     */
    private void refreshList() {
        if (recyclerView != null) {
            // The adapter is created once with this activity as selection and context-menu
            // listener. Later calls only swap its playlist.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio250228));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // Restores the scroll from "listIndex", which savePlaylistState writes. Without a
                // saved value the list starts at row 0.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // The pending autoplay starts track 0 only when the service is stopped, or paused on a
            // different playlist. Either way the flag is then consumed.
            if (pendingAutoPlay && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                pendingAutoPlay = false;
            }
        }
    }


    /**
     * Play selected track.
     * @param trackIndex The track index.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            // The current index is set before the adapter lookup, so the service gets a playlist
            // already pointing at the chosen row.
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }
        // Needs both a row item and a bound service. The service is given this playlist, and the
        // play intent carries the track index.
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the title view lets the next updateSeekBar take the new track's title from
            // the service.
            trackTitleView = null;
            // If not bound yet, the play intent is also used to bind. The seek bar then updates in
            // onServiceConnected instead of here.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }


    /**
     * Sets selected item as sound of specified type.
     *
     * @param listIndex Position of the item in the playlist.
     * @param type Type of sound. One of: RingtoneManager.TYPE_RINGTONE,
     *             RingtoneManager.TYPE_NOTIFICATION, or
     *             RingtoneManager.TYPE_ALARM.
     */
    private void setAsSound(int listIndex, int type) {
        // Checks in order: external storage mounted, playlist present, valid row, item not a live
        // stream, and a phone radio for ringtones. Each failed check shows its own toast instead
        // of starting SetRingtoneService.
        final boolean externalStorageAvailable;

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            externalStorageAvailable = true;
        } else {
            externalStorageAvailable = false;
        }
        if (externalStorageAvailable) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(listIndex)) {
                    audioItem = playlist.getItem(listIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (hasPhoneRadio() || type != RingtoneManager.TYPE_RINGTONE) {
                        // The service receives the item, the playlist folder and the
                        // RingtoneManager type. Its answers arrive as RINGTONE_SET or ERROR
                        // broadcasts.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }


    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play sends the playlist's current index, or 0 when there is no playlist, after
            // handing the playlist to the service.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.TRACK_INDEX", index);
                    intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                AudioService player = audioService;
                if (player != null) {
                    Intent intent = new Intent(player.getPauseAction(), null, this, player.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Prev and next go through the service only when it holds this playlist. Otherwise
                // they just move this playlist's current index and redraw the rows.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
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


    private void savePlaylistState() {
        if (layoutManager != null) {
            // Saves the first fully visible row, or 0 when none is fully visible. refreshList
            // scrolls back to it later.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor prefsEditor = preferences.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", position);
                    if (playlist != null) {
                        // With a playlist, the player state name and current index are saved too.
                        // commit writes synchronously before returning.
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }


    private Playlist.ShuffleMode getShuffleMode() {
        // The stored name is parsed with valueOf and defaults to SEQUENTIAL. The fallbacks below
        // are used only when no preferences object is returned.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences("ixlatia.ncsmusic.ncsmusicplayer.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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


    private Playlist.RepeatMode getRepeatMode() {
        // Same lookup as getShuffleMode, reading REPEAT_MODE with a default of OFF.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("ixlatia.ncsmusic.ncsmusicplayer.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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


    private void setRepeatMode(Playlist.RepeatMode newMode, String followup) {
        // The new mode is applied to the service, the playlist, the indicator and preferences, in
        // that order, and a toast follows when text is given.
        AudioService player = audioService;
        if (player != null) {
            player.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);
        SharedPreferences preferences = getSharedPreferences("ixlatia.ncsmusic.ncsmusicplayer.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", newMode.name());
                prefsEditor.commit();
            }
        }
        if (followup != null && followup.length() > 0) {
            showToast(followup);
        }
    }


    private void setShuffleMode(Playlist.ShuffleMode newMode, String followup) {
        // The activity's playlist is reshuffled each time SHUFFLE is chosen.
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service playlist is shuffled only if its order differs from the activity's,
                // and always when the activity has no playlist, so the same list is not shuffled
                // twice.
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(newMode);
        SharedPreferences preferences = getSharedPreferences("ixlatia.ncsmusic.ncsmusicplayer.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", newMode.name());
                prefsEditor.commit();
            }
        }
        if (followup != null && followup.length() > 0) {
            showToast(followup);
        }
    }


    private void updateRepeatIndicator(Playlist.RepeatMode newMode) {
        // OFF shows the plain repeat icon in the inactive colour, ONE_TRACK shows the repeat-one
        // icon, and ALL_TRACKS shows the plain icon in the active colour.
        ImageView repeatIndicatorImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorImage != null) {
            switch (newMode) {
                default:
                case OFF:
                    repeatIndicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicatorImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorImage.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicatorImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    private void updateShuffleIndicator(Playlist.ShuffleMode newMode) {
        // SEQUENTIAL resets the icon and dims it. SHUFFLE only recolours it, keeping the current
        // drawable.
        ImageButton shuffleIndicatorImage = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorImage != null) {
            switch (newMode) {
                default:
                case SEQUENTIAL:
                    shuffleIndicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicatorImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicatorImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    protected void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes
        // PlaylistManagerReceiver expand the playlist from resources.
        Intent intent = new Intent("ixlatia.ncsmusic.ncsmusicplayer.Audio250228.PlaylistManager.action.LOAD", null,
                this, Audio250228_PlaylistManager.class);
        intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.FILENAME", "Audio250228_playlist.json");
        intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }


    /**
     * Each tick flips the current-time label between visible and invisible. It is started when the
     * player is paused and stopped on other states and in onStop, which also make the label
     * visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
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


    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Both services answer with a CacheBinder, whose serviceRef gives the service object.
            audioService = (AudioService) ((CacheBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist oldPlaylist = audioService.getPlaylist();
                // An empty service receives this playlist. A service holding the same list keeps
                // its instance, and the activity adopts that instance so both share one current
                // index and state. Any other service playlist is left alone.
                if (oldPlaylist == null || oldPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(oldPlaylist)) {
                    playlist = oldPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    // Update playlist on screen
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(oldPlaylist);
                    }
                }
                // A pending autoplay waits for this connection and then starts track 0.
                if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }


        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }

    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Loads this screen's cache file before the first pass, so the pass sees stored
            // entries.
            cacheService = (AudioCacheService) ((CacheBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.loadCache("Audio250228_cache.dat");
            runCacheTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheService itself stays set, so direct calls still reach it after a disconnect.
            cacheBound = false;
            cacheHandle = null;
        }
    };

    /**
     * Updates the bar and label from the service's position, then schedules itself 1000 ms later
     * while playing. It stops when playback stops or when onStop nulls the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

}
