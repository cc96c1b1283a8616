/*
 * Broadcast receiver that, on each connectivity broadcast reporting a connection, starts the
 * upload service and, when PollingSDK is initialized, the download service. A static timestamp
 * shared by every instance in the process throttles this: intents go out only if more than ten
 * seconds have passed since the last send, so rapid repeated network changes start the services
 * once. Disconnected states are ignored.
 */
package com.zenlavo.pollingsdk.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenlavo.pollingsdk.PollingSDK;
import com.zenlavo.pollingsdk.network.NetworkUtil;
import com.zenlavo.pollingsdk.utils.Logger;

import java.util.Date;

public class NetworkChangeReciever extends BroadcastReceiver {

    private static final String TAG = "CVT_Polling" + String.valueOf(NetworkChangeReciever.class);

    /**
     * Static and in memory only, so it resets when the process restarts.
     */
    private static Date lastIntentSent = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        int status = NetworkUtil.getConnectivityStatus(context);

        if(status != NetworkUtil.TYPE_NOT_CONNECTED) {
            if (Logger.V) {
                Logger.v(TAG, "Network Change Connected. PollingSDK.INSTANCE Initialized: " + PollingSDK.initialized());
            }
            Date now = new Date();
            // For example, after a send at t=0, a change at t=8 s is ignored and one at t=11 s
            // sends again. The timestamp moves only when intents are actually sent.
            if(lastIntentSent == null || now.getTime() - lastIntentSent.getTime() > 10000) {
                if (Logger.V) {
                    Logger.v(TAG, "Sending Intents");
                }
                lastIntentSent = now;

                Intent uploadIntent = new Intent(context, UploadIntentService.class);
                context.startService(uploadIntent);
                // Upload starts whether or not the SDK is initialized; download waits for
                // initialization.
                if (PollingSDK.initialized()) {
                    Intent downloadIntent = new Intent(context, DownloadIntentService.class);
                    context.startService(downloadIntent);
                }
            } else {
                if (Logger.V) {
                    Logger.v(TAG, "Ignoring change to prevent flapping calls");
                }
            }
        }
    }
}
