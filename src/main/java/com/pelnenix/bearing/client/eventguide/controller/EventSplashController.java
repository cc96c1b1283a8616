/*
 * Runs the event splash screen: it sets up the active event from saved state or the launching
 * intent, shows the event splash layout, and then opens the event guide and finishes itself.
 * getWaitTime takes the delay from the "splashInterval" event setting, and
 * checkAndFinishStartupCallback either keeps waiting or navigates, passing the active event along
 * in the navigation bundle. An extra nx URL in the intent is opened after the event guide.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.global.controller.SplashController;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.PerformanceLogger;

import java.io.Closeable;
import java.io.IOException;

/**
 * Event Splash Screen Controller.
 */
public class EventSplashController extends SplashController implements ActiveEventHelper.IActiveEventContext {
    private static final String TAG = EventSplashController.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_EVENT_SPLASH;

    /**
     * Holds the active event that ActiveEventHelper sets and reads through IActiveEventContext.
     */
    private Event event;

    @Override
    public Event getActiveEvent() {
        return event;
    }

    @Override
    public void setActiveEvent(Event event) {
        this.event = event;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Tracing started here is stopped in onDestroy.
        if(DebugConstants.DEBUG_PERFORMANCE)
            PerformanceLogger.startMethodTracing("event_splash");

        if (DEBUG) {
            CCLogger.log(TAG, "onCreate", "creating");
        }

        // Clears the static slider model held by ActivityFeedFragment before this event's startup.
        ActivityFeedFragment.sliderModel = null;

        super.onCreate(savedInstanceState);
        // Restores the active event from saved state when present, otherwise takes it from the
        // launching intent.
        ActiveEventHelper.initActiveEvent(savedInstanceState, this.getIntent(), this);

        // Set only after the active event is initialised, so checkAndFinishStartupCallback returns
        // early until then.
        asyncStartIsDone = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the active event so that initActiveEvent in onCreate can restore it.
        ActiveEventHelper.saveActiveEvent(outState, this);
    }

    @Override
    protected void onDestroy() {
        // Resources are closed only when they implement Closeable; a failure is logged and
        // shutdown continues.
        if(getResources() instanceof Closeable) {
            try {
                ((Closeable)getResources()).close();
            } catch (IOException e) {
                CCLogger.error(TAG, "onDestroy", String.format("failed to close resources. error message = %s", e.getLocalizedMessage()), e);
            }
        }

        super.onDestroy();

        if (DebugConstants.DEBUG_PERFORMANCE)
            PerformanceLogger.stopMethodTracing("event_splash");
    }

    @Override
    protected void initLayout() {
        // Event data is refreshed before the splash layout is inflated.
        Event.refresh();

        View overallView = View.inflate(this, R.layout.view_splash_event, null);
        setContentView(overallView);
    }

    @Override
    protected int getWaitTime() {
        // Use the "splashInterval" setting if it holds a valid number, otherwise 2 seconds.
        int wait = 2000;
        // For example "3000" gives 3000 ms, while a missing setting or "abc" keeps the 2000 ms
        // default.
        String value = EventSetting.settingValueForName("splashInterval");
        if (value != null) {
            try {
                wait = Integer.valueOf(value);
            } catch (NumberFormatException e) { /* swallow exception, return 2 seconds */ }
        }
        return wait;
    }

    @Override
    public void checkAndFinishStartupCallback() {
        // Exit immediately if this Activity is quitting, still starting up or in the background.
        if (isFinishing() || !asyncStartIsDone || isBackground) {
            return;
        }

        // While the wait is still running, the check is deferred instead of navigating.
        if (shouldContinueWaiting()) {
            startWaiting();
        } else {
            String nextUrl = null;
            Bundle extrasAfter = null;
            Bundle extras = getIntent().getExtras();
            if (DEBUG) {
                CCLogger.log(TAG, "checkAndFinishStartupCallback", String.format("intent = %s, intent extras = %s", getIntent(), (extras != null) ? extras.keySet() : "NULL"));
            }
            if (extras != null) {
                // Both extras are optional: "nxUrl" is a follow-up destination, and
                // "com.pelnenix.extraData" holds the extras for that destination.
                nextUrl = extras.getString("nxUrl");
                extrasAfter = extras.getBundle("com.pelnenix.extraData");
            }
            String primaryUrl = "nx://eventGuide";
            // When a follow-up URL is present, the event guide is opened in a new task and is
            // given that URL and its extras, with the active event added to them.
            if (nextUrl != null && nextUrl.length() > 0) {
                if (DEBUG) {
                    CCLogger.log(TAG, "checkAndFinishStartupCallback", String.format("opening nx url %s after %s startup for event oid : %s", nextUrl, primaryUrl, Event.getSelectedEventOid()));
                }
                extrasAfter = ActiveEventHelper.bundleActiveEvent(this, extrasAfter);
                Navigator.getInstance().openUrl(primaryUrl, this, Intent.FLAG_ACTIVITY_NEW_TASK, nextUrl, extrasAfter);
            } else {
                if (DEBUG) {
                    CCLogger.log(TAG, "checkAndFinishStartupCallback", String.format("opening default nx url %s after startup", primaryUrl));
                }
                // Without a follow-up URL, the event guide opens with the intent's own extras plus
                // the active event, and -1 passes no intent flags.
                extras = ActiveEventHelper.bundleActiveEvent(this, extras);
                Navigator.getInstance().openUrl(primaryUrl, this, -1, extras);
            }
            // The splash activity finishes itself once navigation has started.
            setupPendingTransition();
            finish();
        }
    }

    @Override
    public DBContext.DBContextType getDBContextType() {
        return DBContext.DBContextType.EVENT;
    }
}
