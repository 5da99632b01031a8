/*
 * Static checks of the active network, read from the system ConnectivityManager through the
 * application context; any missing piece counts as not connected.
 */
package com.ixlerel.dev500880.app1287455;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state as seen through the application's context.
 */
public final class ConnectivityUtil {

    private ConnectivityUtil() {
    }

    /**
     * Returns null when there is no app context, no connectivity service or no active network, so
     * both callers test for null first.
     */
    private static NetworkInfo activeNetwork() {
        Context context = AndromoApplication.getAppContext();
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    static boolean isWifiConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
