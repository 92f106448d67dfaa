package ixlatia.ncsmusic.ncsmusicplayer;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours from the app theme and from the toolbar theme it names.
 */
public final class ThemeAttrs {
    private ThemeAttrs() {
    }

    /** The resource an attribute of the context's theme points at, 0 when unset. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    public static Resources.Theme themeFor(Context context, int styleRes) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(styleRes, true);
        return theme;
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, 0xFFFFFFFF);
    }

    /** The theme's secondary text colour, or fallback when the theme lacks it. */
    public static int getDimmedColor(Resources.Theme theme, int fallback) {
        return getColor(theme, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        TypedArray array = theme.obtainStyledAttributes(new int[]{attr});
        int color = array.getColor(0, fallback);
        array.recycle();
        return color;
    }
}
