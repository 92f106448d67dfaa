/*
 * Runs a music player screen. It builds or loads a playlist, shows it in a RecyclerView, and sends
 * play, pause, stop, previous and next requests to a bound AudioService as intents. The playlist
 * comes straight from resource arrays or, when it is expandable, from Audio250227_PlaylistManager:
 * that manager is asked through startService to load, expand or save the list, and it answers with
 * broadcasts that PlaylistManagerReceiver handles. onStart binds the audio and cache services and
 * registers four receivers, and onStop undoes each of these, so the two methods must stay paired.
 * Player changes reach the screen through AudioServiceReceiver and the progressUpdater runnable,
 * while CacheSyncTask brings cache entries in line with the playlist in the background.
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
 * Activity for playing audio files.  See inner classes for other audio-related components.
 */
public class Audio250227 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextMenuListener
{
    //
    // Static member data
    //
    
    private static boolean initialLoadPending = true;
    /**
     * Shared by every instance of the screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.ParentChecker parentNavigator = new AndromoActivity.ParentChecker(); // Handles parent navigation.
    
    //
    // Instance member data
    //
    
    private AudioService audioService;
    /**
     * Set in cacheConnection.onServiceConnected and null until then; the download and delete menu
     * cases fall back to sending intents to AudioCacheService while it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * True from onServiceConnected until onStop or onServiceDisconnected. Together with
     * serviceStartRequested it keeps onStart and playTrackAt from binding a second time while a
     * connection is live or pending.
     */
    private boolean serviceBound;
    /**
     * Mirrors serviceBound for the cache connection; onStop unbinds cacheConnection only while
     * this is true.
     */
    private boolean cacheServiceBound;
    
    /**
     * The list shown on screen. It is null until onCreate builds it or a playlist manager
     * broadcast delivers it. When the service already holds an equivalent list, onServiceConnected
     * swaps in the service's own instance so both sides share one object.
     */
    private Playlist playlist;
    private CacheSession cacheSession;

    // Instance properties
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance; // Will be true if a device orientation change follows.

    /**
     * onCreate clears it. refreshPlaylistList or the player connection consume it, whichever runs
     * first with both a playlist and a service.
     */
    private boolean refreshPending; // When set, playback starts at the first track once the playlist is ready.
    /**
     * Saved in the instance state. It decides whether onStop saves the list through the manager
     * and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable; // True if the playlist can be expanded.
    
    // Context menu options
    private boolean ringtoneMenuEnabled = true;
    /**
     * Each of these flags, like ringtoneMenuEnabled above, gates both the context menu entry and
     * its case in onContextItemSelected; shareActionEnabled instead decides whether the toolbar
     * share item stays in the options menu.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    
    // Original values of permission request arguments, saved in case the app is restarted while the user is viewing settings.
    private int pendingRequestCode = -1;
    /**
     * Holds the playlist position for the ringtone flow. A value of -1 in both fields means
     * nothing is pending, and onActivityResult resumes the flow only when both are set.
     */
    private int pendingRequestArg = -1;
    
    // Main screen controls
    private ImageButton playButton;
    /**
     * These view fields are looked up lazily with findViewById and then cached; onStop nulls
     * trackTitleView and seekBar so the next use looks them up again.
     */
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Created in onCreate; the saved scroll position is read from and written through this
     * manager.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Written by every setTrackTitle call, even when the view is missing, so the title survives
     * recreation through the saved instance state and can be compared against the no_track string.
     */
    private String statusText; // Last text shown as the track title.
    /**
     * True while the track info dialog (id 2) is up. Its OK button and cancel both clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Set from the muted swatch color and used as the background of the player controls.
     */
    private int toolbarColor;

    // Track info dialog
    int trackInfoScrollY;
    /**
     * Inflated by onCreateDialog for id 2 and reused by onPrepareDialog, which looks up the title
     * and section views inside it on each show.
     */
    private View trackInfoView;
    /**
     * The track info strings are filled by showTrackInfo and written to the instance state, so an
     * open dialog shows the same text after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Track info item (null except while a track metadata task is active)
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata lookup. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared when showTrackInfo runs.
     */
    TrackInfoTask trackInfoTask;

    // Last live stream whose status page failed to parse
    volatile String lastBadHtml;

    // Menu options
    private MenuItem refreshMenuItem;
    /**
     * Set by showRefreshAction while the refresh menu item does not exist yet; onCreateOptionsMenu
     * applies the spinner later and clears it.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved in the instance
     * state and set when the playlist is expandable.
     */
    private boolean needRefresh;

    // Cache service stuff
    private CacheSyncTask cacheSyncTask;

    // Misc
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * A non-null receiver field means the receiver is registered; onStart registers only null ones
     * and onStop unregisters and nulls each.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * One Toast is created on first use and then reused by showToast.
     */
    private Toast toast = null;
    /**
     * Stays -1 until onCreate picks the default label set from NowPlayingLabels; the share
     * fallbacks use it.
     */
    int themeId = -1;
    /**
     * Used until applyThemeColors replaces them. The primary tint colors the main controls and
     * text, and the secondary tint colors the shuffle and repeat indicators in their off state.
     */
    private int primaryTint = 0xdfffffff;
    private int secondaryTint = 0xdfffffff;
    /**
     * Set before bindService so that onStart does not bind again while a connection is pending.
     * onStop unbinds when either this or serviceBound is set.
     */
    private boolean serviceStartRequested = false;
    /**
     * Created while the activity is constructed, so posted work runs on the main thread; task
     * callbacks use it to reach the UI.
     */
    private final Handler handler = new Handler();

    //
    // Utility methods
    //

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Title string reported with the analytics data for this screen.
        return getString(R.string.Audio250227_activity_title);

    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // Fixed type label reported with the analytics data.
        return "Audio";

    }
    
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
        
    }
    
    /**
     * Worked example: title "Intro", no artist, album "Live", year "1999" gives "Intro (Live,
     * 1999)". If the item has a URL, a space and the uri follow. A non-empty label is then wrapped in
     * the listening_to string.
     */
    private String buildTrackLabel(AudioItem item)
    {
        String label = "";
        if (item != null) {
            String title;
            String artist;
            String album;
            String year;
            
            title = item.title;
            // Without a title the label is just the uri, and any artist, album or year is left
            // out.
            if (title != null && title.length() > 0) {
                artist = item.artist;
                album = item.album;
                year = item.year;
    
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                
                label = title;
                // Only the fields that are present go inside the parentheses, joined by ", ". For
                // example, artist "A" and year "1999" with no album give "Intro (A, 1999)", and
                // year alone gives "Intro (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    label += " (";
                    if (hasArtist) {
                        label += artist;
                        
                        if (hasAlbum) {
                            label += ", ";
                            label += album;
                            
                            if (hasYear) {
                                label += ", ";
                                label += year;
                            }
                        }
                        else if (hasYear) {
                            label += ", ";
                            label += year;
                        }
                    }
                    else if (hasAlbum) {
                        label += album;
                        
                        if (hasYear) {
                            label += ", ";
                            label += year;
                            
                        }
                    }
                    else if (hasYear) {
                        label += year;
                    }
                    
                    label += ")";
                }
                
                // Append the link.
                if (item.hasShareableUri()) {
                    // The label already holds at least the non-empty title here, so the space
                    // before the uri is always added.
                    if (label.length() > 0)
                        label += " ";
                    
                    label += item.uri;
                }
            }
            else {
                // An item with neither title nor uri leaves the label empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    label = item.uri;

            }
            
        }
        
        // An empty label comes back unwrapped as "", which the share paths test so they can
        // substitute a fallback label.
        return label.length() > 0 ? getString(R.string.listening_to, label) : label;

    }
    
    //
    // View control
    //
    
    private void setTrackTitle(String title)
    {
        // statusText is updated first so that it holds the latest title even when the view cannot
        // be found.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
            
        }
        
        // The view may be missing before the controls are inflated; the text is then kept only in
        // statusText.
        if (trackTitleView != null)
            trackTitleView.setText(title);
        
    }
    
    /**
     * Looks up and caches the total-time label on first use, then sets its text when the view
     * exists.
     */
    private void setTotalTimeText(String time)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
            
        }
        
        if (totalTimeView != null)
            totalTimeView.setText(time);
        
    }
    
    /**
     * Same lazy lookup as setTotalTimeText, for the label showing the elapsed time.
     */
    private void setCurrentTimeText(String time)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
            
        }
        
        if (currentTimeView != null)
            currentTimeView.setText(time);
        
    }
    
    /**
     * Null or empty messages are ignored. Otherwise the single cached Toast gets the new text and
     * is shown again.
     */
    private void showToast(String message)
    {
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
    
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one click listener, which tells them apart by the which argument;
        // leaving the dialog with back or an outside touch goes to the cancel listener instead.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
        
    }
    
    //
    // UI interactions
    //
    
    private boolean isPlayingCurrentPlaylist()
    {
        // Compares lists with isSameAs rather than by identity. The result is false while the
        // service is unbound or no playlist exists, and most player broadcasts and controls test
        // it first.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
        
    }
    
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // The pause button replaces play only when the service is playing this screen's list; if
        // it is playing another list, play stays visible.
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
            
        }

        // Exactly one of the two buttons is visible after this method runs, whenever both views
        // exist.
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
            
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
            
        }

        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
            
        }
    }

    private void updateSeekBar()
    {
        // Looked up on every call, unlike the other cached views, because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is live only when the service plays this playlist; otherwise the else branch
            // disables it.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The bar's range is the service's duration, so progress values and seekTo
                    // calls use the same units as getPosition.
                    seekBar.setMax(audioService.getDuration());
                    
                    // Refills the title only after the cached view was dropped, which playTrackAt
                    // and onStop both do.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    int position = audioService.getPosition();
                    // A position of -1 means the service has none to report, so the bar and label
                    // show the start instead.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                        
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        
                    }
    
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");
    
                    // Starts the once-per-second progressUpdater only while playing; the runnable
                    // re-posts itself and ends its own chain when playback stops.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);

                }
                else
                    seekBar.setProgress(0);
                
                // A new listener replaces the old one on each call, so repeated calls do not stack
                // listeners.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // User drags the seekbar
                        if (fromUser && audioService != null) {
                            // The seek reaches the service only while it plays this list, but the
                            // time label follows the drag either way.
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            
                            setCurrentTimeText(TimeFormatter.format(progress));
                
                        }
                    }
                    
                });
                
                // audioService is known to be non-null here because of the enclosing check.
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
                
            }
        }
    }

    /**
     * First step of the ringtone flow when WRITE_SETTINGS is missing. The pending pair is stored,
     * a confirmation is shown, and OK opens the system write-settings screen; onActivityResult
     * later checks the permission again and continues with ensureStoragePermission.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int requestArg)
    {
        pendingRequestCode = requestCode;
        pendingRequestArg = requestArg;
        
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package uri points the settings screen at this app, so the user sees its
                    // own toggle.
                    intent.setData(Uri.parse("package:ixlatia.ncsmusic.ncsmusicplayer"));
                    // Request code 50 matches the case handled in onActivityResult.
                    startActivityForResult(intent, 50);
                    break;
                            
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    // Declining clears the pending pair, so a later return from settings does
                    // nothing.
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                    break;

                }
            }
        },
        new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // Cancelling the dialog counts the same as declining.
                pendingRequestCode = -1;
                pendingRequestArg = -1;
                
            }
        });
        
    }
    
    /**
     * Second step of the ringtone flow. If storage permission is already granted, the action runs
     * at once; otherwise a request goes out, with an explanation first when the platform asks for
     * one, and the answer arrives in onRequestPermissionsResult under the same request code.
     */
    private void ensureStoragePermission(final int requestCode, final int requestArg)
    {
        pendingRequestCode = requestCode;
        pendingRequestArg = requestArg;
        
        // The permission check happens before anything else, since a granted permission skips
        // every dialog.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The request code comes from the field stored above, which matches
                            // requestCode unless another flow replaced it while the dialog was
                            // open.
                            ActivityCompat.requestPermissions(Audio250227.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                            break;
                            
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                            break;

                        }
                    }
                    
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        
                    }
                });
                
            } else {
                // The request code carries the sound type, while the track position waits in
                // pendingRequestArg for the result callback.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
                
            }
            
            // Returning here keeps the pending pair alive for the asynchronous result.
            return;
        }
        else {
            // Codes 1, 2 and 3 are the context menu group ids for ringtone, notification sound and
            // alarm sound.
            switch (requestCode) {
            case 1:
                setTrackAs(requestArg, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setTrackAs(requestArg, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setTrackAs(requestArg, RingtoneManager.TYPE_ALARM);
                break;
                
            }
        }    
        
        // Reached only when the action ran immediately, so nothing stays pending.
        pendingRequestCode = -1;
        pendingRequestArg = -1;
        
    }

    /**
     * Maps the request code back to a sound type and acts only when the first result is a grant.
     * The pending pair is cleared afterwards for every code, including those passed on to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode) {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The position comes from the field stored before the request, because the
                    // result callback carries only the code.
                    setTrackAs(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);

                }
                break;
                
            }

            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);

                }
                break;
                
            }

            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingRequestArg, RingtoneManager.TYPE_ALARM);

                }
                break;
                
            }
            
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                
        }
        
        // Runs even for a denial or an unknown code, so any later callback finds nothing pending.
        pendingRequestCode = -1;
        pendingRequestArg = -1;
        
    }

    /**
     * Keeps the seek bar and time label in step during playback by re-posting itself every 1000 ms
     * while the service reports playing. The chain ends when playback stops or when the service or
     * seek bar is gone, for example after onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                        
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                        
                    }
                    
                    // Re-posting through the seek bar ties the timer to that view's message queue.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000); // repeat every second
                    
                }
            }
        }
    };

    /**
     * The intent carries only the action and the file name, so the list itself is handed over
     * through the manager's static current playlist before the service starts.
     */
    private void savePlaylist()
    {
        // The manager answers with a PLAYLIST_SAVED broadcast, which PlaylistManagerReceiver
        // receives but takes no action on.
        Intent intent = new Intent("ixlatia.ncsmusic.ncsmusicplayer.Audio250227.PlaylistManager.action.SAVE", null, this, Audio250227_PlaylistManager.class);
        intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.FILENAME", "Audio250227_playlist.json");
        
        Audio250227_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
        
    }

    /**
     * Asks the manager to rebuild the list from the four resource arrays. The builder supplies
     * only the name, the persisted modes and the activity class. Because SAVE_AFTER_EXPANDING is
     * true the result is also written to the JSON file, and the spinner stays until an EXPANDED or
     * ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist()
    {
        // The application context is used for this intent, while the load and save intents use the
        // activity.
        Intent intent = new Intent("ixlatia.ncsmusic.ncsmusicplayer.Audio250227.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio250227_PlaylistManager.class);
        
        Playlist.Builder expander = new Playlist.Builder(this);
        // Same name string that onCreate gives to a list built directly from the resources.
        expander.name = "Audio250227/playlist_731021_450419_250227";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio250227_PlaylistManager.setCurrentPlaylist(expander.build());
        
        intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.FILES_RES_ID", R.array.Audio250227_track_files);
        intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio250227_track_titles);
        intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio250227_track_descriptions);
        intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio250227_track_types);
        intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.FILENAME", "Audio250227_playlist.json");
        // Saving after expansion is why the EXPANDED branch of the receiver does not call
        // savePlaylist itself.
        intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        
        showRefreshAction();
        
    }
    
    /**
     * The manager reads the saved JSON list and rejects copies older than ageMillisecs. It replies
     * with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the receiver start an
     * expansion instead.
     */
    private void loadPlaylist(long ageMillisecs)
    {
        Intent intent = new Intent("ixlatia.ncsmusic.ncsmusicplayer.Audio250227.PlaylistManager.action.LOAD", null, this, Audio250227_PlaylistManager.class);
        intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.FILENAME", "Audio250227_playlist.json");
        intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillisecs);
        startService(intent);
        
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the service's current track selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without both a bound service and a new list.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.reset();
                
                // If the service holds this screen's own instance, only the player state is
                // copied. Otherwise the service must hold an equivalent list; if it holds an
                // unrelated one, the method returns and that list is left alone.
                if (!serviceList.isSameInstance(playlist)) {
                    if (!serviceList.isSameAs(newPlaylist))
                        return;
                    
                    // The index is kept when it still points at the service's current item.
                    // Otherwise the item is looked up in the new list, first by equality and then
                    // by uri. For example, if the service plays an item that sits at index 2 of
                    // the new list, the new list's current index becomes 2; if there is no match,
                    // the index stays -1 and the new list's index is left unchanged.
                    int modelSelectedIndex = serviceList.getCurrentIndex();
                    if (modelSelectedIndex == -1 || !AudioItem.areSame(serviceList.getItem(modelSelectedIndex), audioService.getCurrentItem())) {
                        // Try to get a matching track in the new playlist.
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            modelSelectedIndex = newPlaylist.indexOf(item);
                            if (modelSelectedIndex == -1)
                                modelSelectedIndex = newPlaylist.indexOfUri(item.uri);
                            
                        }
                        else
                            modelSelectedIndex = -1;
                    }
                    
                    // Update the track index if we have one.
                    if (newPlaylist.isValidIndex(modelSelectedIndex))
                        newPlaylist.setCurrentIndex(modelSelectedIndex);
                    
                }
                
                // Copies the service's state so that the new list reflects what the player is
                // doing.
                newPlaylist.playerState = audioService.getState();
                
            }
            
            // The service receives the new list whenever it had none or held an equivalent one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
            
        }
    }

    /**
     * Call this after loading a new playlist from the playlist manager.
     */
    private void refreshPlaylistList()
    {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // The activity is passed three times, once as the context and once for each
                // listener interface it implements, so selections and context menus come back to
                // onTrackSelected and onCreateTrackContextMenu.
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio250227);
                recyclerView.setAdapter(adapter);
                
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
                
            }
            
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Defaults to the top row before any position has been saved.
                int pos = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(pos);
                    
                }
            }
            
            // Starts the first track only if the service is stopped, or paused on another list;
            // music that is playing is never interrupted. Once both the playlist and the service
            // exist, the flag is cleared whether or not playback started.
            if (refreshPending && playlist != null && audioService != null) {
                boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist))
                    playTrackAt(0);
                
                refreshPending = false;
            }
            
        }
    }

    /**
     * Selects the position in the list, hands the list to the service and sends a play intent that
     * carries the index. Nothing is sent while the service is unbound or the adapter has no item
     * at the position.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        
        // recyclerView is set in onCreate and used here without a null check.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            
            // The service gets the track index in the intent; setAutoPlay(false) above leaves
            // starting playback to this play action.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.TRACK_INDEX", position);
            startService(intent);
            
            // Dropping the cached title view lets the next updateSeekBar fetch the new now-playing
            // text from the service.
            trackTitleView = null;
            // audioService can still be set after a disconnect, so this binds again and
            // updateSeekBar then runs from onServiceConnected.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                
            }
            else
                updateSeekBar();
            
        }
    }

    @Override
    public void onTrackSelected(int position)
    {
        if (position >= 0) {
            playTrackAt(position);
            
            
        }
    }
    
    @Override
    public void onClick(View view)
    {
        if (view != null) {
            switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                     
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    
                    
                }
                break;
                
            // Pause and stop go to whatever the service is playing, even if that is another list.
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    
                }
                break;
                
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    
                }
                break;
                
            case R.id.prev:
                // When the service plays this list, the service moves to the previous track;
                // otherwise only the local selection moves and the list redraws, and nothing
                // plays.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);

                }
                else if (playlist != null) {
                    playlist.previous();
                    
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;
                
            // Mirrors the previous button, with the local move marked as a manual advance.
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                
                break;
                
            case R.id.indicator_shuffle:
                // The toggle reads the persisted mode rather than the playlist field, so it flips
                // whatever the preferences say.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Turn on shuffling
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    
                }
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                
                break;
                
            case R.id.indicator_repeat:
                
                // Each tap moves the repeat mode one step: OFF becomes ONE_TRACK, ONE_TRACK
                // becomes ALL_TRACKS, and ALL_TRACKS becomes OFF.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                case OFF:
                    // Set to repeat this song
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                    
                case ONE_TRACK:
                    // Set to repeat all tracks
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                
                case ALL_TRACKS:
                    // Turn off repeat
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                    
                }
                break;
                
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names of screens that count as parents, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
        
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with the fixed key "material".
        return parentNavigator.isReachable(this, "material");
        
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
        
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
        
    }
    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        
    }

    /**
     * The empty body overrides the inherited method, so nothing extra happens when the user leaves
     * the screen.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }
    
    /**
     * Each entry's group id encodes the action and its item id encodes the playlist position;
     * onContextItemSelected reads both. An invalid position adds nothing, and an item that cannot
     * be read still gets the sound and share entries under a generic header.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
                    
                }
                else
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                
                if (ringtoneMenuEnabled) {
                    // A ringtone only makes sense on a device that can take calls, so the entry is
                    // dropped without telephony.
                    if (hasTelephony())
                        menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                    
                }
                
                if (notificationMenuEnabled)
                    menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                
                if (alarmMenuEnabled)
                    menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
    
                if (shareMenuEnabled)
                    menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
    
            }
        }
    }
    
    /**
     * Code 50 returns from the write-settings screen. The permission is checked again instead of
     * reading resultCode, and when it was granted the storage step runs with the saved pair.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
        case 50:
            if (canWriteSettings()) {
                // If they turned on permission, retry the original request.
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    ensureStoragePermission(pendingRequestCode, pendingRequestArg);
                    
                }
            } else {
                // User backed out.
                pendingRequestCode = -1;
                pendingRequestArg = -1;
                
            }
            break;
            
        }
        
        super.onActivityResult(requestCode, resultCode, data);
        
    }
    
    /**
     * The item id holds the playlist position, so -1 goes to the superclass. Every group id not
     * listed falls to the default case and the superclass as well.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = true;
        
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
            // The ringtone, notification and alarm cases each check write-settings first and
            // storage second. Either step may pause in a dialog or system screen before setTrackAs
            // finally runs.
            case 1: // Set as ringtone
                if (ringtoneMenuEnabled) {
                    // Check permission to write settings first.
                    if (canWriteSettings()) {
                        // Check storage permission 2nd
                        ensureStoragePermission(1, position);
                        
                    } else {
                        requestWriteSettingsPermission(1, position);
                    
                    }
                }
                break;
                
            case 2: // Set as notification sound
                if (notificationMenuEnabled) {
                    // Check permission to write settings first.
                    if (canWriteSettings()) {
                        // Check storage permission 2nd
                        ensureStoragePermission(2, position);
                        
                    } else {
                        requestWriteSettingsPermission(2, position);
                    
                    }
                }
                break;
                
            case 3: // Set as alarm sound
                if (alarmMenuEnabled) {
                    // Check permission to write settings first.
                    if (canWriteSettings()) {
                        // Check storage permission 2nd
                        ensureStoragePermission(3, position);
                        
                    } else {
                        requestWriteSettingsPermission(3, position);
                    
                    }
                }
                break;
                
            case 4: // Share
                if (shareMenuEnabled) {
                    Intent sendIntent = null;
                    
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // The share text is built from the item's metadata; when it is empty,
                            // the themed now-playing label is used instead.
                            String message = buildTrackLabel(audioItem);
                            if (message.length() == 0)
                                message = getString(R.string.listening_to, NowPlayingLabels.getLabel(this, themeId));
                            
                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                            
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    
                    if (sendIntent != null)
                        startActivity(sendIntent);
                    
                }
                break;
                
            case 6: // Track Info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        // Dialog 3 is the progress dialog, and its onPrepareDialog starts the
                        // lookup for pendingTrackInfoItem.
                        showDialog(3);
                        
                    }
                }
                break;
                
            case 11: // Download and stream
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Only cacheable items that are not live streams can be downloaded. The bound
                    // service is called directly; otherwise an intent carries the same autoplay
                    // choice as an extra.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null)
                            audioCacheService.download(audioItem.uri, false, true);
                        else {
                            Intent intent = new Intent("ixlatia.ncsmusic.ncsmusicplayer.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.AUTOPLAY", true);
                            startService(intent);
                            
                        }
                        
                        
                    }
                }
                break;

            case 12: // Download only
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null)
                            audioCacheService.download(audioItem.uri, false, false);
                        else {
                            Intent intent = new Intent("ixlatia.ncsmusic.ncsmusicplayer.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.AUTOPLAY", false);
                            startService(intent);
                            
                        }
                    }
                }
                break;

            case 13: // Cancel Download
                // Cancelling needs the bound service; there is no intent fallback for it.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                    
                }
                break;

            case 14: // Play
                // Play and stream both go through playTrackAt, which leaves the choice of source
                // to the service.
                playTrackAt(position);
                break;
                
            case 15: // Stream
                playTrackAt(position);
                break;
                
            case 16: // Pause
                if (audioService != null && playlist != null) {
                    // Pause, stop and reset act only when the service plays this list and the
                    // position is its current track.
                    boolean isServiceTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isServiceTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        
                    }
                }
                break;
                
            case 17: // Stop
                if (audioService != null && playlist != null) {
                    boolean isServiceTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isServiceTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        
                    }
                }
                break;
                
            case 18: // Reset
                if (audioService != null && playlist != null) {
                    boolean isServiceTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isServiceTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // Reset rewinds the service only for its current track, but it clears the
                        // cache progress for any position whenever the cache service is bound.
                        audioService.seekTo(0);
                    }

                    boolean updateAdapter = isServiceTrack;
                    if (audioCacheService != null) {
                        String uri = playlist.getUri(position);
                        audioCacheService.setProgress(uri, 0);
                        updateAdapter = true;
                        
                    }
                    
                    // The list redraws when either the player or the cache entry changed.
                    if (updateAdapter) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                        
                    }
                }
                break;
                
            case 19: // Delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Deletion works through the bound service or, when it is not bound,
                        // through a DELETE intent to the cache service.
                        if (audioCacheService != null)
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        else {
                            Intent intent = new Intent("ixlatia.ncsmusic.ncsmusicplayer.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                            
                        }
                    }
                }
                break;
                
            default:
                handled = super.onContextItemSelected(item);
                
            }
            
        }
        else
            handled = super.onContextItemSelected(item);
        
        return handled;
    }
    
    /**
     * The order matters: the control stub is inflated before the buttons are looked up, the
     * RecyclerView and its layout manager exist before any playlist is shown, and the saved state
     * is read before the load age is chosen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio250227_activity_title);
        
        // Set up the player controls.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id given in its own layout.
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflated = musicControlsStub.inflate();
            // If inflation yields nothing, the stub is hidden and the null checks on each button
            // below skip the missing controls.
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
                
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

        // prev, next, shuffle and repeat all send their clicks to onClick, which switches on the
        // view id.
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // No null check here, so the audio_main layout must contain R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Theme used by default.
        if (themeId == -1)
            themeId = NowPlayingLabels.getDefaultId(this);

        // Restore the saved state if we have it.
        boolean gettingTrackInfo = false;
        // The keys read here must match those written in onSaveInstanceState, including the
        // "LastBad7Html" spelling.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            
            // A saved item means a track info lookup was under way when the screen was destroyed;
            // it also changes the load age below.
            if ((pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo")) != null)
                gettingTrackInfo = true;
    
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            
            // Restoring these flags lets onCreateOptionsMenu rebuild the refresh item and its
            // spinner as they were.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }
        
        // Load the default playlist
        refreshPending = false;
        // If the manager is already loading or expanding, its broadcast will deliver the list, so
        // no new request is sent.
        if (!Audio250227_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio250227_track_types, R.array.Audio250227_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                
                // 86400000 ms is 24 hours. While a track info dialog is shown or pending, 0 is
                // passed as the maximum age instead.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
                
            }
            else {
                // A list that cannot expand is built at once from the four resource arrays and
                // shown immediately, without the manager.
                Playlist.Builder expander = new Playlist.Builder(this);
                expander.name = "Audio250227/playlist_731021_450419_250227";
                expander = expander.fromResources(this,
                        R.array.Audio250227_track_files,
                        R.array.Audio250227_track_titles,
                        R.array.Audio250227_track_descriptions,
                        R.array.Audio250227_track_types);
                
                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.activityClassName = getClass().getName();
                playlist = expander.build();

                refreshPlaylistList();
                
            }
            
        }
        else {
            // Only a fresh start recomputes expandability; a recreated screen keeps the value
            // restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio250227_track_types, R.array.Audio250227_track_files);
                needRefresh = playlistExpandable;
                
            }
            
            // An expansion still running from before gets its spinner back.
            if (Audio250227_PlaylistManager.isExpanding(this))
                showRefreshAction();
            
        }

        // The volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The content ad is set up in the layout's contentAdLayout container.
        ActivityTracker.setupContentAd(this, adLayout);
        
        // Keep up with the screen rotation.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();       
        if (display != null) {
            // The rotation is recorded when the screen is created.
            screenRotation = display.getRotation();

        }
        
        // Defaults for player controls
        applyThemeColors(-1);

    }

    @Override
    protected void setContentView()
    {
        // The layout that every findViewById in this class searches.
        setContentView(R.layout.audio_main);
        
    }
    
    private int screenRotation = -1;
    
    /**
     * The keys written here must match those read in onCreate. The dialog's scroll offset is
     * written only while the dialog is showing, and onCreate falls back to 0 otherwise.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) 
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
            
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view so that the restored dialog opens at the
        // same spot.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView;
            scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        outState.putString("StatusText", statusText);
        
    }

    @Override
    protected void onPause()
    {
        // The scroll position and track are saved on every pause, so they survive even if the
        // process is later killed.
        super.onPause();
        
        savePlaybackState();

        retainingInstance = false;
        
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible, together with the
     * player state name and current track index. commit writes synchronously before onPause
     * returns.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
                
            }
            
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                        
                    }
                    editor.commit();

                }
            }
        }
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        
    }
    
    /**
     * Only expandable lists are refreshed. An EXPANDED status triggers a new expansion and SAVED
     * reloads the file with a one-day limit; any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        
        if (playlistExpandable) {
            ActivityTracker.onActivityRestart();
            
            PlaylistStatus status = Audio250227_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that this instance is being retained across a configuration change before the
        // superclass supplies the retained object.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
        
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        
    }
    
    /**
     * Id 2 is the track info dialog and id 3 the progress dialog shown during a lookup. The
     * framework caches each dialog after the first build, and onPrepareDialog fills it on every
     * show.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id) {
        case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // Both the OK button and cancel clear showingTrackInfo, so a recreated screen does
                // not reopen the dialog.
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                        
                    }

                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                        
                    }
                }).create();
                
            }
            break;
            
        case 3:
            
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            
            String message = getString(R.string.getting_track_info);
            progressDialog.setMessage(message);
            progressDialog.setIndeterminate(true);
            // Cancelling stops the lookup, forgets the item and discards the dialog. A later
            // lookup then builds a fresh one.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Cancel user request
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        
                        pendingTrackInfoItem = null;
                        removeDialog(3);
                        
                    }
                }
                
            });
            break;
            
        default:
            dialog = super.onCreateDialog(id);
            
        }
        
        return dialog;
        
    }
    
    /**
     * For id 2, fills the title and five optional sections, hiding each section whose text is
     * empty. For id 3, starts the lookup for the pending item; lookups report through listeners
     * that end in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        
        if (id == 2) {
            View heading;
            
            // Nothing is filled unless the dialog is meant to be showing and its view exists.
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title is replaced by the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleView.setText(trackInfoTitle);
                    else
                        titleView.setText(getString(R.string.track_has_no_title));
    
                }
    
                // Each section has a heading, a separator line and a text view, all shown or
                // hidden together. The same pattern repeats for album, year, live stream status
                // and description.
                heading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine =  trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    
                    if (artistView != null)
                        artistView.setVisibility(View.GONE);
                    
                }
    
                heading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine =  trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    
                    if (albumView != null)
                        albumView.setVisibility(View.GONE);
                    
                }
    
                heading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine =  trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    
                    if (yearView != null)
                        yearView.setVisibility(View.GONE);
                    
                }
    
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine =  trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    
                    if (shoutcastView != null)
                        shoutcastView.setVisibility(View.GONE);
                    
                }
    
                heading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine =  trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        
                        // Scroll view needs visible controls to scroll.  Set the scroll position after.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable() {

                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                    
                                }
                            });
                        
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    
                    if (descriptionView != null)
                        descriptionView.setVisibility(View.GONE);
                    
                }
            }
        }
        else if (id == 3) {
            // Start looking up the track info for the progress dialog
            final AudioItem item = pendingTrackInfoItem;
            // Live streams get a status page lookup unless this uri is the one recorded in
            // lastBadHtml, in which case an empty result is shown at once.
            if (item != null) {
                boolean isStreaming = item.type.isLiveStream();
                if (isStreaming) {
                    if (hasNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;

                        MetadataLookupTask.ResultListener callback = new Audio250227_MetadataLookupTaskListener(this, item);

                        MetadataLookupTask lookupTask = new MetadataLookupTask(callback);
                        trackInfoTask = lookupTask;
                        
                        lookupTask.execute(new String[] { item.uri });
                        
                    }
                    else {
                        // The empty result leaves the title as the item title and the stream
                        // status blank.
                        showTrackInfo(item, LoadResult.empty());
                        
                    }
                }
                else {
                    pendingTrackInfoItem = item;

                    TrackInfoListener callback = new Audio250227_TrackInfoSearchListener(this, item);
                    
                    // For an asset the path is prefixed with the playlist folder; for example,
                    // folder "music" and uri "a.mp3" give "music/a.mp3".
                    if (item.isAsset()) {
                        LocalTrackInfoTask localTask = new LocalTrackInfoTask(callback);
                        trackInfoTask = localTask;
                        try {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                                
                            }
                            localTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        } catch (IOException e) {
                            // When the asset cannot be opened, the lookup state is cleared and the
                            // dialog removal and toast are posted, so they run after the current
                            // show has finished.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
    
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                        
                                        String message = getString(R.string.error_retrieving_track_info, item.title);
                                        Toast.makeText(Audio250227.this, message, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                            
                    }
                    else {
                        // Items that are neither live streams nor assets are read from their uri
                        // by the remote task.
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] { item.uri });

                    }
                }
            }
            else {
                // Didn't come here from the context menu
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run()
                        {
                            removeDialog(3);
                            
                            String message = getString(R.string.error_retrieving_track_info_no_title);
                            Toast.makeText(Audio250227.this, message, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Returns false for a null uri or for the uri whose status page last failed to parse, which
     * skips a repeat lookup.
     */
    private boolean hasNewHtml(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
        
    }

    /**
     * Clears the pending lookup and shows the track info dialog on the main thread.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run()
                {
                    removeDialog(3);
                    
                    String trackInfoMessage;
                    String newline = System.getProperty("line.separator");
                    // A null result or the shared empty result shows only the item title with no
                    // stream status.
                    if (result != null && result != LoadResult.empty()) {
                        if (result.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + newline + newline + result.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        trackInfoMessage = result.status != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        
                        trackInfoMessage += newline;
                        trackInfoMessage += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline;
                        trackInfoMessage += getString(R.string.metadata_peak_listeners, result.peakListeners) + newline;
                        trackInfoMessage += getString(R.string.metadata_max_listeners, result.maxListeners) + newline;
                        trackInfoMessage += getString(R.string.metadata_bitrate, result.bitrate);
                        
                        trackInfoShoutcast = trackInfoMessage;
                        
                    }
                    else {
                        trackInfoTitle = item.title;

                        trackInfoShoutcast = "";
                        
                    }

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
     * The refresh item is kept only when needRefresh is set; holding it lets showRefreshAction
     * expand it later, and a spinner request made before the menu existed is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                    
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                showRefreshAction();
                
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
            
        }
        
        // Delegates to the superclass's three-argument variant with the same inflater and menu.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    /**
     * Below Android M the permission is granted at install, so the method returns true there.
     */
    private boolean canWriteSettings()
    {
        // From Android M on, the user has to grant WRITE_SETTINGS on a settings screen.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;

    }
    
    /**
     * A missing telephony service is treated as having telephony; only an explicit PHONE_TYPE_NONE
     * counts as no phone.
     */
    private boolean hasTelephony()
    {
        // Ringtones are for phone calls.  So they require telephony.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        
    }
    
    /**
     * Ticks the shuffle and repeat submenu entries from the persisted modes each time the menu
     * opens; any shuffle mode other than SEQUENTIAL ticks "on".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem;
        SubMenu subMenu;
        
        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                switch (loadShuffleMode()) {
                case SEQUENTIAL:
                    menuItem = subMenu.findItem(R.id.shuffle_mode_off);
                    break;
                    
                default:
                    menuItem = subMenu.findItem(R.id.shuffle_mode_on);
                    break;
                                        
                }
                
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int id;
                
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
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
                
                menuItem = subMenu.findItem(id);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
        
    }
    
    /**
     * Shuffle items set processed to false so the superclass also sees them. The method returns
     * true when handled here and otherwise defers to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean processed = true;
        String message;

        switch (item.getItemId()) {
        case R.id.goto_current_track:
            // This entry only shows a no_current_track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
            
        case R.id.shuffle_mode_on:
        {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            processed = false;
            break;
            
        }
        
        case R.id.shuffle_mode_off:
        {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            processed = false;
            break;
            
        }
        
        case R.id.repeat_mode_off:
            // Repeat changes need a playlist; without one the item goes to the superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                
            }
            else
                processed = false;
            
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                
            }
            else
                processed = false;
            
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

            }
            else
                processed = false;
            
            break;
            
        case R.id.refresh: // Refresh Playlist
            // The scroll position is saved before expanding so that refreshPlaylistList can
            // restore it when the new list arrives.
            savePlaybackState();
            expandPlaylist();
            
            break;
            
        case R.id.stop: // Stop
            
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
                
            }
            break;
            
        case R.id.share: // Share
            
            message = "";
            // A prepared service supplies the now-playing text, skipping the no_track placeholder,
            // followed by its item's uri when that uri is shareable. Otherwise the selected
            // playlist item is used, and failing both the themed fallback label.
            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    message = getString(R.string.listening_to, title);
                
                AudioItem serviceItem = audioService.getCurrentItem();
                if (serviceItem != null && serviceItem.hasShareableUri()) {
                    if (message.length() > 0)
                        message += " ";
                    
                    message += serviceItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem currentItem = playlist.getCurrentItem();
                
                message = buildTrackLabel(currentItem);
                
            }
            
            if (message.length() == 0)
                message = getString(R.string.listening_to, NowPlayingLabels.getLabel(this, themeId));
            
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
            
            startActivity(sendIntent);
            
            break;
            
        default:
            
            processed = false;
            
        }
        
        return processed || super.onOptionsItemSelected(item);
        
    }
    
    /**
     * Sets the mode on both the screen's list and the service's list, updates the indicator and
     * persists the mode name, which loadShuffleMode reads back. A null or empty message shows no
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
            
        }
        
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        
        if (servicePlaylist != null) {
            // The service list is reshuffled only when there is no screen list or the two lists
            // are in different orders, so a list shared with the service is not shuffled twice.
            servicePlaylist.shuffleMode = mode;
            // The service list is reshuffled only when there is no activity list or the service
            // list does not have its order.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
                servicePlaylist.shuffle();
            
        }
        
        updateShuffleIndicator(mode);
        
        // The named preferences file is shared with loadShuffleMode and the repeat methods.
        SharedPreferences prefs = getSharedPreferences("ixlatia.ncsmusic.ncsmusicplayer.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
                
            }
        }
        
        if (message != null && message.length() > 0)
            showToast(message);
        
    }

    /**
     * Applies the mode to the service and to the screen's list, updates the indicator and persists
     * the name under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        
        if (playlist != null)
            playlist.repeatMode = mode;
        
        updateRepeatIndicator(mode);
        
        SharedPreferences prefs = getSharedPreferences("ixlatia.ncsmusic.ncsmusicplayer.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0)
            showToast(message);
        
    }

    /**
     * The persisted name wins and defaults to SEQUENTIAL when unset. valueOf never returns null,
     * so the fallback chain below runs only when the preferences object is null. An unknown stored
     * name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        
        SharedPreferences prefs = getSharedPreferences("ixlatia.ncsmusic.ncsmusicplayer.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
            
        }
        
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        
        return mode;
        
    }
    
    /**
     * Works like loadShuffleMode, with OFF as the default.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        
        SharedPreferences prefs = getSharedPreferences("ixlatia.ncsmusic.ncsmusicplayer.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
            
        }
        
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        
        return mode;
        
    }
    
    /**
     * SEQUENTIAL and unknown modes get the plain icon with the dimmed tint; SHUFFLE keeps the
     * current icon and only takes the primary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                
                break;
                
            case SHUFFLE:
                button.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                
                break;
                
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                
            }
        }
    }
    
    /**
     * ONE_TRACK has its own icon; ALL_TRACKS and OFF share the plain repeat icon and differ only
     * in tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (mode) {
            case OFF:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);

                break;
                
            case ONE_TRACK:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                button.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);

                break;
                
            case ALL_TRACKS:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                button.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);

                break;
                
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                
            }
        }
    }
    
    /**
     * Shows the 'refresh in progress' menuitem, or if the menu hasn't been created yet, sets a flag for
     * onCreateOptionsMenu to call this when it can.
     */
    private void showRefreshAction()
    {
        // Expanding the action view shows the spinner. Without the item yet, the flag makes
        // onCreateOptionsMenu do it later.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
            
        }
        else
            progressWhenReady = true;
        
    }

    /**
     * Brings the cache's marks up to date with the playlist and the player in the background.
     */
    private void runCacheTask()
    {
        // Cancelling the previous pass keeps it from posting stale results; only the newest task
        // updates the list.
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        
        cacheSyncTask = new CacheSyncTask();
        // owner must be set before execute, since the task reads every field through it.
        cacheSyncTask.owner = this;
        cacheSyncTask.execute();
        
    }

    /**
     * Hides the 'refresh in progress' menuitem and clears the flag for onCreateOptionsMenu.
     */
    private void hideRefreshAction()
    {
        // Clearing the flag also stops onCreateOptionsMenu from reopening the spinner.
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        
        progressWhenReady = false;
        
    }

    /**
     * Set the theme colors applied to main, persistent player buttons and text.
     * 
     * @param tint  The new color value, or -1 to restore default values.
     */
    private void applyThemeColors(int tint)
    {
        // -1 restores the default: the primary tint becomes the text color of the toolbar theme,
        // and without that theme attribute the previous tint stays. An opaque white tint has the
        // int value -1 and is therefore treated as a reset.
        if (tint == -1) {
            // User reset to defaults
            int themeResId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                primaryTint = ThemeAttrs.getTextColor(ThemeAttrs.themeFor(this, themeResId));
            }
        }
        else
            primaryTint = tint;
        
        // The secondary tint is a dimmed version of the primary one when the toolbar theme exists,
        // and otherwise equals it.
        secondaryTint = primaryTint;
        int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryTint = ThemeAttrs.getDimmedColor(ThemeAttrs.themeFor(this, toolbarTheme), primaryTint);
            
        }

        ImageView imageView;
        
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        
        TextView textView;
        
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(primaryTint);
        
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(primaryTint);
        
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(primaryTint);
        
    }
    
    /**
     * Needs mounted external storage and a valid playlist position. Live streams and ringtones on
     * devices without telephony are refused with a toast; otherwise the item, the folder and the
     * sound type go to SetRingtoneService, which reports back by broadcast.
     */
    private void setTrackAs(final int position, final int ringtoneType)
    {
        // Make sure there is external storage available.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // Get the AudioItem from the selected position in the playlist.
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                     
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        
                    } else {        
                        // Save it to the appropriate folder on this device.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent); 
                     
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    
    
        } else {
            // Announce the error.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
    
        }
        
    }
    
    /**
     * Only the three RingtoneManager types used by the context menu are expected; any other value
     * throws.
     */
    private String getTypeName(int ringtoneType)
    {
        String typeName;
        
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            typeName = getString(R.string.ringtone);
            break;
            
        case RingtoneManager.TYPE_NOTIFICATION:
            typeName = getString(R.string.notification_sound);
            break;
    
        case RingtoneManager.TYPE_ALARM:
            typeName = getString(R.string.alarm_sound);
            break;
    
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            
        }
        
        return typeName;
        
    }

    /**
     * Takes the service from the binder and adopts the service's own list instance when it is
     * equivalent, so the screen and the player share one object. A service with no list receives
     * this screen's list. A pending refresh then starts the first track, and the indicators are
     * redrawn from the persisted modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is cast to CacheBinder and the service read from its serviceRef, as the
            // cache connection also does.
            audioService = (AudioService) ((CacheBinder) binder).serviceRef.get();
            serviceBound = true;
            
            updateSeekBar();
            
            AudioService.PlayerState state = audioService.getState();
            // A paused player makes the time label blink as soon as the screen connects.
            if (state == AudioService.PlayerState.Paused) {
                if (blinker != null)
                    blinker.start();
                
            }
            
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service list that is not equivalent is left alone, and the screen
                // keeps its own list.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
    
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                        
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    
                }
                
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                    
                }
            }
            
            // Make sure the indicators match up with the service values.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
            
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
            
        }
        
    };
    
    /**
     * Selects this screen's cache file before running the first sync, since the sync reads cache
     * entries for the playlist's uris.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((CacheBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            
            audioCacheService.selectCache("Audio250227_cache.dat");
            runCacheTask();
            
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            cacheSession = null;
            
        }
        
    };
    
    /**
     * Each tick of the blinker flips the time label between visible and invisible. Whatever stops
     * it also makes the label visible again, so the text is never left hidden.
     */
    private boolean blinkVisible = false;
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        
        @Override
        public void run()
        {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                
                blinkVisible = !blinkVisible;
                
            }
        }
    });

    /**
     * Binds the audio service unless it is bound or a bind is pending, binds the cache service,
     * and registers each receiver whose field is null. The final updateSeekBar brings the controls
     * up to date with any service that is already connected.
     */
    @Override
    protected void onStart()
    {
        final String ACTION_AUDIO_STATE_CHANGED = "ixlatia.ncsmusic.ncsmusicplayer.broadcast.STATE_CHANGED";
        final String ACTION_NOW_PLAYING_TEXT_CHANGED = "ixlatia.ncsmusic.ncsmusicplayer.broadcast.NOW_PLAYING_TEXT_CHANGED";
        final String ACTION_AUDIO_SERVICE_POSITION_CHANGED = "ixlatia.ncsmusic.ncsmusicplayer.broadcast.POSITION_CHANGED";
        final String ACTION_TRACK_CHANGED = "ixlatia.ncsmusic.ncsmusicplayer.broadcast.TRACK_CHANGED";
        final String ACTION_AUDIO_SERVICE_ERROR = "ixlatia.ncsmusic.ncsmusicplayer.broadcast.ERROR";

        final String ACTION_PLAYLIST_LOADED = "ixlatia.ncsmusic.ncsmusicplayer.Audio250227.PlaylistManager.broadcast.PLAYLIST_LOADED";
        final String ACTION_PLAYLIST_NOT_LOADED = "ixlatia.ncsmusic.ncsmusicplayer.Audio250227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        final String ACTION_PLAYLIST_SAVED = "ixlatia.ncsmusic.ncsmusicplayer.Audio250227.PlaylistManager.broadcast.PLAYLIST_SAVED";
        final String ACTION_PLAYLIST_EXPANDED = "ixlatia.ncsmusic.ncsmusicplayer.Audio250227.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        final String ACTION_PLAYLIST_ERROR = "ixlatia.ncsmusic.ncsmusicplayer.Audio250227.PlaylistManager.broadcast.ERROR";

        final String ACTION_RINGTONE_SET = "ixlatia.ncsmusic.ncsmusicplayer.SetRingtoneService.RINGTONE_SET";
        final String ACTION_RINGTONE_ERROR = "ixlatia.ncsmusic.ncsmusicplayer.SetRingtoneService.ERROR";
        
        super.onStart();
        
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            // The START action with player type 0 is the intent used to bind; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("ixlatia.ncsmusic.ncsmusicplayer.audio.action.START", null, this, AudioService.class);
            intent.putExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            
        }
        
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(ACTION_AUDIO_STATE_CHANGED);
            intentFilter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
            intentFilter.addAction(ACTION_AUDIO_SERVICE_POSITION_CHANGED);
            intentFilter.addAction(ACTION_TRACK_CHANGED);
            intentFilter.addAction(ACTION_AUDIO_SERVICE_ERROR);
    
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, intentFilter);
            
        }
        
        if (!cacheServiceBound)
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        
        if (cacheReceiver == null) {
            cacheReceiver = new AudioCacheServiceReceiver();
            // The cache receiver's filter comes from AudioCacheService.screenFilter.
            registerReceiver(cacheReceiver, AudioCacheService.screenFilter());
            
        }
        
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(ACTION_RINGTONE_SET);
            intentFilter.addAction(ACTION_RINGTONE_ERROR);
    
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, intentFilter);
            
        }
        
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(ACTION_PLAYLIST_LOADED);
            intentFilter.addAction(ACTION_PLAYLIST_NOT_LOADED);
            intentFilter.addAction(ACTION_PLAYLIST_SAVED);
            intentFilter.addAction(ACTION_PLAYLIST_EXPANDED);
            intentFilter.addAction(ACTION_PLAYLIST_ERROR);
            
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, intentFilter);
            
        }
                
        updateSeekBar();

    }
    
    /**
     * A muted color of -1 means there is none, so the control background is left as it is; the
     * primary color is still applied as the tint.
     */
    @Override
    protected void onToolbarSwatchReady(int mutedColor, int primaryColor)
    {
        if (mutedColor != -1) {
            toolbarColor = mutedColor;
            
            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
            if (view != null)
                view.setBackgroundColor(toolbarColor);
            
        }
        
        applyThemeColors(primaryColor);
        
    }
    
    /**
     * Saves an expandable list unless the manager is already saving or expanding, then cancels the
     * sync, unbinds both services, stops the blinker and unregisters every receiver registered in
     * onStart.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        
        if (playlistExpandable && !Audio250227_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;

        }
        
        // A bind that is still pending is also undone, because bindService was already called for
        // it.
        if (serviceBound || serviceStartRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStartRequested = false;
            
        }
        // Reconnecting in onStart starts the blinker again when the player is paused.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
            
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
            
        // Dropping these forces fresh lookups after the screen restarts.
        trackTitleView = null;
        seekBar = null;
        
        // Hides the spinner; after restart, onCreateOptionsMenu shows it again only if the flag is
        // set.
        hideRefreshAction();

    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        // Stops any lookup still running so that it cannot update a destroyed screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            
        }
        
        pendingTrackInfoItem = null;
        
        audioService = null;
        
    }

    ////////////////
    //
    // Playlist Manager
    //
    
    /**
     * Listens for broadcasts from PlaylistManager
     * 
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles the manager's replies. LOADED and EXPANDED adopt the new list, reapply the
         * persisted modes, sync it with the service and redraw; NOT_LOADED starts an expansion; an
         * ERROR with status ERROR_EXPANDING hides the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String ACTION_PLAYLIST_LOADED = "ixlatia.ncsmusic.ncsmusicplayer.Audio250227.PlaylistManager.broadcast.PLAYLIST_LOADED";
            final String ACTION_PLAYLIST_NOT_LOADED = "ixlatia.ncsmusic.ncsmusicplayer.Audio250227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
            final String ACTION_PLAYLIST_SAVED = "ixlatia.ncsmusic.ncsmusicplayer.Audio250227.PlaylistManager.broadcast.PLAYLIST_SAVED";
            final String ACTION_PLAYLIST_EXPANDED = "ixlatia.ncsmusic.ncsmusicplayer.Audio250227.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
            final String ACTION_PLAYLIST_ERROR = "ixlatia.ncsmusic.ncsmusicplayer.Audio250227.PlaylistManager.broadcast.ERROR";
            
            // True if the service has no playlist or already plays this one.
            boolean updateService = true;
    
            String action = intent.getAction();
            if (ACTION_PLAYLIST_LOADED.equals(action)) {
                // Decided before the list is replaced: the service is updated only if it has no
                // list or plays the current one. The null check here also protects the setPlaylist
                // call below.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)))
                    updateService = false;

                Playlist.RepeatMode saveRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode saveShuffleMode = loadShuffleMode();
                Playlist list = Audio250227_PlaylistManager.getCurrentPlaylist();

                if (list != null) {
                    playlist = list;
                    // The persisted modes override whatever the loaded file carried.
                    playlist.repeatMode = saveRepeatMode;
                    playlist.shuffleMode = saveShuffleMode;
    
                    // Sync the loaded playlist with the audioService instance.
                    syncServicePlaylist(playlist);
                    
                    // Redraw the screen with the new playlist
                    refreshPlaylistList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    
                    // Save the new playlist cache
                    savePlaylist();
    
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        
                    }
                    
                    updateSeekBar();
                    
                    // A paused player on this list makes the time label blink again after
                    // reloading.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinker != null)
                            blinker.start();
                        
                    }
                }
    
            }
            else if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) { 
                // No saved copy could be loaded.  Start an expansion.
                expandPlaylist();
                
            }
            else if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
                // Same rule as in the LOADED branch. The list is not saved here, because the
                // expand request already asked the manager to save it.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)))
                    updateService = false;

                // Make sure any modes selected by the user are implemented consistently.
                Playlist.RepeatMode saveRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode saveShuffleMode = loadShuffleMode();
                Playlist list = Audio250227_PlaylistManager.getCurrentPlaylist();
                
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = saveRepeatMode;
                    playlist.shuffleMode = saveShuffleMode;
                    
                    // Sync the loaded playlist with the audioService instance.
                    syncServicePlaylist(playlist);
    
                    // Redraw the screen with the new playlist
                    refreshPlaylistList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        
                    }
                }
                    
                hideRefreshAction();
                
            }
            else if (!ACTION_PLAYLIST_SAVED.equals(action) && ACTION_PLAYLIST_ERROR.equals(action)) {
                String statusString = intent.getStringExtra("ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for an unknown status name; statuses other than
                    // ERROR_EXPANDING are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_EXPANDING:
                        
                        hideRefreshAction();
                        
                        break;
                        
                    default:
                        break;
                    }
                }
                
            }
        }
    }

    //
    // Audio cache control
    //
    
    /**
     * Listens for broadcasts from AudioCacheService
     * 
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * Every cache broadcast triggers a sync pass. When one carries the AUTOPLAY extra, the
         * track with that uri is played, and an unknown uri gives -1, which onTrackSelected
         * ignores.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A download asked for with autoplay plays its track once it is in the cache.
            if (playlist != null && intent.getBooleanExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.AUTOPLAY", false))
                onTrackSelected(playlist.indexOfUri(intent.getStringExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.FROM_URI")));
            
            runCacheTask();
        }
    }

    /**
     * Runs doInBackground on a worker thread against the owner's fields and returns a Boolean that
     * says whether any cache entry changed. On the main thread it then redraws the list, unless
     * the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio250227 owner;

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean dataUpdated = (Boolean) result;
            if (!isCancelled() && dataUpdated) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] args)
        {
            boolean dataUpdated = false;
            
            // Without a playlist or a bound cache service the pass changes nothing and returns
            // false.
            if (owner.playlist != null && owner.audioCacheService != null) {
                // With storageAvailable false, no file counts as present below, so every item marked
                // downloaded is reset to not downloaded.
                boolean storageAvailable = CachePolicy.isStorageAvailable();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    boolean isServicePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service plays another list the current item is the empty item, so
                    // no entry counts as current.
                    AudioItem current = isServicePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, n = owner.playlist.size();  i < n && !isCancelled();  i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null)
                            continue;
                        
                        String uri = item.uri;
                        boolean isCurrent = item.isSameTrack(current);
                        
                        // See if we have a CacheItem for the current entry.
                        if (owner.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                            // Clear the downloaded flag if the cached file is missing.
                            if (cacheItem.downloaded) {
                                // A downloaded flag survives only when storage is available, the uri is
                                // non-empty and the cached file still exists on disk.
                                boolean fileExists = storageAvailable && owner.audioCacheService != null && uri != null && uri.length() > 0 && new File(owner.audioCacheService.getFilePath(uri)).exists();
                                if (!fileExists) {
                                    owner.audioCacheService.setDownloaded(uri, false);
                                    dataUpdated = true;
                                    
                                }
                            }
                            
                            // Download queued items, and stop items that are no longer playing.
                            boolean updateStatus = false;
                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, a QUEUED item is downloaded if it is
                            // cacheable and not a live stream. Otherwise an entry marked PLAYING
                            // or STREAMING that is no longer the service's current track becomes
                            // STOPPED; for example, after a skip the previous track's PLAYING
                            // entry is set to STOPPED.
                            if (!autoDownload || state != CacheItem.CacheState.QUEUED) {
                                if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isServicePlaylist || !isCurrent)) {
                                    // Not playing anymore
                                    updateStatus = true;
                                    state = CacheItem.CacheState.STOPPED;
                                }
                            }
                            else if (item.isCacheable() && !item.type.isLiveStream())
                                owner.audioCacheService.download(item.uri, false, false);
                            
                            if (updateStatus) {
                                owner.audioCacheService.setStatus(uri, state);
                                dataUpdated = true;
                                
                            }
                        }
                        
                        // The current track's entry follows the player: STREAMING or PLAYING while
                        // playing, depending on isStreaming, PAUSED while paused, and unchanged in
                        // any other state.
                        if (isServicePlaylist && isCurrent) {
                            // Update the status of the current track.
                            boolean updateInfo = false;
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    updateInfo = true;
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    
                                }
                                else {
                                    updateInfo = true;
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    
                                }
                            }
                            else if (owner.audioService.isPaused()) {
                                updateInfo = true;
                                owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                
                            }
                            
                            if (updateInfo)
                                dataUpdated = true;
                            
                        }
                    }
                }
                else {
                    // Without an audio service only the downloaded flags are checked, since no
                    // entry can be current.
                    for (int i = 0, n = owner.playlist.size();  i < n && !isCancelled();  i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null)
                            continue;
                        
                        String uri = item.uri;
                        
                        // See if we have a CacheItem for the current entry.
                        if (owner.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                            // Clear the downloaded flag if the cached file is missing.
                            if (cacheItem.downloaded) {
                                boolean fileExists = storageAvailable && owner.audioCacheService != null && uri != null && uri.length() > 0 && new File(owner.audioCacheService.getFilePath(uri)).exists();
                                if (!fileExists) {
                                    owner.audioCacheService.setDownloaded(uri, false);
                                    dataUpdated = true;
                                    
                                }
                            }
                        }
                    }
                }
            }
            else {
                if (owner.playlist != null) {
                }
            }
            
            return dataUpdated;
            
        }
        
    }
    
    //
    // Audio Service operations
    //
    
    /**
     * Listens for broadcasts from the audio player service
     * 
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Every broadcast is dropped unless the service is playing this screen's list. State
         * changes update the buttons, seek bar, blinker and title, then redraw the list and start
         * a cache sync.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String ACTION_AUDIO_STATE_CHANGED = "ixlatia.ncsmusic.ncsmusicplayer.broadcast.STATE_CHANGED";
            final String ACTION_NOW_PLAYING_TEXT_CHANGED = "ixlatia.ncsmusic.ncsmusicplayer.broadcast.NOW_PLAYING_TEXT_CHANGED";
            final String ACTION_AUDIO_SERVICE_POSITION_CHANGED = "ixlatia.ncsmusic.ncsmusicplayer.broadcast.POSITION_CHANGED";
            final String ACTION_TRACK_CHANGED = "ixlatia.ncsmusic.ncsmusicplayer.broadcast.TRACK_CHANGED";
            final String ACTION_AUDIO_SERVICE_ERROR = "ixlatia.ncsmusic.ncsmusicplayer.broadcast.ERROR";

            String action = intent.getAction();

            // Exit now if we're not interested in this playlist's player updates.
            if (!isPlayingCurrentPlaylist())
                return;

            if (ACTION_AUDIO_STATE_CHANGED.equals(action)) {
                String stateName = intent.getStringExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.STATE");
                // The state name must be one of the PlayerState constants; valueOf throws
                // otherwise.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                case Preparing:
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    
                    // Preparing already shows the pause button and resets the bar, so the controls
                    // react before audio starts.
                    updatePlayPauseButtons(true);
                    if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                        
                    }
                    
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    
                    setCurrentTimeText("0:00");
                    break;
                    
                case Stopped:
                    if (seekBar == null)
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                        
                    }
                    
                    // A stopped player clears a real title but leaves the no_track placeholder in
                    // place.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                        
                    }
                    
                    break;
                
                case Playing:
                    // updateSeekBar also restarts the once-per-second progress updater.
                    updateSeekBar();
                    
                    updatePlayPauseButtons(true);
                    if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                        
                    }
                    break;
                
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinker != null)
                        blinker.start();
                    
                    break;
                
                default:
                    break;
                
                }
                
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                
                runCacheTask();
            }
            else if (ACTION_AUDIO_SERVICE_POSITION_CHANGED.equals(action)) {
                // Position broadcasts move the bar directly; without a cached seek bar they are
                // ignored.
                if (seekBar != null) {
                    int position = intent.getIntExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                
                }
            }
            else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                // Update the track title label.
                String message = intent.getStringExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. While the player is stopped, new text is
                // replaced by "" unless the current title is already the placeholder.
                if (message == null || message.length() == 0)
                    message = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        message = "";
                    
                }
                
                setTrackTitle(message);
            }
            else if (!ACTION_TRACK_CHANGED.equals(action) && ACTION_AUDIO_SERVICE_ERROR.equals(action)) {
                String message = intent.getStringExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.ERROR_MESSAGE");
                if (message != null) {
                    // Error messages replace the track title; a broadcast without a message
                    // changes nothing.
                    setTrackTitle(message);
                }
            }
        }
        
    }
    
    /**
     * Registered in onStart for the two outcome actions that SetRingtoneService broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String ACTION_RINGTONE_SET = "ixlatia.ncsmusic.ncsmusicplayer.SetRingtoneService.RINGTONE_SET";
            final String ACTION_RINGTONE_ERROR = "ixlatia.ncsmusic.ncsmusicplayer.SetRingtoneService.ERROR";
            
            String action = intent.getAction();
            if (ACTION_RINGTONE_SET.equals(action)) {
            } else if (ACTION_RINGTONE_ERROR.equals(action)) {
            }
        }
    }
    
}
