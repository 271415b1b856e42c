/*
 * Stand-in for the ad service. The real ad network is not part of this build: no ad is ever
 * loaded or shown, so the ad containers stay empty.
 */
package com.mivorio.dev236075.app222733;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader {
    private AdLoader() {
    }

    public static void init() {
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
