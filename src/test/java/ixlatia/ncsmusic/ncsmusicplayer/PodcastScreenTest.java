/*
 * Runs once for each of two screens and records in events the suffix of every PlaylistManager
 * broadcast under that screen's action prefix, in arrival order. ScreenHost opens the screen from
 * the launcher and pumps started services and the main looper until a condition on events or the
 * adapter holds. Each assertion reads events and the RecyclerView's PlaylistAdapter after such a
 * wait. The titles from the first open are the reference that the later opens must match.
 */
package ixlatia.ncsmusic.ncsmusicplayer;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import ixlatia.ncsmusic.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The playlist of a screen with a podcast feed, from the launcher with the stand-in server up:
 * expanded from the feed and saved on the first visit, loaded from the saved file on the next,
 * and expanded and saved anew by Refresh.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PodcastScreenTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][]{{"Audio250116"}, {"Audio250227"}});
    }

    private final String screen;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ScreenHost host = new ScreenHost();
    /**
     * Holds the prefix-stripped actions, so entries read like "PLAYLIST_SAVED".
     */
    private final List<String> events = new ArrayList<>();
    private StandInServer server;
    private ActivityController<? extends Activity> controller;

    public PodcastScreenTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        // started per test: the parameterized runner would run a @BeforeClass once more
        server = StandInServer.start(8642);
        // Every data source reports a 10000 ms duration and no preparation delay, so the
        // MediaPlayer shadow can prepare whatever the screen opens.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Both services are created and bound before the screen opens, so the screen's bindService
        // calls receive their binders.
        host.bindable(AudioCacheService.class, AudioCacheService.ACTION_START);
        host.bindable(AudioService.class, "ixlatia.ncsmusic.ncsmusicplayer.audio.action.START");
        String prefix = "ixlatia.ncsmusic.ncsmusicplayer." + screen + ".PlaylistManager.broadcast.";
        IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
        filter.addAction(prefix + "PLAYLIST_EXPANDED");
        filter.addAction(prefix + "PLAYLIST_SAVED");
        // The category lets broadcasts sent with CATEGORY_DEFAULT match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the part after the prefix, e.g. prefix + "PLAYLIST_LOADED" becomes
                // "PLAYLIST_LOADED".
                events.add(intent.getAction().substring(prefix.length()));
            }
        }, filter);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void expandsAndSavesTheFeedThenLoadsTheSavedListAndRefreshes() throws Exception {
        open();
        host.run(() -> events.contains("PLAYLIST_SAVED"));
        // Exactly these two, in this order: a load before the expand, or an extra save, fails the
        // first visit.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertTrue(app.getFileStreamPath(screen + "_playlist.json").exists());
        List<String> episodes = titles();
        assertTrue(episodes.get(0).startsWith("Episode "));
        assertEquals(TrackType.REMOTE_FILE, adapter().getItem(0).type);
        // The screen is taken down fully, so the next open builds a new activity that has only the
        // saved file to go on.
        controller.pause().stop().destroy();
        // Within a day the saved list is loaded: the feed is not read again.
        server.stop();
        open();
        assertTrue(events.contains("PLAYLIST_LOADED"));
        // Index 0 is the first visit's expand; any later PLAYLIST_EXPANDED would raise lastIndexOf
        // above 0.
        assertEquals(0, events.lastIndexOf("PLAYLIST_EXPANDED"));
        assertEquals(episodes, titles());
        // Restarted before Refresh, which reads the feed again; refreshed marks where this round's
        // events begin.
        server = StandInServer.start(8642);
        int refreshed = events.size();
        ((Toolbar) controller.get().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
        // Waits for an expand at or after the mark and a save after that expand, e.g. with 4
        // events before Refresh the expand must sit at index 4 or later.
        host.run(() -> events.lastIndexOf("PLAYLIST_EXPANDED") >= refreshed
                && events.lastIndexOf("PLAYLIST_SAVED") > events.lastIndexOf("PLAYLIST_EXPANDED"));
        assertEquals(episodes, titles());
    }

    // Opens the screen from the launcher, as a user would, and waits for its rows.
    private void open() {
        controller = host.open(screen);
        // adapter() is null until the RecyclerView gets its adapter, hence the null check before
        // the count.
        host.run(() -> adapter() != null && adapter().getItemCount() > 0);
    }

    private PlaylistAdapter adapter() {
        return (PlaylistAdapter) ((RecyclerView) controller.get().findViewById(R.id.recycler)).getAdapter();
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter().getItemCount(); i++) {
            titles.add(adapter().getItem(i).title);
        }
        return titles;
    }
}
