/*
 * Runs the same expand, load and cancel checks against each screen's playlist manager, which is
 * picked by reflection from the screen number. Each manager is built as an IntentService, but
 * onHandleIntent and the static current-playlist accessors are called reflectively, so each job
 * runs synchronously on the test thread. Results are read from three places: the per-screen shared
 * preferences key STATUS, the current playlist, and the broadcasts the manager sent. A server on
 * port 8642 runs for each test, and the expanded episodes point at its audio.
 */
package ixlatia.ncsmusic.ncsmusicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import ixlatia.ncsmusic.stubs.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The load / expand / save / cancel jobs of every screen's PlaylistManager. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String EXTRA = "ixlatia.ncsmusic.ncsmusicplayer.PlaylistManager.extra.";
    /**
     * 24 × 60 × 60 × 1000 ms.
     */
    private static final long ONE_DAY = 86400000L;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        List<Object[]> list = new ArrayList<Object[]>();
        String[] screens = {"250042", "250044", "250055", "250066", "250116", "250214", "250217", "250227", "250228"};
        for (int i = 0; i < screens.length; i++) {
            // every manager expands one of the two podcast screens' arrays
            list.add(new Object[]{screens[i], i % 2 == 0 ? 1 : 2});
        }
        return list;
    }

    private final String screen;
    private final int feed;
    private final String podcastScreen;
    private Application app;
    private Class<?> managerClass;
    private IntentService manager;
    private StandInServer server;

    public PlaylistManagerTest(String screen, int feed) {
        this.screen = screen;
        this.feed = feed;
        // Feed 1 comes from the arrays of screen 250116, and feed 2 from those of 250227.
        this.podcastScreen = feed == 1 ? "250116" : "250227";
    }

    @After
    public void stopServer() {
        // Runs even when a test fails, which frees the port for the next parameter.
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        // started per test: the parameterized runner would run a @BeforeClass twice
        server = StandInServer.start(8642);
        app = RuntimeEnvironment.getApplication();
        // The class name is Audio + screen + _PlaylistManager; a missing class fails setUp with
        // ClassNotFoundException.
        managerClass = Class.forName("ixlatia.ncsmusic.ncsmusicplayer.Audio" + screen + "_PlaylistManager");
        manager = Robolectric.buildIntentService(managerClass.asSubclass(IntentService.class)).create().get();
        Playlist.Builder template = new Playlist.Builder(app);
        template.name = "Audio" + screen + "/playlist_731021_450419_" + screen;
        // Installed as the current playlist before any job runs; the expanded playlist keeps this
        // id.
        setCurrent(template.build());
    }

    @Test
    public void expandsTheFeedIntoEpisodesAndSaves() throws Exception {
        handle(expandIntent());
        assertEquals("SAVED", status());
        Playlist playlist = current();
        assertEquals("Stand-in Podcast " + feed, playlist.title);
        assertEquals("Stand-in Author " + feed, playlist.author);
        assertEquals("Audio" + screen + "/playlist_731021_450419_" + screen, playlist.id);
        // The feed's two episodes come before a track titled Tone.
        assertEquals(Arrays.asList("Episode " + feed + ".1", "Episode " + feed + ".2", "Tone"), titles(playlist).subList(0, 3));
        assertEquals("http://127.0.0.1:8642/audio/two.ogg", playlist.getUri(1));
        // Item 1, served from port 8642, is cacheable.
        assertTrue(playlist.getItem(1).isCacheable());
        assertTrue(file().exists());
        assertTrue(broadcasts().containsAll(Arrays.asList(broadcast("PLAYLIST_EXPANDED"), broadcast("PLAYLIST_SAVED"))));
    }

    @Test
    public void loadsFreshWithinMaxAgeAndStalePastIt() throws Exception {
        handle(expandIntent());
        // Kept so it can be compared with what the load reads back from the file that expand
        // wrote.
        Playlist expanded = current();
        // Clearing the current playlist lets the next checks show that the load came from the
        // file.
        setCurrent(null);
        handle(loadIntent());
        assertEquals("FRESH", status());
        assertEquals(titles(expanded), titles(current()));
        assertEquals(expanded.getItem(2).type, current().getItem(2).type);
        assertEquals(expanded.category, current().category);
        assertTrue(broadcasts().contains(broadcast("PLAYLIST_LOADED")));

        JSONObject json = new JSONObject(new String(Files.readAllBytes(file().toPath()), StandardCharsets.UTF_8));
        // Ages the saved timestamp to two days, past the one-day max age: about 172,800,000 ms
        // against 86,400,000.
        json.put("timestamp", System.currentTimeMillis() - 2 * ONE_DAY);
        Files.write(file().toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        setCurrent(null);
        handle(loadIntent());
        assertEquals("STALE", status());
        // A stale file is not loaded at all.
        assertNull(current());
        assertEquals("STALE", lastBroadcast(broadcast("PLAYLIST_NOT_LOADED")).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void reportsNotFoundWithoutAFileAndAnErrorForAnEmptyOne() throws Exception {
        handle(loadIntent());
        assertEquals("NOT_FOUND", status());
        assertEquals("NOT_FOUND", lastBroadcast(broadcast("PLAYLIST_NOT_LOADED")).getStringExtra(EXTRA + "STATUS"));
        // An empty file exists but cannot be read as a playlist, so the result is ERROR_LOADING
        // instead of NOT_FOUND.
        Files.write(file().toPath(), new byte[0]);
        handle(loadIntent());
        assertEquals("ERROR_LOADING", status());
        assertEquals("ERROR_LOADING", lastBroadcast(broadcast("PLAYLIST_NOT_LOADED")).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelStopsTheLoad() throws Exception {
        handle(expandIntent());
        setCurrent(null);
        // The cancel goes through onStartCommand, the normal start path, while the load after it
        // is handled directly; the load still ends as CANCELLED_LOADING.
        manager.onStartCommand(new Intent(action("CANCEL")), 0, 1);
        handle(loadIntent());
        assertEquals("CANCELLED_LOADING", status());
        assertNull(current());
        // A cancelled load is reported through the ERROR broadcast, not PLAYLIST_NOT_LOADED.
        assertEquals("CANCELLED_LOADING", lastBroadcast(broadcast("ERROR")).getStringExtra(EXTRA + "STATUS"));
    }

    private Intent expandIntent() {
        Intent intent = new Intent(action("EXPAND"));
        for (String kind : new String[]{"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            // Builds the array name from the kind: TRACK_TYPES becomes types after lowercasing and
            // removing track_, so for screen 250116 it gives Audio250116_track_types, and FILES
            // gives Audio250116_track_files.
            String array = "Audio" + podcastScreen + "_track_" + kind.toLowerCase().replace("track_", "");
            // getIdentifier returns 0 when the array does not exist.
            intent.putExtra(EXTRA + kind + "_RES_ID", app.getResources().getIdentifier(array, "array", app.getPackageName()));
        }
        // Only the name is sent; the file lives in the app's files directory, which is where
        // file() looks.
        intent.putExtra(EXTRA + "FILENAME", file().getName());
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private Intent loadIntent() {
        return new Intent(action("LOAD")).putExtra(EXTRA + "FILENAME", file().getName())
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", ONE_DAY);
    }

    private String action(String name) {
        return "ixlatia.ncsmusic.ncsmusicplayer.Audio" + screen + ".PlaylistManager.action." + name;
    }

    private String broadcast(String name) {
        return "ixlatia.ncsmusic.ncsmusicplayer.Audio" + screen + ".PlaylistManager.broadcast." + name;
    }

    private File file() {
        return new File(app.getFilesDir(), "Audio" + screen + "_playlist.json");
    }

    private String status() {
        // Mode 0 is MODE_PRIVATE; the manager leaves its last result under STATUS here.
        return app.getSharedPreferences("ixlatia.ncsmusic.ncsmusicplayer.Audio" + screen + ".PlaylistManager", 0)
                .getString("STATUS", null);
    }

    private List<String> broadcasts() {
        List<String> actions = new ArrayList<String>();
        // Every broadcast since the test began, in the order sent.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    private Intent lastBroadcast(String action) {
        Intent last = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Keeps the latest match, and returns null when none was sent.
            last = action.equals(intent.getAction()) ? intent : last;
        }
        return last;
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < playlist.size(); i++) {
            titles.add(playlist.getItem(i).title);
        }
        return titles;
    }

    private void handle(Intent intent) throws Exception {
        // getDeclaredMethod finds only methods declared on the concrete manager class itself;
        // setAccessible is needed because the method is protected in IntentService.
        Method method = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
        method.setAccessible(true);
        method.invoke(manager, intent);
    }

    private Playlist current() throws Exception {
        Method method = managerClass.getDeclaredMethod("getCurrentPlaylist");
        method.setAccessible(true);
        // A null receiver works because getCurrentPlaylist is static.
        return (Playlist) method.invoke(null);
    }

    private void setCurrent(Playlist playlist) throws Exception {
        Method method = managerClass.getDeclaredMethod("setCurrentPlaylist", Playlist.class);
        method.setAccessible(true);
        // Also static; passing null clears the current playlist.
        method.invoke(null, playlist);
    }
}
