/*
 * Stand-in for the analytics service. The real service is not part of this build: nothing is
 * sent anywhere; it only keeps whether tracking is on and the last screen handed to it.
 */
package com.mivorio.dev236075.app222733;

import android.content.Context;

public final class TrackingHelper {
    static boolean enabled;
    static String lastScreen;

    private TrackingHelper() {
    }

    public static void enable(Context context) {
        enabled = true;
    }

    public static void disable() {
        enabled = false;
    }

    public static void trackScreen(String type, String title) {
        if (enabled) {
            lastScreen = type + ": " + title;
        }
    }
}
