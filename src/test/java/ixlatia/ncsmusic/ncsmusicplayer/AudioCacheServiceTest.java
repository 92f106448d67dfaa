package ixlatia.ncsmusic.ncsmusicplayer;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import ixlatia.ncsmusic.stubs.StandInServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static ixlatia.ncsmusic.ncsmusicplayer.CacheItem.CacheState.CANCELLED;
import static ixlatia.ncsmusic.ncsmusicplayer.CacheItem.CacheState.DOWNLOADED;
import static ixlatia.ncsmusic.ncsmusicplayer.CacheItem.CacheState.DOWNLOADING;
import static ixlatia.ncsmusic.ncsmusicplayer.CacheItem.CacheState.ERROR;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * AudioCacheService bound as a screen binds it, against the stand-in server; the services it
 * starts run as the system would run them.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Must match the port passed to StandInServer.start.
     */
    private static final String BASE = "http://127.0.0.1:8642";
    /**
     * Extra and action names are spelled out so the test checks the exact strings that receivers
     * depend on.
     */
    private static final String FROM_URI = "ixlatia.ncsmusic.ncsmusicplayer.extra.FROM_URI";
    private static final String FILENAME = "ixlatia.ncsmusic.ncsmusicplayer.extra.FILENAME";
    private static final String SAVED = "ixlatia.ncsmusic.ncsmusicplayer.AudioCacheSaver.broadcast.SAVED";
    private static StandInServer server;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by service class name, so each class is created once and later intents go to the same
     * instance.
     */
    private final Map<String, ServiceController<?>> started = new HashMap<>();
    private final List<Intent> received = new ArrayList<>();
    /**
     * Increases with every start command sent, across all services in a test.
     */
    private int startId;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start(8642);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        // The device's side: external storage is mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(SAVED);
        for (String action : new String[]{AudioCacheService.ACTION_LOADED, AudioCacheService.ACTION_DOWNLOADED,
                AudioCacheService.ACTION_ERROR, AudioCacheService.ACTION_DELETED}) {
            filter.addAction(action);
        }
        // An intent matches only if the filter holds each of its categories, so broadcasts sent
        // with the default category need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @Test
    public void downloadsServedAudioIntoItsCache() throws Exception {
        // With true as the last argument, the DOWNLOADED broadcast is expected to carry AUTOPLAY
        // true.
        AudioCacheService service = bind(Robolectric.buildService(AudioCacheService.class), "Audio250214_cache.dat");
        String uri = BASE + "/audio/one.ogg";
        assertTrue(service.download(uri, false, true));
        runUntil(() -> service.getItem(uri).state == DOWNLOADED);
        File file = new File(service.getFilePath(uri));
        assertEquals(service.getCachePath(), file.getParent());
        // The server's stub file is read by a path resolved against the working directory.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/files/audio/one.ogg")), Files.readAllBytes(file.toPath()));
        assertTrue(service.getItem(uri).downloaded);
        Intent downloaded = last(AudioCacheService.ACTION_DOWNLOADED);
        assertEquals(uri, downloaded.getStringExtra(FROM_URI));
        assertTrue(downloaded.getBooleanExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.AUTOPLAY", false));
    }

    @Test
    public void refusesHtmlAnswer() {
        AudioCacheService service = bind(Robolectric.buildService(AudioCacheService.class), "Audio250214_cache.dat");
        String uri = BASE + "/page.html";
        service.download(uri, false, false);
        // On the error path nothing may remain at the final path, and the message must name the
        // refused content type.
        runUntil(() -> service.getItem(uri).state == ERROR);
        assertFalse(service.isCached(uri));
        assertFalse(new File(service.getFilePath(uri)).exists());
        Intent error = last(AudioCacheService.ACTION_ERROR);
        assertTrue(error.getStringExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(uri, error.getStringExtra("ixlatia.ncsmusic.ncsmusicplayer.extra.FILE"));
    }

    @Test
    public void cancelsRunningDownload() {
        AudioCacheService service = bind(Robolectric.buildService(AudioCacheService.class), "Audio250214_cache.dat");
        String uri = BASE + "/stream";
        service.download(uri, false, false);
        // The test waits until /stream is DOWNLOADING so the cancel hits a transfer in progress.
        // Afterwards no temp file may remain.
        runUntil(() -> service.getItem(uri).state == DOWNLOADING);
        service.cancelDownload(uri);
        runUntil(() -> service.getItem(uri).state == CANCELLED);
        assertFalse(service.isCached(uri));
        assertFalse(new File(service.getTempPath(uri)).exists());
    }

    @Test
    public void deletesCachedFile() {
        AudioCacheService service = bind(Robolectric.buildService(AudioCacheService.class), "Audio250214_cache.dat");
        String uri = BASE + "/audio/two.ogg";
        service.download(uri, false, false);
        runUntil(() -> service.getItem(uri).state == DOWNLOADED);
        File file = new File(service.getFilePath(uri));
        assertTrue(service.deleteCachedFile(uri));
        // The delete broadcast is awaited before the file and the item are checked.
        runUntil(() -> last(AudioCacheService.ACTION_DELETED) != null);
        assertFalse(file.exists());
        assertFalse(service.getItem(uri).downloaded);
        assertEquals(uri, last(AudioCacheService.ACTION_DELETED).getStringExtra(FROM_URI));
    }

    @Test
    public void savesOnSwitchAndOnDestroyAndLoadsBack() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class);
        AudioCacheService service = bind(controller, "Audio250214_cache.dat");
        String uri = BASE + "/audio/one.ogg";
        service.download(uri, false, false);
        runUntil(() -> service.getItem(uri).state == DOWNLOADED);
        String path = service.getFilePath(uri);
        // Switching loads the other file, which holds no entry for uri. The first file's download
        // is only seen again by the second service below.
        service.selectCache("Audio250227_cache.dat");
        runUntil(() -> loaded("Audio250227_cache.dat"));
        assertFalse(service.hasItem(uri));
        service.setProgress(BASE + "/audio/two.ogg", 42);
        // Destroying must save the file selected last, which SAVED names in its FILENAME extra.
        controller.destroy();
        runUntil(() -> last(SAVED) != null && "Audio250227_cache.dat".equals(last(SAVED).getStringExtra(FILENAME)));

        // A fresh service reading the first file finds the download and its path, showing that the
        // switch saved it.
        AudioCacheService again = bind(Robolectric.buildService(AudioCacheService.class), "Audio250214_cache.dat");
        assertTrue(again.getItem(uri).downloaded);
        assertEquals(path, again.getFilePath(uri));
        again.selectCache("Audio250227_cache.dat");
        runUntil(() -> loaded("Audio250227_cache.dat"));
        // The progress set before the destroy survived the save and the reload.
        assertEquals(42, again.getItem(BASE + "/audio/two.ogg").progress);
    }

    // Binds the service as a screen does and waits until the screen's cache file is loaded.
    private AudioCacheService bind(ServiceController<AudioCacheService> controller, String fileName) {
        // The test assumes onBind returns a CacheBinder whose serviceRef reaches the service
        // instance.
        CacheBinder<?> binder = (CacheBinder<?>) controller.create().get().onBind(new Intent(app, AudioCacheService.class));
        AudioCacheService service = (AudioCacheService) binder.serviceRef.get();
        service.selectCache(fileName);
        runUntil(() -> loaded(fileName));
        return service;
    }

    private boolean loaded(String fileName) {
        Intent intent = last(AudioCacheService.ACTION_LOADED);
        // Only the newest LOADED broadcast counts, so an earlier load of another file does not
        // satisfy the wait.
        return intent != null && fileName.equals(intent.getStringExtra(FILENAME));
    }

    private Intent last(String action) {
        // Scans newest first; returns null when no broadcast with that action arrived.
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).getAction().equals(action)) return received.get(i);
        }
        return null;
    }

    // Starts the services that were asked for, one instance per class, and lets the main looper
    // deliver their broadcasts until the condition holds.
    private void runUntil(BooleanSupplier condition) {
        // Fails after ten seconds without the condition holding.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                // The first intent for a class builds and creates its controller. Each intent, the
                // first included, is then delivered with a fresh start id.
                if (!started.containsKey(name)) started.put(name, create(name, intent));
                started.get(name).withIntent(intent).startCommand(0, ++startId);
            }
            // Runs posted main-thread work, which includes broadcast delivery to the receiver.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // Gives other threads time between polls.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private ServiceController<?> create(String name, Intent intent) {
        try {
            // The class comes from the intent's component name; the controller is created but not
            // yet started.
            return Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
}
