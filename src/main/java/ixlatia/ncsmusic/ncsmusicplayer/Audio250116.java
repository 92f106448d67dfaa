/*
 * Shows one playlist as a list with playback controls, and drives playback through a bound
 * AudioService while a bound AudioCacheService keeps per-track download and play marks. The list
 * is built from the Audio250116 track arrays, or loaded or expanded by
 * Audio250116_PlaylistManager, which passes it through a static slot and answers with broadcasts
 * that PlaylistManagerReceiver merges into the player. onStart binds both services and registers
 * four receivers, and onStop undoes each. Shuffle and repeat modes persist in a private
 * preferences file. A row's context menu sets sounds behind permission prompts, shares, or shows
 * track info in managed dialogs.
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

public class Audio250116 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextMenuListener {
    /** Shared parent reference for all instances */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Decides whether the options menu keeps its Refresh item. It is set when the playlist can be
     * expanded and survives recreation under "NeedRefreshAction". When it is false,
     * onCreateOptionsMenu removes the item and drops refreshMenuItem, so startRefreshAnimation can
     * then only record a pending request.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable on the track arrays. It chooses between building the list
     * from resources and going through the playlist manager, and it gates the save in onStop and
     * the reload in onRestart. It is saved as "PlaylistIsExpandable", so a recreated activity does
     * not recompute it while the manager is busy.
     */
    private boolean playlistExpandable;

    /**
     * True while the track info dialog is meant to be visible; the dialog's OK button and its
     * cancel clear it. onPrepareDialog fills the dialog only when it is set, and onCreate passes a
     * zero maximum age to the playlist load when it was saved as true.
     */
    boolean showingTrackInfo;
    /**
     * Texts for the track info dialog. showTrackInfo writes them on the UI thread, onPrepareDialog
     * reads them, and the TrackInfo* bundle keys carry them across recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The track whose info is being fetched. Context group 6 sets it before showing the progress
     * dialog, and onPrepareDialog reads it to start the lookup. showTrackInfo, a cancel and
     * onDestroy clear it, so a non-null value restored from the bundle marks a lookup that had not
     * finished.
     */
    AudioItem trackInfoItem;
    /**
     * The running info lookup, kept so that the progress dialog's cancel and onDestroy can stop
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A stream whose URI equals this value is not looked up again; hasChangedHtml does the
     * comparison. It is saved and restored under "LastBad7Html". Declaring it volatile makes a
     * write on one thread visible to reads on another.
     */
    volatile String lastBadHtml;
    private View infoDialogView;
    /**
     * Vertical scroll of the info dialog. It is saved only while the dialog shows and applied
     * again after the description is filled; showTrackInfo resets it to 0 for each new result.
     */
    int trackInfoScrollY;

    /**
     * Ids for the managed dialogs. showDialog passes them to onCreateDialog once and to
     * onPrepareDialog on each show, and removeDialog drops the cached instance.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Id of the label used in share text when no track text is available. It stays -1 until
     * onCreate picks the default from NowPlayingLabels.
     */
    int listeningFallbackId = -1;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * swatchColor is the last toolbar swatch applied to the controls. pendingRequestCode (1
     * ringtone, 2 notification, 3 alarm) and pendingPosition keep a set-as-sound request alive
     * across the system settings screen and the permission prompts; -1 in either means nothing is
     * pending.
     */
    private int swatchColor, pendingRequestCode = -1, pendingPosition = -1;
    /**
     * refreshPending, when true, makes the next refreshList or player connection play track 0 and
     * then clears itself. startProgressWhenReady remembers a refresh animation that was asked for
     * before the menu item existed; onCreateOptionsMenu replays it. retainingInstance is set when
     * the instance is retained and cleared in onPause.
     */
    private boolean refreshPending, startProgressWhenReady, retainingInstance;
    private CacheSession cacheConnector;
    private String statusText;

    /**
     * cacheService is set by cacheConnection, and cacheServiceBound tracks that binding for
     * onStop. cacheCheckTask is the running CacheSyncTask; at most one runs at a time, because
     * runCacheTask cancels the previous one.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private CacheSyncTask cacheCheckTask;

    /**
     * This activity's copy of the list. It may be swapped for the service's own instance on
     * connect, and it is replaced by each loaded or expanded list. isPlayingPlaylist compares it
     * with the service's list.
     */
    private Playlist playlist;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;

    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, trackTitleView;
    private ImageButton playButton, pauseButton;
    private Toast toast = null;
    /**
     * Tints for the controls. activeColor goes to play, pause, the labels and active mode icons,
     * and inactiveColor to idle mode icons. applyToolbarColors recomputes both, with inactive as a
     * dimmed form of active.
     */
    private int activeColor = 0xDFFFFFFF, inactiveColor = 0xDFFFFFFF;

    /**
     * serviceBound is true from onServiceConnected until unbinding or disconnect.
     * serviceStartRequested marks a bind already issued, so onStart does not bind twice. The
     * *Enabled flags gate the context menu entries and their handlers, and shareInActionBar pins
     * Share in the toolbar.
     */
    private boolean
            serviceBound = false, serviceStartRequested = false,
            ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true,
            shareEnabled = true, shareInActionBar = true;

    /**
     * The visibility the blinker applies to the time label on its next tick.
     */
    private boolean blinkOn = false;
    /**
     * Created with no Looper argument while the activity is being constructed on the main thread,
     * so its posts run on the main thread; track info results and error toasts go through it.
     */
    private final Handler uiHandler = new Handler();
    /**
     * The display rotation noted in onCreate.
     */
    private int rotation = -1;

    // Toggles the current time label while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipping after applying the visibility makes the label alternate between visible
                // and invisible on successive ticks; stopBlinking forces it visible again.
                blinkOn = !blinkOn;
            }
        }
    });

    // Updates the seek bar once a second while a track is playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // The service or the seek bar may be gone when a delayed post runs, for example after
            // onStop sets seekBar to null; the loop then simply ends.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 from getPosition means no position, and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // The update reposts itself one second later only while the service is
                    // playing, so pausing or stopping ends the loop; updateSeekBar starts it
                    // again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if("ixlatia.ncsmusic.ncsmusicplayer.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if("ixlatia.ncsmusic.ncsmusicplayer.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }


    // Receives broadcasts for service status changes
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Player broadcasts are acted on only while the service is playing this activity's
            // list, so events about a list from another screen leave these controls alone.
            if(isPlayingPlaylist()) {
                if("ixlatia.ncsmusic.ncsmusicplayer.broadcast.STATE_CHANGED".equals(action)) {
                    final String state = intent.getStringExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.STATE");
                    // valueOf throws if the extra is missing or is not the name of a PlayerState
                    // constant.
                    final AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);

                    switch(playerState) {
                        case Preparing: {
                            // Preparing shows the pause button and the new title, and rewinds the
                            // bar and label to 0:00 before any position arrives.
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                        }
                        break;

                        case Stopped: {
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // Stopped blanks the title unless it already shows no_track, so the
                            // no-track message stays while a finished track's name is cleared.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                        case Playing: {
                            // Playing reads the duration and position again and restarts the
                            // once-a-second updater through updateSeekBar.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                        }
                        break;

                        case Paused: {
                            // Paused shows the play button and starts blinking the time label.
                            updatePlayPauseButtons(false);
                            startBlinking();
                        }
                        break;

                        default:
                            break;
                    }
                    // Rows show the player state, so the whole list is redrawn. A cache sync then
                    // brings each row's PLAYING, STREAMING, PAUSED or STOPPED mark in line with
                    // the new state.
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    runCacheTask();
                }
                else if("ixlatia.ncsmusic.ncsmusicplayer.broadcast.POSITION_CHANGED".equals(action)) {
                    if(seekBar != null) {
                        // Position broadcasts move the bar and the label directly; a missing extra
                        // counts as 0.
                        int pos = intent.getIntExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                }
                else if("ixlatia.ncsmusic.ncsmusicplayer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.NOW_PLAYING_TEXT");
                    // Missing or empty text becomes no_track. Real text that arrives while the
                    // player is stopped is blanked unless the title already shows no_track, which
                    // matches the Stopped case above.
                    if(text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    }
                    else if(audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                    setTrackTitle(text);
                }
                else if("ixlatia.ncsmusic.ncsmusicplayer.broadcast.TRACK_CHANGED".equals(action)) {

                }
                else if("ixlatia.ncsmusic.ncsmusicplayer.broadcast.ERROR".equals(action)) {
                    final String errMessage = intent.getStringExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.ERROR_MESSAGE");
                    // An error message replaces the title; a broadcast without a message changes
                    // nothing.
                    if(errMessage != null) {
                        setTrackTitle(errMessage);
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart with AudioCacheService.screenFilter(). Every broadcast it receives
     * triggers a cache sync, whatever its action.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A download asked for with autoplay plays its track once it is in the cache.
            if (playlist != null && intent.getBooleanExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.AUTOPLAY", false)) {
                // onTrackSelected drops a negative index, so in that case no track plays.
                onTrackSelected(playlist.indexOfUri(intent.getStringExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.FROM_URI")));
            }
            runCacheTask();
        }
    }

    /**
     * Stores the text in statusText even when the view is not found, so onSaveInstanceState can
     * carry it and the Stopped checks can compare against it. The view is looked up lazily, and
     * setting trackTitleView to null forces a fresh lookup.
     */
    private void setTrackTitle(final String text) {
        statusText = text;
        if(trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Finds the label lazily and caches it; if the layout has no such view, the time is dropped.
     */
    private void setCurrentTime(String time) {
        if(currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if(totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Reuses one Toast and changes its text instead of making a new one for each message; null or
     * empty messages show nothing.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Called on Paused broadcasts, on reconnecting to a paused player, and after a list reload
     * while paused.
     */
    private void startBlinking() {
        if(blinker != null) {
            blinker.start();
        }
    }

    /**
     * Does nothing until the time label has been found. Once it has, it also sets the label
     * visible, because stopping could catch it mid-blink while hidden.
     */
    private void stopBlinking() {
        if(blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unlike updateSeekBar, this keeps a cached bar and only rewinds it and the label.
     */
    private void resetSeekBar() {
        if(seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if(seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Applies the mode to this activity's list and to the service's list, which may be a different
     * object. Turning shuffle on reorders the activity's list. The service's list is shuffled only
     * when there is no activity list or its order still differs from the activity's, so lists that
     * already match are not shuffled twice. The mode is then stored and shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if(playlist != null) {
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        // Pref in case the user leaves and returns
        SharedPreferences prefs = getSharedPreferences("ixlatia.ncsmusic.ncsmusicplayer.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Tells the service through setRepeatMode, then sets the activity's list, the icon and the
     * stored preference. Unlike setShuffleMode, it leaves the service's list object alone.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if(playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // Pref in case the user leaves and returns
        SharedPreferences prefs = getSharedPreferences("ixlatia.ncsmusic.ncsmusicplayer.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The stored preference wins, and its default makes a first run SEQUENTIAL. valueOf either
     * returns a constant or throws, so the fallback chain below runs only if getSharedPreferences
     * returns null; it then prefers the activity's list, then the service.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        // Read pref, which should survive the user leaving the screen, as well
        // as trips to the Settings screen.
        SharedPreferences prefs = getSharedPreferences("ixlatia.ncsmusic.ncsmusicplayer.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if(shuffleMode == null) {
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
     * As in getShuffleMode, the stored name decides, with OFF as the default. The list, service
     * and OFF fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // Read pref, which should survive the user leaving the screen, as well
        // as trips to the Settings screen.
        SharedPreferences prefs = getSharedPreferences("ixlatia.ncsmusic.ncsmusicplayer.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if(repeatMode == null) {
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
     * SEQUENTIAL and any other value show the shuffle drawable dimmed. SHUFFLE keeps the current
     * drawable and only tints it with the active color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleImage != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case SHUFFLE: {
                    shuffleImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                default: {
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    /**
     * OFF and unknown values show the plain repeat drawable dimmed. ONE_TRACK switches to the
     * repeat-one drawable, ALL_TRACKS keeps the plain drawable, and both repeat modes end up
     * tinted with activeColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeatImage != null) {
            switch (repeatMode) {
                case OFF: {
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case ONE_TRACK: {
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case ALL_TRACKS: {
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                default: {
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    /**
     * True for any non-null value that differs from lastBadHtml; null never counts as changed.
     */
    private boolean hasChangedHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * True only when both objects exist and the service's list isSameAs this activity's list. Most
     * player broadcasts, seeking, the pause button's visibility, and the prev and next buttons
     * depend on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Asks the cache service for the file path of the URI and checks that the file exists. It is
     * false when no cache service is bound or when the URI is null or empty.
     */
    private boolean isCachedFileOnDisk(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Starts a full expansion. It builds an empty named playlist that carries the current modes
     * and this class name, parks it in the manager's static slot, and sends the EXPAND intent with
     * the resource ids of the four track arrays and the JSON file name. A PLAYLIST_EXPANDED or
     * ERROR broadcast ends the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("ixlatia.ncsmusic.ncsmusicplayer.Audio250116.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio250116_PlaylistManager.class);
        Playlist.Builder expander = new Playlist.Builder(this);
        expander.name = "Audio250116/playlist_731021_450419_250116";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        // This must happen before startService so the manager finds the template when it handles
        // the intent. The slot is shared with savePlaylist and with the loaded results.
        Audio250116_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.FILES_RES_ID", R.array.Audio250116_track_files);
        intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio250116_track_titles);
        intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio250116_track_descriptions);
        intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio250116_track_types);
        intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.FILENAME", "Audio250116_playlist.json");
        intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /** Brings the cache's marks up to date with the playlist and the player in the background. */
    private void runCacheTask() {
        // Only one sync runs at a time. cancel(true) interrupts the old task: its loop stops at
        // the next isCancelled check and its onPostExecute is skipped, so a stale result cannot
        // redraw the list after a newer one.
        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
        }
        // A new task is needed each time because an AsyncTask can execute only once. The activity
        // reference is set before execute so that doInBackground can read it.
        cacheCheckTask = new CacheSyncTask();
        cacheCheckTask.activity = this;
        cacheCheckTask.execute();
    }

    /**
     * Parks the current list in the manager's static slot and asks the manager to write it to the
     * JSON file; PlaylistManagerReceiver receives the PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("ixlatia.ncsmusic.ncsmusicplayer.Audio250116.PlaylistManager.action.SAVE", null, this, Audio250116_PlaylistManager.class);
        intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.FILENAME", "Audio250116_playlist.json");
        Audio250116_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved JSON playlist with an age limit in milliseconds; 24 * 60
     * * 60 * 1000 = 86,400,000 is one day. PLAYLIST_LOADED brings the list back, and
     * PLAYLIST_NOT_LOADED makes the receiver start an expansion.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent intent = new Intent("ixlatia.ncsmusic.ncsmusicplayer.Audio250116.PlaylistManager.action.LOAD", null, this, Audio250116_PlaylistManager.class);
        intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.FILENAME", "Audio250116_playlist.json");
        intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Below API 23 (M) there is no runtime check for writing system settings, so the method
     * reports true; from M on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Both buttons report to one listener, which tells them apart by the which argument. Back or a
     * touch outside the dialog goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the request so it can be resumed, then explains why access to system settings is
     * needed. OK opens this package's write-settings page with request code 50, which
     * onActivityResult checks. Cancel or dismissal clears the pending values.
     */
    private void requestWriteSettings(int soundType, int position) {
        pendingRequestCode = soundType;
        pendingPosition = position;

        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:ixlatia.ncsmusic.ncsmusicplayer"));
                        startActivityForResult(intent, 50);
                    }
                    break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        });
    }

    /**
     * Records the request, then sets the sound at once if writing to external storage is granted.
     * Otherwise it first explains the request when the user has denied it before, or asks
     * directly. The sound code (1, 2 or 3) doubles as the permission request code, so
     * onRequestPermissionsResult can tell which sound to set at the stored position.
     */
    private void requestSetSound(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        boolean havePermission = true;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if (ContextCompat.checkSelfPermission(this, permission)
                != PackageManager.PERMISSION_GRANTED) {
            havePermission = false;
        }
        // This immediate path clears the pending values here; the permission paths clear them in
        // their own callbacks.
        if(havePermission) {
            switch(requestCode) {
                case 1:
                    setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setItemAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
        else {
            // Explain the request if the user has denied the permission before.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String msg = getString(R.string.file_save_permission_request);

                showConfirmDialog(msg,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingRequestCode, which still equals
                                // requestCode at this point, since only Cancel or dismissal reset
                                // it.
                                ActivityCompat.requestPermissions(Audio250116.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio250116.this.pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(Audio250116.this, new String[]{permission}, requestCode);
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, that there is a playlist, that the item is
     * valid and not a live stream, and, for ringtones, that the device has a phone radio. Each
     * failure shows its own long toast. Only when all checks pass are the item, the playlist's
     * folder and the ringtone type sent to SetRingtoneService.
     */
    private void setItemAsSound(final int position, final int ringtoneType) {
        // All sound types are affected by having a lock on the external drive, not just ringtones.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if(playlist != null) {
                // A position outside the list, including -1, ends in the could-not-get-item toast.
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if(item != null) {
                    if (item.type.isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                        Toast.makeText(Audio250116.this, msg, Toast.LENGTH_LONG).show();
                    } else {
                        // A ringtone is refused only when the device reports no phone radio;
                        // notification and alarm sounds are allowed without one.
                        if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Audio250116.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent = new Intent(Audio250116.this, SetRingtoneService.class);
                            intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(Audio250116.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Audio250116.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(Audio250116.this, msg, Toast.LENGTH_LONG).show();
        }
    }

    // True unless the device reports that it has no phone radio.
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Throws for any type other than the three RingtoneManager constants; every caller in this
     * class passes one of those three.
     */
    private String getSoundTypeName(int ringtoneType) {
        String name = "";
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                name = getString(R.string.ringtone);
            }
            break;

            case RingtoneManager.TYPE_NOTIFICATION: {
                name = getString(R.string.notification_sound);
            }
            break;

            case RingtoneManager.TYPE_ALARM: {
                name = getString(R.string.alarm_sound);
            }
            break;

            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return name;
    }

    /**
     * Starts playing the track at the specified position.
     */
    private void playTrack(int position) {
        PlaylistAdapter adapter;
        if(playlist != null) {
            // The current index moves first, so the adapter and later saves see the chosen row
            // even when nothing is sent to the service.
            playlist.setCurrentIndex(position);
        }
        adapter = (PlaylistAdapter) recycler.getAdapter();
        // Nothing is sent unless the adapter has an item at that position and a service is bound,
        // although the list's index has already moved.
        Object item = adapter != null ? adapter.getItem(position) : null;
        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            // The track is chosen by the TRACK_INDEX extra. startIndex is reset and autoplay
            // turned off on every explicit play.
            audioService.setAutoPlay(false);

            // The intent targets the service's runtime class with the play action that the service
            // reports, and TRACK_INDEX carries the row.
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio250116.this, audioService.getClass());
            intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.TRACK_INDEX", position);
            startService(intent);

            // Force the title to get refreshed.
            trackTitleView = null;

            // If the activity is not bound yet, the same intent is used to bind, and
            // onServiceConnected then refreshes the seek bar; otherwise the bar is refreshed now.
            if(!serviceBound) {
                serviceStartRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * Looks up the bar again on every call. The bar is enabled only while the service plays this
     * list. Once the player is prepared, the bar takes the duration as its maximum, shows the
     * position and total time, restarts the once-a-second updater if playing, and gets a listener
     * that seeks on user drags. An unprepared player only rewinds the bar to 0.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar != null) {
            if(audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if(audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if(trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if(duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // Only changes made by the user count. The service seeks only while it plays this
                // list, and the label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if(fromUser && audioService != null) {
                            if(isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Bound from onStart or playTrack, and unbound in onStop.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder must be a CacheBinder whose reference holds an AudioService; anything
            // else throws ClassCastException.
            audioService = (AudioService) ((CacheBinder) binder).serviceRef.get();
            serviceBound = true;

            // The bar is refreshed as soon as the service is known, which covers a bind started by
            // playTrack.
            updateSeekBar();

            // After a device rotation, show the blinking label if needed.
            if(audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            // If the service's list is non-empty and matches this one, it replaces the activity's
            // copy, so both share one object and the adapter shows the service's current index and
            // state. A null or empty service list is given this activity's list instead. A
            // non-empty list that does not match is left playing untouched.
            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A refresh that was waiting for the player starts track 0 now and is then
                // cleared.
                if(refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // The icons are refreshed after the service is known, because getShuffleMode and
            // getRepeatMode can fall back to it.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Selects this screen's cache file on the cache service, then runs a sync against it. A
     * disconnect clears the bound flag and cacheConnector.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            cacheService = (AudioCacheService) ((CacheBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            cacheService.selectCache("Audio250116_cache.dat");
            runCacheTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            cacheConnector = null;
        }
    };

    // Hands the new playlist to the audio service, keeping the current track position if possible.
    private void mergePlaylist(Playlist merged) {
        // Does nothing without a service or a list.
        if (audioService != null && merged != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // When the service already holds the same instance as this activity's list, no
                // index is carried over. Otherwise, if the service's list is not the same playlist
                // as merged, that list keeps playing and the method returns without handing
                // anything over.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSameAs(merged)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // While shuffling, the list index and loaded track may be different.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = merged.indexOf(currentItem);
                            if (index == -1) {
                                index = merged.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that merged does not hold, such as -1, leaves merged's own current
                    // index as it was.
                    if (merged.isValidIndex(index)) {
                        merged.setCurrentIndex(index);
                    }
                }
                // merged takes the service's player state so that its rows show the right state.
                merged.playerState = audioService.getState();
            }
            // startIndex is reset to 0 whenever the service is given a list here, as at every
            // other hand-over in this class.
            audioService.setPlaylist(merged);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED both adopt the list from the
     * manager's static slot with the current modes, merge it into the player, and update the
     * adapter and icons. LOADED also saves the list back and refreshes the seek bar and blinking.
     * NOT_LOADED starts an expansion, and an ERROR with status ERROR_EXPANDING stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if("ixlatia.ncsmusic.ncsmusicplayer.Audio250116.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Is this playlist currently in use?
                boolean playingPlaylist = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                // Save the current repeat and shuffle modes, if they have been set.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio250116_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    // Replace this activity's copy of the playlist, always.
                    playlist = newPlaylist;

                    // Restore repeat and shuffle.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // mergePlaylist may return early when the service holds a different list.
                    // playingPlaylist still hands the new list over when the service had no list
                    // or was on the old one.
                    mergePlaylist(playlist);
                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save the updated playlist.
                    savePlaylist();

                    if(playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // The bar and the blinking are brought in line with the new list, so a player
                    // paused on this list shows a blinking label.
                    updateSeekBar();

                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if("ixlatia.ncsmusic.ncsmusicplayer.Audio250116.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if("ixlatia.ncsmusic.ncsmusicplayer.Audio250116.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same handover as for a loaded list, but without saving or refreshing the
                // seek bar, since expandPlaylist asked the manager to save after expanding.
                boolean playingPlaylist = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                // Save the current repeat and shuffle modes, if they have been set.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio250116_PlaylistManager.getCurrentPlaylist();

                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylist(playlist);
                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if(playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The animation stops even when the slot holds no list.
                stopRefreshAnimation();
            }
            else if("ixlatia.ncsmusic.ncsmusicplayer.Audio250116.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if("ixlatia.ncsmusic.ncsmusicplayer.Audio250116.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String errString = intent.getStringExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.STATUS");
                if(errString != null) {
                    // valueOf throws for a status string that is not a PlaylistStatus name; only
                    // ERROR_EXPANDING has an effect here.
                    PlaylistStatus status = PlaylistStatus.valueOf(errString);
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
     * Creates the adapter on first use and afterwards only swaps its playlist, so the RecyclerView
     * keeps one adapter. It then scrolls to the row that saveListPosition stored as listIndex. If
     * a refresh is pending, it plays track 0 when the player is stopped, or when it is paused on
     * another list.
     */
    void refreshList() {
        if(recycler != null) {
            PlaylistAdapter adapter;
            if (recycler.getAdapter() == null) {
                adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio250116);
                recycler.setAdapter(adapter);
            } else {
                adapter = (PlaylistAdapter) recycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                int scrollPos = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(scrollPos);
                }
            }

            // A player paused on this same list stays paused; the pending flag is cleared either
            // way.
            if (refreshPending && playlist != null && audioService != null) {
                boolean matches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !matches)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Called by the adapter through OnTrackSelectedListener and by AudioCacheServiceReceiver;
     * negative indexes are ignored.
     */
    @Override
    public final void onTrackSelected(int index) {
        if(index >= 0) {
            playTrack(index);
        }
    }

    /**
     * Each entry's item id is the row index, and its group id picks the action in
     * onContextItemSelected: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4
     * share. Track info is offered only for a non-null item and the ringtone only with a phone
     * radio; an invalid index adds nothing to the menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if(playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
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

    /**
     * Builds "title (artist, album, year)" from whichever parts are present, appends the URI when
     * the item asks for it, then wraps the result in listening_to. Example: title "T", artist "A",
     * no album, year "Y" give "T (A, Y)". Without a title, the URI alone is used; an empty result
     * (a null item, say) is not wrapped.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if(item != null) {
            text = item.title;
            if(text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                if (haveArtist || haveAlbum || haveYear) {
                    String temp = text + " (";
                    if (haveArtist) {
                        temp += artist;
                        if (haveAlbum) {
                            temp += ", " + album;
                        }
                        if (haveYear) {
                            temp += ", " + year;
                        }
                    } else if (haveAlbum) {
                        temp += album;
                        if (haveYear) {
                            temp += ", " + year;
                        }
                    } else if (haveYear) {
                        temp += year;
                    }
                    temp += ")";
                    text = temp;
                }
                // The URI is appended after a space only when the item allows sharing it; an
                // untitled item uses the bare URI without this check.
                if(item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
            else if(item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
            else {
                text = "";
            }

        }
        if(text.length() > 0) {
            text = getString(R.string.listening_to, text);
        }
        return text;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the toolbar title
        setToolbarTitle(R.string.Audio250116_activity_title);

        // Inflate the music controls to replace the placeholder ViewStub.
        ViewStub placeholder = (ViewStub) findViewById(R.id.music_controls);
        // Inflating replaces the stub with music_controls, and the findViewById calls below for
        // play, pause and the other controls rely on that. A null result hides the stub.
        if(placeholder != null) {
            placeholder.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps its own root id instead of taking one
            // from the stub.
            placeholder.setInflatedId(View.NO_ID);
            View inflated = placeholder.inflate();
            if(inflated == null) {
                placeholder.setVisibility(View.GONE);
            }
        }

        // Every control sends its clicks to onClick, which dispatches on the view id.
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Later code uses recycler without a null check, so the layout must contain it. A fixed
        // size tells RecyclerView that adapter changes cannot change its own size.
        recycler = (RecyclerView)findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // -1 means no label chosen yet.
        if(listeningFallbackId == -1) {
            listeningFallbackId = NowPlayingLabels.getDefaultId(this);
        }

        boolean showingInfo = false;
        // Get a couple of saved flags, if this activity is being recreated after a
        // rotation or something like that.
        if(savedInstanceState != null) {
            // The keys mirror the ones written in onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored item means a lookup was in progress. Together with a shown dialog, it
            // marks info state that affects the age limit of the playlist load below.
            showingInfo = trackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A recreated activity does not carry over a pending refresh.
        refreshPending = false;

        // While the manager is busy, no new request is sent and the activity waits for its
        // broadcast. On a fresh start the expandable flags are computed here, and an expansion in
        // progress shows the spinner.
        if(Audio250116_PlaylistManager.isLoadingOrExpanding(this)) {
            // The PlaylistManager is still working on this playlist; wait for it to
            // broadcast its status and show the Refresh action and progress spinner.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio250116_track_types, R.array.Audio250116_track_files);
                needRefreshAction = playlistExpandable;
            }
            if(Audio250116_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // Normal startup. If the playlist cannot be expanded, build it directly
            // from the track arrays; otherwise ask the PlaylistManager service to
            // load it.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio250116_track_types, R.array.Audio250116_track_files);
            // A list that cannot be expanded is built synchronously from the four arrays, with the
            // stored modes, and shown at once.
            if(!playlistExpandable) {
                Playlist.Builder expander = new Playlist.Builder(this);
                expander.name = "Audio250116/playlist_731021_450419_250116";
                Playlist.Builder resourceExpander = expander.fromResources(this,
                        R.array.Audio250116_track_files,
                        R.array.Audio250116_track_titles,
                        R.array.Audio250116_track_descriptions,
                        R.array.Audio250116_track_types);
                resourceExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.activityClassName = getClass().getName();

                playlist = resourceExpander.build();
                refreshList();
            }
            else {
                // Send a command to PlaylistManager to load a playlist from JSON.
                needRefreshAction = true;
                // Load a saved playlist, but ignore it if it is older than one day and the
                // user is not showing any track info.
                loadPlaylistIfStale(!showingTrackInfo && !showingInfo ? 24 * 60 * 60 * 1000L : 0L);
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityTracker.setupContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Note initial rotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take its colors from the toolbar theme until a swatch
        // arrives in onToolbarSwatchReady.
        applyToolbarColors(-1);
    }

    /**
     * The menu item exists only after onCreateOptionsMenu, and only when a refresh action is
     * needed. Until then the request is kept in startProgressWhenReady, which onCreateOptionsMenu
     * replays and onSaveInstanceState saves.
     */
    private void startRefreshAnimation() {
        if(refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also drops any remembered request, so a later menu creation does not start the spinner.
     */
    private void stopRefreshAnimation() {
        if(refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Inflates the list menu, then keeps or removes Share and Refresh. refreshMenuItem is set only
     * while the Refresh item stays, which is what lets startRefreshAnimation expand it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When shareInActionBar is set, Share is pinned to the action bar with its icon; otherwise
        // it is removed.
        if(shareInActionBar) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a refresh animation that was requested before the menu existed.
            if(startProgressWhenReady ) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * -1 means no swatch, and the controls keep their background; the status bar color is passed
     * on either way to retint the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantSwatchColor, int statusBarColor) {
        if(vibrantSwatchColor != -1) {
            swatchColor = vibrantSwatchColor;
            LinearLayout controlsBackground = (LinearLayout)findViewById(R.id.music_controls);
            if(controlsBackground != null) {
                controlsBackground.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColors(statusBarColor);
    }

    /**
     * With -1, activeColor is taken from the text color of the toolbar theme; otherwise the given
     * color is used. A theme attribute of 0 leaves the previous activeColor. inactiveColor is the
     * theme's dimmed form of activeColor. Play, pause, prev, next and both labels take
     * activeColor, and the mode indicators start dimmed until updateShuffleIcon and
     * updateRepeatIcon recolor them.
     */
    private void applyToolbarColors(int statusBarColor) {
        if(statusBarColor == -1) {
            int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                activeColor = ThemeAttrs.getTextColor(ThemeAttrs.themeFor(this, toolbarTheme));
            }
        }
        else {
            activeColor = statusBarColor;
        }

        inactiveColor = activeColor;
        int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            inactiveColor = ThemeAttrs.getDimmedColor(ThemeAttrs.themeFor(this, toolbarTheme), activeColor);
        }

        ImageView icon = (ImageView) findViewById(R.id.play);
        if(icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if(icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if(title != null) {
            title.setTextColor(activeColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if(time != null) {
            time.setTextColor(activeColor);
        }
        icon = (ImageView) findViewById(R.id.prev);
        if(icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.next);
        if(icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if(icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if(icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        time = (TextView) findViewById(R.id.time_total);
        if(time != null) {
            time.setTextColor(activeColor);
        }
    }

    /**
     * Exactly one of the two buttons is visible: pause only while the player is playing this
     * activity's list, and play otherwise, so playback from another screen still shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean show = isPlaying && isPlayingPlaylist();
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the stored modes; any
     * shuffle value other than SEQUENTIAL picks shuffle_mode_on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if(item != null) {
            SubMenu sub = item.getSubMenu();
            if(sub != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem child = sub.findItem(id);
                if(child != null) {
                    child.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if(item != null) {
            SubMenu sub = item.getSubMenu();
            if(sub != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                switch(mode) {
                    case OFF: {
                        id = R.id.repeat_mode_off;
                    }
                    break;

                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                    }
                    break;

                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                    }
                    break;

                    default: {
                        id = R.id.repeat_mode_off;
                    }
                    break;
                }
                MenuItem child = sub.findItem(id);
                if(child != null) {
                    child.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // When the player is prepared, the share text comes from it: its now-playing text
            // unless that is empty or no_track, plus the item's URI when it is shareable.
            // Otherwise the text describes the list's current item. An empty result falls back to
            // the listening_to text with the label chosen by listeningFallbackId.
            case R.id.share: {
                String text = "";

                if(audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // If there is now-playing text, use it.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }

                    // Add the track's URI if it should be shown.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null && currentItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }

                if(text.length() == 0) {
                    String label = NowPlayingLabels.getLabel(this, listeningFallbackId);
                    text = getString(R.string.listening_to, label);
                }

                // ACTION_SEND with text/plain lets the user pick any app that accepts shared text.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);

                handled = true;
            }
            break;

            case R.id.stop: {
                if(audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio250116.this, audioService.getClass()));
                }

                handled = true;
            }
            break;

            // The scroll row is saved first, so refreshList can return to it once the expanded
            // list arrives.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                handled = true;
            }
            break;

            // handled stays false for both shuffle entries, so the item is also passed to
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;

            // Without a list, the repeat entries do nothing and stay unhandled.
            case R.id.repeat_mode_off: {
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_single: {
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_all: {
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;

            // This entry always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(Audio250116.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                // Do nothing
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        // The item id is the track index set in onCreateTrackContextMenu. An id of -1 skips all handling
        // and goes to the superclass.
        if(item.getItemId() != -1) {
            // Groups 1 to 6 come from onCreateTrackContextMenu. Groups 11 to 19 act on the cache
            // or the player: 11 and 12 download with and without autoplay, 13 cancels a download,
            // 14 and 15 play, 16 pauses and 17 stops the current track, 18 rewinds it, and 19
            // deletes the cached file.
            int index = item.getItemId();
            switch(item.getGroupId()) {
                case 1: {
                    if(ringtoneEnabled) {
                        // Without access to system settings, the request goes through
                        // requestWriteSettings first, and onActivityResult resumes it with the
                        // stored code and position.
                        if(canWriteSettings()) {
                            requestSetSound(1, index);
                        }
                        else {
                            requestWriteSettings(1, index);
                        }
                    }

                    // The entry counts as handled even when its feature is disabled, so it does
                    // not reach the superclass.
                    handled = true;
                }
                break;

                case 2: {
                    if(notificationEnabled) {
                        if(canWriteSettings()) {
                            requestSetSound(2, index);
                        }
                        else {
                            requestWriteSettings(2, index);
                        }
                    }

                    handled = true;
                }
                break;

                case 3: {
                    if(alarmEnabled) {
                        if(canWriteSettings()) {
                            requestSetSound(3, index);
                        }
                        else {
                            requestWriteSettings(3, index);
                        }
                    }

                    handled = true;
                }
                break;

                case 4: {
                    if(shareEnabled) {
                        Intent intent = null;
                        if(playlist != null) {
                            AudioItem track = playlist.getItem(index);
                            // A null track gives the could-not-get-item toast and nothing is
                            // shared.
                            if(track != null) {
                                String text = describeTrack(track);
                                if(text.length() == 0) {
                                    String label = NowPlayingLabels.getLabel(this, listeningFallbackId);
                                    text = getString(R.string.listening_to, label);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(Audio250116.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(Audio250116.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                }
                break;

                case 6: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            trackInfoItem = track;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    handled = true;
                }
                break;

                case 11: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        // Only cacheable tracks that are not live streams are downloaded. A bound
                        // cache service is asked directly. Otherwise a DOWNLOAD intent carries the
                        // URI and AUTOPLAY true, the flag that AudioCacheServiceReceiver checks
                        // before playing the track.
                        if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, true);
                            } else {
                                Intent intent = new Intent("ixlatia.ncsmusic.ncsmusicplayer.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.FROM_URI", track.uri);
                                intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                }
                break;

                case 12: {
                    if(playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                            if(cacheService != null) {
                                // Like group 11, but without autoplay.
                                cacheService.download(track.uri, false, false);
                            }
                            else {
                                Intent intent = new Intent("ixlatia.ncsmusic.ncsmusicplayer.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.FROM_URI", track.uri);
                                intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                }
                break;

                case 13: {
                    if(playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(index);
                        if(track != null) {
                            // Cancelling needs a bound cache service; there is no intent path for
                            // it.
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    handled = true;
                }
                break;

                case 14: {
                    playTrack(index);
                    handled = true;
                }
                break;

                case 15: {
                    playTrack(index);
                    handled = true;
                }
                break;

                case 16: {
                    if(audioService != null && playlist != null) {
                        // Make sure both the item and the playlist it's part of are
                        // currently playing.
                        boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isPlaying) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, Audio250116.this, audioService.getClass()));
                        }
                    }
                    handled = true;
                }
                break;

                case 17: {
                    if (audioService != null && playlist != null) {

                        boolean isActive = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isActive) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, Audio250116.this, audioService.getClass()));
                        }
                    }
                    handled = true;
                }
                break;

                case 18: {
                    if(audioService != null && playlist != null) {
                        boolean isNowPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        boolean updated = false;
                        // The playing track seeks to 0. When a cache service is bound, the stored
                        // progress for the row's URI is reset to 0 whether or not the track is
                        // playing. The list is redrawn only if one of these happened.
                        if(isNowPlaying) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if(cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            updated = true;
                        }
                        else if(cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            updated = true;
                        }

                        if(updated) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                }
                break;

                case 19: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            // Deletion goes to the bound service, or as a DELETE intent when no
                            // cache service is bound.
                            if(cacheService != null) {
                                cacheService.deleteCachedFile(track.uri);
                            }
                            else {
                                Intent intent = new Intent("ixlatia.ncsmusic.ncsmusicplayer.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                }
                break;

                default:
                    break;
            }
        }

        if(!handled) {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // Request codes 1 to 3 are the sound types sent by requestSetSound, and a grant sets the
        // stored position as that sound. The pending values are cleared whatever the outcome,
        // denial included.
        switch(requestCode) {
            case 1: {
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2: {
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3: {
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
        }

        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings page opened by requestWriteSettings. If access is now
        // granted and a request is stored, it continues in requestSetSound, which may still ask
        // for storage permission; otherwise the stored request is dropped.
        if(requestCode == 50) {
            if(canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    requestSetSound(pendingRequestCode, pendingPosition);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(final View view) {
        if(view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    if(audioService != null) {
                        // Hands this list to the service and starts its current index, or 0 when
                        // there is no list. Unlike playTrack, it neither binds nor refreshes the
                        // bar; the bar follows from the STATE_CHANGED broadcast.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, Audio250116.this, audioService.getClass());
                        intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.PLAYER_TYPE", 0);
                        startService(intent);
                    }
                }
                break;

                case R.id.pause: {
                    if(audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, Audio250116.this, audioService.getClass()));
                    }
                }
                break;

                case R.id.stop: {
                    if(audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, Audio250116.this, audioService.getClass()));
                    }
                }
                break;

                case R.id.prev: {
                    // When the service plays this list, previous and next are sent to it.
                    // Otherwise only the activity's list moves its current index and the rows are
                    // redrawn; no playback starts.
                    if(isPlayingPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, Audio250116.this, audioService.getClass()));
                    }
                    else if(playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(Audio250116.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

                case R.id.next: {
                    if(isPlayingPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, Audio250116.this, audioService.getClass()));
                    }
                    else if(playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(Audio250116.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
                    // state.
                    if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                }
                break;

                case R.id.indicator_repeat: {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each new
                    // mode.
                    switch(repeatMode) {
                        case OFF: {
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        }
                        break;

                        case ONE_TRACK: {
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        }
                        break;

                        case ALL_TRACKS: {
                            repeatMode = Playlist.RepeatMode.OFF;
                            setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        }
                        break;

                        default: {
                            // Do nothing
                        }
                        break;
                    }
                }
                break;

                default:
                    // Do nothing
                    break;
            }
        }
    }

    @Override
    protected void onStart() {
        // Mirrors onStop. It binds the player unless it is already bound or a bind is pending,
        // registers each receiver only if it is not registered yet, binds the cache service, and
        // refreshes the seek bar.
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the audio service, if it hasn't been bound by starting a new
        // track from this activity.
        if(!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;

            // The bind intent uses the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("ixlatia.ncsmusic.ncsmusicplayer.audio.action.START", null, Audio250116.this, AudioService.class);
            intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if(audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("ixlatia.ncsmusic.ncsmusicplayer.broadcast.STATE_CHANGED");
            audioFilter.addAction("ixlatia.ncsmusic.ncsmusicplayer.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("ixlatia.ncsmusic.ncsmusicplayer.broadcast.POSITION_CHANGED");
            audioFilter.addAction("ixlatia.ncsmusic.ncsmusicplayer.broadcast.TRACK_CHANGED");
            audioFilter.addAction("ixlatia.ncsmusic.ncsmusicplayer.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null) {
                registerReceiver(audioReceiver, audioFilter);
            }
        }

        if(ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("ixlatia.ncsmusic.ncsmusicplayer.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("ixlatia.ncsmusic.ncsmusicplayer.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if(playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("ixlatia.ncsmusic.ncsmusicplayer.Audio250116.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("ixlatia.ncsmusic.ncsmusicplayer.Audio250116.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("ixlatia.ncsmusic.ncsmusicplayer.Audio250116.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("ixlatia.ncsmusic.ncsmusicplayer.Audio250116.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("ixlatia.ncsmusic.ncsmusicplayer.Audio250116.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        if(!cacheServiceBound) {
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if(cacheReceiver == null) {
            // The cache receiver's filter comes from AudioCacheService.screenFilter().
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, AudioCacheService.screenFilter());
        }

        updateSeekBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed on return: an EXPANDED status starts a new
        // expansion, and a SAVED status reloads the file if it is older than one day.
        if(playlistExpandable) {
            ActivityTracker.onActivityRestart();
            PlaylistStatus status = Audio250116_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Undoes onStart step by step. The list is saved unless the manager is saving or
        // expanding.
        if(playlistExpandable && !Audio250116_PlaylistManager.isSavingOrExpanding(this)) {
            // Save the playlist's current state.
            savePlaylist();
        }

        // Cancelled so that a sync does not outlive the cache binding it reads.
        if(cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        // Either flag means bindService was called, so the player is unbound even if the
        // connection never completed.
        if(serviceBound || serviceStartRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        // Reconnecting in onStart starts the blinker again when the player is paused.
        stopBlinking();

        if(audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if(ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if(cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if(cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Dropping the cached views makes onStart and setTrackTitle look them up again. It also
        // ends a pending progress update, since that update checks seekBar.
        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner and forgets any pending request.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here keeps the scroll row even if the activity is destroyed later.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Stores the first fully visible row as listIndex, together with the list's player state and
     * current index, in this activity's own preferences, which are separate from the shared mode
     * file. refreshList scrolls back to listIndex.
     */
    private void saveListPosition() {
        if(layoutManager != null) {
            int index;
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, and 0 is stored instead.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {

                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * These keys must match the reads in onCreate; "LastBad7Html" is the key used for lastBadHtml.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if(trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll is captured only while the dialog shows and its view exists; otherwise
        // onCreate restores 0.
        if(showingTrackInfo) {
            if(infoDialogView != null) {
                View scrollView = infoDialogView.findViewById(R.id.scrollview);
                if(scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cancels an unfinished info lookup and drops the service reference; unbinding already
     * happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
    }

    /**
     * Called once per id until removeDialog. The track info dialog keeps its inflated view in
     * infoDialogView so that onPrepareDialog and onSaveInstanceState can reach its fields. The
     * progress dialog's cancel stops the lookup.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog result = null;

        switch(id) {
            case DIALOG_TRACK_INFO: {
                infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this).setCancelable(true).setView(infoDialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }
            break;

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                result = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // removeDialog discards the cached dialog, so the next request gets a
                            // new progress dialog.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
            }
            break;

            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // Runs on every showDialog. For the info dialog it copies the stored texts into the views;
        // for the progress dialog it starts the lookup for trackInfoItem.
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case DIALOG_TRACK_INFO: {
                // Each section hides its heading, divider and text when its value is null or
                // empty, and shows all three otherwise; a missing title shows track_has_no_title
                // instead.
                if(showingTrackInfo) {
                    if (infoDialogView != null) {
                        TextView textView;

                        // Title text
                        textView = (TextView) infoDialogView.findViewById(R.id.title_text);
                        if (textView != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                textView.setText(trackInfoTitle);
                            } else {
                                textView.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        // Artist
                        View headingTextView = infoDialogView.findViewById(R.id.artist_heading);
                        View lineView = infoDialogView.findViewById(R.id.artist_line);
                        textView = (TextView) infoDialogView.findViewById(R.id.artist_text);
                        if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                            if (headingTextView != null) {
                                headingTextView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        } else {
                            if (headingTextView != null) {
                                headingTextView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }

                        // Album
                        headingTextView = infoDialogView.findViewById(R.id.album_heading);
                        lineView = infoDialogView.findViewById(R.id.album_line);
                        textView = (TextView) infoDialogView.findViewById(R.id.album_text);
                        if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                            if (headingTextView != null) {
                                headingTextView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        } else {
                            if (headingTextView != null) {
                                headingTextView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }

                        // Year
                        headingTextView = infoDialogView.findViewById(R.id.year_heading);
                        lineView = infoDialogView.findViewById(R.id.year_line);
                        textView = (TextView) infoDialogView.findViewById(R.id.year_text);
                        if (trackInfoYear == null || trackInfoYear.length() == 0) {
                            if (headingTextView != null) {
                                headingTextView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        } else {
                            if (headingTextView != null) {
                                headingTextView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }

                        // SHOUTcast info
                        headingTextView = infoDialogView.findViewById(R.id.shoutcast_heading);
                        lineView = infoDialogView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                            if (headingTextView != null) {
                                headingTextView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        } else {
                            if (headingTextView != null) {
                                headingTextView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }

                        // Description
                        headingTextView = infoDialogView.findViewById(R.id.description_heading);
                        lineView = infoDialogView.findViewById(R.id.description_line);
                        textView = (TextView) infoDialogView.findViewById(R.id.description_text);
                        if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                            if (headingTextView != null) {
                                headingTextView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        } else {
                            if (headingTextView != null) {
                                headingTextView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);

                                // Posted so that the scroll is applied after the description has
                                // been laid out, which brings back the position restored in
                                // onCreate.
                                final ScrollView scrollView = (ScrollView) infoDialogView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
            }
            break;

            case DIALOG_GETTING_TRACK_INFO: {
                // Chooses the lookup by kind of track: a live stream uses MetadataLookupTask on
                // its URI, an asset opens its file descriptor for LocalTrackInfoTask, and any
                // other track goes to RemoteTrackInfoTask. Each task gets a listener built with
                // this activity and the track.
                final AudioItem track = trackInfoItem;
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        // A stream is looked up only when its URI differs from lastBadHtml. Otherwise
                        // the info dialog opens with an empty result.
                        if (hasChangedHtml(track.uri)) {
                            trackInfoItem = track;
                            MetadataLookupTask.ResultListener callback = new Audio250116_MetadataLookupTaskListener(this, track);
                            MetadataLookupTask lookupTask = new MetadataLookupTask(callback);
                            trackInfoTask = lookupTask;
                            lookupTask.execute(new String[]{track.uri});
                        } else {
                            showTrackInfo(track, LoadResult.empty());
                        }
                    } else {
                        // Non-stream
                        trackInfoItem = track;
                        TrackInfoListener callback = new Audio250116_TrackInfoSearchListener(this, track);

                        if (track.isAsset()) {
                            LocalTrackInfoTask localTask = new LocalTrackInfoTask(callback);
                            trackInfoTask = localTask;
                            try {
                                String filepath = track.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                // Assets sit under the playlist's folder when one is set; for
                                // example, folder music and URI a.mp3 give music/a.mp3.
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    filepath = assetFolder + "/" + filepath;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(filepath);

                                localTask.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException ioex) {
                                ioex.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(track, LoadResult.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{track.uri});
                        }
                    }
                } else {
                    // Without an item, the progress dialog is removed and an error toast shown,
                    // both posted to the handler because this code runs while the dialog is being
                    // prepared.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(Audio250116.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }
            break;
        }
    }

    /**
     * Clears the lookup state at once, then on the UI thread replaces the progress dialog with the
     * info dialog. A non-empty result adds the stream's song title below the track title and
     * builds the status text: online when status is non-zero, then listener counts, peak, maximum
     * and bitrate on separate lines. Artist, album and year are emptied.
     */
    void showTrackInfo(final AudioItem track, final LoadResult result) {
        trackInfoTask = null;
        trackInfoItem = null;
        if(uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    if(result != null && result != LoadResult.empty()) {
                        String separator = System.getProperty("line.separator");

                        String name = result.getSongTitle();
                        if(name.length() > 0) {
                            // Example: track title "Radio" and song "Song" give "Radio", a blank
                            // line, then "Song".
                            trackInfoTitle = track.title + separator + separator + result.getSongTitle();
                        }
                        else {
                            trackInfoTitle = track.title;
                        }
                        trackInfoShoutcast = result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast += separator;

                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        trackInfoShoutcast += separator + getString(R.string.metadata_peak_listeners, result.peakListeners);
                        trackInfoShoutcast += separator + getString(R.string.metadata_max_listeners, result.maxListeners);
                        trackInfoShoutcast += separator + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }
                    // Description is always from playlist, not metadata field
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio250116_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Brings the cache state of each playlist item in line with the player and the files on disk.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by runCacheTask before execute; the background loop reads the activity's list and
         * services through it.
         */
        Audio250116 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null) {
                // Storage availability and the auto-download setting are read once per run.
                boolean storageAvailable = CachePolicy.isStorageAvailable();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays another list, every PLAYING or STREAMING mark is
                    // reset and no row gets a current-track mark, because both checks below also
                    // test playingThisList.
                    boolean playingThisList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem current = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameTrack(current);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A downloaded mark is cleared when storage is unavailable or the
                                // file is missing.
                                if (cacheItem.downloaded && !(storageAvailable && activity.isCachedFileOnDisk(uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // While auto-download is on, queued entries start downloading
                                // without autoplay, but only for cacheable tracks that are not
                                // live streams. Starting such a download does not count as a
                                // change.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        activity.cacheService.download(track.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playingThisList || !isCurrent)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track is marked STREAMING or PLAYING while playing and
                            // PAUSED while paused; each of these marks counts as a change even if
                            // it was already set.
                            if (playingThisList && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player, only stale downloaded marks are cleared.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).downloaded
                                    && !(storageAvailable && activity.isCachedFileOnDisk(uri))) {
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
            Boolean changed = (Boolean) result;
            // onPostExecute runs on the UI thread, and the list is redrawn only when a run that
            // was not cancelled changed a mark.
            if (!isCancelled() && changed && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
