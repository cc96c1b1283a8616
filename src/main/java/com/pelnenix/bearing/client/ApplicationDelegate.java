package com.pelnenix.bearing.client;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.notifications.NotificationSyncHelper;
import com.pelnenix.util.CCLogger;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The Application. It publishes itself as the static context first thing in onCreate, because the
 * static initialisers of CompassUriBuilder, HubError and DebugApplicationSettings read it.
 *
 * It also follows which activities are visible: an activity is attached from onStart to onStop
 * (MyAccountFragment attaches and detaches its activity as well; a second attach is ignored). The
 * first attach after the app was in the background sends the local broadcast
 * "com.pelnenix.foregroundApplication"; when the last activity detaches, the local broadcast
 * "com.pelnenix.backgroundTimeoutReached" follows after a timeout unless an activity attaches
 * first. Attach and detach also drive the SyncCounter, so sync runs while event screens are shown.
 */
public class ApplicationDelegate extends Application {
    private static final String TAG = ApplicationDelegate.class.getSimpleName();

    /**
     * How long the app may stay without a visible activity before it counts as backgrounded for
     * good.
     */
    static final long BACKGROUND_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(30);

    private static ApplicationDelegate instance;

    /**
     * Activities between attach and detach, compared by identity.
     */
    private final Set<Activity> attachedActivities = Collections.newSetFromMap(new IdentityHashMap<Activity, Boolean>());

    private SyncCounter syncCounter;
    private Handler handler;

    private final Runnable backgroundTimeout = new Runnable() {
        @Override
        public void run() {
            CCLogger.verbose(TAG, "backgroundTimeout", "background timeout reached");
            LocalBroadcastManager.getInstance(ApplicationDelegate.this)
                    .sendBroadcast(new Intent("com.pelnenix.backgroundTimeoutReached"));
        }
    };

    public static Context getContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        // Must come first: classes loaded from here on read the context in static initialisers.
        instance = this;
        super.onCreate();

        handler = new Handler(Looper.getMainLooper());
        syncCounter = new SyncCounter();

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                attach(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                syncCounter.ensure(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                detach(activity);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });

        // Registers the retry of queued push unsubscriptions, then starts push.
        new NotificationSyncHelper();
        NotificationSyncHelper.startPushNotificationProcess();
    }

    /**
     * Marks the activity visible. Repeated calls for the same activity count once.
     */
    public void attach(Activity activity) {
        if (activity == null) {
            return;
        }
        boolean wasBackground;
        synchronized (attachedActivities) {
            wasBackground = attachedActivities.isEmpty();
            if (!attachedActivities.add(activity)) {
                return;
            }
        }
        handler.removeCallbacks(backgroundTimeout);
        syncCounter.increment(activity);
        if (wasBackground) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.pelnenix.foregroundApplication"));
        }
    }

    /**
     * Marks the activity no longer visible. An activity that is not attached is ignored.
     */
    public void detach(Activity activity) {
        if (activity == null) {
            return;
        }
        boolean nowBackground;
        synchronized (attachedActivities) {
            if (!attachedActivities.remove(activity)) {
                return;
            }
            nowBackground = attachedActivities.isEmpty();
        }
        syncCounter.decrement(activity);
        if (nowBackground) {
            handler.removeCallbacks(backgroundTimeout);
            handler.postDelayed(backgroundTimeout, BACKGROUND_TIMEOUT_MILLIS);
        }
    }

    /**
     * True while at least one activity is attached.
     */
    public static boolean isForegrounded() {
        ApplicationDelegate app = instance;
        if (app == null) {
            return false;
        }
        synchronized (app.attachedActivities) {
            return !app.attachedActivities.isEmpty();
        }
    }

    /**
     * Large and extra large screens count as tablets.
     */
    public static boolean isTablet() {
        Context context = instance;
        if (context == null) {
            return false;
        }
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Debug logging is on for debuggable builds. Without a context yet it is off.
     */
    public static boolean isLogLevelDebug() {
        Context context = instance;
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Called by ConnectionChangeReceiver with a "com.pelnenix.networkChanged" intent (extras
     * "wifi" and "mobile"); it is passed on as a local broadcast.
     */
    public void onNetworkChange(Intent intent) {
        if (intent != null) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }
}
