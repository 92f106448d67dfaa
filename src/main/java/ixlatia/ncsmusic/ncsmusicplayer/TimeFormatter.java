/*
 * Formats track positions for display.
 */
package ixlatia.ncsmusic.ncsmusicplayer;

import java.util.Locale;

public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Formats milliseconds as m:ss. */
    public static String format(int millis) {
        // Example: 125500 ms → 125 s → "2:05"; minutes are not wrapped into hours.
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
