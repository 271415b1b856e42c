/*
 * Stand-in for the analytics service. The real service is not part of this build: nothing is
 * sent anywhere.
 */
package com.mivorio.dev236075.app222733;

import android.content.Context;

public final class TrackingHelper {
    private TrackingHelper() {
    }

    public static void enable(Context context) {
    }

    public static void disable() {
    }

    public static void trackScreen(String type, String title) {
    }
}
