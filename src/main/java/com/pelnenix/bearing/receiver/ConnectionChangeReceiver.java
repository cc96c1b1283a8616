/*
 * Turns a system connectivity broadcast into an app-level "com.pelnenix.networkChanged" intent
 * carrying "wifi" and "mobile" flags. It hands that intent straight to the application object's
 * onNetworkChange instead of broadcasting it.
 */
package com.pelnenix.bearing.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;

/**
 * Fires when connection activity type or availability changes.
 */
public class ConnectionChangeReceiver extends BroadcastReceiver 
{
	@Override
    public void onReceive(Context context, Intent intent)
    {
         ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
         NetworkInfo netInfo = cm.getActiveNetworkInfo();
         
         Intent intentToPost = new Intent("com.pelnenix.networkChanged");
         
         // Both flags stay false when there is no active network or it is not connected, so
         // listeners see an offline state as wifi=false and mobile=false.
         boolean wifiEnabled = false;
         boolean mobileEnabled = false;
         
         //check whether there is connection (WiFi or mobile)
         if ((netInfo != null) && netInfo.isConnected())
         {
        	 wifiEnabled = NetworkAvailabilityCheck.wifiEnabled(cm);
        	 mobileEnabled = NetworkAvailabilityCheck.mobileEnabled(cm);
         }
         
         intentToPost.putExtra("wifi", wifiEnabled);
         intentToPost.putExtra("mobile", mobileEnabled);
         
         ((ApplicationDelegate)context.getApplicationContext()).onNetworkChange(intentToPost);
    }
}
