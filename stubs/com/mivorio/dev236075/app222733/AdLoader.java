/*
 * Stand-in for the ad service. The real ad network is not part of this build: initialising
 * records that it ran, and no ad is ever loaded or shown, so the ad containers stay empty.
 */
package com.mivorio.dev236075.app222733;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader {
    static boolean initialised;

    private AdLoader() {
    }

    public static void init() {
        initialised = true;
    }

    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    public static void loadAd(Activity activity, LinearLayout container, AdSettings.AdSlot slot) {
    }

    public static void show(Activity activity, LinearLayout container) {
    }

    public static void resume() {
    }
}
