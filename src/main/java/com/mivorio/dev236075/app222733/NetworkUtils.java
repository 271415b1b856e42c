package com.mivorio.dev236075.app222733;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's connectivity as the app's downloads see it.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    private static NetworkInfo activeNetwork() {
        Context context = MivorioApplication.getAppContext();
        ConnectivityManager manager = context != null
                ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    /**
     * Is a network connected or being connected?
     */
    public static boolean isOnline() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnectedOrConnecting();
    }

    /**
     * Can a download run now, that is, is a network connected?
     */
    public static boolean canDownload() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }
}
