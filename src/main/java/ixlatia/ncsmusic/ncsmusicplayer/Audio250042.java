/*
 * Runs a screen that lists one playlist of audio tracks and controls playback through a bound
 * player service, while a bound cache service keeps per-track download and play marks. When the
 * playlist is not expandable it is built straight from resource arrays. Otherwise a playlist
 * manager service loads, expands and saves a JSON file and answers with broadcasts; each answer
 * replaces the playlist field and is pushed to the player service when that service holds no
 * playlist or the same one. Click handlers, broadcast receivers, dialogs and a background cache
 * task all read the playlist, player service and cache service references, and many of them check
 * for null first. onStart binds both services and registers four receivers, and onStop saves,
 * cancels, unbinds and unregisters, so service-driven updates only arrive between those two calls.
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
 * Serves as the click listener for the playback control buttons and as the selection and context
 * menu listener for the rows its PlaylistAdapter builds. The adapter reports row positions, which
 * this class uses directly as playlist indices.
 */
public class Audio250042 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextMenuListener {

    private static boolean sTrackingEnabled = true;
    /**
     * A single checker shared by every instance of this screen; isParentReachable asks it with the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    private String statusText;
    /**
     * Set only in onServiceConnected from the binder's serviceRef, and cleared in onDestroy. It
     * stays set after onStop unbinds, so code that must know whether this screen's playlist is
     * playing calls isPlaylistActive rather than testing for null alone.
     */
    private AudioService playerService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True from the cache connection callback until onStop unbinds, so onStart binds the cache
     * again only after a stop.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Holds at most one running cache refresh; runCacheTask cancels the previous one before it
     * starts a new one, and onStop cancels it and clears the field.
     */
    private CacheRefreshTask cacheTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. onSaveInstanceState reads it from the live view, and
     * onPrepareDialog scrolls back to it after layout.
     */
    int trackInfoScrollY;
    /**
     * Text for the track info dialog (dialog id 2). fillTrackInfo and the metadata listener fill
     * these fields, and they are saved to and restored from the instance state so an open dialog
     * can be rebuilt after the activity is recreated.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Track whose details are being fetched while the progress dialog (id 3) is up.
     * onPrepareDialog starts the fetch for it, and it is saved under "GettingTrackInfo" so a
     * recreated activity can fetch again.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose status lookup reported an error. The field is written from
     * the lookup task's error callback and read on the main thread, and shouldFetchStatus skips
     * that uri on the next request.
     */
    volatile String lastBadHtml;
    /**
     * Decides where the playlist comes from: true routes it through the playlist manager's load,
     * expand and save cycle, and false builds it directly from the resource arrays in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next showPlaylist or service connection starts track 0 and then clears the
     * flag. onCreate sets it to false.
     */
    private boolean playOnConnect;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Remembers that refresh progress was requested before the options menu existed, so that
     * onCreateOptionsMenu can start it once refreshItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set only when the playlist is expandable, and
     * carried through instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be on screen. It is set just before
     * showDialog(2), cleared by that dialog's OK and cancel handlers, and lets onPrepareDialog
     * fill the dialog only when there is data to show.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheSession cacheSession;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, trackTitleView;
    private ImageButton playButton, pauseButton;
    /**
     * Resource id handed to NowPlayingLabels when a share has no text of its own; -1 means not
     * chosen yet, and onCreate then sets the default.
     */
    int listeningFallbackId = -1;
    /**
     * Sound action waiting on a permission: 1 ringtone, 2 notification, 3 alarm, with -1 meaning
     * none. The same number is the permission request code, so onRequestPermissionsResult can map
     * it back to a sound type.
     */
    private int pendingPermissionAction = -1;
    /**
     * Playlist index that goes with pendingPermissionAction; -1 means none. Both are reset
     * together on every refusal, cancel or completion.
     */
    private int pendingPermissionTrack = -1;
    /**
     * Overwritten from PodcastPreferences at each onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;
    private Toast toast = null;
    /**
     * Colour for the play, pause, skip buttons and time texts; applyControlColors replaces this
     * default once the toolbar colours are known.
     */
    private int activeColor = 0xDFFFFFFF;
    /**
     * Dimmed companion of activeColor, used for the shuffle and repeat indicators when those modes
     * are off.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop; playTrack uses it
     * to decide between binding and refreshing the seek bar.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is requested and cleared in onStop. With serviceBound it keeps onStart
     * and playTrack from asking for a second bind before the first connection arrives.
     */
    private boolean serviceStartRequested = false;
    /**
     * These four switches decide which sound and share entries the track context menu offers and
     * whether onContextItemSelected acts on them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
     */
    private boolean shareMenuVisible = true;
    /**
     * Phase of the current-time blink; each timer tick flips it, showing the time on one tick and
     * hiding it on the next.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread. Callbacks from the track info tasks post their
     * dialog work here so that it runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * The connection gives the screen its player service reference and reconciles the screen's
     * playlist with the one the service already holds.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a CacheBinder whose serviceRef holds the service
            // instance; any other binder type would fail this cast.
            playerService = (AudioService) ((CacheBinder) binder).serviceRef.get();
            serviceBound = true;
            // The seek bar is refreshed before the playlists are reconciled, so it first reflects
            // whatever the service is currently playing.
            updateSeekBar();
            // A player that is already paused when the screen connects gets the blinking time
            // straight away.
            if (playerService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            if (playlist != null && playerService != null) {
                Playlist servicePlaylist = playerService.getPlaylist();
                // If the service holds a non-empty playlist that is a different one, the service
                // keeps it and this screen's playlist is left alone; only an empty or missing
                // service playlist is replaced by this screen's playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // adopt the service's copy when it holds the same playlist
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // A start index of 0 and autoplay off mean that handing over or adopting
                        // the playlist does not start playback by itself.
                        playerService.startIndex = 0;
                        playerService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    playerService.setPlaylist(playlist);
                    playerService.startIndex = 0;
                    playerService.setAutoPlay(false);
                }
                // Starts track 0 once when a play was deferred until the service connected, then
                // clears the request so a later reconnect does not play again.
                if (playOnConnect) {
                    playTrack(0);
                    playOnConnect = false;
                }
            }
            // Mode indicators are drawn last, after the playlist the modes may fall back to is
            // settled.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag drops here; playerService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * The cache connection stores the cache service and selects this screen's cache file before
     * any lookup uses it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((CacheBinder) binder).serviceRef.get();
            cacheBound = true;
            // The cache file is selected before runCacheTask, because the task reads item marks
            // through this service.
            cacheService.selectCache("Audio250042_cache.dat");
            // The marks are only refreshed once a cache service exists, so the first refresh after
            // binding starts here.
            runCacheTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Losing the cache service also drops the cache session.
            cacheSession = null;
        }
    };
    /**
     * Each tick of the BlinkTimer toggles the current-time text; startBlinking and stopBlinking
     * drive the timer, and stopBlinking restores visibility.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    // INVISIBLE keeps the text's space, so the controls do not shift
                    // while blinking.
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Updates the seek bar and time once a second while the player is playing. It reposts itself
     * only when isPlaying is true, so it stops after pause or stop; updateSeekBar posts the first
     * run.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (playerService != null) {
                if (seekBar != null) {
                    int position = playerService.getPosition();
                    // A position of -1 means the player has none to report, and the time then
                    // reads "0:00" instead of a formatted value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // The loop is kept alive only while the player is playing; any state change
                    // that resumes playback posts it again through updateSeekBar.
                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share line for one track. For example, title "Song", artist "Artist" and album
     * "Album" give "Song (Artist, Album)", and a shareable URI is appended after a space. Without
     * a title the URI alone is used, or an empty string. A non-empty result is wrapped in the
     * listening_to format.
     */
    private String getShareText(AudioItem item) {
        // For example, title "Song" with only album "Album" gives "Song (Album)", and title "Song"
        // with no artist, album or year stays "Song".
        String text;
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part is added only when at least one of artist, album or year
                // is non-empty, so the text never ends with an empty "()".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        // Details are joined with ", " in the fixed order artist, album, year, and
                        // each part appears only when present.
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                // The uri is added only when the item reports it as shareable.
                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                // Without a title the item's uri is used as it stands, whether or not
                // hasShareableUri would accept it; with neither, the result is empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        // An empty result stays empty instead of being wrapped, which lets callers detect it and
        // share the fallback label instead.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Second step of setting a sound: write-settings access has already been handled, and this
     * checks external storage write permission before setSound runs.
     */
    private void setSoundWithPermission(int action, int track) {
        this.pendingPermissionAction = action;
        this.pendingPermissionTrack = track;
        // When the permission is missing, the action
        // number itself is the request code, and onRequestPermissionsResult turns it back into a
        // sound type.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the message dialog comes first,
            // and only its positive button sends the real request, using the pending action as
            // request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Any button other than
                        // the positive one drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionAction = -1;
                                pendingPermissionTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio250042.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionAction);
                                break;
                            default:
                                pendingPermissionAction = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionAction = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else {
                // No rationale needed: the request goes out at once, and the answer arrives in
                // onRequestPermissionsResult with this action as request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
            }
        } else {
            // With the permission already granted, actions 1, 2 and 3 map to ringtone,
            // notification and alarm types; any other value does nothing, and the pending values
            // are cleared either way.
            switch (action) {
                case 1:
                    setSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSound(track, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingPermissionAction = -1;
            this.pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. maxAgeMillis bounds how
     * old the saved file may be, and the answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("ixlatia.ncsmusic.ncsmusicplayer.Audio250042.PlaylistManager.action.LOAD", null,
                this, Audio250042_PlaylistManager.class);
        intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.FILENAME",
                "Audio250042_playlist.json");
        intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Builds the dialog text from the item and an optional live status. Artist, album and year are
     * always cleared here, so a caller with file tags must set them afterwards. The description
     * always comes from the item.
     */
    private void fillTrackInfo(AudioItem item, LoadResult status) {
        // Only a non-null status that is not the same object as LoadResult.empty() counts as a
        // real status; anything else leaves the title plain and the status text empty.
        if (status != null && status != LoadResult.empty()) {
            String separator = System.getProperty("line.separator");
            // Example: item title "Station" and song title "Tune" give "Station", a blank line,
            // then "Tune", using the platform line separator twice.
            if (status.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + status.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A status of 0 reads as offline and any other value as online. Listener counts,
            // peak, maximum and bitrate follow, one per line.
            trackInfoShoutcast = new StringBuilder()
                    .append(status.status != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                    status.currentListeners, status.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                    status.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                    status.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                    status.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from the status lookup's result path. It clears the task and pending item at once,
     * then posts the dialog swap to the main thread: remove the progress dialog, fill the text,
     * reset the scroll and show dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final LoadResult status) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog rather than dismissDialog, so the next showDialog(3) builds a
                    // fresh progress dialog and onPrepareDialog runs again for the next item.
                    removeDialog(3);
                    fillTrackInfo(item, status);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current icon and uses the active colour; SEQUENTIAL and any other mode
     * reset the icon and use the dimmed accent colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the screen's playlist and to the service's playlist, redraws the
     * indicator, stores the mode under PLAYLIST_MODE and optionally shows a toast. getShuffleMode
     * later reads the stored value first, so storing it is what makes the choice last.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Switching to SHUFFLE reshuffles at once; switching back to SEQUENTIAL only
                // changes the mode field.
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (playerService != null) {
            servicePlaylist = playerService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // When the service holds the very same playlist object it was already shuffled just
            // above, so it is shuffled again only when it is a different object or the screen has
            // no playlist.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.isSameInstance(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // The same preferences file is read by getShuffleMode and getRepeatMode; commit writes
        // synchronously before the method goes on.
        SharedPreferences sharedPreferences = getSharedPreferences("ixlatia.ncsmusic.ncsmusicplayer.AudioActivity",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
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
     * OFF uses the plain repeat icon in the accent colour, ONE_TRACK the repeat-one icon in the
     * active colour, and ALL_TRACKS the plain icon, ending with the active colour filter.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the new repeat mode first, then the screen's playlist, the indicator and
     * the stored REPEAT_MODE value; a null service or playlist is simply skipped.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (playerService != null) {
            playerService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences sharedPreferences = getSharedPreferences("ixlatia.ncsmusic.ncsmusicplayer.AudioActivity",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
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
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing the dialog by back or outside touch reaches only the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Keeps exactly one of the play and pause buttons visible, and finds each button lazily on
     * first use.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only while this screen's playlist is playing; otherwise play is shown.
        boolean showPause = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty uri and an existing file at the path the
     * cache service gives for that uri.
     */
    private boolean isCachedFileAvailable(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    // a status page that failed before is not fetched again
    private boolean shouldFetchStatus(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * First step of setting a sound on platforms that need write-settings access. The positive
     * button opens the system settings page for this package with request code 50, and
     * onActivityResult resumes the pending action from there.
     */
    private void requestWriteSettings(int action, int track) {
        this.pendingPermissionAction = action;
        this.pendingPermissionTrack = track;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionAction = -1;
                        pendingPermissionTrack = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package uri opens the settings page for this app itself rather
                            // than the general list.
                            intent.setData(Uri.parse("package:ixlatia.ncsmusic.ncsmusicplayer"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                    default:
                        pendingPermissionAction = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionAction = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Hands a newly loaded or expanded playlist to the service and keeps the service's place in
     * it. Callers have already stored newPlaylist in the playlist field, so the index is carried
     * over only when the service holds a different object with the same content. A service
     * playlist with other content stops the method before the handover.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (playerService != null && newPlaylist != null) {
            Playlist current = playerService.getPlaylist();
            if (current != null) {
                // Playlist.reset() runs before any comparison whenever the service has a playlist.
                Playlist.reset();
                if (!current.isSameInstance(playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service playlist's own index is trusted only if the item there is the
                    // item the service is playing. Otherwise the playing item is looked up in the
                    // new list, first as an item and then by uri. Example: index 2 holds a
                    // different track while the playing one sits at 5 in the new list, so the new
                    // index becomes 5.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), playerService.getCurrentItem())) {
                        AudioItem item = playerService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, from no playing item or no match, leaves the new playlist's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playlist takes over the service's playing state, so saveListState stores the
                // real state.
                newPlaylist.playerState = playerService.getState();
            }
            // The service gets the new playlist even when it held none before, with start index 0.
            playerService.setPlaylist(newPlaylist);
            playerService.startIndex = 0;
        }
    }

    /**
     * One Toast object is reused, so a new message replaces the text of the one already showing
     * instead of queueing behind it; null or empty messages are ignored.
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
     * A colour of -1 means "take it from the toolbar theme". If that theme id resolves to 0,
     * activeColor keeps its previous value. The accent colour is the theme's dimmed version of
     * activeColor, or activeColor itself when there is no theme.
     */
    private void applyControlColors(int color) {
        if (color == -1) {
            int themeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.activeColor = ThemeAttrs.getTextColor(ThemeAttrs.themeFor(this, themeId));
            }
        } else {
            this.activeColor = color;
        }
        // The accent starts equal to the active colour so that it has a value even when no toolbar
        // theme resolves.
        accentColor = this.activeColor;
        int themeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeAttrs.getDimmedColor(ThemeAttrs.themeFor(this, themeId), this.activeColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.activeColor);
        }
    }

    /**
     * Checks in order for mounted external storage, a playlist, a valid index, a track that is not
     * a live stream, and a phone for the ringtone type. Each failure shows its own long toast.
     * When all pass, SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setSound(int index, int type) {
        // The sound file needs external storage.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!isTelephonyAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Marks the index as current locally; playback is requested only when the adapter has an item
     * at that index and the service reference exists. The service gets the whole playlist and a
     * play intent carrying TRACK_INDEX.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && playerService != null) {
            playerService.setPlaylist(playlist);
            playerService.startIndex = 0;
            playerService.setAutoPlay(false);
            Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
            intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes the next updateSeekBar reload the title from
            // the service, because it sets the status text only when this view is null.
            trackTitleView = null;
            // The bind reuses the play intent. When the service is already bound, only the seek
            // bar needs refreshing, because the play request has been sent already.
            if (!serviceBound) {
                serviceStartRequested = true;
                // serviceStartRequested is set first so onStart
                // does not bind a second time before the connection arrives.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns the display name for the three RingtoneManager types used here; any other type
     * throws IllegalArgumentException, so callers pass only these.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * The text is remembered even when the view cannot be found, because onSaveInstanceState saves
     * it and the Stopped branch compares it with the "no track" placeholder.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save the
     * result. The template playlist with the stored shuffle and repeat modes reaches the manager
     * through its static setCurrentPlaylist before the intent is sent. Refresh progress shows
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("ixlatia.ncsmusic.ncsmusicplayer.Audio250042.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio250042_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio250042/playlist_731021_450419_250042";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio250042_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio250042_track_files);
        intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio250042_track_titles);
        intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio250042_track_descriptions);
        intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio250042_track_types);
        intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.FILENAME",
                "Audio250042_playlist.json");
        // The manager is asked to save after expanding, which is why the PLAYLIST_EXPANDED branch
        // does not call savePlaylist itself.
        intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter the first time and later only swaps its playlist. It scrolls to the row
     * saved as "listIndex", and carries out a deferred play request if the service is connected.
     */
    private void showPlaylist() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio250042));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (playOnConnect && playlist != null && playerService != null) {
                boolean sameSource = playlist.isSameAs(playerService.getPlaylist());
                // Reads as stopped, or paused on another playlist: a paused player on this same
                // playlist is left paused. The request is cleared even when nothing is played.
                if (playerService.isStopped() || playerService.isPaused() && !sameSource) {
                    playTrack(0);
                }
                playOnConnect = false;
            }
        }
    }

    /**
     * The stored REPEAT_MODE wins and defaults to OFF, so the fallbacks (playlist, then service,
     * then OFF) apply only when getSharedPreferences returns null. A stored name that is not a
     * RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("ixlatia.ncsmusic.ncsmusicplayer.AudioActivity",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            mode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (playerService != null) {
                mode = playerService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as the default; the playlist
     * and service fallbacks apply only without a preferences object, and an unknown stored name
     * makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("ixlatia.ncsmusic.ncsmusicplayer.AudioActivity",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            mode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (playerService != null) {
                mode = playerService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, the playlist's player state and its current index in
     * this activity's own preferences, separate from the shared mode file. It runs in onPause and
     * before a manual refresh, and does nothing before the layout manager exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible. It is saved as 0 so the restoring scroll stays in
            // range.
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a playlist with the same content as this screen's. Seek,
     * previous/next and all service broadcasts are acted on only then.
     */
    private boolean isPlaylistActive() {
        return playerService != null && playlist != null && playlist.isSameAs(playerService.getPlaylist());
    }

    /**
     * Before API level 23 no write-settings grant exists to check, so the answer is true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void stopBlinking() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            // The time is not left hidden when blinking stops halfway through a
            // cycle.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing TelephonyManager counts as available. Without telephony,
     * the ringtone option is hidden and refused.
     */
    private boolean isTelephonyAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the refresh item present its action view is expanded now; otherwise the request is
     * remembered for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears any deferred request too, so a menu built later does not start progress that is no
     * longer wanted.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Rewinds the seek bar and time text to zero without touching the maximum or the enabled
     * state.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Looks the seek bar up again on every call, because onStop clears it. The bar is enabled only
     * while the service plays this screen's playlist. When the player is prepared, the maximum,
     * position, total time and title come from the service, and a playing player restarts the
     * one-second progress loop.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (playerService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (playerService.isPrepared()) {
                    seekBar.setMax(playerService.getDuration());
                    // The title is loaded from the service only when no title view is cached,
                    // which happens after onStop or playTrack cleared it.
                    if (trackTitleView == null) {
                        setStatusText(playerService.getNowPlayingText());
                    }
                    int position = playerService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = playerService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each call; it replaces the previous one rather
                // than adding to it.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Progress set by code (the progress loop, POSITION_CHANGED) has fromUser
                        // false, so only drags seek; a drag while another playlist plays moves the
                        // time text without seeking.
                        if (fromUser && playerService != null) {
                            if (isPlaylistActive()) {
                                playerService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(playerService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The playlist goes to the manager through its static setCurrentPlaylist before the SAVE
     * intent, and the manager writes it to the same JSON file that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("ixlatia.ncsmusic.ncsmusicplayer.Audio250042.PlaylistManager.action.SAVE", null,
                this, Audio250042_PlaylistManager.class);
        intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.FILENAME",
                "Audio250042_playlist.json");
        Audio250042_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /** Brings the cache's marks up to date with the playlist and the player in the background. */
    private void runCacheTask() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheRefreshTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Both indicators are drawn from the stored modes, which getShuffleMode and getRepeatMode read
     * first.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onTrackSelected(int index) {
        // Negative indices are ignored, such as -1 from indexOfUri when a finished download
        // matches no track.
        if (index >= 0) {
            playTrack(index);
        }
    }

    /**
     * The menu group id carries the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
     * and the item id carries the track index, which onContextItemSelected decodes. An invalid
     * index leaves the menu empty.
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
            // The ringtone entry needs both the feature switch and a phone, matching the refusal
            // in setSound.
            if (ringtoneEnabled && isTelephonyAvailable()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio250042_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings page opened by requestWriteSettings. With the
        // grant present, the stored action moves on to the storage permission step; otherwise the
        // pending values are dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionAction != -1 && pendingPermissionTrack != -1) {
                    setSoundWithPermission(pendingPermissionAction, pendingPermissionTrack);
                }
            } else {
                pendingPermissionAction = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and plays its current index, or 0 without a playlist;
     * pause and stop only send the matching action. Previous and next go to the service when it
     * plays this playlist and otherwise move the local index and redraw the rows. The indicators
     * toggle shuffle and cycle repeat OFF, ONE_TRACK, ALL_TRACKS, back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (playerService != null) {
                    playerService.setPlaylist(playlist);
                    playerService.startIndex = 0;
                    Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                    // PLAYER_TYPE 0 goes with every play request from this button, the same value
                    // onStart sends when binding.
                    intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (playerService != null) {
                    startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (playerService != null) {
                    startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlaylistActive()) {
                    startService(new Intent(playerService.getPreviousAction(), null, this, playerService.getClass()));
                } else if (playlist != null) {
                    // Without an active service the skip only moves the highlighted row; no
                    // playback starts.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(playerService.getNextAction(), null, this, playerService.getClass()));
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
                // The toggle reads the stored mode, so it stays correct across restarts even
                // before any playlist exists.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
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
     * The item id is the track position, and -1 goes straight to the superclass. Sound groups 1 to
     * 3 check write-settings access before the storage step. Groups 11 and 12 download with and
     * without autoplay, 13 cancels a download, 14 and 15 play, 16 and 17 pause or stop only the
     * current track of the active playlist, 18 rewinds and 19 deletes the cached file.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        boolean handled;
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // With write-settings access already granted, the break leaves the switch
                        // after the storage step; otherwise the settings page is requested and
                        // onActivityResult continues from there.
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, position);
                            break;
                        }
                        requestWriteSettings(1, position);
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, position);
                            break;
                        }
                        requestWriteSettings(2, position);
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, position);
                            break;
                        }
                        requestWriteSettings(3, position);
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String text = getShareText(audioItem);
                                // An empty share text, from an item with no title and no uri, is
                                // replaced by the fallback label wrapped in the same listening_to
                                // format.
                                String shareText = text.length() == 0
                                        ? getString(R.string.listening_to,
                                        NowPlayingLabels.getLabel(this, listeningFallbackId)) : text;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Only the item is recorded and the progress dialog shown;
                            // onPrepareDialog for id 3 starts the actual fetch.
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Only cacheable tracks that are not live streams are downloaded; others
                        // are ignored silently.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                // Without a bound cache service the request goes as an intent,
                                // with AUTOPLAY true so that the completion broadcast makes
                                // AudioCacheServiceReceiver play the track.
                                Intent intent = new Intent("ixlatia.ncsmusic.ncsmusicplayer.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("ixlatia.ncsmusic.ncsmusicplayer.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(position);
                    break;
                case 15:
                    playTrack(position);
                    break;
                case 16:
                    if (playerService != null && playlist != null
                            && playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        playerService.startIndex = 0;
                        playerService.setAutoPlay(false);
                        startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
                    }
                    break;
                case 17:
                    if (playerService != null && playlist != null
                            && playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        playerService.startIndex = 0;
                        playerService.setAutoPlay(false);
                        startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
                    }
                    break;
                case 18:
                    if (playerService != null && playlist != null) {
                        boolean changed;
                        // The current track of the active playlist is rewound in the player and
                        // its saved cache progress reset. Any other track only has its saved
                        // progress reset, which needs the cache service. The rows are redrawn only
                        // if something changed.
                        if (playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            playerService.startIndex = 0;
                            playerService.setAutoPlay(false);
                            playerService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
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
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                // The break skips the intent path when the bound service can
                                // delete the file directly.
                                cacheService.deleteCachedFile(audioItem.uri);
                                break;
                            }
                            Intent intent = new Intent("ixlatia.ncsmusic.ncsmusicplayer.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                    break;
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
     * Order matters: the control views must exist before their listeners and colours are set, and
     * instance state is restored before the playlist source is chosen. When the manager is not
     * already loading, an expandable playlist is loaded through the manager and any other is built
     * from resources and shown at once. When it is loading, the screen only waits, showing
     * progress if an expansion is running.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio250042_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated view keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not depend on its contents.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (listeningFallbackId == -1) {
            listeningFallbackId = NowPlayingLabels.getDefaultId(this);
        }
        boolean trackInfoPending;
        if (bundle != null) {
            // "LastBad7Html" and the other keys here must match those written in
            // onSaveInstanceState.
            boolean showing = showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackInfoItem = bundle.getParcelable("GettingTrackInfo");
            // Track info counts as pending when a fetch was under way or the info dialog was
            // showing when the state was saved.
            trackInfoPending = pendingTrackInfoItem != null ? true : showing;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                // The restored title goes straight to the view so it shows before the service
                // reconnects.
                setStatusText(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        playOnConnect = false;
        // A load already running in the manager is not started again; its broadcast will deliver
        // the playlist.
        if (!Audio250042_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio250042_track_types,
                    R.array.Audio250042_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A fresh start accepts a saved playlist up to 86400000 ms (24 hours) old; when
                // track info was showing or pending the age passed is 0.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio250042/playlist_731021_450419_250042";
                // The non-expandable playlist is built here from the four parallel resource arrays
                // of files, titles, descriptions and types, with the stored modes.
                Playlist.Builder resourceBuilder = builder.fromResources(this, R.array.Audio250042_track_files,
                        R.array.Audio250042_track_titles,
                        R.array.Audio250042_track_descriptions,
                        R.array.Audio250042_track_types);
                resourceBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                playlist = resourceBuilder.build();
                showPlaylist();
            }
        } else {
            // On a fresh start during a running load, the expandable flag is worked out again;
            // after recreation the restored value is kept.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio250042_track_types,
                        R.array.Audio250042_track_files);
            }
            if (Audio250042_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // The volume keys adjust music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The content ad layout is handed to ActivityTracker once per creation.
        ActivityTracker.setupContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // -1 makes the control colours come from the toolbar theme until onToolbarSwatchReady
        // supplies real colours.
        applyControlColors(-1);
    }

    /**
     * Id 2 is the track info dialog and id 3 the "getting track info" progress dialog; other ids
     * go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface di) {
                            // Cancelling the progress dialog stops the running fetch with
                            // interruption and removes the dialog, so a late result cannot open
                            // the info dialog for a cancelled request.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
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
     * The share item is pinned to the toolbar when enabled. The refresh item is kept only when
     * needRefreshAction is set, and a progress request made before the menu existed starts now
     * that refreshItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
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
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass gets this menu inflater and false as its third argument.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A fetch still running when the activity goes away is cancelled, and the service
        // reference dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        playerService = null;
    }

    /**
     * Share builds its text from the service when a track is prepared: listening_to around the
     * now-playing text unless it is the "no track" placeholder, plus a shareable uri. For example
     * "Song" and uri "U" give the listening_to text for "Song", then a space and "U". Without a
     * prepared service it falls back to the local current track, and empty text becomes the
     * fallback label.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.share:
                {
                    String text = "";
                    if (playerService != null && playerService.isPrepared()) {
                        String nowPlaying = playerService.getNowPlayingText();
                        if (nowPlaying != null && nowPlaying.length() > 0
                                && !nowPlaying.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem current = playerService.getCurrentItem();
                        if (current != null && current.hasShareableUri()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + current.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = getShareText(playlist.getCurrentItem());
                    }
                    String shareText = text.length() == 0
                            ? getString(R.string.listening_to,
                            NowPlayingLabels.getLabel(this, listeningFallbackId)) : text;
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(intent);
                    handled = true;
                    break;
                }
            case R.id.stop:
                if (playerService != null) {
                    startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // The shuffle items return false, so the superclass also sees them after the mode
                // changes.
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // The repeat items count as handled only with a playlist; the mode is set either
                // way inside setRepeatMode only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.goto_current_track:
                // This item always answers with the "no current track" toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause so that showPlaylist can scroll back to the same row.
        saveListState();
        retainingInstance = false;
    }

    /**
     * For id 2, each of artist, album, year, status and description shows its heading, rule and
     * text only when its field is non-empty, and hides all three otherwise. For id 3 it starts the
     * fetch for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        // A track with an empty title still shows the "no title" text rather than
                        // a blank line.
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so that it runs after the dialog lays out the
                            // new text; scrolling before layout would be limited by the old
                            // height. It is restored only when a description is shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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
        } else if (id == 3) {
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                // Live streams get server status instead of file tags. A URL already held in
                // lastBadHtml is not fetched, and the dialog then shows the item's own data.
                if (item.type.isLiveStream()) {
                    if (shouldFetchStatus(item.uri)) {
                        // The status lookup reports success through onResult and failure through
                        // onError, which only records the uri so the next request for it skips the
                        // lookup.
                        MetadataLookupTask.ResultListener listener = new MetadataLookupTask.ResultListener() {
                            @Override
                            public void onResult(LoadResult status) {
                                showTrackInfo(item, status);
                            }

                            @Override
                            public void onError(String uri, int code) {
                                lastBadHtml = uri;
                            }
                        };
                        MetadataLookupTask statusTask = new MetadataLookupTask(listener);
                        trackInfoTask = statusTask;
                        statusTask.execute(item.uri);
                    } else {
                        // LoadResult.empty() makes fillTrackInfo use the plain item title and no
                        // status text.
                        showTrackInfo(item, LoadResult.empty());
                    }
                } else {
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo metadata) {
                            // The task and pending item are cleared immediately so
                            // onSaveInstanceState stops recording a pending fetch, and the dialog
                            // work is posted to the main thread.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    // The item's own data is filled first, then a non-empty tag
                                    // title replaces it; album, artist and year come straight from
                                    // the tags, and a null or empty value hides its section.
                                    fillTrackInfo(item, null);
                                    if (metadata != null) {
                                        if (metadata.title != null && metadata.title.length() > 0) {
                                            trackInfoTitle = metadata.title;
                                        }
                                        trackInfoAlbum = metadata.album;
                                        trackInfoArtist = metadata.artist;
                                        trackInfoYear = metadata.year;
                                    }
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    };
                    // Asset tracks are read through an asset file descriptor and other tracks
                    // through their uri.
                    if (item.isAsset()) {
                        LocalTrackInfoTask assetTask = new LocalTrackInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path joins a non-empty playlist folder and the uri: folder
                            // "music" with uri "a.mp3" gives "music/a.mp3", and an empty folder
                            // leaves "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            // An unreadable asset still gets the info dialog, showing only the
                            // item's own data.
                            e.printStackTrace();
                            trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        fillTrackInfo(item, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask urlTask = new RemoteTrackInfoTask(listener);
                        trackInfoTask = urlTask;
                        urlTask.execute(item.uri);
                    }
                }
            } else if (handler != null) {
                // With no item to fetch for, the progress dialog is removed on the main thread
                // instead of being left spinning.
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
     * Ticks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown; any other repeat mode ticks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId;
                switch (mode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the pending action: 1 ringtone, 2 notification, 3 alarm; a grant
        // calls setSound with the stored track. Any other code goes to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending values are cleared after every answer, granted or not.
        pendingPermissionAction = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed on restart: an EXPANDED status is expanded
        // again, a SAVED one reloaded with a 24-hour maximum age, and any other status is left
        // alone.
        if (playlistExpandable) {
            ActivityTracker.onActivityRestart();
            PlaylistStatus status = Audio250042_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause resets
        // the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The pending item is saved only while a fetch is under way, which lets onCreate treat the
        // restored state as track info pending.
        if (pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live view only while the info dialog is showing;
        // otherwise the key is left out and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the player service with the START action once per start, registers each receiver only
     * if it is not already registered, binds the cache service and refreshes the seek bar. onStop
     * undoes each of these.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceStartRequested) {
            // The flag is set before bindService, so a playTrack before the connection arrives
            // does not bind again.
            serviceStartRequested = true;
            Intent intent = new Intent("ixlatia.ncsmusic.ncsmusicplayer.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            // The player broadcasts are filtered by their actions and the default category.
            IntentFilter filter = new IntentFilter("ixlatia.ncsmusic.ncsmusicplayer.broadcast.STATE_CHANGED");
            filter.addAction("ixlatia.ncsmusic.ncsmusicplayer.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("ixlatia.ncsmusic.ncsmusicplayer.broadcast.POSITION_CHANGED");
            filter.addAction("ixlatia.ncsmusic.ncsmusicplayer.broadcast.TRACK_CHANGED");
            filter.addAction("ixlatia.ncsmusic.ncsmusicplayer.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        if (!cacheBound) {
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            cacheReceiver = new AudioCacheServiceReceiver();
            // The cache receiver uses the filter AudioCacheService provides.
            registerReceiver(cacheReceiver, AudioCacheService.screenFilter());
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("ixlatia.ncsmusic.ncsmusicplayer.SetRingtoneService.RINGTONE_SET");
            filter.addAction("ixlatia.ncsmusic.ncsmusicplayer.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("ixlatia.ncsmusic.ncsmusicplayer.Audio250042.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("ixlatia.ncsmusic.ncsmusicplayer.Audio250042.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("ixlatia.ncsmusic.ncsmusicplayer.Audio250042.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("ixlatia.ncsmusic.ncsmusicplayer.Audio250042.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("ixlatia.ncsmusic.ncsmusicplayer.Audio250042.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // The seek bar is refreshed with whatever service reference is held at this point; until
        // the connection arrives it may be disabled.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving.
        if (playlistExpandable && !Audio250042_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds whenever a bind was requested, even if it never connected, and clears both flags
        // so the next onStart binds again.
        if (serviceBound || serviceStartRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        // Reconnecting in onStart starts the blinker again when the player is paused.
        stopBlinking();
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
        // The cached title view and seek bar are dropped so the next lookups find the views
        // afresh; updateSeekBar then also reloads the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 leaves the controls' background unchanged; the foreground, possibly
        // -1, goes to applyControlColors, where -1 means the theme colour.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyControlColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the success and error broadcasts of SetRingtoneService; neither branch takes any
     * action.
     */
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
     * Handles the playlist manager's answers. LOADED and EXPANDED replace the playlist with the
     * manager's, apply the stored modes, sync the service and redraw. NOT_LOADED falls back to
     * expanding from resources, and an ERROR with status ERROR_EXPANDING stops the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService = true;
            String action = intent.getAction();
            if ("ixlatia.ncsmusic.ncsmusicplayer.Audio250042.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // The check runs before the playlist field is replaced: with no service, or a
                // service holding a playlist that differs from the old one, the service is not
                // handed the new one. A service with no playlist still gets it.
                if (playerService == null
                        || playerService.getPlaylist() != null && !playerService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio250042_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    showPlaylist();
                    updateModeIndicators();
                    // A freshly loaded playlist is saved back to the file straight away.
                    savePlaylist();
                    if (updateService) {
                        playerService.setPlaylist(playlist);
                        playerService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A paused player on this playlist gets the blinking time again after a
                    // reload.
                    if (playerService != null && isPlaylistActive()
                            && playerService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("ixlatia.ncsmusic.ncsmusicplayer.Audio250042.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resource arrays, which also
                // saves the result.
                expandPlaylist();
            } else if ("ixlatia.ncsmusic.ncsmusicplayer.Audio250042.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (playerService == null
                        || playerService.getPlaylist() != null && !playerService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio250042_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    showPlaylist();
                    updateModeIndicators();
                    if (updateService) {
                        playerService.setPlaylist(playlist);
                        playerService.startIndex = 0;
                    }
                }
                // The refresh progress stops whether or not the manager returned a playlist.
                stopRefreshProgress();
            } else if ("ixlatia.ncsmusic.ncsmusicplayer.Audio250042.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent.getStringExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws;
                    // only ERROR_EXPANDING has an effect.
                    PlaylistStatus managerStatus = PlaylistStatus.valueOf(status);
                    switch (managerStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Each cache broadcast reruns the cache task so the row marks follow the cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A download asked for with autoplay plays its track once it is in the cache.
            if (playlist != null && intent.getBooleanExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.AUTOPLAY", false)) {
                // The finished uri is mapped back to an index; a uri not in the playlist gives -1,
                // which onTrackSelected ignores.
                onTrackSelected(playlist.indexOfUri(intent.getStringExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.FROM_URI")));
            }
            runCacheTask();
        }
    }

    /**
     * Applies player broadcasts to the controls, ignoring all of them unless the service is
     * playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistActive()) {
                if ("ixlatia.ncsmusic.ncsmusicplayer.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.STATE");
                    // The STATE extra must carry a PlayerState constant name. valueOf throws on anything
                    // else, including null.
                    switch (AudioService.PlayerState.valueOf(state)) {
                        // Preparing shows the pause button and the service's title, stops the
                        // blink and zeroes the seek bar and time.
                        case Preparing:
                            if (playerService != null) {
                                setStatusText(playerService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // On stop, the title is cleared unless it is already the "no track"
                            // placeholder.
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setStatusText("");
                            }
                            break;
                        case Playing:
                            // Playing refreshes the seek bar, which restarts the one-second
                            // progress loop.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the rows and refreshes the cache marks, since
                    // both show the playing state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    runCacheTask();
                } else if ("ixlatia.ncsmusic.ncsmusicplayer.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing SEEK_POSITION extra counts as position 0.
                        int position = intent.getIntExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("ixlatia.ncsmusic.ncsmusicplayer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.NOW_PLAYING_TEXT");
                    // An empty or missing now-playing text becomes the "no track" placeholder. A
                    // real text arriving after a stop is replaced by an empty title unless the
                    // current title is already that placeholder.
                    if (text != null && text.length() != 0) {
                        if (playerService != null && playerService.getState() == AudioService.PlayerState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }
                    setStatusText(text);
                } else if ("ixlatia.ncsmusic.ncsmusicplayer.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setStatusText(message);
                    }
                }
            }
        }
    }

    /**
     * Runs in the background over the activity's playlist and returns whether any cache mark
     * changed. onPostExecute redraws the rows only for a changed, uncancelled pass.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio250042 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            // Nothing is checked without both a playlist and a bound cache service.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CachePolicy.isStorageAvailable();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if (activity.playerService != null) {
                    // The current track is looked up only when the service plays this playlist;
                    // otherwise AudioItem.empty() stands in, which no playlist item is expected to
                    // match.
                    boolean active = activity.playlist.isSameAs(activity.playerService.getPlaylist());
                    AudioItem current = active ? activity.playerService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on every item so a cancelled pass stops early.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameTrack(current);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // a download whose file is gone, or caching is off, is no longer marked as downloaded
                                if (cacheItem.downloaded && !(cacheEnabled && activity.isCachedFileAvailable(uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // A queued item starts downloading when auto-download is on, as
                                // long as it is cacheable and not a live stream; this does not
                                // count as a change.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!active || !isCurrent)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's mark is rewritten on every pass while it plays
                            // or is paused, so such a pass always reports a change and redraws the
                            // rows.
                            if (active && isCurrent) {
                                if (activity.playerService.isPlaying()) {
                                    if (activity.playerService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.playerService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only stale "downloaded" marks are cleared; play
                    // marks are left as they are.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).downloaded
                                    && !(cacheEnabled && activity.isCachedFileAvailable(uri))) {
                                activity.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean returned by doInBackground.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
