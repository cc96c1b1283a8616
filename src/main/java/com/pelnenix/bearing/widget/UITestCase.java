package com.pelnenix.bearing.widget;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;

/**
 * Hook for UI tests of the analytics. A test run turns it on with the system property
 * "bearing.uitest.analytics" set to "true"; the event guide then reports, once its analytics are
 * set up, through the local broadcast "com.pelnenix.uiTestAnalyticsReady" (extra "eventOid", the
 * selected event).
 */
public class UITestCase {

    public static final String ANALYTICS_PROPERTY = "bearing.uitest.analytics";

    private static UITestCase instance;

    private UITestCase() {
    }

    public static synchronized UITestCase getInstance() {
        if (instance == null) {
            instance = new UITestCase();
        }
        return instance;
    }

    public static boolean isUITestForAnalytics() {
        return Boolean.parseBoolean(System.getProperty(ANALYTICS_PROPERTY));
    }

    public void doAnalyticsTestCallback() {
        Context context = ApplicationDelegate.getContext();
        if (context != null) {
            Intent intent = new Intent("com.pelnenix.uiTestAnalyticsReady");
            intent.putExtra("eventOid", Event.getSelectedEventOid());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }
}
