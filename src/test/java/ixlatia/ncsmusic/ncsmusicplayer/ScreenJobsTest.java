/*
 * Runs every test once per listed screen, each starting from a screen opened through ScreenHost
 * with AudioService and AudioCacheService already bound and the cache's loaded broadcast received.
 * The tests act as a user would, clicking views, toolbar menu items and context-menu groups on
 * long-pressed rows. They then call ScreenHost.run so started services and the main looper work
 * until the player, the cache or a dialog reaches the expected state. The MediaPlayer, tag reader,
 * storage state, app-op mode and permissions are set through Robolectric shadows. One
 * StandInServer on port 8642 is shared by all tests of the class.
 */
package ixlatia.ncsmusic.ncsmusicplayer;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import ixlatia.ncsmusic.stubs.StandInServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs every audio screen runs, each started from the launcher as a user would, with the
 * stand-in server up. The screens' services run as the system would run them; the device's side
 * (decoded media, tags, mounted storage, granted rights) is supplied here.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {
    /**
     * Prefix of intent extra keys; EXTRA + "FROM_URI" is the key the cancel intent carries.
     */
    private static final String EXTRA = "ixlatia.ncsmusic.ncsmusicplayer.extra.";
    private static final String RINGTONE = "ixlatia.ncsmusic.ncsmusicplayer.SetRingtoneService.";
    /**
     * App-op name whose mode the ringtone test switches from MODE_ERRORED to MODE_ALLOWED.
     */
    private static final String WRITE_SETTINGS = "android:write_settings";
    /**
     * Static, so one server outlives each test instance; setUp starts it only while it is null,
     * and tests that stop it start it again.
     */
    private static StandInServer server;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][]{{"Audio250042"}, {"Audio250044"}, {"Audio250055"}, {"Audio250066"},
                {"Audio250116"}, {"Audio250214"}, {"Audio250217"}, {"Audio250227"}, {"Audio250228"}});
    }

    private final String screen;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ScreenHost host = new ScreenHost();
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private AudioService player;
    private AudioCacheService cache;
    /**
     * Set by the ACTION_LOADED receiver; open waits on it so that no test starts before the cache
     * reports it is loaded.
     */
    private boolean cacheLoaded;
    /**
     * The last data source the MediaPlayer shadow was asked about, which lets a test tell whether
     * a local file or a URI was opened.
     */
    private DataSource opened;

    public ScreenJobsTest(String screen) {
        this.screen = screen;
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Started by the first test: the parameterized runner also runs class hooks outside the sandbox.
        if (server == null) {
            server = StandInServer.start(8642);
        }
        // Every source gets a 10000 ms duration and no preparation delay, which is why the total
        // time reads "0:10" and the seek bar's max is 10000.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            opened = source;
            return new ShadowMediaPlayer.MediaInfo(10000, 0);
        });
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks run inline, so a lookup finishes as soon as it is executed; the rotation test
        // swaps this out to hold one back.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Bound before open so the screen's bindService calls get these very instances, which the
        // tests then query directly.
        cache = (AudioCacheService) host.bindable(AudioCacheService.class, AudioCacheService.ACTION_START);
        player = (AudioService) host.bindable(AudioService.class, "ixlatia.ncsmusic.ncsmusicplayer.audio.action.START");
        IntentFilter loaded = new IntentFilter(AudioCacheService.ACTION_LOADED);
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                cacheLoaded = true;
            }
        }, loaded, Context.RECEIVER_NOT_EXPORTED);
        open();
    }

    @Test
    public void opensWithTitleControlsAndRows() {
        int title = app.getResources().getIdentifier(screen + "_activity_title", "string", app.getPackageName());
        assertEquals(app.getString(title), ((Toolbar) view(R.id.toolbar)).getTitle());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        // Later tests look up an asset, two remote files and a live stream among these rows.
        assertTrue(adapter().getItemCount() >= 4);
        assertEquals(item(0).title, text(row(0), R.id.row_title));
        assertEquals(item(0).description, text(row(0), R.id.row_description));
    }

    @Test
    public void tappedRowPlaysAndTitleTimesSeekBarAndMarkFollow() {
        // row(type, n) picks a position by track type, so the test does not depend on where remote
        // files sit in the list.
        int track = row(TrackType.REMOTE_FILE, 0);
        row(track).performClick();
        host.run(() -> player.isPlaying());
        assertEquals(item(track).title, text(R.id.track_title));
        assertEquals("0:10", text(R.id.time_total));
        assertEquals(10000, seekBar().getMax());
        // Two seconds of looper time move the shadow player by 2000 ms, giving "0:02" and a
        // progress of at least 2000.
        ScreenHost.idle(2000);
        assertEquals("0:02", text(R.id.time_current));
        assertTrue(seekBar().getProgress() >= 2000);
        assertEquals(app.getString(R.string.row_mark_playing), text(row(track), R.id.row_mark));
        // An asset row that is not the playing track carries an empty mark.
        assertEquals("", text(row(row(TrackType.ASSET, 0)), R.id.row_mark));
    }

    @Test
    public void pauseBlinksTheTimePlayResumesAndStopStops() {
        int track = row(TrackType.ASSET, 0);
        row(track).performClick();
        host.run(() -> player.isPlaying());
        view(R.id.pause).performClick();
        host.run(() -> player.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(app.getString(R.string.row_mark_paused), text(row(track), R.id.row_mark));
        // Sampled four times at 500 ms steps, the paused time must be seen both visible and
        // invisible.
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            ScreenHost.idle(500);
            seen.add(view(R.id.time_current).getVisibility());
        }
        assertEquals(new HashSet<>(Arrays.asList(View.VISIBLE, View.INVISIBLE)), seen);
        view(R.id.play).performClick();
        host.run(() -> player.isPlaying());
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        menu(R.id.stop);
        host.run(() -> player.isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void nextAndPreviousMoveThroughThePlaylist() {
        row(0).performClick();
        host.run(() -> player.isPlaying());
        view(R.id.next).performClick();
        // The wait also checks the current item, since isPlaying alone is already true from the
        // previous track.
        host.run(() -> player.isPlaying() && player.getCurrentItem().isSameTrack(item(1)));
        assertEquals(item(1).title, text(R.id.track_title));
        view(R.id.prev).performClick();
        host.run(() -> player.isPlaying() && player.getCurrentItem().isSameTrack(item(0)));
        assertEquals(item(0).title, text(R.id.track_title));
    }

    @Test
    public void seekBarSeeksTheTrack() {
        row(row(TrackType.REMOTE_FILE, 0)).performClick();
        host.run(() -> player.isPlaying());
        SeekBar bar = seekBar();
        // The listener is called directly with fromUser true, as a drag would call it, instead of
        // setProgress, which reports false.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 5000, true);
        ScreenHost.idle(0);
        assertTrue(player.getPosition() >= 5000 && player.getPosition() < 5100);
        assertEquals("0:05", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromMenuAndIndicatorsAreKeptAcrossARestart() {
        // One click on the repeat indicator sets ONE_TRACK here, so the restart must bring back
        // both shuffle on and single repeat.
        menu(R.id.shuffle_mode_on);
        view(R.id.indicator_repeat).performClick();
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        // A full teardown and reopen, so the checked menu items come from what was kept, not from
        // the live activity.
        controller.pause().stop().destroy();
        open();
        Menu menu = ((Toolbar) view(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        view(R.id.indicator_shuffle).performClick();
        assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
    }

    @Test
    public void sharesTheTrackWithItsLink() {
        int track = row(TrackType.REMOTE_FILE, 0);
        row(track).performClick();
        host.run(() -> player.isPlaying());
        menu(R.id.share);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(app.getString(R.string.listening_to, item(track).title) + " " + item(track).uri,
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfAnAssetARemoteFileAndTheLiveStream() throws Exception {
        // The device's tag reader: any descriptor at the asset's offset is the asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
        // Metadata is keyed by the same data source the asset's descriptor yields, so the screen's
        // retriever finds the artist for the asset.
        AssetFileDescriptor asset = app.getAssets().openFd(item(row(TrackType.ASSET, 0)).uri);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(),
                asset.getStartOffset(), asset.getLength()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "An Artist");
        asset.close();
        // Remote files are keyed by their URI string.
        ShadowMediaMetadataRetriever.addMetadata(item(row(TrackType.REMOTE_FILE, 0)).uri,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "An Album");
        // Group 6 of the context menu opens the track-info dialog for the row.
        choose(row(TrackType.ASSET, 0), 6);
        host.run(() -> infoShows("An Artist"));
        closeInfo();
        choose(row(TrackType.REMOTE_FILE, 0), 6);
        host.run(() -> infoShows("An Album"));
        closeInfo();
        choose(row(TrackType.LIVE_STREAM, 0), 6);
        // The live stream's info comes from the server: its bitrate and a listener line of 0 and
        // 0.
        host.run(() -> infoShows(app.getString(R.string.metadata_bitrate, StandInServer.BITRATE)));
        assertTrue(infoShows(app.getString(R.string.metadata_current_listeners, 0, 0)));
    }

    @Test
    public void aStreamWhoseLookupFailedIsNotAskedAgain() throws Exception {
        int stream = row(TrackType.LIVE_STREAM, 0);
        server.stop();
        // The stream's host answers with a page that is not a status page.
        com.sun.net.httpserver.HttpServer other = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress("127.0.0.1", 8642), 0);
        // Port 8642 now answers every path with an HTML page, so the stream's status lookup fails.
        other.createContext("/", exchange -> {
            byte[] page = "<html><body>Not a status page</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        other.start();
        try {
            choose(stream, 6);
            // The dialog still opens and shows at least the title.
            host.run(() -> infoShows(item(stream).title));
        } finally {
            other.stop(0);
            server = StandInServer.start(8642);
        }
        closeInfo();
        choose(stream, 6);
        host.run(() -> infoShows(item(stream).title));
        // With the server up again, no online status appears: the failed result is kept instead of
        // the lookup being asked again.
        assertFalse(infoShows(app.getString(R.string.metadata_status_online)));
    }

    @Test
    public void setsRingtoneNotificationSoundAndAlarmAfterThePermissionDialogs() {
        int track = row(TrackType.ASSET, 0);
        String storage = "android.permission.WRITE_EXTERNAL_STORAGE";
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Writing settings starts out refused, so group 1 must first ask for that right through
        // its dialog and the system settings screen.
        shadowOf(appOps).setMode(WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        // The storage permission asks for a rationale, so a second dialog comes before the
        // permission request.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(storage, true);
        choose(track, 1);
        answer(R.string.write_settings_permission_request);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        shadowOf(appOps).setMode(WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The right is granted before the result comes back, so the screen moves on to the storage
        // question.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        answer(R.string.file_save_permission_request);
        // Request code 1 is the one the following onRequestPermissionsResult call answers.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(storage);
        activity.onRequestPermissionsResult(1, new String[]{storage}, new int[]{0});
        // With both rights held, groups 2 and 3 need no dialog; group 3 sends type 4, so group
        // numbers and sound types differ.
        assertSoundSet(track, 1);
        choose(track, 2);
        assertSoundSet(track, 2);
        choose(track, 3);
        assertSoundSet(track, 4);
    }

    @Test
    public void downloadsPlaysResetsDeletesAndCancelsFromTheContextMenu() {
        int one = row(TrackType.REMOTE_FILE, 0);
        int two = row(TrackType.REMOTE_FILE, 1);
        String uri = item(one).uri;
        // Group 11 downloads and plays, so the player opens the cached file path rather than the
        // URI and is not streaming.
        choose(two, 11);
        host.run(() -> player.isPlaying() && cache.getItem(item(two).uri).downloaded);
        assertEquals(item(two).title, text(R.id.track_title));
        assertEquals(DataSource.toDataSource(cache.getFilePath(item(two).uri)), opened);
        assertFalse(player.isStreaming());
        // Group 12 downloads only: the playing track stays on two.
        choose(one, 12);
        host.run(() -> cache.getItem(uri).downloaded);
        File file = new File(cache.getFilePath(uri));
        assertTrue(file.exists());
        assertTrue(player.getCurrentItem().isSameTrack(item(two)));
        player.seekTo(5000);
        // Group 18 resets the position: a seek to 5000 ms ends up under 100 ms.
        choose(two, 18);
        assertTrue(player.getPosition() < 100);
        // Group 19 deletes the downloaded file and clears the downloaded flag.
        choose(one, 19);
        host.run(() -> !file.exists() && !cache.getItem(uri).downloaded);
        choose(one, 12);
        // The downloader reports that it is under way.
        app.sendBroadcast(new Intent("ixlatia.ncsmusic.ncsmusicplayer.FileDownloader.broadcast.DOWNLOADING")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "TO_PATH", cache.getFilePath(uri)));
        // Idling delivers the broadcast before the long-press, so the menu is built with the
        // download already under way.
        ScreenHost.idle(0);
        choose(one, 13);
        Intent cancel;
        // Started services are drained in order until the cancel action, skipping the other starts
        // queued before it.
        do {
            cancel = shadowOf(app).getNextStartedService();
        } while (!"ixlatia.ncsmusic.ncsmusicplayer.FileDownloader.action.CANCEL".equals(cancel.getAction()));
        assertEquals(uri, cancel.getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void goesToCurrentTrackPreferencesAndUpToTheLauncher() {
        menu(R.id.goto_current_track);
        // With nothing played, going to the current track only shows a toast.
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        menu(R.id.preferences);
        Intent preferences = shadowOf(activity).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), preferences.getComponent().getClassName());
        // The preferences intent must start a screen that stays open.
        assertFalse(Robolectric.buildActivity(PodcastPreferences.class, preferences).setup().get().isFinishing());
        // Home goes up to the launcher and finishes this screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rotationKeepsAPendingAndAnOpenTrackInfoDialog() {
        String title = item(row(TrackType.ASSET, 0)).title;
        // The first turn comes while the lookup is still under way, before a loaded list is back.
        ShadowPausedAsyncTask.overrideExecutor(lookup -> { });
        choose(row(TrackType.ASSET, 0), 6);
        // Restored before rotating, so the recreated screen's lookup runs inline.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        rotate(Configuration.ORIENTATION_LANDSCAPE);
        host.run(() -> infoShows(title));
        rotate(Configuration.ORIENTATION_PORTRAIT);
        host.run(() -> adapter() != null && adapter().getItemCount() > 0);
        assertTrue(infoShows(title));
        // The dialog after the second rotation belongs to the activity now in the controller.
        assertEquals(activity, ShadowDialog.getLatestDialog().getOwnerActivity());
    }

    /**
     * Changes only the orientation of the current configuration; controller.get() is read
     * afterward because a configuration change can recreate the activity.
     */
    private void rotate(int orientation) {
        Configuration turned = new Configuration(activity.getResources().getConfiguration());
        turned.orientation = orientation;
        controller.configurationChange(turned);
        activity = controller.get();
    }

    // Opens the screen from the launcher, as a user would.
    private void open() {
        controller = host.open(screen);
        activity = controller.get();
        // cacheLoaded stays true once set, so a reopen within the same test waits only for rows.
        host.run(() -> adapter() != null && adapter().getItemCount() > 0 && cacheLoaded);
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private SeekBar seekBar() {
        return (SeekBar) view(R.id.seekbar);
    }

    private PlaylistAdapter adapter() {
        return (PlaylistAdapter) ((RecyclerView) view(R.id.recycler)).getAdapter();
    }

    private AudioItem item(int position) {
        return adapter().getItem(position);
    }

    // The position of the nth track of that type.
    private int row(TrackType type, int nth) {
        for (int i = 0; i < adapter().getItemCount(); i++) {
            if (item(i).type == type && nth-- == 0) {
                return i;
            }
        }
        throw new AssertionError("no " + type);
    }

    /**
     * Scrolls to the position and lays the list out at 480 by 800 so that a view holder is bound
     * for it; without a layout, findViewHolderForAdapterPosition finds none.
     */
    private View row(int position) {
        RecyclerView list = (RecyclerView) view(R.id.recycler);
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void menu(int id) {
        ((Toolbar) view(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        // Idling lets work posted by the menu handler run before the test checks results.
        ScreenHost.idle(0);
    }

    // Long-presses the row and picks the context-menu item of that group.
    private void choose(int position, int group) {
        row(position).performLongClick();
        // The context menu appears as an alert dialog of menu items, searched by group id rather
        // than by position.
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItemAtPosition(i)).getGroupId() == group) {
                shadowOf(items).performItemClick(i);
                ScreenHost.idle(0);
                return;
            }
        }
        throw new AssertionError("no group " + group + " for row " + position);
    }

    // Says yes to the permission dialog that asks with that message.
    private void answer(int message) {
        // The first idle lets the dialog appear; the second lets the positive answer take effect.
        ScreenHost.idle(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenHost.idle(0);
    }

    private void assertSoundSet(int position, int type) {
        Intent intent;
        // Skips services started for other classes until one for SetRingtoneService, so earlier
        // starts in the queue are not mistaken for it.
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!SetRingtoneService.class.getName().equals(intent.getComponent().getClassName()));
        assertEquals(type, intent.getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));
        assertEquals(item(position).uri, ((AudioItem) intent.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).uri);
    }

    // True when the track-info dialog shows, with the text somewhere in it.
    private boolean infoShows(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // title_text tells the track-info dialog apart from other dialogs, and the search then
        // covers every visible text view in its window.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null
                && contains(dialog.getWindow().getDecorView(), text);
    }

    /**
     * Depth-first search that matches only visible TextViews; ViewGroups are searched child by
     * child whatever their own visibility.
     */
    private static boolean contains(View view, String text) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE
                && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (contains(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Closes the track-info dialog with its positive button before the next one is opened.
     */
    private void closeInfo() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenHost.idle(0);
    }
}
