package com.mivorio.dev236075.app222733;

import java.util.Locale;

/**
 * Formats a playback position as m:ss, or h:mm:ss from one hour on.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(long millis) {
        long totalSeconds = millis / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds / 60) % 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
