/*
 * Shows the podcast settings screen, filled from the podcast_preferences XML resource at the given
 * root key.
 */
package ixlatia.ncsmusic.ncsmusicplayer;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.podcast_preferences, rootKey);
    }
}
