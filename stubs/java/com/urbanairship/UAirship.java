/*
 * Stand-in for Urban Airship's UAirship (com.urbanairship), which no registry serves. Written for
 * this project from its callers (NotificationSyncHelper, CompassPushNotification,
 * PushNotificationReceiver); only the members they use. No push service is contacted: takeOff
 * sets up a local PushManager whose channel id is made on the device (see PushManager).
 */
package com.urbanairship;

import android.app.Application;
import android.content.Context;

import com.urbanairship.push.PushManager;

import java.util.ArrayList;
import java.util.List;

public class UAirship {

    public interface OnReadyCallback {
        void onAirshipReady(UAirship airship);
    }

    private static UAirship sharedAirship;
    private static Context applicationContext;
    private static final List<OnReadyCallback> pendingCallbacks = new ArrayList<OnReadyCallback>();

    private final PushManager pushManager;

    private UAirship(Context context) {
        pushManager = new PushManager(context);
    }

    /**
     * Sets up the shared instance once; later calls do nothing. Callbacks waiting in
     * shared(OnReadyCallback) run now, then the channel is registered.
     */
    public static void takeOff(Application application, AirshipConfigOptions options) {
        List<OnReadyCallback> callbacks;
        synchronized (UAirship.class) {
            if (sharedAirship != null) {
                return;
            }
            applicationContext = application.getApplicationContext();
            sharedAirship = new UAirship(applicationContext);
            callbacks = new ArrayList<OnReadyCallback>(pendingCallbacks);
            pendingCallbacks.clear();
        }
        for (OnReadyCallback callback : callbacks) {
            callback.onAirshipReady(sharedAirship);
        }
        sharedAirship.pushManager.registerChannel();
    }

    /**
     * @throws IllegalStateException before takeOff
     */
    public static synchronized UAirship shared() {
        if (sharedAirship == null) {
            throw new IllegalStateException("UAirship.takeOff has not been called");
        }
        return sharedAirship;
    }

    /**
     * Runs the callback with the shared instance now, or at takeOff if that has not happened.
     */
    public static void shared(OnReadyCallback callback) {
        UAirship airship;
        synchronized (UAirship.class) {
            airship = sharedAirship;
            if (airship == null) {
                pendingCallbacks.add(callback);
                return;
            }
        }
        callback.onAirshipReady(airship);
    }

    public PushManager getPushManager() {
        return pushManager;
    }

    /** The application context given at takeOff, or null before. */
    public static Context getApplicationContext() {
        return applicationContext;
    }

    /** The application's label. */
    public static String getAppName() {
        Context context = applicationContext;
        return context == null ? null
                : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    /** The application's icon resource id. */
    public static int getAppIcon() {
        Context context = applicationContext;
        return context == null ? 0 : context.getApplicationInfo().icon;
    }
}
