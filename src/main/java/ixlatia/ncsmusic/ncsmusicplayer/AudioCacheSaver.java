/*
 * Runs on the IntentService worker thread. It reads a file name and a parcelled AudioCacheMap from
 * the intent, serializes the map's items list into a private app file, and broadcasts the outcome.
 * The outcome is BROADCAST_BASE with .SAVED or .ERROR appended, and it carries the file name back
 * so a listener can tell which save finished.
 */
package ixlatia.ncsmusic.ncsmusicplayer;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the AudioCacheMap it is given to the named file in the app's files, then broadcasts
 * SAVED, or ERROR, with that file name.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_AUDIO_CACHE = "ixlatia.ncsmusic.ncsmusicplayer.extra.AUDIO_CACHE";
    private static final String EXTRA_FILENAME = "ixlatia.ncsmusic.ncsmusicplayer.extra.FILENAME";
    private static final String BROADCAST_BASE = "ixlatia.ncsmusic.ncsmusicplayer.AudioCacheSaver.broadcast";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap map = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        // Starts as success and is switched only by an IOException, so a failed open and a failed
        // write both report ERROR.
        String result = ".SAVED";
        // MODE_PRIVATE replaces any earlier file of that name; try-with-resources closes the
        // stream, and so the file, even when writeObject throws.
        try (ObjectOutputStream out = new ObjectOutputStream(openFileOutput(fileName, MODE_PRIVATE))) {
            out.writeObject(map.items);
        } catch (IOException e) {
            e.printStackTrace();
            result = ".ERROR";
        }
        final Intent broadcastIntent = new Intent(BROADCAST_BASE + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The reply reuses the request's FILENAME key, so the same extra name works in both
        // directions.
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(broadcastIntent);
    }
}
