/*
 * Drives the podcast preferences screen through Robolectric. It first checks that the screen opens
 * with STREAM as the default play mode and with the preferences title. A click on the
 * DEFAULT_PLAY_MODE list then opens a dialog, and picking its second entry must make
 * getDefaultPlayMode return DOWNLOAD.
 */
package ixlatia.ncsmusic.ncsmusicplayer;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {
    @Test
    public void choosingPlayModeStoresIt() {
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class,
                new Intent(RuntimeEnvironment.getApplication(), PodcastPreferences.class)).setup().get();
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(activity));
        assertEquals(activity.getString(R.string.options_menu_preferences), activity.getSupportActionBar().getTitle());

        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ListPreference pref = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // performClick only posts the dialog, so the main looper is idled to let it show before
        // ShadowDialog.getLatestDialog is read.
        pref.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 1 is checked to carry the download label first, so a reordered entry list fails
        // here rather than as a wrong stored mode.
        assertEquals(activity.getString(R.string.play_mode_download), choices.getAdapter().getItem(1));
        choices.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));
    }
}
