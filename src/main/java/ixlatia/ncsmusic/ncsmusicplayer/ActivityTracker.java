package ixlatia.ncsmusic.ncsmusicplayer;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad and analytics service: it shows no ad and reports nothing.
 */
public final class ActivityTracker {
    private ActivityTracker() {
    }

    public static void setupContentAd(Activity activity, LinearLayout adContainer) {
    }

    public static void onActivityRestart() {
    }

    public static void onActivityStopped(Activity activity) {
    }
}
