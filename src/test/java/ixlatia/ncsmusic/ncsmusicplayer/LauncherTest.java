/*
 * Checks the entries of the main list and where a click on each one leads. The first nine entries
 * start the screen activities in order. The last two open the store through a view intent, and
 * each test registers or removes a handler activity to decide whether that intent can resolve.
 * setUp turns on activity checking, so an intent with no handler fails as it would on a device.
 */
package ixlatia.ncsmusic.ncsmusicplayer;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private MainActivity activity;
    private ListView list;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = (ListView) activity.findViewById(R.id.list);
        // With checking on, starting an activity that no component resolves throws
        // ActivityNotFoundException instead of being recorded.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    @Test
    public void listsElevenEntriesAndOpensEachScreen() {
        assertEquals(11, list.getAdapter().getCount());
        // The last of the eleven entries takes its title from its own string resource.
        assertEquals(activity.getString(R.string.Market208857_title), list.getAdapter().getItem(10));
        String[] screens = {"Audio250042", "Audio250044", "Audio250055", "Audio250066", "Audio250116",
                "Audio250214", "Audio250217", "Audio250227", "Audio250228"};
        for (int i = 0; i < screens.length; i++) {
            // Each screen's title is looked up by the name <screen>_activity_title, so a screen
            // added to the array needs that string.
            assertEquals(activity.getString(activity.getResources().getIdentifier(
                    screens[i] + "_activity_title", "string", activity.getPackageName())), list.getAdapter().getItem(i));
            // Clicks with a null view; the position and the id are both i.
            list.performItemClick(null, i, i);
            assertEquals(activity.getPackageName() + "." + screens[i],
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void storeEntryOpensMarketLink() {
        handle("market");
        // With a handler for the market scheme, entry 9 sends the app's store details link.
        list.performItemClick(null, 9, 9);
        assertView("market://details?id=ixlatia.ncsmusic.ncsmusicplayer");
    }

    @Test
    public void storeEntryFallsBackToWebLinkThenToast() {
        handle("http");
        // Only an http handler exists, so the started intent carries the web link.
        list.performItemClick(null, 10, 10);
        assertView("http://play.google.com/store/apps/developer?id=ixlatia");

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .removeActivity(new ComponentName("store", "store.View"));
        list.performItemClick(null, 10, 10);
        assertEquals(activity.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    private void handle(String scheme) {
        ComponentName store = new ComponentName("store", "store.View");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The component has to exist before a filter can be attached to it.
        pm.addActivityIfNotPresent(store);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // Implicit activity starts only match filters that include the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        pm.addIntentFilterForActivity(store, filter);
    }

    private void assertView(String uri) {
        // getNextStartedActivity removes the intent it returns, so each call checks a new start.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals(uri, sent.getDataString());
    }
}
