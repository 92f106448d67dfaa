/*
 * Gives fixed answers for the store build and opens links through openLink, which tries an app
 * URI, then a web URL, then shows a toast.
 */
package ixlatia.ncsmusic.ncsmusicplayer;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Store links. This build is a Play store build: neither the Amazon nor an alternate store.
 */
final class MarketLinks {
    private MarketLinks() {
    }

    /**
     * These four methods describe the store build: callers get false, an empty id and a null link.
     */
    static boolean isAmazonStore() {
        return false;
    }

    static String amazonAppId(String sublink) {
        return "";
    }

    static boolean isAlternateStore() {
        return false;
    }

    static String alternateStoreLink(Context context, String sublink) {
        return null;
    }

    /** Opens appUri, or webUrl when nothing handles appUri. */
    static void openLink(Context context, String appUri, String webUrl) {
        // Example: with no store app installed, this start throws ActivityNotFoundException and
        // the web URL is tried; with no browser either, the toast is shown.
        try {
            context.startActivity(view(appUri));
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(view(webUrl));
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static Intent view(String uri) {
        // NEW_TASK lets a Context that is not an Activity start the view.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
