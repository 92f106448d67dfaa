/*
 * Shows the podcast settings screen by hosting a PodcastPreferencesFragment under an app-bar
 * toolbar with an up button. It also reads the saved default play mode from the default shared
 * preferences. Stopping the activity reports it to ActivityTracker.
 */
package ixlatia.ncsmusic.ncsmusicplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
    protected Toolbar toolbar;

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

        ActivityTracker.onActivityStopped(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout has to be set first, so the podcast_pref_content container and the toolbar
        // exist for the steps below.
        setContentView(R.layout.podcast_preferences_layout);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        // Without a toolbar in the layout, the theme's own action bar, if any, is configured
        // instead.
        if (toolbar != null)
            setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    /**
     * Returns the PlayMode stored under "DEFAULT_PLAY_MODE", falling back to STREAM when nothing
     * is saved. A stored string that matches no PlayMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    public static PlayMode getDefaultPlayMode(Context context) {
        PlayMode defaultPlayMode = PlayMode.STREAM;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        if (prefs != null)
            defaultPlayMode = PlayMode.valueOf(prefs.getString("DEFAULT_PLAY_MODE",
                    PlayMode.STREAM.name()));

        return defaultPlayMode;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button closes the activity, but the item still goes to the superclass, whose
        // result is returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
