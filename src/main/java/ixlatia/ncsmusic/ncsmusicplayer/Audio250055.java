/*
 * Drives an audio playlist screen: it builds or loads a list of tracks described by resource
 * arrays, shows them in a RecyclerView, and turns taps on the transport buttons, rows and row
 * menus into start intents for a bound audio service. Loading, expanding and saving the playlist
 * happen in a separate manager service. Its results come back as broadcasts, and
 * PlaylistManagerReceiver uses them to swap in the new playlist and pass it to the player. Player,
 * cache and ringtone events also arrive as broadcasts, through receivers that are registered in
 * onStart and removed in onStop alongside the player and cache bindings. Shuffle and repeat modes
 * are stored in a shared preferences file and copied onto both the local playlist and the
 * service's copy. Setting a track as a ringtone, notification or alarm sound first goes through
 * the write-settings and storage permission flows, with the request held in pendingPermissionType
 * and pendingTrackIndex across each round trip.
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
 * The activity is its own click listener for the transport buttons and indicators. The playlist
 * adapter is built with this activity as both its row-tap and row-menu listener, so row taps come
 * back through onTrackSelected and context menus through onCreateTrackContextMenu.
 */
public class Audio250055 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextMenuListener {

    private static boolean sFirstRun = true;

    /**
     * One checker is shared by every instance of the screen, and isParentReachable queries it with
     * the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set in onCreateOptionsMenu only when the refresh action is kept, and null otherwise.
     * startRefreshAnimation and stopRefreshAnimation act on it only when it is present.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh animation was requested while no menu item existed yet.
     * onCreateOptionsMenu replays it, and it is saved with instance state so a rotation during
     * expansion keeps the spinner going.
     */
    private boolean progressSpinning;
    /**
     * Decides whether the refresh action survives in onCreateOptionsMenu. onCreate sets it
     * whenever the playlist is expandable, and it is saved and restored with instance state.
     */
    private boolean needsRefreshAction;
    /**
     * True from the moment showTrackInfo posts dialog 2 until the dialog's OK button or a cancel
     * clears it. It is saved with instance state, and in onCreate it forces a playlist reload with
     * a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * The track whose details are being fetched. Group 6 of the context menu sets it before
     * showing dialog 3, and onPrepareDialog starts the lookup from it. It is saved as a
     * parcelable, so a recreated activity sees it and reloads the playlist with max age 0.
     */
    AudioItem pendingTrackItem;
    /**
     * The lookup task now running for dialog 3. It is cancelled when the progress dialog is
     * cancelled or the activity is destroyed, and showTrackInfo sets it back to null once a result
     * arrives.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * isNewLastBadHtml compares this against a live stream's uri. When they are equal,
     * onPrepareDialog skips the network lookup and shows empty stream info straight away. The
     * field is volatile, so a write made on any thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Inflated once, by onCreateDialog for id 2. onPrepareDialog fills it on each show, and
     * onSaveInstanceState reads the scroll position of its description from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info description. It is saved on rotation and applied
     * again after layout in onPrepareDialog, and showTrackInfo resets it to 0 so new info opens at
     * the top.
     */
    int trackInfoScrollY;
    /**
     * The track-info strings are written by showTrackInfo, saved and restored with instance state,
     * and shown by onPrepareDialog. For each of them, a null or empty value hides the matching
     * heading, rule and text view.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Holds the multi-line stream status block (online state, listeners, bitrate) built for live
     * streams. It is empty for items with no lookup result.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Assigned in onCreate. Several handlers call getAdapter on it directly, so they depend on
     * onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * When true, the next refreshPlaylistView or player connection starts track 0 and clears the
     * flag. onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * Whether the track arrays need expanding by the playlist manager. It chooses between the
     * manager's load path and a direct build in onCreate, and it gates saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;

    /**
     * The playlist this screen shows. It is replaced by the service's own instance when the two
     * match on connection, and by the manager's result on load or expand broadcasts.
     */
    private Playlist playlist;
    private CacheSession cacheSession;

    /**
     * Set by cacheConnection. The download and delete context actions fall back to start intents
     * while it is null.
     */
    private AudioCacheService cacheService;
    /**
     * Guards against binding to the cache service twice in onStart and against unbinding it twice
     * in onStop.
     */
    private boolean cacheBound;

    private AudioService audioService;
    /**
     * True only between onServiceConnected and the next onStop or disconnect.
     */
    private boolean serviceBound = false;
    /**
     * Marks a bind that has been requested but not yet connected. onStart then skips a second
     * bind, and onStop still unbinds the pending connection.
     */
    private boolean serviceStarting = false;

    /**
     * Each receiver field is non-null only between onStart and onStop. The null checks in onStart
     * stop a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Fetched again on every updateSeekBar call and cleared in onStop. The broadcast and progress
     * handlers skip their seek bar updates while it is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Looked up lazily. playTrackAt and onStop null it, and because updateSeekBar only refreshes
     * the title when it is null, doing so forces the now-playing text to be read again.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The value -1 means no request is pending. The values 1, 2 and 3 stand for ringtone,
     * notification and alarm, and the same number is passed as the permission request code.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Reloaded from the stored default play mode on every onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * The last text passed to setTrackTitle, kept even when the view is missing. It is saved with
     * instance state, and the Stopped handling compares it against the no_track string.
     */
    private String statusText;

    /**
     * At most one refresh is kept. runCacheTask cancels the previous task before starting another,
     * and onStop cancels it and clears the field.
     */
    private CacheRefreshTask cacheRefreshTask;
    /**
     * A single Toast is reused, so a new message replaces the text on screen instead of queueing
     * behind the previous one.
     */
    private Toast toast = null;

    /**
     * primaryTint colours the active controls and secondaryTint colours the inactive indicators.
     * Both hold these defaults until applyToolbarTint computes them from the toolbar theme or
     * swatch.
     */
    private int primaryTint = 0xdfffffff;
    private int secondaryTint = 0xdfffffff;

    /**
     * The show flags decide which entries onCreateTrackContextMenu adds. The matching cases in
     * onContextItemSelected also check them, and when a flag is off they return true without doing
     * anything.
     */
    private boolean showRingtoneAction = true;
    private boolean showNotificationAction = true;
    private boolean showAlarmAction = true;
    private boolean showShareAction = true;
    private boolean showShareMenuItem = true;
    /**
     * Stays -1 until onCreate resolves the default label id. It names the source in share text
     * when no track description is available.
     */
    int sourceNameResId = -1;
    private int displayRotation = -1;

    /**
     * The last valid swatch colour from onToolbarSwatchReady, used as the background of the
     * inflated music controls.
     */
    private int swatchColor;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stores the request, then checks the storage permission. If it is already granted, the sound
     * is set at once. Otherwise the system is asked for it, with an explanation dialog shown first
     * when the system says one is warranted. The answer arrives in onRequestPermissionsResult
     * under the same type code.
     */
    private void ensureStorageThenSetSound(final int type, int trackIndex) {
        // Stored before any dialog, because the dialog's listener reads pendingPermissionType as
        // the request code rather than the captured parameter.
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Ask the system to ask the user.
                                ActivityCompat.requestPermissions(Audio250055.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            // A negative button, or any other button code, drops the pending
                            // request.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                // The cancel listener covers back presses and outside touches, which close the
                // dialog without calling the click listener. Without it the request would stay
                // pending.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // This path reads pendingTrackIndex, which was set from trackIndex just above. A type
            // other than 1, 2 or 3 sets nothing but still clears the pending request.
            if (type == 1) {
                setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            } else if (type == 2) {
                setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            } else if (type == 3) {
                setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAge milliseconds.
     * The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to
     * expandPlaylist.
     */
    private void loadPlaylistIfStale(long maxAge) {
        // The action and extra strings must match those the manager handles and the filter
        // registered in onStart.
        Intent intent = new Intent("ixlatia.ncsmusic.ncsmusicplayer.Audio250055.PlaylistManager.action.LOAD", null, this,
                Audio250055_PlaylistManager.class);
        intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.FILENAME", "Audio250055_playlist.json");
        intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Takes a lookup result, or LoadResult.empty(), for one item and swaps the progress dialog for
     * the info dialog. The UI work is posted to the handler so it runs on the main thread,
     * whichever thread calls this method.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        // Cleared at once, so a later cancel of dialog 3 finds no loader and a saved state holds
        // no pending lookup.
        trackInfoLoader = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String ls = System.getProperty("line.separator");
                    // A null result, or the LoadResult.empty() value, shows only the item title
                    // and leaves the stream block empty, so onPrepareDialog hides that section.
                    if (result == null || result == LoadResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // A title of "Radio X" with a song title of "Tune" produces "Radio X",
                        // then a blank line, then "Tune", since ls is added twice.
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + ls + ls + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status selects the online string. The block then holds five
                        // lines: status, current and unique listeners, peak, max, and bitrate.
                        trackInfoShoutcast =
                                (result.status != 0 ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) + ls +
                                        getString(R.string.metadata_current_listeners,
                                                result.currentListeners, result.uniqueListeners) + ls +
                                        getString(R.string.metadata_peak_listeners, result.peakListeners) + ls +
                                        getString(R.string.metadata_max_listeners, result.maxListeners) + ls +
                                        getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    // These three are always blank here, so the artist, album and year sections
                    // are hidden whenever info comes through this method.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any other mode set the shuffle icon with the dimmed tint. SHUFFLE only
     * recolours the button with the primary tint and keeps the drawable it already has.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }

        }
    }

    /**
     * The local playlist is reshuffled first. The service's copy is shuffled again only when its
     * order differs from the local one, and then independently.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Switching to SEQUENTIAL only changes the mode field, and the current order of either
        // playlist is kept.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Without a local playlist the service's copy counts as different, so it is
                // shuffled.
                boolean playlistsAreTheSame = playlist != null ? servicePlaylist.hasSameOrder(playlist) : false;
                if (!playlistsAreTheSame) {
                    servicePlaylist.shuffle();
                }
            }
        }
        // The mode is stored under PLAYLIST_MODE in the same file loadShuffleMode reads, so the
        // shuffle button, the menu checkmarks and later builds all follow it. commit writes
        // synchronously.
        updateShuffleIndicator(shuffleMode);
        SharedPreferences appPreferences = getSharedPreferences("ixlatia.ncsmusic.ncsmusicplayer.AudioActivity", MODE_PRIVATE);
        if (appPreferences != null) {
            SharedPreferences.Editor editor = appPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // The menu items pass null so the change happens silently, while the indicator button
        // passes a confirmation string.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and unknown modes use the plain repeat icon with the dimmed tint. ALL_TRACKS uses the
     * same icon in the primary tint, and ONE_TRACK switches to the repeat-one icon in the primary
     * tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeAttrs.resolveColor(this, (R.attr.colorPrimary)));
                    repeatIndicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }

        }
    }

    /**
     * Pushes the mode to the service and to the local playlist, recolours the indicator, and
     * stores the mode name under REPEAT_MODE so loadRepeatMode returns it next time.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences appPreferences = getSharedPreferences(
                "ixlatia.ncsmusic.ncsmusicplayer.AudioActivity", MODE_PRIVATE);
        if (appPreferences != null) {
            SharedPreferences.Editor editor = appPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. The cancel
     * listener covers closing the dialog without pressing a button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is shown. Pause appears only when playback is running and the
     * service is playing this screen's playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Only update buttons if current playlist is playing
        playing = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null html that differs from lastBadHtml. While lastBadHtml is null, any
     * non-null uri counts as new.
     */
    private boolean isNewLastBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Stores the request and asks the user, through a confirm dialog, to open the system screen
     * that grants this package permission to change system settings. That screen returns to
     * onActivityResult with request code 50, which continues with the storage step.
     */
    private void requestWriteSettingsThenSetSound(final int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data uri names this package, so the settings screen opens on this
                        // app's own entry.
                        Uri uri = Uri.parse("package:ixlatia.ncsmusic.ncsmusicplayer");
                        intent.setData(uri);
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                clickHandler,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Empty or null messages are ignored. Otherwise the shared Toast gets the new text and is
     * shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A toolbarPrimaryColor of -1 means the toolbar theme's text colour is used. secondaryTint is
     * a dimmed form of primaryTint from the same theme, or equal to it when no toolbar theme is
     * set. Every control on the bar is then recoloured.
     */
    private void applyToolbarTint(int toolbarPrimaryColor) {
        // When the toolbar theme id resolves to 0, primaryTint keeps its previous value.
        if (toolbarPrimaryColor == -1) {
            int themeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryTint = ThemeAttrs.getTextColor(ThemeAttrs.themeFor(this, themeId));
            }
        } else {
            primaryTint = toolbarPrimaryColor;
        }
        secondaryTint = primaryTint;
        int themeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryTint = ThemeAttrs.getDimmedColor(ThemeAttrs.themeFor(this, themeId), primaryTint);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }

        ImageView previousImage = (ImageView) findViewById(R.id.prev);
        if (previousImage != null) {
            previousImage.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        // Both indicators get the dimmed tint here whatever their mode. updateShuffleIndicator and
        // updateRepeatIndicator restore the active colour when they run afterwards.
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryTint);
        }
    }

    /**
     * Runs its checks in order: external storage mounted, a playlist present, a valid index, not a
     * live stream, and telephony present when the type is RINGTONE. Each failed check shows a long
     * toast. If all pass, the item, the playlist folder and the type go to SetRingtoneService,
     * whose outcome is broadcast to SetRingtoneReceiver.
     */
    private void setRingtoneFromTrack(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSetTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSetTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Moves the local playlist to trackIndex, looks the item up through the adapter, gives the
     * whole playlist to the service and sends a play intent with the index. Without a connected
     * service only the local index moves.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // startIndex is reset and autoplay turned off on every hand-over, and the track to
                // play travels in the intent's TRACK_INDEX extra.
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent startIntent = new Intent(
                        audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.TRACK_INDEX", trackIndex);
                startService(startIntent);
                // Clearing the cached view makes the next updateSeekBar reload the now-playing
                // title.
                trackTitleView = null;

                // If the player is not bound yet, a bind is requested, and serviceStarting keeps
                // onStart from binding a second time. onServiceConnected refreshes the seek bar
                // once the bind completes.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Title "Song" with artist "A" and album "B" gives "Song (A, B)"; remote items then get a
     * space and their uri. With no title the uri alone is used. A non-empty result is wrapped in
     * listening_to.
     */
    private String describeNowPlaying(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                description = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Missing parts are skipped without leaving empty commas. For example, artist "A"
                // with year "Y" and no album gives "Song (A, Y)", and year alone gives "Song (Y)".
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }
                // The uri is appended only for items that report a shareable uri. The title branch
                // always has text by this point, so the separating space is always added.
                if (item.hasShareableUri()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else {
                // With no title the uri is used whether or not it is shareable. With neither, the
                // description stays empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                } else {
                    description = "";
                }
            }
        }
        // An empty description is returned as it is, so callers check its length and fall back to
        // the source label.
        return description.length() > 0 ? getString(R.string.listening_to, description) : description;
    }

    /**
     * Maps the three RingtoneManager types to their display strings and throws
     * IllegalArgumentException for any other value.
     */
    private String getSetTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * statusText is set even when the view is missing, so the saved state still holds the latest
     * title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Builds an empty playlist with the stored shuffle and repeat modes and places it in the
     * manager's static slot. It then asks the manager to expand it from the four track arrays and
     * save it to the playlist file. The refresh spinner runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("ixlatia.ncsmusic.ncsmusicplayer.Audio250055.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio250055_PlaylistManager.class);
        Playlist.Builder expander = new Playlist.Builder(this);
        expander.name = "Audio250055/playlist_731021_450419_250055";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.activityClassName = getClass().getName();
        // The playlist travels through the manager's static slot rather than the intent. The
        // intent carries only resource ids, the file name and the save flag.
        Audio250055_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.FILES_RES_ID", R.array.Audio250055_track_files);
        intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio250055_track_titles);
        intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio250055_track_descriptions);
        intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio250055_track_types);
        intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.FILENAME", "Audio250055_playlist.json");
        intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, with this activity as both listeners, and otherwise gives
     * the existing adapter the new playlist. It then scrolls to the row stored by
     * savePlaylistState and handles a pending refresh.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio250055));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int pendingListIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(pendingListIndex);
                }
            }
            if (refreshPending && playlist != null && audioService != null) {
                boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Because && binds tighter than ||, a stopped service alone is enough, or a paused
                // service that holds a different playlist. A service that is playing is never
                // interrupted.
                if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * The stored name wins, with OFF's name as the default when the key is missing. An unknown
     * stored name makes valueOf throw IllegalArgumentException. The fallback chain runs only when
     * no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences appPreferences = getSharedPreferences(
                "ixlatia.ncsmusic.ncsmusicplayer.AudioActivity", MODE_PRIVATE);
        if (appPreferences != null) {
            String name = appPreferences.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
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
     * This mirrors loadRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences appPreferences = getSharedPreferences(
                "ixlatia.ncsmusic.ncsmusicplayer.AudioActivity", MODE_PRIVATE);
        if (appPreferences != null) {
            String name = appPreferences.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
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
     * Writes to the activity's own preferences, not the shared file that holds the modes. It
     * stores the first fully visible row (0 when none is, since the call then returns -1) and,
     * when a playlist exists, its player state name and current index.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences appPreferences = getPreferences(MODE_PRIVATE);
            if (appPreferences != null) {
                SharedPreferences.Editor editor = appPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /** Brings the cache's marks up to date with the playlist and the player in the background. */
    private void runCacheTask() {
        // The previous task is cancelled, so an older pass cannot report a change after a newer
        // one starts. onPostExecute checks isCancelled before touching the list.
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
        }
        cacheRefreshTask = new CacheRefreshTask();
        cacheRefreshTask.activity = this;
        cacheRefreshTask.execute();
    }

    /**
     * False whenever the service or the playlist is missing, which also keeps callers from using a
     * null service.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null ?
                playlist.isSameAs(audioService.getPlaylist()) : false;
    }

    /**
     * Before API 23 there is no runtime permission for writing system settings, so the answer is
     * always true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony present. Only an explicit PHONE_TYPE_NONE
     * returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * When the menu item does not exist yet, progressSpinning is set so onCreateOptionsMenu starts
     * the animation later. When the item exists, the flag is cleared because the animation is
     * already running.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressSpinning = false;
        } else {
            progressSpinning = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressSpinning = false;
    }

    /**
     * Looks up the seek bar again on every call. The bar is disabled unless the service is playing
     * this playlist. When the player is prepared, the bar gets the duration as its max, the
     * current position and both time labels, and a playing track starts the one-second loop in
     * progressUpdater. The listener is replaced on every call.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getPosition();
                    // A position of -1 means unknown, so the bar goes to 0 and the label shows
                    // 0:00. The same rule applies to the duration below.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    progress = audioService.getDuration();
                    if (progress != -1) {
                        setTotalTime(TimeFormatter.format(progress));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek. The setProgress calls from broadcasts and the
                        // update loop pass fromUser as false, so they never feed back into seekTo.
                        // The time label follows a drag even while another playlist plays.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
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
     * Publishes the current playlist through the manager's static slot, then sends SAVE with the
     * file name. The PLAYLIST_SAVED reply is ignored by the receiver.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("ixlatia.ncsmusic.ncsmusicplayer.Audio250055.PlaylistManager.action.SAVE",
                null, this, Audio250055_PlaylistManager.class);
        intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.FILENAME", "Audio250055_playlist.json");
        Audio250055_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands a freshly loaded playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // When the service already holds this very instance, only the player state is
                // copied below.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    // When the service is playing an unrelated playlist it keeps it. The early
                    // return skips both the index fix and the setPlaylist call.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // If the service's index does not point at its current item, that item is
                    // searched for in the new playlist, first as an item and then by uri. For
                    // example, a track now at row 5 instead of row 3 moves the new playlist's
                    // index to 5. The || keeps getItem from ever being called with -1.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // A result of -1 leaves the new playlist's own current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // Reached also when the service held no playlist. The new one is then assigned without
            // any index or state fix.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    public void onTrackSelected(int position) {
        // Negative positions are ignored. AudioCacheServiceReceiver passes indexOfUri, which
        // returns -1 for a uri that is not in the list.
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    /**
     * Each entry's group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6
     * info) and its item id holds the row position, and onContextItemSelected reads both back. The
     * info entry needs a non-null item, and the ringtone entry needs telephony.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneAction && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationAction) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmAction) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareAction) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio250055_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent counts as reachable only if the shared checker finds it for the "material"
        // key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 comes from the write-settings screen. resultCode is ignored and the permission
        // is checked directly. If it was granted and a request is still pending, the storage step
        // follows.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    ensureStorageThenSetSound(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                // Denial drops the request, so a later menu tap starts the flow from the
                // beginning.
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                // Play hands the whole playlist to the service and starts from its current index,
                // or from 0 without a playlist, with player type 0.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent startIntent = new Intent(
                                audioService.getPlayAction(), null, this, audioService.getClass());
                        startIntent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        startIntent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.PLAYER_TYPE", 0);
                        startService(startIntent);
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(
                                audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(
                                audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case R.id.prev:
                    // Previous and next go to the service only when it is playing this playlist.
                    // Otherwise they just move the local index and redraw the list, so the
                    // highlight changes without any playback.
                    if (isPlayingCurrentPlaylist()) {
                        Intent prevIntent = new Intent(
                                audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(prevIntent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent nextIntent = new Intent(
                                audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Two states: switch to the inverse of the current one
                    Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        applyShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Cycle through the three repeat options
                    Playlist.RepeatMode repeatMode = loadRepeatMode();
                    // Each tap moves one step through the cycle OFF, ONE_TRACK, ALL_TRACKS and
                    // back to OFF, with a confirmation toast.
                    switch (repeatMode) {
                        case OFF:
                            applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            applyRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Dispatches on the group id and uses the item id as the row index. An item id of -1, or an
     * unknown group, goes to the base class. Every handled group returns true, even when a flag or
     * a missing service means nothing happened.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;
        int index = item.getItemId();
        if (index != -1) {
            // Group ids are the ones used when the track context menus are built.
            switch (item.getGroupId()) {
                case 1:
                    if (!showRingtoneAction) {
                        // Just return true as if it handled the action.
                    } else if (canWriteSettings()) {
                        ensureStorageThenSetSound(1, index);
                    } else {
                        requestWriteSettingsThenSetSound(1, index);
                    }
                    result = true;
                    break;
                case 2:
                    if (!showNotificationAction) {
                        // Just return true as if it handled the action.
                    } else if (canWriteSettings()) {
                        ensureStorageThenSetSound(2, index);
                    } else {
                        requestWriteSettingsThenSetSound(2, index);
                    }
                    result = true;
                    break;
                case 3:
                    if (!showAlarmAction) {
                        // Just return true as if it handled the action.
                    } else if (canWriteSettings()) {
                        ensureStorageThenSetSound(3, index);
                    } else {
                        requestWriteSettingsThenSetSound(3, index);
                    }
                    result = true;
                    break;
                case 4:
                    if (!showShareAction) {
                        // Just return true as if it handled the action.
                    } else {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem playlistItem = playlist.getItem(index);
                            if (playlistItem != null) {
                                String nowPlaying = describeNowPlaying(playlistItem);
                                // An item with no title and no uri yields empty text, so the share
                                // falls back to "listening to" with the source label.
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to,
                                            NowPlayingLabels.getLabel(this, sourceNameResId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    result = true;
                    break;
                // Groups 14 and 15 both just play the row.
                case 14:
                    playTrackAt(index);
                    result = true;
                    break;
                case 15:
                    playTrackAt(index);
                    result = true;
                    break;
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing. Any other row is ignored silently.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean playlistsAreTheSame = playlist.isSameAs(audioService.getPlaylist());
                        boolean trackIsCurrent = playlistsAreTheSame && playlist.isCurrentIndex(index);
                        if (playlistsAreTheSame && trackIsCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(
                                    audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    result = true;
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean playlistsAreTheSame = playlist.isSameAs(audioService.getPlaylist());
                        boolean trackIsCurrent = playlistsAreTheSame && playlist.isCurrentIndex(index);
                        if (playlistsAreTheSame && trackIsCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(
                                    audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    result = true;
                    break;
                // Rewinding the current track seeks the player to 0 and clears its stored
                // progress. For any other row only the stored progress is cleared, and that needs
                // the cache service. The list is redrawn whenever progress was reset.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean mustSave = false;
                        boolean playlistsAreTheSame = playlist.isSameAs(audioService.getPlaylist());
                        boolean trackIsCurrent = playlistsAreTheSame && playlist.isCurrentIndex(index);
                        if (playlistsAreTheSame && trackIsCurrent) {
                            // Rewind the playing track and its cached position.
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                String uri = playlist.getUri(index);
                                cacheService.setProgress(uri, 0);
                            }
                            mustSave = true;
                        } else if (cacheService != null) {
                            String uri = playlist.getUri(index);
                            cacheService.setProgress(uri, 0);
                            mustSave = true;
                        }
                        if (mustSave) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    result = true;
                    break;
                // Groups 11 and 12 download a cacheable, non-live track, with autoplay on and off
                // respectively. With the cache service unbound, the same request goes out as a
                // DOWNLOAD start intent with the AUTOPLAY extra. AudioCacheServiceReceiver later
                // uses that extra to start playback.
                case 11:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null && trackItem.isCacheable()) {
                            if (!trackItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(trackItem.uri, false, true);
                                } else {
                                    Intent intent = new Intent(
                                            "ixlatia.ncsmusic.ncsmusicplayer.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.FROM_URI", trackItem.uri);
                                    intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    result = true;
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null && trackItem.isCacheable()) {
                            if (!trackItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(trackItem.uri, false, false);
                                } else {
                                    Intent intent = new Intent(
                                            "ixlatia.ncsmusic.ncsmusicplayer.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.FROM_URI", trackItem.uri);
                                    intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    result = true;
                    break;
                // Cancelling a download needs a bound cache service, and there is no intent
                // fallback.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            cacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    result = true;
                    break;
                // The item is stored before dialog 3 is shown, because onPrepareDialog reads
                // pendingTrackItem to choose and start the lookup.
                case 6:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            pendingTrackItem = trackItem;
                            showDialog(3);
                        }
                    }
                    result = true;
                    break;
                // Deleting a cached file falls back to a DELETE start intent while the cache
                // service is unbound.
                case 19:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(trackItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "ixlatia.ncsmusic.ncsmusicplayer.AudioCache.action.DELETE", null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.FROM_URI", trackItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Inflates the controls stub, wires the buttons and the list, and restores track-info and menu
     * state from the bundle. It then gets the playlist in one of three ways. An expandable
     * playlist is requested from the manager. A fixed one is built straight from the arrays. If
     * the manager is already busy, the flags are only recomputed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio250055_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // inflate returns the new view, and a null result hides the stub.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that its own size does not depend on adapter contents,
        // which allows it to skip relayouts.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (sourceNameResId == -1) {
            sourceNameResId = NowPlayingLabels.getDefaultId(this);
        }
        boolean isRestarting = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a lookup was interrupted, and the reload below then uses
            // a max age of 0.
            isRestarting = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        refreshPending = false;
        if (!Audio250055_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio250055_track_types, R.array.Audio250055_track_files);
            if (playlistExpandable) {
                needsRefreshAction = true;
                // The max age is 0 while track info is shown or being fetched, and 86400000 ms (24
                // hours) otherwise.
                loadPlaylistIfStale(showingTrackInfo || isRestarting ?
                        0L : 86400000L);
            } else {
                // A playlist that needs no expansion is built synchronously from the four arrays,
                // with no round trip to the manager.
                Playlist.Builder expander = new Playlist.Builder(this);
                expander.name = "Audio250055/playlist_731021_450419_250055";
                Playlist.Builder tracksExpander = expander.fromResources(
                        this,
                        R.array.Audio250055_track_files,
                        R.array.Audio250055_track_titles,
                        R.array.Audio250055_track_descriptions,
                        R.array.Audio250055_track_types);
                tracksExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                tracksExpander.shuffleMode = loadShuffleMode();
                tracksExpander.repeatMode = loadRepeatMode();
                tracksExpander.activityClassName = getClass().getName();
                playlist = tracksExpander.build();
                refreshPlaylistView();
            }
        } else {

            // After recreation the flags come from the bundle. Only a fresh start recomputes them,
            // and a running expansion gets its spinner back.
            if (savedInstanceState == null) {
                needsRefreshAction = playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio250055_track_types, R.array.Audio250055_track_files);
            }
            if (Audio250055_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }

        }
        // While this screen is in front, the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityTracker.setupContentAd(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // A value of -1 takes the tint from the toolbar theme until onToolbarSwatchReady supplies
        // a colour.
        applyToolbarTint(-1);
    }

    /**
     * Managed dialogs: each id is built here once, until removeDialog drops it, and
     * onPrepareDialog runs before every show. Id 2 is the track-info alert and id 3 the
     * indeterminate progress dialog. Because showTrackInfo removes dialog 3, each new request
     * rebuilds it and runs onPrepareDialog again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a later save does not
                                // reopen the dialog.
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
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog also cancels the lookup and drops the
                        // dialog, so the next request starts from scratch.
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is forced onto the toolbar with its icon when enabled, or removed. The
     * refresh item is kept only when needsRefreshAction is set, and a spinner requested earlier is
     * started on it here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareMenuItem) {
            MenuItem item = menu.findItem(R.id.share);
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
        if (needsRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The lookup is cancelled so it cannot post results to a destroyed activity. The player
        // binding was already released in onStop.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Items that return false here also go to the base class, since the result is ORed with
     * super's answer.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            case R.id.share:
                String nowPlaying = "";
                // The share text comes first from the service's now-playing text, with the
                // no_track placeholder skipped, followed by its shareable uri. Otherwise it comes
                // from the local current item. When both are empty, the source label is used.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = describeNowPlaying(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            NowPlayingLabels.getLabel(this, sourceNameResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                result = true;
                break;
            // The list position is saved first, so refreshPlaylistView can scroll back to it after
            // expansion.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                result = true;
                break;
            // The shuffle choices return false, so the base class also sees them.
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.repeat_mode_off:
                // The repeat choices need a playlist. Without one they fall through to the base
                // class.
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                result = true;
                break;
            default:
                result = false;
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving on every pause keeps the list position for refreshPlaylistView after any
        // recreation.
        savePlaylistState();
        retainingInstance = false;

    }

    /**
     * Id 2 fills the info view, where each section's heading, rule and text are shown only for
     * non-empty text. Id 3 starts the lookup that suits pendingTrackItem: a stream metadata query
     * for live streams, an asset read for packaged files, or a remote query by uri. Each lookup
     * task gets a listener built from this activity and the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                int visibility;

                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View header = trackInfoView.findViewById(R.id.artist_heading);
                View rule = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    visibility = View.VISIBLE;
                    if (header != null) {
                        header.setVisibility(visibility);
                    }
                    if (rule != null) {
                        rule.setVisibility(visibility);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(visibility);
                    }
                } else {
                    visibility = View.GONE;
                    if (header != null) {
                        header.setVisibility(visibility);
                    }
                    if (rule != null) {
                        rule.setVisibility(visibility);
                    }
                    if (textView != null) {
                        textView.setVisibility(visibility);
                    }
                }
                header = trackInfoView.findViewById(R.id.album_heading);
                rule = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    visibility = View.VISIBLE;
                    if (header != null) {
                        header.setVisibility(visibility);
                    }
                    if (rule != null) {
                        rule.setVisibility(visibility);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(visibility);
                    }
                } else {
                    visibility = View.GONE;
                    if (header != null) {
                        header.setVisibility(visibility);
                    }
                    if (rule != null) {
                        rule.setVisibility(visibility);
                    }
                    if (textView != null) {
                        textView.setVisibility(visibility);
                    }
                }
                header = trackInfoView.findViewById(R.id.year_heading);
                rule = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    visibility = View.VISIBLE;
                    if (header != null) {
                        header.setVisibility(visibility);
                    }
                    if (rule != null) {
                        rule.setVisibility(visibility);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(visibility);
                    }
                } else {
                    visibility = View.GONE;
                    if (header != null) {
                        header.setVisibility(visibility);
                    }
                    if (rule != null) {
                        rule.setVisibility(visibility);
                    }
                    if (textView != null) {
                        textView.setVisibility(visibility);
                    }
                }
                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                rule = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    visibility = View.VISIBLE;
                    if (header != null) {
                        header.setVisibility(visibility);
                    }
                    if (rule != null) {
                        rule.setVisibility(visibility);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(visibility);
                    }
                } else {
                    visibility = View.GONE;
                    if (header != null) {
                        header.setVisibility(visibility);
                    }
                    if (rule != null) {
                        rule.setVisibility(visibility);
                    }
                    if (textView != null) {
                        textView.setVisibility(visibility);
                    }
                }
                header = trackInfoView.findViewById(R.id.description_heading);
                rule = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    visibility = View.VISIBLE;
                    if (header != null) {
                        header.setVisibility(visibility);
                    }
                    if (rule != null) {
                        rule.setVisibility(visibility);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(visibility);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out, when the offset can be reached.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    visibility = View.GONE;
                    if (header != null) {
                        header.setVisibility(visibility);
                    }
                    if (rule != null) {
                        rule.setVisibility(visibility);
                    }
                    if (textView != null) {
                        textView.setVisibility(visibility);
                    }
                }
            }
        } else if (id == 3) {
            if (pendingTrackItem != null) {
                final AudioItem item = pendingTrackItem;
                if (item.type.isLiveStream()) {
                    // A live stream whose uri matches lastBadHtml skips the network and shows
                    // empty stream info.
                    if (!isNewLastBadHtml(item.uri)) {
                        showTrackInfo(item, LoadResult.empty());
                    } else {
                        pendingTrackItem = item;
                        Audio250055_MetadataLookupTaskListener listener = new Audio250055_MetadataLookupTaskListener(this, item);

                        // Ask the SHOUTcast server for the stream details.
                        MetadataLookupTask loader = new MetadataLookupTask(listener);
                        trackInfoLoader = loader;
                        loader.execute(new String[]{item.uri});
                    }
                } else {
                    this.pendingTrackItem = item;
                    Audio250055_TrackInfoSearchListener listener = new Audio250055_TrackInfoSearchListener(this, item);
                    if (item.isAsset()) {
                        LocalTrackInfoTask assetLoader = new LocalTrackInfoTask(listener);
                        trackInfoLoader = assetLoader;
                        try {
                            String assetName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The playlist folder is prefixed to the asset name. For example,
                            // folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                assetName = folder + "/" + assetName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetName);
                            assetLoader.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(item, LoadResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask loader = new RemoteTrackInfoTask(listener);
                        trackInfoLoader = loader;
                        loader.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes, so the menu
     * agrees with the indicators.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int menuItemId;
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItemId = R.id.shuffle_mode_off;
                } else {
                    menuItemId = R.id.shuffle_mode_on;
                }
                item = submenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int menuItemId;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }
                item = submenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from ensureStorageThenSetSound. An empty result array means the request
     * was cancelled. The pending request is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed here. An EXPANDED status re-expands, and a SAVED
        // status reloads if the file is older than 24 hours.
        if (playlistExpandable) {
            ActivityTracker.onActivityRestart();
            PlaylistStatus status = Audio250055_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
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
        // The flag is set on a configuration change and cleared again by onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live view only while the info dialog is showing.
        // Otherwise no key is written and onCreate reads the default of 0.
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needsRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the player unless a bind exists or is pending, registers the receivers, and binds the
     * cache service. It then refreshes the seek bar for whatever service reference is held.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            // The bind intent carries the START action and player type 0. BIND_AUTO_CREATE creates
            // the service if it is not already running.
            Intent startIntent = new Intent("ixlatia.ncsmusic.ncsmusicplayer.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("ixlatia.ncsmusic.ncsmusicplayer.broadcast.STATE_CHANGED");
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
        if (!cacheBound) {
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            cacheReceiver = new AudioCacheServiceReceiver();
            // The cache receiver listens to the filter the cache service itself supplies.
            registerReceiver(cacheReceiver, AudioCacheService.screenFilter());
        }
        if (ringtoneReceiver == null) {
            filter = new IntentFilter("ixlatia.ncsmusic.ncsmusicplayer.SetRingtoneService.RINGTONE_SET");
            filter.addAction("ixlatia.ncsmusic.ncsmusicplayer.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            filter = new IntentFilter("ixlatia.ncsmusic.ncsmusicplayer.Audio250055.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("ixlatia.ncsmusic.ncsmusicplayer.Audio250055.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("ixlatia.ncsmusic.ncsmusicplayer.Audio250055.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("ixlatia.ncsmusic.ncsmusicplayer.Audio250055.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("ixlatia.ncsmusic.ncsmusicplayer.Audio250055.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // onServiceConnected runs this again once the bind completes.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache task,
     * and releases bindings and receivers in the reverse of onStart. The cached views are cleared
     * so they are looked up again. audioService is kept until onDestroy.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio250055_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        // Also unbinding when only serviceStarting is set releases a bind that has not connected
        // yet.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        // Reconnecting in onStart starts the blinker again when the player is paused.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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

        trackTitleView = null;

        seekBar = null;
        stopRefreshAnimation();

    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int toolbar) {
        // A swatch of -1 keeps the controls' background unchanged, but the toolbar tint is always
        // reapplied.
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout inflated = (LinearLayout) findViewById(R.id.music_controls);
            if (inflated != null) {
                inflated.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarTint(toolbar);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * On connection, refreshes the seek bar and starts the blinker if the player is paused. It
     * then either adopts the service's playlist, when it matches this one, or gives this playlist
     * to a service that has none. The indicators are updated last.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iservice) {
            // The binder exposes the service through serviceRef; the cast requires the service to
            // return a CacheBinder.
            audioService = (AudioService) ((CacheBinder) iservice).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service playlist with no items counts as no playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Taking the service's own instance means both sides share one current
                        // index and player state.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // This is a new service and there is not yet a playlist assigned.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // serviceStarting is not cleared here. onStop still unbinds, since it checks either
            // flag.
            serviceBound = false;
        }
    };
    /**
     * On connection, selects this screen's cache file and runs a refresh so the list shows the
     * current cache marks.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iservice) {
            cacheService = (AudioCacheService) ((CacheBinder) iservice).serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("Audio250055_cache.dat");
            runCacheTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheSession = null;
        }
    };


    /**
     * Both ringtone outcomes arrive here and neither changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ixlatia.ncsmusic.ncsmusicplayer.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do yet.
            } else if ("ixlatia.ncsmusic.ncsmusicplayer.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do yet.
            }
        }
    }

    /**
     * Every player broadcast is ignored unless the service is playing this screen's playlist. A
     * state change updates the controls for the new state, redraws the list and refreshes the
     * cache marks.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("ixlatia.ncsmusic.ncsmusicplayer.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.STATE");
                    // valueOf throws on a missing or unknown state name.
                    AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateString);
                    switch (playerState) {
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // Keep "no track" text in place if it is already shown.
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // While preparing, the title is refreshed and pause is shown, since
                        // updatePlayPauseButtons receives true.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    runCacheTask();
                } else if ("ixlatia.ncsmusic.ncsmusicplayer.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("ixlatia.ncsmusic.ncsmusicplayer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track. A stopped player that shows some other title
                    // gets a blank title instead.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getState() == AudioService.PlayerState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                    setTrackTitle(title);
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

    /**
     * Every broadcast matching the cache filter refreshes the marks. One whose AUTOPLAY extra is
     * true also plays the row holding its FROM_URI, and a uri not in the list gives -1, which
     * onTrackSelected ignores.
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

    /**
     * Handles the manager's replies. LOADED and EXPANDED install the new playlist with the stored
     * modes. LOADED also saves it back and refreshes the seek bar and blinker. NOT_LOADED starts
     * an expansion, and an ERROR with ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ixlatia.ncsmusic.ncsmusicplayer.Audio250055.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean canUpdateService;
                // Decided before the playlist is replaced, so it compares the service against the
                // old playlist. Because && binds tighter, the result is false only when there is
                // no service or the service holds a different playlist. A service with no playlist
                // counts as updatable.
                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist)) {
                    canUpdateService = false;
                } else {
                    canUpdateService = true;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio250055_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // The loaded playlist is written back at once, so the file holds the modes
                    // just applied.
                    savePlaylistToFile();
                    if (canUpdateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("ixlatia.ncsmusic.ncsmusicplayer.Audio250055.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("ixlatia.ncsmusic.ncsmusicplayer.Audio250055.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean canUpdateService;
                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist)) {
                    canUpdateService = false;
                } else {
                    canUpdateService = true;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio250055_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (canUpdateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("ixlatia.ncsmusic.ncsmusicplayer.Audio250055.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("ixlatia.ncsmusic.ncsmusicplayer.Audio250055.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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

    /**
     * Runs off the main thread and reads the activity's fields directly. It walks every playlist
     * row, clearing downloaded marks for missing files and correcting each track's play state, and
     * returns whether any entry changed. onPostExecute then redraws the list.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio250055 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            boolean playlistChanged = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean storageAvailable = CachePolicy.isStorageAvailable();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSameAs(
                            activity.audioService.getPlaylist());
                    // When another playlist is playing, the current item is AudioItem.empty(),
                    // which the rows are compared against.
                    AudioItem currentItem = isPlayingThisPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int index, count = activity.playlist.size();
                    for (index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameTrack(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists;
                                    // An entry marked downloaded counts as missing when storage is
                                    // unavailable, when its uri is empty, or when its file is
                                    // gone. With storage unmounted, every downloaded entry is
                                    // cleared.
                                    if (storageAvailable && activity.cacheService != null &&
                                            uri != null && uri.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(uri)).exists()) {
                                        fileExists = true;
                                    } else {
                                        fileExists = false;
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        playlistChanged = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are queued again only when auto-download is on, and
                                // only for cacheable tracks that aren't live.
                                if (autoDownload &&
                                        state == CacheItem.CacheState.QUEUED) {
                                    // Re-queue items that were queued but never downloaded.
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // Items marked playing or streaming that are not the
                                    // service's current track are marked stopped.
                                    if (!isPlayingThisPlaylist || !isCurrentTrack) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        playlistChanged = true;
                                    }
                                }
                            }
                            // The current track is marked STREAMING, PLAYING or PAUSED on every
                            // pass, and the changed flag is set each time. A stopped current track
                            // keeps its state.
                            if (isPlayingThisPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        playlistChanged = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        playlistChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service: only check that cached files still exist.
                    int index, count = activity.playlist.size();
                    for (index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists;
                                    if (storageAvailable && activity.cacheService != null &&
                                            uri != null && uri.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(uri)).exists()) {
                                        fileExists = true;
                                    } else {
                                        fileExists = false;
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        playlistChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return playlistChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task never redraws, even if it finished its loop.
            if (!isCancelled() && changed) {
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
     * Reads the position once a second and reposts itself only while the player is playing. After
     * a pause or stop, updateSeekBar starts the loop again.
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
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }

            }
        }
    };
    /**
     * Toggles the current-time view on every tick while paused. blinkVisible starts false, so the
     * first tick hides the view.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {

            if (currentTimeView != null) {

                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // blinkVisible is not reset when the timer stops. Callers make the view visible
                // themselves after stopping.
                blinkVisible = !blinkVisible;
            }

        }
    });
    private boolean blinkVisible = false;
    /**
     * Built with the no-argument constructor during activity construction, so it is tied to the
     * main thread's looper and the runnables posted to it run on the UI thread.
     */
    private final Handler handler = new Handler();

}
