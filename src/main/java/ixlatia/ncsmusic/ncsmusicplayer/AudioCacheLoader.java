package ixlatia.ncsmusic.ncsmusicplayer;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;

/**
 * Reads an AudioCacheMap from the named file in the app's files (AudioCacheSaver writes it) and
 * broadcasts LOADED with the map, or ERROR, with that file name.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_AUDIO_CACHE = "ixlatia.ncsmusic.ncsmusicplayer.extra.AUDIO_CACHE";
    private static final String EXTRA_FILENAME = "ixlatia.ncsmusic.ncsmusicplayer.extra.FILENAME";
    private static final String BROADCAST_BASE = "ixlatia.ncsmusic.ncsmusicplayer.AudioCacheLoader.broadcast";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onHandleIntent(final Intent intent) {
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        final Intent broadcastIntent = new Intent(BROADCAST_BASE + ".LOADED");
        // A file never saved yet loads as a fresh empty map, so the screen's cache is saved later.
        AudioCacheMap map = new AudioCacheMap();
        try (ObjectInputStream in = new ObjectInputStream(openFileInput(fileName))) {
            map = new AudioCacheMap((HashMap<String, CacheItem>) in.readObject());
        } catch (FileNotFoundException e) {
            // nothing saved yet
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
            broadcastIntent.setAction(BROADCAST_BASE + ".ERROR");
        }
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastIntent.putExtra(EXTRA_AUDIO_CACHE, map);
        sendBroadcast(broadcastIntent);
    }
}
