/*
 * Stores static handles to the application context and resources during onCreate, and switches
 * tracking on or off through TrackingHelper.
 */
package com.mivorio.dev236075.app222733;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

public class MivorioApplication extends AirBopApplication {
    private static Context appContext;

    private static Resources resources;

    /**
     * Returns null until onCreate has run.
     */
    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Enabling passes appContext, so it needs onCreate to have run first; disabling needs no
     * context.
     */
    static void setTracking(boolean enabled) {
        if (enabled) {
            TrackingHelper.enable(appContext);
        } else {
            TrackingHelper.disable();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed here, before onCreate runs.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        resources = getResources();
        appContext = getApplicationContext();
        AdLoader.init();
    }
}
