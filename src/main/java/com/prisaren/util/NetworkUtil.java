/*
 * A single static check that asks the system connectivity service about the active network.
 */
package com.prisaren.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state as the ConnectivityManager reports it.
 */
public class NetworkUtil {

    /**
     * True when the active network is connected or connecting.
     */
    public static boolean isConnectingInternet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a connectivity service the device is reported as offline.
        if (cm == null) {
            return false;
        }
        // No active network gives null, which is reported as false. Connecting also counts as
        // true, so the link may not be usable yet.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnectedOrConnecting();
    }
}
