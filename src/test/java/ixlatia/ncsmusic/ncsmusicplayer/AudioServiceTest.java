/*
 * Drives AudioService through its start-command intents and checks the outcome through its getters
 * and the broadcasts it sends. Every shadow media player lasts 10000 ms and the main looper only
 * moves when a test idles it, so each position is an exact sum of idle times. send and broadcasts
 * are the shared path: send delivers one action and then idles 10 ms, and broadcasts reads one
 * extra back from every matching broadcast sent so far in the test. setUp must install the media
 * info before building the service, and it gives each test a fresh service holding a four-track
 * playlist.
 */
package ixlatia.ncsmusic.ncsmusicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix for intent extra keys: TRACK_INDEX and each extra read in broadcasts are this prefix
     * plus a suffix.
     */
    static final String EXTRA = "ixlatia.ncsmusic.ncsmusicplayer.extra.";
    private static final String SOUNDBOARD = "ixlatia.ncsmusic.ncsmusicplayer.soundboard.action.";
    private Application app;
    private AudioService service;
    private Playlist playlist;

    /** Every track lasts 10 s and prepares at once, as the device would decode it. */
    static void mediaInfo() {
        // The provider is static in the shadow, so it has to be set before the service creates its
        // players; setUp calls this first.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
    }

    static Playlist playlist042(Application app) {
        Playlist.Builder builder = new Playlist.Builder(app).fromResources(app, R.array.Audio250042_track_files,
                R.array.Audio250042_track_titles, R.array.Audio250042_track_descriptions, R.array.Audio250042_track_types);
        // This name becomes the playlist's id, as PlaylistTest checks.
        builder.name = "Audio250042/playlist_731021_450419_250042";
        return builder.build();
    }

    static void idle(long ms) {
        // Moves the main looper's clock ahead by ms milliseconds and runs every task due in that
        // span; the players measure their positions by this clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Before
    public void setUp() {
        mediaInfo();
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(AudioService.class).create().get();
        playlist = playlist042(app);
        service.setPlaylist(playlist);
    }

    private void send(String action, int index) {
        // Targets the service's own runtime class, so once the soundboard test reassigns service
        // the same helper reaches SoundboardService.
        Intent intent = new Intent(action, null, app, service.getClass());
        // A negative index adds no TRACK_INDEX extra, so the service acts on its current track.
        if (index >= 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", index);
        }
        // Called directly with start id 1, and the 10 ms idle lets posted preparation and
        // broadcasts run. That idle is why positions end in 10: a play send followed by idle(1500)
        // gives 10 + 1500 = 1510.
        service.onStartCommand(intent, 0, 1);
        idle(10);
    }

    private List<String> broadcasts(String name, String extra) {
        List<String> values = new ArrayList<String>();
        // The shadow keeps every broadcast since the test began, so the lists hold earlier states
        // too, as the second state check below shows; a missing bundle or extra comes out as
        // "null".
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (("ixlatia.ncsmusic.ncsmusicplayer.broadcast." + name).equals(intent.getAction())) {
                values.add(String.valueOf(intent.getExtras() != null ? intent.getExtras().get(EXTRA + extra) : null));
            }
        }
        return values;
    }

    @Test
    public void playsPausesResumesAndStops() {
        send(service.getPlayAction(), 0);
        assertEquals("[Preparing, Playing]", broadcasts("STATE_CHANGED", "STATE").toString());
        assertEquals("[Tone]", broadcasts("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT").toString());
        assertEquals("Tone", service.getNowPlayingText());
        assertTrue(service.isPrepared());
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
        idle(1500);
        assertEquals(1510, service.getPosition());
        // Only one position broadcast is expected within those 1510 ms, and it carries 1000 rather
        // than the exact position.
        assertEquals("[1000]", broadcasts("POSITION_CHANGED", "SEEK_POSITION").toString());

        send(service.getPauseAction(), -1);
        idle(1000);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        // The pause lands before send's 10 ms idle and the 1000 ms after it, so neither adds to
        // the position.
        assertEquals(1510, service.getPosition());
        send(service.getPlayAction(), 0);
        assertEquals("[Preparing, Playing, Paused, Playing]", broadcasts("STATE_CHANGED", "STATE").toString());
        // Resuming adds only send's 10 ms: 1510 + 10 = 1520.
        assertEquals(1520, service.getPosition());

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertFalse(service.isPrepared());
        // Once stopped, the service reports -1 instead of the last position.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        // Index 2 plus one next reaches index 3, the live stream and the last of the four tracks.
        send(service.getPlayAction(), 2);
        send(service.getNextAction(), -1);
        assertEquals("Live Stream", service.getNowPlayingText());
        send(service.getNextAction(), -1);
        // With repeat OFF, a next at the last track stays at index 3.
        assertEquals(3, playlist.getCurrentIndex());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getNextAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Tone", service.getCurrentItem().title);
        send(service.getPreviousAction(), -1);
        assertEquals(3, playlist.getCurrentIndex());
        send(service.getPreviousAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Moves the index on the playlist directly, without a send.
        playlist.setCurrentIndex(0);
        send(service.getPreviousAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        // A previous that cannot move leaves playback running.
        assertTrue(service.isPlaying());
    }

    @Test
    public void shuffleVisitsEveryTrackOnceAndGoesBack() {
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        send(service.getPlayAction(), 1);
        List<Integer> visited = new ArrayList<Integer>();
        visited.add(playlist.getCurrentIndex());
        for (int i = 0; i < 3; i++) {
            send(service.getNextAction(), -1);
            visited.add(playlist.getCurrentIndex());
        }
        // Four distinct indices out of four tracks means none repeated and none skipped.
        assertEquals(4, new HashSet<Integer>(visited).size());
        send(service.getPreviousAction(), -1);
        // visited holds four entries; one previous goes back to the third, the track played before
        // the last next.
        assertEquals(visited.get(2).intValue(), playlist.getCurrentIndex());
        assertEquals(playlist.getItem(visited.get(2)), service.getCurrentItem());
    }

    @Test
    public void theEndOfATrackRepeatsOrStops() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        // 10000 ms reaches the track's end. Under ONE_TRACK the same index is prepared and played
        // again, which adds a second Preparing and Playing pair.
        idle(10000);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("[Preparing, Playing, Preparing, Playing]", broadcasts("STATE_CHANGED", "STATE").toString());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 3);
        idle(10000);
        // From the last track, ALL_TRACKS wraps the end-of-track advance to index 0.
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 3);
        idle(10000);
        // Under OFF, the end of the last track stops the service.
        assertTrue(service.isStopped());
    }

    @Test
    public void aPassingLossOfFocusPausesUntilItComesBack() {
        send(service.getPlayAction(), 1);
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        send(service.getPauseAction(), -1);
        // After a user pause, regaining focus leaves the service paused; only a pause caused by a
        // transient loss is undone.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
    }

    @Test
    public void theSoundboardPlaysAndRestartsAPlayingSound() {
        // SoundboardService fits an AudioService field, so it is a subtype; the playlist from
        // setUp is never given to it.
        service = Robolectric.buildService(SoundboardService.class).create().get();
        String sound = "http://127.0.0.1:8642/audio/one.ogg";
        // The sound's URI travels as the intent data of the URL action. This call skips send, so
        // no 10 ms idle is added and the position after idle(2000) is exactly 2000.
        service.onStartCommand(new Intent(SOUNDBOARD + "URL", Uri.parse(sound), app, SoundboardService.class), 0, 1);
        idle(2000);
        assertEquals(sound, service.getCurrentItem().uri);
        assertEquals(2000, service.getPosition());
        send(service.getPlayAction(), -1);
        // A play on a sound that is already playing restarts it: 0 plus send's 10 ms.
        assertEquals(10, service.getPosition());
        send(SOUNDBOARD + "PAUSE_IF_PLAYING", -1);
        idle(1000);
        assertTrue(service.isPaused());
        send(SOUNDBOARD + "PLAY_IF_PAUSED", -1);
        assertTrue(service.isPlaying());
        // 10 ms before the pause plus 10 ms after resuming; the 1000 ms spent paused add nothing.
        assertEquals(20, service.getPosition());
        // Neither service sent a STATE_CHANGED broadcast during this test.
        assertEquals("[]", broadcasts("STATE_CHANGED", "STATE").toString());
    }

    @Test
    public void aTrackThatCannotBeOpenedIsReported() {
        // Points the playlist at a folder name that the test expects to hold no playable first
        // track.
        playlist.folder = "missing";
        send(service.getPlayAction(), 0);
        assertTrue(service.isStopped());
        // The error text names the track's title.
        assertEquals("[Unable to play Tone]", broadcasts("ERROR", "ERROR_MESSAGE").toString());
    }

    @Test
    public void theNotificationButtonsSendTheActions() {
        send(service.getPlayAction(), 1);
        // The notification the service last passed to startForeground.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // While playing, the four buttons are previous, pause, stop and next, checked in that
        // order below.
        assertEquals(4, notification.actions.length);
        List<String> actions = new ArrayList<String>();
        for (Notification.Action action : notification.actions) {
            Intent intent = shadowOf(action.actionIntent).getSavedIntent();
            assertEquals(AudioService.class.getName(), intent.getComponent().getClassName());
            actions.add(intent.getAction());
        }
        assertEquals("[" + service.getPreviousAction() + ", " + service.getPauseAction() + ", " + service.getStopAction()
                + ", " + service.getNextAction() + "]", actions.toString());

        // Replays the pause button's saved intent with start id 2; the pause is visible without
        // idling.
        service.onStartCommand(shadowOf(notification.actions[1].actionIntent).getSavedIntent(), 0, 2);
        assertTrue(service.isPaused());
        service.onStartCommand(shadowOf(notification.actions[3].actionIntent).getSavedIntent(), 0, 3);
        // Next needs its posted preparation to run before it plays at index 2.
        idle(10);
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }
}
