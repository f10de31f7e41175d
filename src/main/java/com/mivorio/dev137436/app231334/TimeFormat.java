package com.mivorio.dev137436.app231334;

import java.util.Locale;

/**
 * Formats playback positions for the control bar.
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    /** "m:ss" below an hour, "h:mm:ss" from an hour on; e.g. 65000 gives "1:05". */
    public static String format(int millis) {
        int totalSeconds = millis / 1000;
        int hours = totalSeconds / 3600;
        int minutes = totalSeconds / 60 % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
