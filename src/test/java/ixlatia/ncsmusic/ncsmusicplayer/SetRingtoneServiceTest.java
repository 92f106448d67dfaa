/*
 * Starts SetRingtoneService with an item, a folder and a ringtone type, and reads its outcome from
 * the last broadcast it sent. The first test then checks that the default ringtone, notification
 * sound and alarm each open to content of the expected size. The helper calls onHandleIntent
 * directly on the test thread, so the service has finished and broadcast before the helper reads
 * the list.
 */
package ixlatia.ncsmusic.ncsmusicplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import ixlatia.ncsmusic.stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String PREFIX = "ixlatia.ncsmusic.ncsmusicplayer.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();

    private String set(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the newest broadcast counts, so each call reads its own outcome even though the
        // list keeps earlier ones. The prefix is cut off the action, so the prefix followed by
        // RINGTONE_SET gives RINGTONE_SET.
        return sent.get(sent.size() - 1).getAction().substring(PREFIX.length());
    }

    @Test
    public void setsTheDefaultRingtoneNotificationSoundAndAlarm() throws Exception {
        Playlist playlist = AudioServiceTest.playlist042(app);
        // The server on port 8642 runs only for the first call, the one with item 1; both calls
        // with item 0 come after it has stopped.
        StandInServer server = StandInServer.start(8642);
        try {
            assertEquals("RINGTONE_SET", set(playlist.getItem(1), RingtoneManager.TYPE_RINGTONE));
        } finally {
            server.stop();
        }
        assertEquals("RINGTONE_SET", set(playlist.getItem(0), RingtoneManager.TYPE_NOTIFICATION));
        assertEquals("RINGTONE_SET", set(playlist.getItem(0), RingtoneManager.TYPE_ALARM));
        long[] sizes = {new File("stubs/files/audio/one.ogg").length(), new File("src/main/assets/tone.ogg").length()};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < 3; i++) {
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            InputStream in = app.getContentResolver().openInputStream(uri);
            // Math.min(i, 1) picks the expected size: i = 0 (ringtone) is compared with one.ogg,
            // and i = 1 and 2 (notification, alarm) with tone.ogg.
            assertEquals(sizes[Math.min(i, 1)], in.available());
            in.close();
        }
    }

    @Test
    public void aTrackThatCannotBeReadIsAnError() {
        AudioItem missing = new AudioItem("missing.ogg", "Missing", "", TrackType.ASSET);
        assertEquals("ERROR", set(missing, RingtoneManager.TYPE_RINGTONE));
    }
}
