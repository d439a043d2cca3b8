/*
 * Reports connectivity from ConnectivityManager's active network, using a static context that must
 * be set before the first call.
 */
package com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device is online.
 */
public final class NetworkChecker {
    /** The application context, handed over by AudioCacheService.onCreate. */
    static Context context;

    /**
     * Answers from the device's active network; no host is contacted.
     * @return True if the active network is connected.
     */
    public static boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network gives null, so that case counts as offline; a network that exists but
        // is still connecting also counts as offline.
        return info != null && info.isConnected();
    }
}
