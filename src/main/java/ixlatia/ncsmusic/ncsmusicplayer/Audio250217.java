/*
 * Runs a music screen that lists the tracks of one playlist built from the Audio250217 resource
 * arrays. Playback goes through a bound AudioService, and a bound AudioCacheService keeps
 * per-track cache marks. The playlist reaches the screen in one of two ways: onCreate builds it
 * straight from resources, or, when it can be expanded, Audio250217_PlaylistManager loads, expands
 * and saves it and answers with broadcasts that PlaylistManagerReceiver turns into a new local
 * playlist handed on to the service. onStart binds both services and registers the receivers, and
 * onStop saves, unbinds and unregisters, so the receivers are live only between those calls.
 * Shuffle and repeat modes live in a shared preferences file and are pushed to both the local and
 * the service playlists, while context-menu actions set sounds through a chain of permission
 * requests and fetch track info through two managed dialogs.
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
 * Serves as the click listener for the player buttons and as the row-selection and
 * row-context-menu listener of PlaylistAdapter; refreshList hands this activity to the adapter for
 * all three roles. CacheSyncTask reads playlist, cacheService and audioService from its background
 * thread.
 */
public class Audio250217 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextMenuListener {
    private static boolean initialized = true;
    /**
     * Shared by all instances of this activity; isParentReachable delegates to it with the
     * "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * The trackInfo fields hold the text the track info dialog (id 2) shows. showTrackInfo fills
     * them and onPrepareDialog copies them into the dialog's views. onSaveInstanceState and
     * onCreate carry them across recreation, so an open dialog comes back with the same text. A
     * null or empty value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's scroll view. onSaveInstanceState reads it from the
     * view, showTrackInfo resets it to 0 for each new result, and onPrepareDialog reapplies it
     * with a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * -1 means not looked up yet. onCreate fills it once from NowPlayingLabels.
     */
    int appDefaultIndex = -1;
    /**
     * Track whose info is being fetched. The context-menu info action sets it before
     * showDialog(3), and onPrepareDialog(3) reads it to start the lookup. It is cleared when
     * results arrive, the lookup fails or is cancelled, or the activity is destroyed. It is saved
     * as a parcelable, so a lookup pending at recreation is started again, and onCreate then loads
     * the playlist with an age limit of 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it; null when no lookup runs.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI compared with a live item's URI in isNewHtml, where a match skips the metadata lookup.
     * It is volatile, so a value written on any thread is seen by that check. It is saved and
     * restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog should be on screen. showTrackInfo sets it, and the dialog's OK
     * button or cancel clears it. When it is restored as true, onCreate loads the playlist with an
     * age limit of 0, and onSaveInstanceState captures the dialog's scroll offset.
     */
    boolean showingTrackInfo;
    /**
     * Set from the binder in playerConnection and dropped only in onDestroy, so after onStop
     * unbinds it still refers to the last service. It is null until the first connection, which is
     * why nearly every use is guarded.
     */
    private AudioService audioService;
    /**
     * The four receivers are created and registered in onStart, then unregistered and nulled in
     * onStop; the null checks in onStart keep each one from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set from cacheConnection. While it is null, the download and delete context actions fall
     * back to starting AudioCacheService with an intent, and the cancel and reset actions do
     * nothing.
     */
    private AudioCacheService cacheService;
    /**
     * runCacheTask cancels the previous task before starting another, and onStop cancels it too. A
     * cancelled task leaves its loop at the next check and skips the list refresh in
     * onPostExecute.
     */
    private CacheSyncTask cacheTask;
    /**
     * Last text passed to setTrackTitle. It is saved and restored so the title survives
     * recreation, and it is compared with the no_track string to decide whether a stop blanks the
     * title.
     */
    private String statusText;
    /**
     * Inflated content of dialog 2, kept so onPrepareDialog and onSaveInstanceState can reach its
     * child views.
     */
    private View trackInfoView;
    /**
     * pendingRingtoneType and pendingTrackIndex carry one sound request across confirm dialogs,
     * the runtime permission callback and the system settings screen; -1 in either means nothing
     * is pending. The type uses the codes 1 ringtone, 2 notification, 3 alarm, not RingtoneManager
     * constants. Each path that ends a request resets both to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private Playlist playlist;
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * True when Playlist.isExpandable accepts the resource arrays. It decides whether the playlist
     * goes through the playlist manager, whether onStop saves it and whether onRestart reloads or
     * re-expands it. It is saved and restored with the instance state.
     */
    private boolean playlistExpandable;
    /**
     * One Toast reused by showToast, so shuffle and repeat messages reuse a single object and only
     * replace its text.
     */
    private Toast toast = null;
    /**
     * Tint for active controls, replaced by applyToolbarColors from the given title color or the
     * toolbar theme; the starting value stays only when neither source yields a color.
     */
    private int controlColor = -536870913;
    /**
     * Tint for the shuffle and repeat icons in their off state. applyToolbarColors sets it to
     * controlColor or a dimmed form of it.
     */
    private int indicatorColor = -536870913;
    /**
     * Toolbar swatch color, also painted as the background of the music controls bar.
     */
    private int swatchColor;
    /**
     * serviceBound turns true on connection. serviceStarting is set whenever bindService is called
     * and is cleared only in onStop. Either flag stops onStart from binding again, and onStop
     * unbinds when either is set, because a bind may still be in progress.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * onStart binds the cache service only while this is false, and onStop unbinds only while it
     * is true.
     */
    private boolean cacheBound;
    /**
     * When true, the next service connection or refreshList starts track 0 and then clears it;
     * onCreate resets it to false.
     */
    private boolean pendingRefresh;
    private boolean retaining;
    /**
     * These flags decide which sound and share entries the track context menu offers and whether
     * onContextItemSelected acts on them; showShareItem keeps the share action pinned in the
     * options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareItem = true;
    /**
     * Keeps the refresh item in the options menu; it is set when the playlist is expandable and is
     * saved and restored.
     */
    private boolean needsRefresh;
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress that arrived before the menu item existed;
     * onCreateOptionsMenu replays it through showRefreshAction.
     */
    private boolean refreshAnimating;
    /**
     * Created with the activity, so it posts to the main thread. showTrackInfo and the asset-open
     * failure path post dialog work through it.
     */
    private final Handler mainHandler = new Handler();
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Blinks the elapsed-time text while the player is paused. Each tick shows or hides
     * currentTimeView by blinkVisible and then flips the flag, so with the flag starting false the
     * first tick hides it. Every path that stops the blinker also forces the view visible, so it
     * is never left hidden.
     */
    private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    /**
     * Redraws the seek bar and elapsed time from the service once a second. It reschedules itself
     * only while the service reports playing, so the chain ends on its own after a pause or stop.
     * A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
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
    private int lastRotation = -1;
    /**
     * The layout manager is kept so savePosition and refreshList can read and restore the first
     * visible row.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Runs after a bind. The service is unwrapped from the binder's serviceRef, then the seek bar,
     * blinker, playlist and indicators are brought in line with it.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioService = (AudioService) ((CacheBinder) iBinder).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist reconciliation, so the seek bar is enabled only if the
            // service already plays this activity's playlist.
            updateSeekBar();
            // onStop stopped the blinker, so a service found paused at reconnection needs it
            // started again.
            if (audioService.getState() == AudioService.PlayerState.Paused) {
                if (statusBlinker != null) statusBlinker.start();
            }
            // The service's playlist decides what happens. If it is non-empty and isSameAs matches
            // the local one, the local field adopts the service's instance so the list shows the
            // service's current track and state. If it is null or empty, the local playlist is
            // handed to the service. If it is a different non-empty playlist, both are left
            // unchanged.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A refresh waiting for the service starts track 0 once the connection exists.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            // The indicators take the modes stored in preferences, not the service's own values.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    /**
     * On connection the cache file for this activity is selected before the first sync, so
     * runCacheTask reads and updates that cache's entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((CacheBinder) iBinder).serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("Audio250217_cache.dat");
            runCacheTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheLoader = null;
        }
    };
    private CacheSession cacheLoader;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A swatch of -1 leaves the controls background as it is. The title color is always applied,
     * and -1 there makes applyToolbarColors fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) musicControls.setBackgroundColor(this.swatchColor);
        }
        applyToolbarColors(titleColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio250217_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds the share text for one track. With title "Song", artist "A" and year "2001" but no
     * album, the text becomes "Song (A, 2001)"; a shareable URI is then appended after a space.
     * Without a title the URI alone is used, without the shareable check. A null item, or one with
     * neither title nor URI, yields "".
     */
    private String formatTrackText(AudioItem trackItem) {
        String trackText;
        if (trackItem != null) {
            trackText = trackItem.title;
            if (trackText != null && trackText.length() > 0) {
                String artist = trackItem.artist;
                String album = trackItem.album;
                String year = trackItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = trackText + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) details = details + ", " + album;
                        if (hasYear) details = details + ", " + year;
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) details = details + ", " + year;
                    } else if (hasYear) {
                        details = details + year;
                    }
                    trackText = details + ")";
                }
                if (trackItem.hasShareableUri()) {
                    if (trackText.length() > 0) trackText = trackText + " ";
                    trackText = trackText + trackItem.uri;
                }
            } else {
                String uri = trackItem.uri;
                if (uri != null && uri.length() > 0) {
                    trackText = trackItem.uri;
                } else {
                    trackText = "";
                }
            }
        } else {
            trackText = "";
        }
        // Only non-empty text is wrapped in the listening_to string, so callers can test for
        // length 0 and fall back to the default label.
        return trackText.length() > 0 ? getString(R.string.listening_to, trackText) : trackText;
    }

    /**
     * Records the request first, so onRequestPermissionsResult can later read pendingTrackIndex.
     * There are three outcomes. With storage write permission granted, the sound is set at once.
     * If a rationale should be shown, a confirm dialog comes first. Otherwise the permission is
     * requested immediately, with ringtoneType as the request code.
     */
    private void applySoundWithPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        // Any button other than OK drops the pending request.
                        switch (i) {
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the sound type (1 ringtone, 2 notification,
                                // 3 alarm). onRequestPermissionsResult uses that code to tell
                                // which sound to set.
                                ActivityCompat.requestPermissions(Audio250217.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRingtoneType);
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The request code carries the sound type; onRequestPermissionsResult maps 1, 2 and 3
            // back to RingtoneManager types.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            return;
        }
        // Maps the 1/2/3 codes to RingtoneManager types. Any other code sets nothing and only
        // clears the pending request.
        switch (ringtoneType) {
            case 1:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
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

    /**
     * Asks the playlist manager to read the saved JSON playlist if it is no older than
     * maxAgeMillis. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * the latter makes PlaylistManagerReceiver expand from resources.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("ixlatia.ncsmusic.ncsmusicplayer.Audio250217.PlaylistManager.action.LOAD", null, this, Audio250217_PlaylistManager.class);
        loadIntent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.FILENAME", "Audio250217_playlist" + ".json");
        loadIntent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Takes the outcome of a lookup and shows dialog 2. Task and pending item are cleared at once,
     * so a state save from here on will not restart the lookup. The dialog work is posted to the
     * main handler: the progress dialog 3 is removed, the info fields are filled, and
     * showDialog(2) triggers onPrepareDialog to copy them into the views.
     */
    void showTrackInfo(AudioItem trackItem, LoadResult loadResult) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                public final void run() {
                    removeDialog(3);
                    // A null result or the LoadResult.empty() instance shows only the item's
                    // title; the blank stream text hides that section.
                    if (loadResult == null || loadResult == LoadResult.empty()) {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        // With item title "Radio" and song title "Tune", the title becomes
                        // "Radio", two line separators, then "Tune".
                        if (loadResult.getSongTitle().length() > 0) {
                            trackInfoTitle = trackItem.title + newline + newline + loadResult.getSongTitle();
                        } else {
                            trackInfoTitle = trackItem.title;
                        }
                        StringBuilder shoutcastInfoBuilder = new StringBuilder();
                        String statusValue;
                        // A status of 0 reads as offline; any other value reads as online. The
                        // listener, peak, max and bitrate lines follow, one per line.
                        if (loadResult.status != 0) {
                            statusValue = getString(R.string.metadata_status_online);
                        } else {
                            statusValue = getString(R.string.metadata_status_offline);
                        }
                        shoutcastInfoBuilder.append(statusValue).append(newline).append(getString(R.string.metadata_current_listeners, loadResult.currentListeners, loadResult.uniqueListeners)).append(newline).append(getString(R.string.metadata_peak_listeners, loadResult.peakListeners)).append(newline).append(getString(R.string.metadata_max_listeners, loadResult.maxListeners)).append(newline).append(getString(R.string.metadata_bitrate, loadResult.bitrate));
                        trackInfoShoutcast = shoutcastInfoBuilder.toString();
                    }
                    // Lookups fill neither artist, album nor year here, so those sections are
                    // always hidden after a lookup.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * In SHUFFLE the icon keeps its drawable and takes the full control tint. In SEQUENTIAL or any
     * other mode it gets the shuffle drawable back with the dimmed tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleBtn.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleBtn.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleBtn.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the local playlist and shuffles it when turning shuffle on. The service's
     * playlist gets the same mode and is shuffled separately only when there is no local playlist
     * or hasSameOrder reports a different order than the local one. The mode is then stored, and a
     * toast is shown only for a non-empty message; the options menu passes null, so it shows none.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String info) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (audioService != null) servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Stored by enum name under PLAYLIST_MODE in the file that getShuffleMode reads. commit
        // writes synchronously before the toast.
        SharedPreferences sp = getSharedPreferences("ixlatia.ncsmusic.ncsmusicplayer.AudioActivity", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (info != null && info.length() > 0) showToast(info);
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable. ONE_TRACK and ALL_TRACKS end with the full
     * control tint, and OFF and any other value get the dimmed tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatBtn = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            switch (repeatMode) {
                case OFF:
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatBtn.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatBtn.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatBtn.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    repeatBtn.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatBtn.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the service first, then the local playlist, the indicator and the stored REPEAT_MODE
     * value, so all three agree with the mode just chosen.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String info) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences sp = getSharedPreferences("ixlatia.ncsmusic.ncsmusicplayer.AudioActivity", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (info != null && info.length() > 0) showToast(info);
    }

    /**
     * The same listener handles both buttons and tells them apart by the button id; back or a
     * touch outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * True only when the service exists and its playlist matches the local one under isSameAs.
     * Seek, prev/next and the service broadcasts use it so this screen does not react to playback
     * of another playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The pause button shows only when the service is playing this activity's playlist; otherwise
     * play shows. Both views are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean wantPause = false;

        if (isPlaying && isPlayingCurrentPlaylist()) wantPause = true;

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (wantPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (wantPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null URI counts as not new, so such a live item shows its info without a lookup.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * From Android 6.0, writing system sound settings needs a grant on the system settings screen.
     * After OK, that screen opens for this package with request code 50, and onActivityResult
     * resumes the pending request from there.
     */
    private void requestWriteSettings(int ringtoneType, final int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permissionIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        permissionIntent.setData(Uri.parse("package:ixlatia.ncsmusic.ncsmusicplayer"));
                        startActivityForResult(permissionIntent, 50);
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Moves the service's playlist over to the newly loaded one, keeping the current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing changes without a service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // When the service still holds the very object this activity showed before, only
                // the player state is copied below. When it holds a different instance that
                // isSameAs rejects against the new playlist, the service keeps its own playlist
                // and the method returns.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service playlist's current index is kept only while it still points at
                    // the service's current item. Otherwise the item is searched in the new
                    // playlist, first by item and then by URI. For example, a track moved from row
                    // 4 to row 2 is found at 2; a track not found anywhere leaves the index at -1
                    // and the current index unchanged.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.areSame(servicePlaylist
                            .getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            newIndex = newPlaylist.indexOf(trackItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(trackItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The new playlist takes over the service's player state so its rows show playing
                // or paused correctly.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist, which hands it the new one directly.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A titleColor of -1 means none was given, so the toolbar theme's text color is used when that
     * theme resolves. The indicator color starts as the control color and is dimmed through the
     * theme when one resolves. Play, pause, prev, next, title and times take the control color;
     * shuffle and repeat take the indicator color.
     */
    private void applyToolbarColors(int titleColor) {
        if (titleColor == -1) {
            int themeResId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                controlColor = ThemeAttrs.getTextColor(ThemeAttrs.themeFor(this, themeResId));
            }
        } else {
            controlColor = titleColor;
        }
        indicatorColor = controlColor;
        int themeResId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            indicatorColor = ThemeAttrs.getDimmedColor(ThemeAttrs.themeFor(this, themeResId),
                    controlColor);
        }
        ImageView ibPlay = (ImageView) findViewById(R.id.play);
        if (ibPlay != null) ibPlay.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

        ImageView ibPause = (ImageView) findViewById(R.id.pause);
        if (ibPause != null) ibPause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

        TextView tvTitle = (TextView) findViewById(R.id.track_title);
        if (tvTitle != null) tvTitle.setTextColor(controlColor);

        TextView tvCurrentTime = (TextView) findViewById(R.id.time_current);
        if (tvCurrentTime != null) tvCurrentTime.setTextColor(controlColor);

        ImageView ibPrev = (ImageView) findViewById(R.id.prev);
        if (ibPrev != null) ibPrev.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

        ImageView ibNext = (ImageView) findViewById(R.id.next);
        if (ibNext != null) ibNext.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

        ImageView ivShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (ivShuffle != null) ivShuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

        ImageView ivRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (ivRepeat != null) ivRepeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

        TextView tvTotalTime = (TextView) findViewById(R.id.time_total);
        if (tvTotalTime != null) tvTotalTime.setTextColor(controlColor);
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, item not a
     * live stream, and for ringtones a device with a phone radio. The first check that fails shows
     * its own toast. Only when all pass does SetRingtoneService receive the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void setTrackAsSound(int trackIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem trackItem;
                if (playlist.isValidIndex(trackIndex)) {
                    trackItem = playlist.getItem(trackIndex);
                } else {
                    trackItem = null;
                }
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasCellular() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.SetRingtoneService.AUDIO_ITEM", trackItem);
                        ringtoneIntent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(totalTime);
    }

    /**
     * The local current index is set first. The item is then read through the adapter, which shows
     * the same playlist. With an item and a service, the playlist is handed over and a play intent
     * carries the index. trackTitleView is nulled so the next updateSeekBar sets the title again.
     * Without a service object nothing plays.
     */
    private void playTrack(int index) {
        if (playlist != null) playlist.setCurrentIndex(index);

        AudioItem trackItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) trackItem = adapter.getItem(index);
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.TRACK_INDEX", index);
            startService(playIntent);
            trackTitleView = null;
            // Reached when the service object survives from an earlier bind but onStop has unbound
            // it; the bind restores the connection, whose callback refreshes the seek bar.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(currentTime);
    }

    /**
     * Accepts only the three RingtoneManager types passed by setTrackAsSound; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        String typeName = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Stores the text in statusText as well, so onSaveInstanceState can keep it and the stop
     * handlers can compare against it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager. An empty
     * playlist with the current modes is placed in the manager's static slot before the service
     * starts. The extras name the resource arrays and ask for a save to the JSON file after
     * expanding. The result comes back as a PLAYLIST_EXPANDED or ERROR broadcast, and refresh
     * progress shows until then.
     */
    private void expandPlaylist() {
        Intent expandPlaylist = new Intent("ixlatia.ncsmusic.ncsmusicplayer.Audio250217.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio250217_PlaylistManager.class);
        Playlist.Builder expander = new Playlist.Builder(this);
        // Matches the name onCreate gives the playlist it builds directly from resources.
        expander.name = "Audio250217/playlist_" + "731021_450419" + "_250217";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Playlist expandedPlaylist = expander.build();
        Audio250217_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
        expandPlaylist.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.FILES_RES_ID", R.array.Audio250217_track_files);
        expandPlaylist.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio250217_track_titles);
        expandPlaylist.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio250217_track_descriptions);
        expandPlaylist.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio250217_track_types);
        expandPlaylist.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.FILENAME", "Audio250217_playlist" + ".json");
        expandPlaylist.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylist);
        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call, with this activity as all three listeners, and later
     * only swaps its playlist. The list then scrolls to the row that savePosition stored.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio250217));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // A waiting refresh starts track 0 when the service is stopped, or when it is paused
            // on another playlist; a service paused on this playlist is left alone.
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Reads the mode stored by setRepeatMode, defaulting to OFF. valueOf never returns null, so
     * the playlist and service fallbacks apply only when no preferences object comes back. An
     * unknown stored name throws IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sp = getSharedPreferences("ixlatia.ncsmusic.ncsmusicplayer.AudioActivity", MODE_PRIVATE);
        if (sp != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same scheme as getRepeatMode, reading PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sp = getSharedPreferences("ixlatia.ncsmusic.ncsmusicplayer.AudioActivity", MODE_PRIVATE);
        if (sp != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Stores the first fully visible row in this activity's own preferences, apart from the shared
     * mode file. With no row fully visible it stores 0. The playlist's player state and current
     * index are stored beside it when a playlist exists.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Before Android 6.0 there is no runtime grant for system settings, so writing counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Decides whether the ringtone entry is offered and whether setTrackAsSound accepts a ringtone
     * request.
     */
    private boolean hasCellular() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // No telephony manager counts as cellular.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the menu item present its action view expands at once; otherwise the request is
     * remembered in refreshAnimating for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Collapses the action view if there is one and always drops a remembered request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Looks up the seek bar again on each call, because onStop nulls the cached reference. The bar
     * is enabled only while the service plays this activity's playlist. Once the track is prepared
     * it gets the duration as its maximum and the current position, and progressUpdater is started
     * if playing. A user drag seeks only for this playlist but always updates the elapsed text.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean isAvailable = false;
            if (audioService != null && isPlayingCurrentPlaylist()) isAvailable = true;
            if (isAvailable) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is filled from the service only when no title view is cached,
                    // which happens after playTrack or onStop nulls it.
                    if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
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
                    // Each call while playing posts another progressUpdater run.
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Play/pause state follows the service whenever the bar is enabled.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // The bar is disabled without touching the play and pause buttons.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The playlist goes into the manager's static slot before the save request, so the service
     * finds it when the intent arrives.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("ixlatia.ncsmusic.ncsmusicplayer.Audio250217.PlaylistManager.action.SAVE", null, this, Audio250217_PlaylistManager.class);
        saveIntent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.FILENAME", "Audio250217_playlist" + ".json");
        Audio250217_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * A negative index is ignored; AudioCacheServiceReceiver passes an indexOfUri result that is
     * -1 when the URI is not in the playlist.
     */
    @Override
    public final void onTrackSelected(int index) {
        if (index >= 0) {
            playTrack(index);
        }
    }

    /**
     * Each entry uses the row position as its item id and its action code as the group id: 6 track
     * info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share. onContextItemSelected reads
     * both back.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasCellular()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Request code 50 returns from the write-settings screen. If the grant is now present, a
     * complete pending request continues through applySoundWithPermission, which still checks
     * storage permission; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    applySoundWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the local playlist to the service and plays its current index, or 0 without a
     * playlist. Pause and stop send their actions whenever a service exists.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentIndex;
                    if (playlist != null) {
                        currentIndex = playlist.getCurrentIndex();
                    } else {
                        currentIndex = 0;
                    }
                    intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, prev and next are sent to it. Otherwise
                // only the local cursor moves and the list redraws, so the highlighted row changes
                // without playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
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
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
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
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE based on the stored
                // mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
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
                }
            }
        }
    }

    /**
     * The item id is the row index and the group id the action. For group 2 on Android 6.0 without
     * the settings grant, the chain runs requestWriteSettings(2, i), the settings screen,
     * onActivityResult(50), applySoundWithPermission(2, i), the storage permission request and
     * finally setTrackAsSound(i, TYPE_NOTIFICATION). Groups without a case go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean consumed = true;
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            applySoundWithPermission(1, trackIndex);
                        } else {
                            requestWriteSettings(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            applySoundWithPermission(2, trackIndex);
                        } else {
                            requestWriteSettings(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            applySoundWithPermission(3, trackIndex);
                        } else {
                            requestWriteSettings(3, trackIndex);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(trackIndex);
                            if (trackItem != null) {
                                String intentText = formatTrackText(trackItem);
                                if (intentText.length() == 0) {
                                    // An item with neither title nor URI falls back to the default
                                    // label chosen in onCreate.
                                    intentText = getString(R.string.listening_to, NowPlayingLabels.getLabel(this, appDefaultIndex));
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", intentText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6: {
                    AudioItem selectedTrackItem = null;
                    if (playlist != null) {
                        selectedTrackItem = playlist.getItem(trackIndex);
                        if (selectedTrackItem != null) {
                            // The item is stored before showDialog(3), because onPrepareDialog(3)
                            // reads it to start the lookup.
                            pendingTrackInfoItem = selectedTrackItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 11: {
                    AudioItem trackItem = null;
                    if (playlist != null) {
                        trackItem = playlist.getItem(trackIndex);
                        // Groups 11 and 12 download a cacheable, non-live track and differ only in
                        // the autoplay flag. AudioCacheServiceReceiver plays the track when a
                        // broadcast carries that flag.
                        if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(trackItem.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("ixlatia.ncsmusic.ncsmusicplayer.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    AudioItem trackItem = null;
                    if (playlist != null) {
                        trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(trackItem.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("ixlatia.ncsmusic.ncsmusicplayer.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; there is no intent fallback.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            cacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen row.
                case 14:
                    playTrack(trackIndex);
                    break;
                case 15:
                    playTrack(trackIndex);
                    break;
                case 16:
                    boolean takingAction = false;
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        // Pause and stop act only when the service plays this playlist and the
                        // row is its current track.
                        if (samePlaylist && playlist.isCurrentIndex(trackIndex)) takingAction = true;
                    }
                    if (takingAction) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case 17:
                    takingAction = false;
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(trackIndex)) takingAction = true;
                    }
                    if (takingAction) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                // Resets a track to its start. For this playlist's current track it also seeks the
                // player to 0; any track's stored cache progress is reset when the cache service
                // is bound. The list redraws only if something was reset.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean trackChanged = false;
                        takingAction = false;
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(trackIndex)) takingAction = true;
                        if (takingAction) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            trackChanged = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            trackChanged = true;
                        }
                        if (trackChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file directly through the bound service, or by a DELETE
                // intent when it is not bound.
                case 19: {
                    AudioItem trackItem = null;
                    if (playlist != null) {
                        trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(trackItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("ixlatia.ncsmusic.ncsmusicplayer.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.FROM_URI", trackItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }
                default:
                    consumed = false;
                    break;
            }
        } else {
            consumed = false;
        }
        // Rows with index -1 or an unknown group are handed to super.
        if (!consumed) {
            return super.onContextItemSelected(item);
        }
        return consumed;
    }

    /**
     * Inflates the controls stub, wires the buttons and the list, restores saved state, then
     * chooses the playlist source. When the manager is idle, an expandable playlist is loaded from
     * JSON and a fixed one is built from resources and shown at once. When the manager is busy,
     * only a fresh instance recomputes the flags, and the refresh indicator shows if an expansion
     * is running. Loaded or expanded playlists arrive later through the receiver registered in
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean isNewInstance = savedInstanceState == null;
        boolean restoredFlag = false;

        setToolbarTitle(R.string.Audio250217_activity_title);
        ViewStub stubControls = (ViewStub) findViewById(R.id.music_controls);
        if (stubControls != null) {
            stubControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the ids from their own layout, so the
            // findViewById calls below find them.
            stubControls.setInflatedId(View.NO_ID);
            View inflated = stubControls.inflate();
            if (inflated == null) {
                stubControls.setVisibility(View.GONE);
            }

        }
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = ((ImageButton) findViewById(R.id.pause));
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prevBtn = ((ImageButton) findViewById(R.id.prev));
        if (prevBtn != null) prevBtn.setOnClickListener(this);

        ImageButton nextBtn = ((ImageButton) findViewById(R.id.next));
        if (nextBtn != null) nextBtn.setOnClickListener(this);

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) shuffleIndicator.setOnClickListener(this);

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) repeatIndicator.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Looked up once per instance; -1 marks it as not yet looked up.
        if (appDefaultIndex == -1) appDefaultIndex = NowPlayingLabels.getDefaultId(this);

        if (savedInstanceState != null) {
            // restoredFlag becomes true when the info dialog was showing or a lookup was pending,
            // and later forces an age limit of 0.
            restoredFlag = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) restoredFlag = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingRefresh = false;
        if (!Audio250217_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio250217_track_types, R.array.Audio250217_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // An age limit of 0 is used when dialog state was restored; otherwise 86400000 ms,
                // which is 24 hours.
                loadPlaylist(showingTrackInfo || restoredFlag ? 0 : 86400000);
            } else {
                // A fixed playlist is built from the four resource arrays with the stored modes
                // and shown directly, without the manager.
                Playlist.Builder expander = new Playlist.Builder(this);
                expander.name = "Audio250217/playlist_" + "731021_450419" + "_250217";
                Playlist.Builder resourceExpander = expander.fromResources(this,
                        R.array.Audio250217_track_files,
                        R.array.Audio250217_track_titles,
                        R.array.Audio250217_track_descriptions,
                        R.array.Audio250217_track_types);
                resourceExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.activityClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            if (isNewInstance) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio250217_track_types,
                        R.array.Audio250217_track_files);
                needsRefresh = playlistExpandable;
            }
            if (Audio250217_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityTracker.setupContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) lastRotation = display.getRotation();
        // Theme colors apply until onToolbarSwatchReady supplies a swatch.
        applyToolbarColors(-1);
    }

    /**
     * Managed dialogs are created once per id and reused. onPrepareDialog runs before every show,
     * and removeDialog discards one so the next showDialog builds it again. Dialog 2 shows the
     * track info and clears showingTrackInfo when closed. Dialog 3 is the indeterminate progress
     * shown during a lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup, forgets the item and discards
                // the dialog, but only while a task is recorded.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
        }
        if (dialog == null) {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * The share action is pinned to the toolbar or removed according to showShareItem. The refresh
     * item stays only when needsRefresh is set, and a refresh requested earlier is replayed now
     * that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareItem) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels any running lookup and drops the service reference, so callbacks after destruction
     * find nothing to act on.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Returns true for items handled here. The shuffle items leave consumed false and are also
     * offered to super. The repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            // The scroll position is saved before re-expanding, so refreshList can restore it once
            // the expanded playlist arrives.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                consumed = true;
                break;
            case R.id.goto_current_track: {
                Toast.makeText(this, getString(R.string.no_current_track), Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            }
            // Builds the share text. A prepared service gives its now-playing text, unless it is
            // the no_track placeholder, plus the current item's shareable URI. Without a prepared
            // service, the local current track is formatted. An empty result falls back to the
            // default label.
            case R.id.share: {
                boolean wasPlaying = false;
                String shareInfo = "";
                if (audioService != null && audioService.isPrepared()) {
                    wasPlaying = true;
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareInfo = getString(R.string.listening_to, title);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.hasShareableUri()) {
                        if (shareInfo.length() > 0) shareInfo = shareInfo + " ";
                        shareInfo = shareInfo + trackItem.uri;
                    }
                }
                // Reached only when the service is missing or not prepared; a current index of -1
                // leaves the text empty.
                if (!wasPlaying && playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        AudioItem trackItem = playlist.getCurrentItem();
                        shareInfo = formatTrackText(trackItem);
                    }
                }
                if (shareInfo.length() == 0) {
                    shareInfo = getString(R.string.listening_to, NowPlayingLabels.getLabel(this, appDefaultIndex));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareInfo);
                startActivity(shareIntent);
                consumed = true;
                break;
            }
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Saving here keeps the scroll row and player state even when the activity is not stopped
     * afterwards.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retaining = false;
    }

    /**
     * For dialog 2, each section (artist, album, year, stream details, description) shows its
     * heading, divider and text only when its value is non-empty, and the title falls back to
     * track_has_no_title. For dialog 3 it starts the lookup that suits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        view.setText(trackInfoTitle);
                    } else {
                        view.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // The same show-or-hide pattern repeats for each section below.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                view = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                view = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                view = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the description text has been
                            // laid out.
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Live items get a metadata lookup. Assets are read locally through an asset
            // descriptor, and other items are fetched remotely by URI. Each task is recorded in
            // trackInfoTask so it can be cancelled.
            AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // For a live item, a URI equal to lastBadHtml skips the metadata lookup and
                    // shows the info dialog with no stream details.
                    if (isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        MetadataLookupTask metadataTask = new MetadataLookupTask(new Audio250217_MetadataLookupTaskListener(this, item));
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, LoadResult.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    TrackInfoListener listener = new Audio250217_TrackInfoSearchListener(this, item);
                    if (item.isAsset()) {
                        LocalTrackInfoTask localTask = new LocalTrackInfoTask(listener);
                        trackInfoTask = localTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder is prefixed to the asset path; folder
                            // "music" with URI "a.mp3" opens "music/a.mp3".
                            if (folder != null && !"".equals(folder)) uri = folder + "/" + uri;
                            localTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Audio250217_ShowItemTrackInfo(this, item));
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // No pending item means there is nothing to look up, so the progress dialog is
                // removed by a posted call rather than inside the prepare callback.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes, so the menu
     * reflects changes made through the buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                boolean isSeq = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
                shuffleItem = subMenu.findItem(!isSeq ? R.id.shuffle_mode_on : R.id.shuffle_mode_off);
                if (shuffleItem != null) shuffleItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        repeatItem = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        repeatItem = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        repeatItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (repeatItem != null) repeatItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from applySoundWithPermission. Only the first grant result is
     * checked, because only one permission is requested. The pending request is cleared for every
     * code, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For an expandable playlist, an EXPANDED status expands again and a SAVED status reloads the
     * saved JSON with the 24-hour limit; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            ActivityTracker.onActivityRestart();
            PlaylistStatus playlistStatus = Audio250217_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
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
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys must match those read in onCreate. The dialog's scroll offset is captured only
     * while the info dialog is showing; otherwise the last stored value is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            // The START action with BIND_AUTO_CREATE creates the player service if needed;
            // serviceStarting then blocks a second bind until onStop.
            Intent serviceIntent = new Intent("ixlatia.ncsmusic.ncsmusicplayer.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound separately; its connection selects this activity's cache and
        // runs the first sync.
        if (!cacheBound) {
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, AudioCacheService.screenFilter());
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("ixlatia.ncsmusic.ncsmusicplayer.broadcast.STATE_CHANGED");
            intentFilter.addAction("ixlatia.ncsmusic.ncsmusicplayer.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("ixlatia.ncsmusic.ncsmusicplayer.broadcast.POSITION_CHANGED");
            intentFilter.addAction("ixlatia.ncsmusic.ncsmusicplayer.broadcast.TRACK_CHANGED");
            intentFilter.addAction("ixlatia.ncsmusic.ncsmusicplayer.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("ixlatia.ncsmusic.ncsmusicplayer.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("ixlatia.ncsmusic.ncsmusicplayer.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("ixlatia.ncsmusic.ncsmusicplayer.Audio250217.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("ixlatia.ncsmusic.ncsmusicplayer.Audio250217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("ixlatia.ncsmusic.ncsmusicplayer.Audio250217.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("ixlatia.ncsmusic.ncsmusicplayer.Audio250217.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("ixlatia.ncsmusic.ncsmusicplayer.Audio250217.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // The seek bar stays disabled if the service is not connected yet; playerConnection calls
        // updateSeekBar again once it is.
        updateSeekBar();
    }

    /**
     * The playlist is saved while the manager is idle, then the sync is cancelled, both services
     * are unbound and every receiver is unregistered. The cached title and seek bar views are
     * nulled so they are looked up again after restart, and any refresh progress is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // A save is skipped while the manager is already saving or expanding.
        if (playlistExpandable) {
            if (!Audio250217_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        // Reconnecting in onStart starts the blinker again when the player is paused.
        if (statusBlinker != null && currentTimeView != null) {
            statusBlinker.stop();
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
        // A null title view makes the next updateSeekBar take the title from the service again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Runs for cache service broadcasts matching AudioCacheService.screenFilter(). Each broadcast
     * starts a new cache sync, so the row marks follow downloads and deletions.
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
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Turns playlist manager broadcasts into local state. A loaded or expanded playlist replaces
     * the local one, takes the stored shuffle and repeat modes over any modes stored with it, is
     * synced to the service and redrawn. A failed load starts an expansion, and an expansion error
     * hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ixlatia.ncsmusic.ncsmusicplayer.Audio250217.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The decision to sync is made against the old local playlist, before the loaded one
                // replaces it. It is true when the service has no playlist, or when it holds the
                // playlist this activity showed until now. Moving this test below the assignment
                // would compare the service against the newly loaded list instead.
                boolean syncService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService
                        .getPlaylist().isSameAs(playlist)) syncService = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes the loaded playlist through its static slot rather than the
                // intent.
                Playlist loadedPlaylist = Audio250217_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is written back so the saved copy carries the stored
                    // modes.
                    savePlaylist();
                    // syncService was decided against the playlist shown before the load, so the
                    // service gets the new playlist when it had none or played the one shown here.
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService
                            .getState() == AudioService.PlayerState.Paused) {
                        if (statusBlinker != null) statusBlinker.start();
                    }
                }
            } else if ("ixlatia.ncsmusic.ncsmusicplayer.Audio250217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("ixlatia.ncsmusic.ncsmusicplayer.Audio250217.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except that there is no save or seek bar update, and
                // the refresh progress is hidden afterwards.
                boolean syncService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService
                        .getPlaylist().isSameAs(playlist)) syncService = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio250217_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if ("ixlatia.ncsmusic.ncsmusicplayer.Audio250217.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("ixlatia.ncsmusic.ncsmusicplayer.Audio250217.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A status name not in PlaylistStatus makes valueOf throw; only ERROR_EXPANDING
                // changes anything here.
                PlaylistStatus status;
                String extraString = intent.getStringExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.STATUS");
                if (extraString != null) {
                    status = PlaylistStatus.valueOf(extraString);
                } else {
                    status = null;
                }
                if (status != null) {
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache marks with the playlist and the player on a background thread and returns
     * whether any mark changed. A downloaded entry with no usable file is marked not downloaded.
     * Queued entries start downloading when auto-download is on. Stale PLAYING or STREAMING marks
     * become STOPPED, and the track the service is on gets STREAMING, PLAYING or PAUSED. Without a
     * service only the file check runs.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio250217 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Both the playlist and the bound cache service are needed; otherwise the result is
            // false and the list is not redrawn.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean storageAvailable = CachePolicy.isStorageAvailable();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                AudioItem serviceItem;
                if (activity.audioService != null) {
                    boolean samePlaylist =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (samePlaylist) {
                        serviceItem = activity.audioService.getCurrentItem();
                    } else {
                        // With another playlist playing, samePlaylist is false whatever
                        // isSameTrack returns, so no row is marked current and any PLAYING or
                        // STREAMING mark becomes STOPPED.
                        serviceItem = AudioItem.empty();
                    }
                    int limit = activity.playlist.size();
                    int index = 0;
                    while (index < limit && !isCancelled()) {
                        AudioItem trackItem = activity.playlist.getItem(index);
                        if (trackItem != null) {
                            String itemUri = trackItem.uri;
                            boolean sameTrack = trackItem.isSameTrack(serviceItem);
                            // Only items that already have a cache entry are checked for files and
                            // queued downloads; the current-track marks below apply whether or not
                            // an entry exists.
                            if (activity.cacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUri);
                                if (cacheItem.downloaded) {
                                    boolean fileAvailable = false;
                                    // A downloaded entry stays marked only when storage is available
                                    // and its cache file exists. In every other case it is marked
                                    // not downloaded.
                                    if (storageAvailable && activity.cacheService != null && itemUri != null &&
                                            itemUri.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(itemUri)).exists()) {
                                        fileAvailable = true;
                                    }
                                    if (!fileAvailable) {
                                        activity.cacheService.setDownloaded(itemUri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued entry is downloaded only when auto-download is on and
                                // the track is cacheable and not live; the PLAYING/STREAMING reset
                                // is checked only when the queued branch does not apply.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                                        activity.cacheService.download(trackItem.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING
                                ) && (!samePlaylist || !sameTrack)) {
                                    activity.cacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track is marked STREAMING or PLAYING while
                            // playing, or PAUSED while paused; in any other state its mark is left
                            // as it is.
                            if (samePlaylist && sameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(itemUri,
                                                CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(itemUri,
                                                CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(itemUri,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                        index++;
                    }
                } else {
                    // Without a service, only the downloaded-file check runs for each cached item.
                    int limit = activity.playlist.size();
                    int index = 0;
                    while (index < limit && !isCancelled()) {
                        AudioItem trackItem = activity.playlist.getItem(index);
                        if (trackItem != null) {
                            String itemUri = trackItem.uri;
                            if (activity.cacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUri);
                                if (cacheItem.downloaded) {
                                    boolean fileAvailable = false;
                                    if (storageAvailable && activity.cacheService != null && itemUri != null &&
                                            itemUri.length() > 0 && new File(activity.cacheService.getFilePath(itemUri)).exists()) {
                                        fileAvailable = true;
                                    }
                                    if (!fileAvailable) {
                                        activity.cacheService.setDownloaded(itemUri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                        index++;
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The autoboxed result of doInBackground is unboxed here; a task cancelled since then
         * skips the redraw.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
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
     * Ignores every broadcast while the service plays another playlist. State changes drive the
     * buttons, seek bar, blinker and title, then redraw the rows and rerun the cache sync.
     * Position changes move the seek bar, text changes set the title, and errors show their
     * message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String outputString;
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("ixlatia.ncsmusic.ncsmusicplayer.broadcast.STATE_CHANGED"
                        .equals(action)) {
                    outputString = intent.getStringExtra(
                            "ixlatia.ncsmusic.ncsmusicplayer.extra.STATE");
                    AudioService.PlayerState state =
                            AudioService.PlayerState.valueOf(outputString);
                    // An unknown state name makes valueOf throw. Playing shows pause and stops
                    // blinking. Paused starts blinking. Stopped resets the bar and time to zero
                    // and blanks the title. Preparing shows the service's now-playing text and the
                    // pause button.
                    switch (state) {
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (statusBlinker != null && currentTimeView != null) {
                                statusBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (statusBlinker != null) statusBlinker.start();
                            break;
                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (statusBlinker != null && currentTimeView != null) {
                                statusBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Only a real title is blanked; the no_track placeholder stays.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)
                            )) {
                                setTrackTitle("");
                            }
                            break;
                        case Preparing:
                            if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            if (statusBlinker != null && currentTimeView != null) {
                                statusBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;
                    }
                    // Runs for every state change, so row highlights and cache marks follow the
                    // player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                    runCacheTask();
                } else if ("ixlatia.ncsmusic.ncsmusicplayer.broadcast.POSITION_CHANGED"
                        .equals(action)) {
                    // Nothing moves until updateSeekBar has found the bar; a missing position
                    // extra counts as 0.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra(
                                "ixlatia.ncsmusic.ncsmusicplayer.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("ixlatia.ncsmusic.ncsmusicplayer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    outputString = intent.getStringExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track placeholder. A non-empty text arriving
                    // while the player is stopped becomes "" unless the title already shows
                    // no_track; for example, "Song" after a stop blanks a title that read "Old
                    // Song".
                    if (outputString != null && outputString.length() != 0) {

                        if (audioService != null &&
                                audioService.getState() == AudioService.PlayerState.Stopped) {
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                outputString = "";
                            }

                        }
                    } else {
                        outputString = getString(R.string.no_track);
                    }
                    setTrackTitle(outputString);
                } else if ("ixlatia.ncsmusic.ncsmusicplayer.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("ixlatia.ncsmusic.ncsmusicplayer.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title only when the broadcast carries one.
                    outputString = intent.getStringExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.ERROR_MESSAGE");
                    if (outputString != null) setTrackTitle(outputString);
                }
            }
        }
    }
}
