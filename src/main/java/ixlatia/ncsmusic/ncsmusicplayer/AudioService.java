/*
 * Plays a shared Playlist's tracks through a PlayerController that is recreated for each track.
 * The source is chosen per track: an asset under the playlist's folder, a file in the bound
 * download cache, or the network URI. Commands arrive as start intents or as direct calls from
 * bound screens. Every state change goes through setPlayerState, which drives the player, the
 * one-second progress tick and a STATE_CHANGED broadcast. onPrepared moves to Playing and shows
 * the foreground notification, and completion advances the playlist or stops. Losing audio focus
 * pauses playback, and autoPlay resumes it when a passing loss ends.
 */
package ixlatia.ncsmusic.ncsmusicplayer;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the playlist it is handed, one MediaPlayer per track, and tells the screens
 * what it does by broadcasts. Next, previous and the end of a track move the playlist's own
 * current index by its shuffle and repeat modes.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    public enum AudioFocus { NoFocus, Focused }

    static final String EXTRA = "ixlatia.ncsmusic.ncsmusicplayer.extra.";
    static final String BROADCAST = "ixlatia.ncsmusic.ncsmusicplayer.broadcast.";
    private static final String ACTION = "ixlatia.ncsmusic.ncsmusicplayer.audio.action.";
    private static final String CHANNEL_ID = "playback";

    /** The index play starts at when neither the intent nor the playlist names a track. */
    public int startIndex;
    /** Set while a pause caused by a passing loss of audio focus should end when focus returns. */
    private boolean autoPlay;

    AudioFocus audioFocus = AudioFocus.NoFocus;
    AudioFocusHelper audioFocusHelper;
    PlayerState playerState = PlayerState.Stopped;
    PlayerController player;

    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private String notificationText = "";
    private boolean foreground;
    private boolean streaming;
    /** The download cache, bound as the screens bind it; null while there is none. */
    private CacheSession cache;
    /**
     * The binder is the cache service's CacheBinder; its weak reference can yield null, which
     * leaves cache null just as a disconnect does, and isCachedFileAvailable then treats every
     * track as not cached.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cache = binder != null ? (CacheSession) ((CacheBinder) binder).serviceRef.get() : null;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };
    /**
     * Bound to the main looper, so progressTick always runs on the main thread whichever thread
     * posts it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself each second only while Playing with a current item. setPlayerState removes it
     * on every change and posts it again on Playing, so repeated Playing states do not stack tick
     * chains.
     */
    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            if (playerState == PlayerState.Playing && currentItem != null) {
                onProgressUpdate(currentItem.uri, getPosition());
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        audioFocusHelper = new AudioFocusHelper(this, this);
        // Bound at creation so a downloaded file can be played instead of streaming; until the
        // connection arrives cache is null and tracks stream.
        bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action below and is ignored.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            pause(true);
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            skip();
        } else if (getPreviousAction().equals(action)) {
            rewind();
        }
        // If the system kills the service, it is not recreated until a new command arrives.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound screens reach this service through the weak reference in CacheBinder.
        return new CacheBinder<AudioService>(this);
    }

    @Override
    public void onDestroy() {
        // The tick is cancelled too, so no progress broadcast is posted after the service is gone.
        releasePlayer();
        handler.removeCallbacks(progressTick);
        if (audioFocusHelper != null) {
            audioFocusHelper.abandonFocus();
        }
        unbindService(cacheConnection);
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "SKIP";
    }

    public String getPreviousAction() {
        return ACTION + "REWIND";
    }

    int getNotificationId() {
        return 2;
    }

    /**
     * Every PendingIntent shares this request code; those from action() still differ by their
     * intent action, so FLAG_UPDATE_CURRENT does not make them overwrite one another.
     */
    int getRequestCode() {
        return 1;
    }

    // Commands ----------------------------------------------------------------------------------

    /**
     * Plays TRACK_INDEX (else the playlist's current index, else startIndex). The track already
     * loaded goes on: a paused one resumes, a playing one keeps playing.
     */
    void play(Intent intent) {
        // Nothing can be indexed until setPlaylist has handed over a non-empty playlist.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // Example: with no TRACK_INDEX extra the index is -1. With current index 3, item 3 plays;
        // with current index -1 and startIndex 0, item 0 plays.
        int index = intent != null ? intent.getIntExtra(EXTRA + "TRACK_INDEX", -1) : -1;
        if (index < 0) {
            index = playlist.getCurrentIndex() >= 0 ? playlist.getCurrentIndex() : startIndex;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // Same URI with a live player: only the index is synced. A Paused track resumes, while a
        // Playing or Preparing one is left alone, so pressing play twice does not restart it.
        if (player != null && AudioItem.areSame(item, currentItem)) {
            playlist.setCurrentIndex(index);
            if (playerState == PlayerState.Paused) {
                resume();
            }
        } else {
            playItem(index);
        }
    }

    /** Pauses a playing track; stayPaused false lets it resume when audio focus comes back. */
    void pause(boolean stayPaused) {
        // Only a Playing track pauses; in any other state the call does nothing and autoPlay keeps
        // its value.
        if (playerState == PlayerState.Playing) {
            autoPlay = !stayPaused;
            setPlayerState(PlayerState.Paused);
            updateNotificationText(nowPlayingText + " (" + getString(R.string.audio_notification_paused) + ")");
        }
    }

    void stop() {
        releasePlayer();
        setPlayerState(PlayerState.Stopped);
        if (audioFocusHelper != null) {
            audioFocusHelper.abandonFocus();
        }
        audioFocus = AudioFocus.NoFocus;
        // Removes the notification; clearing foreground stops updateNotificationText from posting
        // it again.
        stopForeground(true);
        foreground = false;
        // Ends the started service; while screens remain bound, it stays alive.
        stopSelf();
    }

    /** The next track in the playlist's play order; nothing past the end unless it repeats. */
    void skip() {
        // next returns false when there is no next track, and then the current track keeps
        // playing.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
            playItem(playlist.getCurrentIndex());
        }
    }

    /** The previous track in the playlist's play order. */
    void rewind() {
        if (playlist != null && playlist.previous()) {
            playItem(playlist.getCurrentIndex());
        }
    }

    /** Plays the playlist's track whose URI is the intent's data, else that URI as a playlist of its own. */
    void playUrl(Intent intent) {
        String uri = intent.getDataString();
        if (uri == null) {
            return;
        }
        // A URI the playlist does not hold replaces it with a one-item playlist whose remote track
        // is titled by the URI's last path segment. The old instance is dropped, so a screen still
        // holding it no longer shares state with the service.
        if (playlist == null || playlist.indexOfUri(uri) == -1) {
            playlist = new Playlist(uri);
            playlist.add(new AudioItem(uri, intent.getData().getLastPathSegment(), null, TrackType.REMOTE_FILE));
        }
        playItem(playlist.indexOfUri(uri));
    }

    void pauseIfPlaying() {
        pause(true);
    }

    void playIfPaused(Intent intent) {
        if (playerState == PlayerState.Paused) {
            play(intent);
        }
    }

    /**
     * Focus may have been lost while paused, so it is requested again; Playing restarts the
     * existing player without preparing it anew.
     */
    private void resume() {
        tryToGetAudioFocus();
        setPlayerState(PlayerState.Playing);
        updateNotificationText(nowPlayingText + " (" + getString(R.string.audio_notification_playing) + ")");
    }

    /**
     * Order matters: the old player is released before the new one exists. The index and
     * currentItem are set before onTrackChanged broadcasts, and the state becomes Preparing before
     * the source is opened.
     */
    private void playItem(int index) {
        releasePlayer();
        AudioItem item = playlist.getItem(index);
        playlist.setCurrentIndex(index);
        currentItem = item;
        nowPlayingText = item.title != null ? item.title : "";
        tryToGetAudioFocus();
        player = new PlayerController(this, !item.type.isLiveStream());
        setPlayerState(PlayerState.Preparing);
        onTrackChanged(nowPlayingText);
        // Reset for each track and set again only on the network branch below.
        streaming = false;
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; with a null or empty
                // folder, the uri itself is the asset path.
                player.open(getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri));
            } else if (isCachedFileAvailable(item.uri)) {
                player.open(cache.getFilePath(item.uri));
            } else {
                streaming = true;
                player.open(item.uri);
            }
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    /** A downloaded track whose file is still there, as the screens' cache tasks test it. */
    private boolean isCachedFileAvailable(String uri) {
        // Needs a bound cache, mounted external storage, a cache record and the file on disk; a
        // record whose file was deleted falls back to streaming.
        return cache != null && CachePolicy.isStorageAvailable() && cache.isCached(uri) && new File(cache.getFilePath(uri)).exists();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Stops, then reports that the current track cannot be played. */
    private void fail() {
        // stop comes first, so the ERROR broadcast follows STATE_CHANGED Stopped. The message
        // still names the failed track because stop does not clear nowPlayingText.
        stop();
        Intent intent = broadcast("ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.audio_error, nowPlayingText));
        sendBroadcast(intent);
    }

    // Player and focus callbacks ----------------------------------------------------------------

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The text is stored before showNotification, so the first notification already carries
        // it; a track that never prepares never puts the service in the foreground.
        setPlayerState(PlayerState.Playing);
        updateNotificationText(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
        showNotification();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // When next returns false, playback ends with stop rather than leaving a finished player
        // loaded.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.AUTOMATIC)) {
            playItem(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not called as
        // well.
        return true;
    }

    void tryToGetAudioFocus() {
        // A refused request leaves NoFocus, but playItem and resume carry on playing regardless.
        if (audioFocus != AudioFocus.Focused && audioFocusHelper != null
                && audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
            audioFocus = AudioFocus.Focused;
        }
    }

    void onAudioFocusChange(int focusChange) {
        // Example: a transient loss pauses with stayPaused false, which sets autoPlay, and the
        // later GAIN clears it and resumes. A permanent AUDIOFOCUS_LOSS pauses with stayPaused
        // true, so GAIN does not resume. Any other change, ducking included, also pauses.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            audioFocus = AudioFocus.Focused;
            if (autoPlay && playerState == PlayerState.Paused) {
                autoPlay = false;
                resume();
            }
        } else {
            audioFocus = AudioFocus.NoFocus;
            pause(focusChange == AudioManager.AUDIOFOCUS_LOSS);
        }
    }

    // State and its hooks: each sends its broadcast -----------------------------------------------

    /** Stores the state on the service and its playlist; Playing starts the prepared player. */
    void setPlayerState(PlayerState state) {
        playerState = state;
        if (playlist != null) {
            // Screens that share the playlist instance read the state from it as well.
            playlist.playerState = state;
        }
        // Removed first, so every state other than Playing ends the progress broadcasts.
        handler.removeCallbacks(progressTick);
        if (state == PlayerState.Preparing) {
            onPreparing();
        } else if (state == PlayerState.Playing) {
            if (player != null) {
                // Runs on every move to Playing, both after prepare and on resume.
                player.start();
            }
            handler.postDelayed(progressTick, 1000);
            onPlaying();
        } else if (state == PlayerState.Paused) {
            if (player != null) {
                player.pause();
            }
            onPaused();
        } else {
            onStopped();
        }
    }

    protected void onPreparing() {
        sendState(PlayerState.Preparing);
    }

    protected void onPlaying() {
        sendState(PlayerState.Playing);
    }

    protected void onPaused() {
        sendState(PlayerState.Paused);
    }

    protected void onStopped() {
        sendState(PlayerState.Stopped);
    }

    protected void onTrackChanged(String title) {
        sendBroadcast(broadcast("TRACK_CHANGED"));
        Intent intent = broadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", title);
        sendBroadcast(intent);
    }

    protected void onProgressUpdate(String id, long position) {
        Intent intent = broadcast("POSITION_CHANGED");
        // The position is narrowed to int. After a seek, the requested ms is sent rather than the
        // player's reported position.
        intent.putExtra(EXTRA + "SEEK_POSITION", (int) position);
        sendBroadcast(intent);
    }

    private void sendState(PlayerState state) {
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", state.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        sendBroadcast(intent);
    }

    private Intent broadcast(String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    // Notification ------------------------------------------------------------------------------

    void updateNotificationText(String text) {
        // The text is always stored, but the visible notification changes only in the foreground,
        // where notify with the same id replaces it.
        notificationText = text;
        if (foreground) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(getNotificationId(), buildNotification());
        }
    }

    void showNotification() {
        startForeground(getNotificationId(), buildNotification());
        foreground = true;
    }

    private android.app.Notification buildNotification() {
        // From Android O a channel is required; creating one that already exists keeps the user's
        // settings for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setOngoing(true)
                .addAction(0, getString(R.string.prev), action(getPreviousAction()))
                .addAction(0, getString(isPlaying() ? R.string.pause : R.string.play),
                        action(isPlaying() ? getPauseAction() : getPlayAction()))
                .addAction(0, getString(R.string.stop), action(getStopAction()))
                .addAction(0, getString(R.string.next), action(getNextAction()));
        // Tapping the notification opens an activity only when the playlist names one.
        if (playlist != null && playlist.activityClassName != null) {
            builder.setContentIntent(PendingIntent.getActivity(this, getRequestCode(),
                    new Intent().setClassName(this, playlist.activityClassName), pendingFlags()));
        }
        return builder.build();
    }

    private PendingIntent action(String action) {
        return PendingIntent.getService(this, getRequestCode(), new Intent(action, null, this, getClass()), pendingFlags());
    }

    private static int pendingFlags() {
        // FLAG_IMMUTABLE is added from M on; later Android versions reject PendingIntents without
        // an explicit mutability flag.
        return PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
    }

    // What the screens read ---------------------------------------------------------------------

    public PlayerState getState() {
        return playerState;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Keeps the very instance, so the screen and the service share its index and order. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public int getDuration() {
        // -1 means no player exists, for this and getPosition.
        return player != null ? player.getDuration() : -1;
    }

    public int getPosition() {
        return player != null ? player.getPosition() : -1;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public boolean isPrepared() {
        return player != null && player.isPrepared();
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    public boolean isStopped() {
        return playerState == PlayerState.Stopped;
    }

    /** The current track comes over the network, not from the app's assets or the download cache. */
    public boolean isStreaming() {
        return streaming;
    }

    public void seekTo(int ms) {
        // Seeks only when the player reports SEEK_TO support, and broadcasts the target at once
        // instead of waiting for the next tick.
        if (player != null && player.supports(PlayerController.Capability.SEEK_TO)) {
            player.seekTo(ms);
            onProgressUpdate(currentItem.uri, ms);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, repeat reads as OFF and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setAutoPlay(boolean autoPlay) {
        // Lets a screen arm or disarm the resume that onAudioFocusChange performs on GAIN.
        this.autoPlay = autoPlay;
    }
}
