/*
 * Gives every audio screen the same setup: onCreate has the subclass set its layout, then installs
 * the toolbar as the support action bar when enabled and shows Up only when a parent is reachable.
 * onOptionsItemSelected handles Up and the preferences item. ParentChecker.parentIntent turns the
 * subclass's parent class names into the intent used both to decide whether Up is shown and to
 * navigate. Subclasses supply layout, toolbar and parent answers through the abstract methods.
 */
package ixlatia.ncsmusic.ncsmusicplayer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens: sets the layout and the toolbar, shows Up to the parent screen and
 * finishes the options menu with the preferences item.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /** Returns the class names of the possible parent activities. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void onToolbarSwatchReady(int backgroundColor, int foregroundColor);

    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before findViewById, or the toolbar lookup finds no view and returns null.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without this toolbar skips setSupportActionBar, so getSupportActionBar may
            // return null; the next step checks for that.
            if (toolbar != null)
                setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(resId);
        else
            setTitle(resId);
    }

    /**
     * Adds the preferences item, using Menu.CATEGORY_SECONDARY as its order, before the superclass
     * adds its own items; the result is always true.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        menu.add(Menu.NONE, R.id.preferences, Menu.CATEGORY_SECONDARY, R.string.options_menu_preferences);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up starts the first parent that resolves, with FLAG_ACTIVITY_CLEAR_TOP to reuse an
        // instance already in the task, and finishes this activity even when no parent resolves.
        if (item.getItemId() == android.R.id.home) {
            Intent parent = ParentChecker.parentIntent(this);
            if (parent != null)
                startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        if (item.getItemId() == R.id.preferences) {
            startActivity(new Intent(this, PodcastPreferences.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class ParentChecker {
        /** True when the activity names a parent screen that this app declares. */
        public boolean isReachable(Activity activity, String style) {
            return parentIntent(activity) != null;
        }

        /**
         * Array order is priority: for names {A, B} where only B is declared in this app, the
         * intent for B is returned. Null when the activity is not an AndromoActivity or no name
         * resolves.
         */
        static Intent parentIntent(Activity activity) {
            if (activity instanceof AndromoActivity) {
                for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                    Intent intent = new Intent().setClassName(activity, name);
                    if (intent.resolveActivity(activity.getPackageManager()) != null)
                        return intent;
                }
            }
            return null;
        }
    }
}
