package com.pelnenix.bearing.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * Reports the current connection from the platform ConnectivityManager. Only wifi and mobile
 * networks are checked, so any other network type reports NONE.
 */
public abstract class NetworkAvailabilityCheck {
	
	//enum defining available network connection types.
	public enum Connection {
		WIFI, MOBILE, NONE
	}
	
	public static final String TAG = NetworkAvailabilityCheck.class.getSimpleName();
	
	// requires permission of type ACCESS_NETWORK_STATE
	public static boolean isNetworkAvailable() {
		Context context = ApplicationDelegate.getContext();
    	Connection conn = availableConnection(context);
    	return (conn != Connection.NONE);
    }

	// determines if we are on wifi
	// requires permission of type ACCESS_NETWORK_STATE
    public static boolean wifiEnabled(ConnectivityManager mgr) {
		NetworkInfo info = mgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// getNetworkInfo returns null when the device has no network of that type, so a missing
		// radio counts as not connected.
		boolean value = (info != null) && info.isConnected();
		return value;
	}

	// determines if we have a mobile data signal
	// requires permission of type ACCESS_NETWORK_STATE
	public static boolean mobileEnabled(ConnectivityManager mgr) {
		NetworkInfo info = mgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		boolean value = (info != null) && info.isConnected();
		return value;
	}
	
    // determines the available connection
	public static Connection availableConnection(Context context) {
		Connection toReturn = Connection.NONE;
		ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean wifi = wifiEnabled(mgr);
		boolean mobile = mobileEnabled(mgr);
		// Wifi wins when both are connected, so a device on wifi and mobile reports WIFI.
		toReturn = wifi ? Connection.WIFI : mobile ? Connection.MOBILE : Connection.NONE;
		return toReturn;
	}
	
}
