package ixlatia.ncsmusic.ncsmusicplayer;

import android.content.Context;

/**
 * The name shared in "Listening to …" when no track text is at hand: the app's label.
 */
public final class NowPlayingLabels {
    private NowPlayingLabels() {
    }

    public static int getDefaultId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getLabel(Context context, int id) {
        return context.getString(id);
    }
}
