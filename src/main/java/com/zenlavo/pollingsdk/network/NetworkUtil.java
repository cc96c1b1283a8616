package com.zenlavo.pollingsdk.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity checks.
 */
public final class NetworkUtil {

    /** No connected network. Otherwise the ConnectivityManager type of the active network. */
    public static final int TYPE_NOT_CONNECTED = -1;

    private NetworkUtil() {
    }

    /**
     * The ConnectivityManager type (TYPE_WIFI, TYPE_MOBILE, ...) of the active network when it is
     * connected, otherwise TYPE_NOT_CONNECTED.
     */
    public static int getConnectivityStatus(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = manager == null ? null : manager.getActiveNetworkInfo();
        if (active == null || !active.isConnected()) {
            return TYPE_NOT_CONNECTED;
        }
        return active.getType();
    }
}
