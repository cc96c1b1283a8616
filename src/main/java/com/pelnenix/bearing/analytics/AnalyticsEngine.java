/*
 * Static helpers turn each tracked action into an ACTION_TRACK Intent through one private record
 * method, which stamps the metric type, action name, event oid, time and last known orientation,
 * adds the parameters and extras, keeps the Intent in a bounded shared list and logs it. The
 * counters, session start, menu flag and orientation are static fields shared by every caller. The
 * service part only starts a session on a start command when none has begun, and reports the
 * counters when destroyed. Orientation stays null in recorded actions until updateOrientation has
 * been called.
 */
package com.pelnenix.bearing.analytics;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.util.analytics.TrackedParameterValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Usage analytics, kept on the device: every tracked action becomes an Intent (action
 * {@link #ACTION_TRACK}, the values as extras) that is recorded in memory (the last
 * {@link #MAX_RECORDED} of them) and written to the log. Nothing is sent anywhere.
 *
 * The service holds the analytics session: starting it (the event directory does) starts a
 * session if none is running, and destroying it logs the session's counters.
 */
public class AnalyticsEngine extends Service {

    private static final String TAG = AnalyticsEngine.class.getSimpleName();
    /**
     * Only gates the session-started log line; record and onDestroy log whatever this flag is.
     */
    private static final boolean DEBUG = DebugConstants.DEBUG_METRICS;

    public static final String ACTION_TRACK = "com.pelnenix.bearing.analytics.TRACK";

    /** Extras of a tracked action. Parameters are stored under their own names. */
    public static final String EXTRA_METRIC_TYPE = "metric_type";
    /**
     * A parameter or extra whose name equals one of these keys overwrites it, because record
     * writes parameters and extras after the fixed keys.
     */
    public static final String EXTRA_ACTION = "action";
    public static final String EXTRA_EVENT_OID = "event_oid";
    /**
     * Holds epoch milliseconds read by record when the Intent is built, not when the action
     * happened.
     */
    public static final String EXTRA_TIMESTAMP = "timestamp";

    /** Metric types: which part of the app a tracked action belongs to. */
    static final int METRIC_APP = 1;
    static final int METRIC_AUTH = 2;
    /**
     * Only logEventDirectoryMetrics uses this type, and it passes its own event oid instead of the
     * selected event's.
     */
    static final int METRIC_EVENT_DIRECTORY = 3;
    static final int METRIC_EVENT_GUIDE = 4;
    static final int METRIC_PUSH = 5;
    static final int METRIC_BEACON = 6;
    static final int METRIC_CONTACTS = 7;

    /**
     * With 500 kept, adding the 501st removes index 0, so the list holds the newest 500, oldest
     * first.
     */
    static final int MAX_RECORDED = 500;

    /**
     * Guarded by synchronizing on the list itself, both when record adds and trims and when
     * getRecordedActions copies.
     */
    private static final List<Intent> recorded = new ArrayList<Intent>();
    /**
     * pageViewed reads and clears it in one getAndSet, so one setNextPageViewFromMenu(true) marks
     * only the next page view.
     */
    private static final AtomicBoolean nextPageViewFromMenu = new AtomicBoolean(false);
    /**
     * These three counters are reset only by startAnalytics and are read only by onDestroy.
     */
    private static final AtomicInteger bigSyncCount = new AtomicInteger();
    private static final AtomicInteger downSyncCount = new AtomicInteger();
    private static final AtomicInteger tappedUnreadNotifications = new AtomicInteger();
    /**
     * 0 means no session has started; nothing shown here sets it back to 0, so onDestroy does not
     * end the session.
     */
    private static volatile long sessionStart;
    /**
     * Written as it stands into every recorded Intent, so actions before the first
     * updateOrientation carry a null "orientation".
     */
    private static volatile String orientation;

    // ---- service --------------------------------------------------------------------------

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Because sessionStart never returns to 0, a restart of the service after onDestroy in the
        // same process keeps the old session and its counters.
        if (sessionStart == 0) {
            startAnalytics();
        }
        // The system will not recreate the service on its own after killing it; only a new start
        // command brings it back.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Seconds come from integer division, so a session of 125,900 ms reports 125 s; with no
        // session started it reports 0.
        CCLogger.log(TAG, "onDestroy", String.format("session of %d s: big syncs = %d, down syncs = %d, unread notifications tapped = %d",
                sessionStart == 0 ? 0 : (System.currentTimeMillis() - sessionStart) / 1000,
                bigSyncCount.get(), downSyncCount.get(), tappedUnreadNotifications.get()));
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so binding yields no interface.
        return null;
    }

    // ---- session --------------------------------------------------------------------------

    /**
     * Starts a new session: the counters go back to 0.
     */
    public static void startAnalytics() {
        // The start time is set before the counters are cleared, so an increment racing with this
        // call may be lost or kept.
        sessionStart = System.currentTimeMillis();
        bigSyncCount.set(0);
        downSyncCount.set(0);
        tappedUnreadNotifications.set(0);
        if (DEBUG) CCLogger.log(TAG, "startAnalytics", "session started");
    }

    public static void updateOrientation(Configuration configuration) {
        // Any value but landscape, including undefined or square, is recorded as "portrait".
        orientation = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait";
    }

    /**
     * Whether the next page view comes from the side menu. pageViewed consumes it.
     */
    public static AtomicBoolean getNextPageViewFromMenu() {
        // Hands out the shared flag itself, so callers can read or change it outside
        // setNextPageViewFromMenu.
        return nextPageViewFromMenu;
    }

    public static void setNextPageViewFromMenu(boolean fromMenu) {
        nextPageViewFromMenu.set(fromMenu);
    }

    public static void incrementBigSyncCount() {
        bigSyncCount.incrementAndGet();
    }

    public static void incrementDownSyncCount() {
        downSyncCount.incrementAndGet();
    }

    public static void incrementTappedUnreadNotifications() {
        tappedUnreadNotifications.incrementAndGet();
    }

    // ---- tracked actions ------------------------------------------------------------------

    /**
     * Records one tracked action of the given metric type with its parameters, for the event
     * (null for none).
     */
    public static void sendIntent(int metricType, TrackedActionType action, TrackedParameterMap parameters, Event event) {
        // Without an event the action carries a null event oid; this path adds no extras beyond
        // the parameters.
        record(metricType, action.toString(), parameters, event != null ? event.getOid() : null, null);
    }

    public static void pageViewed(TrackedActionType action, TrackedParameterType viewType, String tableName,
                                  Bundle arguments, TrackedParameterMap parameters) {
        Bundle extras = new Bundle();
        // String.valueOf turns a null view type into the text "null" instead of leaving the value
        // out; the same holds for context in the methods below.
        extras.putString(TrackedParameterType.TYPE.toString(), String.valueOf(viewType));
        extras.putString("table_name", tableName);
        extras.putBoolean("from_menu", nextPageViewFromMenu.getAndSet(false));
        // The record oid is added only when the arguments exist and hold a non-null "oid" string.
        if (arguments != null && arguments.getString("oid") != null) {
            extras.putString(TrackedParameterType.ENTITY_RECORD_OID.toString(), arguments.getString("oid"));
        }
        // APP_PAGE_VIEWED goes to METRIC_APP; every other page-view action counts as event guide.
        int metricType = action == TrackedActionType.APP_PAGE_VIEWED ? METRIC_APP : METRIC_EVENT_GUIDE;
        record(metricType, action.toString(), parameters, Event.getSelectedEventOid(), extras);
    }

    public static void logEventDrawerOpened() {
        record(METRIC_EVENT_GUIDE, "event_drawer_opened", null, Event.getSelectedEventOid(), null);
    }

    public static void logEventLaunchItemSelectedMetrics(LaunchItem launchItem) {
        Bundle extras = new Bundle();
        extras.putString(TrackedParameterType.VIEW_TITLE.toString(), launchItem.getDisplayName());
        extras.putString("url", launchItem.getUrl());
        extras.putString("context", TrackedParameterContext.ACTION_CONTEXT_HOME.toString());
        record(METRIC_EVENT_GUIDE, "event_launch_item_selected", null, Event.getSelectedEventOid(), extras);
    }

    public static void logExternalWebPageMetrics(TrackedParameterContext context, String url) {
        Bundle extras = new Bundle();
        extras.putString("context", String.valueOf(context));
        extras.putString("url", url);
        record(METRIC_EVENT_GUIDE, "external_web_page_viewed", null, Event.getSelectedEventOid(), extras);
    }

    public static void logBookmarkMetrics(TrackedActionType action, TrackedParameterContext context, String tableName, String oid) {
        Bundle extras = new Bundle();
        extras.putString("context", String.valueOf(context));
        extras.putString("table_name", tableName);
        extras.putString(TrackedParameterType.ENTITY_RECORD_OID.toString(), oid);
        record(METRIC_EVENT_GUIDE, action.toString(), null, Event.getSelectedEventOid(), extras);
    }

    public static void logEventScheduleItem(TrackedParameterContext context, TrackedParameterValue type,
                                            TrackedParameterValue action, int value, ScheduleItem scheduleItem) {
        Bundle extras = new Bundle();
        extras.putString("context", String.valueOf(context));
        extras.putString(TrackedParameterType.TYPE.toString(), String.valueOf(type));
        extras.putInt("value", value);
        extras.putString(TrackedParameterType.ENTITY_RECORD_OID.toString(), scheduleItem.getOid());
        // The action name is built by concatenation, so an action value printing as "added" gives
        // "event_schedule_item_added", and a null one gives "event_schedule_item_null".
        record(METRIC_EVENT_GUIDE, "event_schedule_item_" + action, null, Event.getSelectedEventOid(), extras);
    }

    public static void logAppointment(ScheduleItem scheduleItem) {
        // Both public overloads share one action name, "event_appointment", and tell the record
        // kinds apart by the type extra.
        logAppointment("schedule_item", scheduleItem.getOid());
    }

    public static void logAppointment(ScheduleItemInvitee invitee) {
        logAppointment("schedule_item_invitee", invitee.getOid());
    }

    private static void logAppointment(String type, String oid) {
        Bundle extras = new Bundle();
        extras.putString(TrackedParameterType.TYPE.toString(), type);
        extras.putString(TrackedParameterType.ENTITY_RECORD_OID.toString(), oid);
        record(METRIC_EVENT_GUIDE, "event_appointment", null, Event.getSelectedEventOid(), extras);
    }

    public static void logContactExport(TrackedParameterContext context, int count) {
        Bundle extras = new Bundle();
        extras.putString("context", String.valueOf(context));
        extras.putInt("count", count);
        record(METRIC_CONTACTS, "event_contacts_exported", null, Event.getSelectedEventOid(), extras);
    }

    /**
     * A contact shared, accepted or ignored between two people (sender, then receiver).
     */
    public static void logContactShare(TrackedActionType action, String fromOid, String toOid) {
        Bundle extras = new Bundle();
        extras.putString("from_oid", fromOid);
        extras.putString("to_oid", toOid);
        record(METRIC_CONTACTS, action.toString(), null, Event.getSelectedEventOid(), extras);
    }

    public static void logAuthMetrics(TrackedParameterValue action, TrackedParameterMap parameters) {
        // The action name is "auth_" followed by the value's text, so a null value gives
        // "auth_null".
        record(METRIC_AUTH, "auth_" + action, parameters, Event.getSelectedEventOid(), null);
    }

    /**
     * An event downloaded, opened or removed from the directory.
     */
    public static void logEventDirectoryMetrics(TrackedParameterContext context, TrackedActionType action, String eventOid) {
        Bundle extras = new Bundle();
        extras.putString("context", String.valueOf(context));
        // The event oid comes from the argument, so directory actions name the event acted on even
        // when another event, or none, is selected.
        record(METRIC_EVENT_DIRECTORY, action.toString(), null, eventOid, extras);
    }

    /**
     * A push notification opened, with the URL it carries.
     */
    public static void logPushEvent(String url, String eventOid, String eventShortName) {
        Bundle extras = new Bundle();
        extras.putString("url", url);
        extras.putString("event_short_name", eventShortName);
        record(METRIC_PUSH, "push_opened", null, eventOid, extras);
    }

    // ---- record ---------------------------------------------------------------------------

    private static void record(int metricType, String action, TrackedParameterMap parameters, String eventOid, Bundle extras) {
        Intent intent = new Intent(ACTION_TRACK);
        intent.putExtra(EXTRA_METRIC_TYPE, metricType);
        intent.putExtra(EXTRA_ACTION, action);
        intent.putExtra(EXTRA_EVENT_OID, eventOid);
        intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        intent.putExtra("orientation", orientation);
        // Parameters are written after the fixed keys and before the extras, so on a name clash
        // the extras win over parameters and both win over the fixed keys.
        if (parameters != null) {
            for (Map.Entry<TrackedParameterType, String> parameter : parameters.entrySet()) {
                intent.putExtra(parameter.getKey().toString(), parameter.getValue());
            }
        }
        if (extras != null) {
            intent.putExtras(extras);
        }
        // Adding and trimming under one lock keeps the list at most MAX_RECORDED long even when
        // several threads record at once.
        synchronized (recorded) {
            recorded.add(intent);
            if (recorded.size() > MAX_RECORDED) {
                recorded.remove(0);
            }
        }
        // Logged outside the lock; getExtras returns the Intent's extras as a new Bundle, so the
        // log shows every key written above.
        CCLogger.log(TAG, "track", String.format("%s [type %d, event %s] %s", action, metricType, eventOid, intent.getExtras()));
    }

    /**
     * A copy of the recorded actions, oldest first.
     */
    public static List<Intent> getRecordedActions() {
        synchronized (recorded) {
            // The list is new, but the Intents in it are the recorded ones, so changing one
            // changes what later copies return.
            return new ArrayList<Intent>(recorded);
        }
    }
}
