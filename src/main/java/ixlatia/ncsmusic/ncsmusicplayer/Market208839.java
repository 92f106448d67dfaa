/*
 * Opens the store page named by the Market208839_sublink string resource, picking the store by the
 * MarketLinks checks in order: Amazon, then an alternate store, otherwise Google Play. Each branch
 * turns the sublink into links and hands them to MarketLinks.openLink.
 */
package ixlatia.ncsmusic.ncsmusicplayer;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market208839 {

    public void runIntent(Context context) {
        final Context appContext = context.getApplicationContext();
        Resources res = appContext.getResources();
        final String sublink = res.getString(R.string.Market208839_sublink);

        if (MarketLinks.isAmazonStore()) {
            String appId = MarketLinks.amazonAppId(sublink);

            // An empty id means the sublink has no Amazon form, so a toast is shown instead; the
            // id must be non-null here.
            if (appId.length() > 0) {
                MarketLinks.openLink(context, "amzn://apps/" + appId,
                        "http://www.amazon.com/gp/mas/dl/" + appId);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketLinks.isAlternateStore()) {
            String link = MarketLinks.alternateStoreLink(context, sublink);

            // With a null or empty link nothing opens and no message is shown.
            if (link != null && !link.equals("")) {
                MarketLinks.openLink(context, link, link);
            }
        } else {
            String link;

            if (sublink.startsWith("details?") || sublink.startsWith("developer?")) {
                link = "http://play.google.com/store/apps/" + sublink;
            } else if (sublink.startsWith("dev?")) {
                link = "https://play.google.com/store/apps/" + sublink;
            } else {
                link = "http://play.google.com/store/" + sublink;
            }

            MarketLinks.openLink(context, "market://" + sublink, link);
        }
    }
}
