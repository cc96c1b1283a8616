/*
 * Runs a started Android service that watches beacon regions for the selected event and posts a
 * notification for a beacon trigger once a beacon is close enough. onStartCommand reloads the
 * event, connects the beacon manager and has programRegions start monitoring each trigger row that
 * is currently inside its time window. Entering a region either fires onRegionProximityReached at
 * once or hands the region to the inner ProximityMonitor, which ranges in alternating scan and
 * wait periods until the stored trigger proximity is met. A local history database records
 * entered, exited and notified times per region so a notified trigger is skipped afterwards.
 * Content observers, battery and timeout broadcasts, and an alarm at the next window boundary
 * clear and reprogram the monitored regions.
 */
package com.pelnenix.bearing.beacons;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;

import com.pelnenix.bearing.GlobalNavigationReceiver;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.helper.NotificationHelper;
import com.pelnenix.bearing.client.model.BeaconTrigger;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.SyncDateHelper;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.AppContentProvider;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.estimote.sdk.Beacon;
import com.estimote.sdk.BeaconManager;
import com.estimote.sdk.Region;
import com.estimote.sdk.Utils;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class BeaconMonitoringService extends Service {
    
    private static final String TAG = BeaconMonitoringService.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_BEACON_TRIGGERS;
    /**
     * Local database holding the history table that markRegion, regionHasTriggered and
     * clearUnboundHistories use; opened in onCreate and closed in onDestroy.
     */
    private BeaconsDatabase bdb;
    private BeaconManager beaconManager;
    /**
     * Regions currently passed to startMonitoring; clearRegions walks this list to stop them, so a
     * region is added here only after startMonitoring succeeds.
     */
    private List<Region> monitoredRegions = new ArrayList<Region>();
    private ContentObserver observer;
    private BroadcastReceiver broadcastReceiver;
    /**
     * Event being monitored, taken from the start intent and refreshed by checkEvent; markRegion
     * and the notification builders read it, and programRegions returns early while it is null.
     */
    private Event event;

    private ProximityMonitor proximityMonitor;

    /**
     * Set by the low-battery broadcast and cleared by the battery-okay broadcast; while true,
     * programRegions starts no monitoring.
     */
    private boolean isLowBattery;

    /**
     * Overload that starts without an event; onStartCommand then finds no event, clears regions
     * and stays idle.
     */
    public static void startService(Context context, String because) {
        startService(context, because, null);
    }

    /**
     * Starts the service only when the beacon_triggers feature flag is on, the API level is at
     * least JELLY_BEAN_MR2 (18) and the device has a Bluetooth adapter; otherwise the call does
     * nothing. The reason extra only feeds logging, and the event travels as a parcelable extra
     * that onStartCommand reads back.
     */
    public static void startService(Context context, String because, Event event) {
        if (ApplicationSettings.isFeatureEnabled("beacon_triggers")
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                && BluetoothAdapter.getDefaultAdapter() != null) {
            Intent intent = new Intent(context, BeaconMonitoringService.class);
            intent.putExtra("reason", because);
            if (event != null) {
                intent.putExtra("com.pelnenix.activeEvent", event);
            }
            context.startService(intent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is driven only by start intents; binding is not supported.
        throw new UnsupportedOperationException();
    }

    @Override
    public void onCreate() {
        // Builds the collaborators and listeners but starts nothing; connection and region
        // programming wait for onStartCommand, which also registers the observer created below.
        bdb = new BeaconsDatabase(this);
        beaconManager = new BeaconManager(this);
        proximityMonitor = new ProximityMonitor();
        beaconManager.setMonitoringListener(new BeaconManager.MonitoringListener() {
            
            @Override
            public void onEnteredRegion(Region region, List<Beacon> beacons) {
                // Recording entry first keeps the history row current even when the trigger has
                // already fired and the method returns early.
                markRegion(region, "entered");
                Log.i(TAG, "onEnteredRegion " + region);
                if (DEBUG) {
                    notifyDebugRegionEntered(region);
                }
                // Outside debug mode, a region whose history already has a notified time is
                // ignored; in debug mode it is evaluated again on every entry.
                if ( !DEBUG && regionHasTriggered(region)) {
                    return;
                }
                try{
                    // If a beacon in the entry batch is already within the trigger's proximity,
                    // the notification fires now; otherwise the region joins the ranging cycle,
                    // and start() begins a new cycle only when none is running.
                    if (proximityMonitor.proximityInsideRange(region, beacons)) {
                        onRegionProximityReached(region);
                    } else {
                        proximityMonitor.addRegion(region).start();
                    }
                } catch (BeaconMonitorException ex) {
                    CCLogger.error(TAG, "onEnteredRegion: ", ex.getMessage());
                }
            }
            
            @Override
            public void onExitedRegion(Region region) {
                markRegion(region, "exited");
                // Leaving the region drops it from ranging, so the scan cycle stops polling for it
                // and pauses once no regions remain.
                proximityMonitor.removeRegion(region);
                if (DEBUG) {
                    dismissDebugRegion(region);
                }
            }
        });
        // Errors from the beacon manager are only logged; monitoring state is left unchanged.
        beaconManager.setErrorListener(new BeaconManager.ErrorListener() {
            @Override
            public void onError(Integer errorCode) {
                Log.e(TAG, "beaconManager returned error code " + errorCode);
            }
        });
        // Registered in onStartCommand on the events URI and on the event's beacon_triggers URI;
        // the Handler runs onChange on the looper of the thread that ran onCreate.
        observer = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                Log.i(TAG, "onChange " + uri + ", self " + selfChange);
                super.onChange(selfChange);
                // A change at exactly the events URI is treated as an event removal: monitoring is
                // torn down, history for events no longer downloaded is pruned, and checkEvent
                // reloads the event, possibly to null. This branch reprograms no regions.
                if (AppContentProvider.getEventsUri().equals(uri)) {
                    Log.i(TAG, "clearing regions since event deleted at " + uri);
                    clearRegions();
                    clearUnboundHistories();
                    checkEvent();
                } else if (Event.getSelectedEvent() != null && "true".equals(EventSetting.settingValueForName("promptedBluetooth"))) {
                    Log.i(TAG, "reprogramming regions since beacon triggers have changed");
                    clearRegions();
                    programRegions();
                }
            }
        };
    }

    @Override
    public void onDestroy() {
        // Tears down in reverse order of setup; regions are cleared while the beacon manager is
        // still connected, and the history database is closed last.
        getContentResolver().unregisterContentObserver(observer);
        unregisterReceiver(broadcastReceiver);
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(broadcastReceiver);
        clearRegions();
        beaconManager.disconnect();
        bdb.close();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // Each start announces itself before registering its own receiver, so already-listening
        // service instances with a different application oid stop themselves.
        broadcastServiceStarted();
        registerServiceStartedReceiver();

        // The event field is replaced on every start; an intent without the extra, including a
        // null intent from a system restart, leaves the service with no event.
        if (intent != null && intent.hasExtra("com.pelnenix.activeEvent")) {
            event = intent.getParcelableExtra("com.pelnenix.activeEvent");
        }
        else {
            event = null;
        }
        // The reason is used only in the log line below.
        String reason = intent == null ? null : intent.getStringExtra("reason");
        Log.i(TAG, "onStartCommand event id " + event + " because " + reason + ": " + event);
        // Unregistering first keeps repeated start commands from stacking duplicate registrations
        // of the same observer.
        getContentResolver().unregisterContentObserver(observer);
        getContentResolver().registerContentObserver(
                AppContentProvider.getEventsUri(), true, observer);

        // checkEvent both reloads the event from storage and requires it to be downloaded; only
        // then is the trigger URI observed and the beacon manager connected.
        if (event != null && checkEvent()) {
            getContentResolver().registerContentObserver(
                    EventContentProvider.buildEntityUri(event, "beacon_triggers").build(), true, observer);
            beaconManager.connect(new BeaconManager.ServiceReadyCallback() {
                @Override
                public void onServiceReady() {

                    // Scan continuously in the background while debugging.
                    if (DEBUG){
                        // A 1000 ms background scan period with a 0 ms wait between scans.
                        beaconManager.setBackgroundScanPeriod(TimeUnit.SECONDS.toMillis(1), 0);
                    }

                    // Clearing inside the ready callback makes each connection start from an empty
                    // monitored list before enabledForEvent decides whether to program regions.
                    clearRegions();
                    if (BeaconMonitoringService.enabledForEvent(BeaconMonitoringService.this, event)) {
                        programRegions();
                    } else {
                        Log.w(TAG, "could not start beacon monitoring for event.  event=" + event);
                    }
                }
            });
            // START_NOT_STICKY means the system does not restart the service by itself if it is
            // killed; restarts come from the alarm set in programRegions or a new startService
            // call.
            return START_NOT_STICKY;
        } else {
            Log.e(TAG, "no selected event, clearing regions");
            clearRegions();
            // With no usable event the service stays idle and returns START_STICKY_COMPATIBILITY,
            // the compatibility variant of sticky restart.
            return START_STICKY_COMPATIBILITY;
        }
    }

    /* Broadcast Service Started */

    private void broadcastServiceStarted(){
        // The application oid string resource identifies which app's service sent the
        // announcement; receivers compare it against their own.
        Intent i = new Intent("com.pelnenix.beacon.SERVICE_STARTED");
        i.putExtra("com.pelnenix.beacon.appOid", getString(R.string.cc_application_oid));
        sendBroadcast(i);
    }

    /**
     * Registers receiver for status events for low battery and other state changes.
     * The broadcast is emitted by {@link BeaconMonitoringService#broadcastServiceStarted()}
     */
    private void registerServiceStartedReceiver(){

        // Created once per service instance and reused on later start commands, then registered on
        // both the local broadcast manager and the context with the same filter, so each action is
        // heard whether it is sent locally or system-wide.
        if (broadcastReceiver == null) {
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    if (intent.getAction().equals("com.pelnenix.beacon.SERVICE_STARTED")) {
                        String oid = intent.getStringExtra("com.pelnenix.beacon.appOid");
                        // An instance hearing its own announcement finds the same oid and keeps
                        // running; only instances whose oid differs stop.
                        if (!getString(R.string.cc_application_oid).equals(oid)) {
                            Log.i(TAG,"onReceive broadcast to stop service intent=" + intent);
                            stopSelf();
                        }
                    } else if(intent.getAction().equals("com.pelnenix.backgroundTimeoutReached")) {
                        // The background timeout only clears regions; nothing here reprograms
                        // them, so monitoring resumes on the next start command, alarm or observer
                        // change.
                        clearRegions();
                    } else if (intent.getAction().equals(Intent.ACTION_BATTERY_LOW)){
                        Log.w(TAG, "Battery Low.  Beacon monitoring will now stop.");
                        isLowBattery = true;
                        // Clearing right after setting the flag stops both monitoring and any
                        // ranging cycle, and programRegions checks the flag so nothing restarts
                        // until battery-okay arrives.
                        clearRegions();
                    } else if (intent.getAction().equals(Intent.ACTION_BATTERY_OKAY)){
                        isLowBattery = false;
                        // Battery-okay resumes monitoring directly through programRegions, which
                        // returns at once when no event is loaded.
                        programRegions();
                    }
                }
            };
        }

        IntentFilter filter = new IntentFilter("com.pelnenix.beacon.SERVICE_STARTED");
        filter.addAction(Intent.ACTION_BATTERY_LOW);
        filter.addAction(Intent.ACTION_BATTERY_OKAY);
        filter.addAction("com.pelnenix.backgroundTimeoutReached");

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
        localBroadcastManager.registerReceiver(broadcastReceiver, filter);

        registerReceiver(broadcastReceiver, filter);
    }

    @Override
    public boolean stopService(Intent name) {
        // Regions are cleared only when the base call reports that a running service was stopped.
        boolean result = super.stopService(name);
        if (result) {
            clearRegions();
        }
        return result;
    }

    private void clearRegions() {
        // Clearing the proximity monitor first drops its pending scan or wait callbacks and stops
        // ranging. A RemoteException from stopMonitoring ends the loop early; the list is emptied
        // either way, so the next programRegions starts from nothing.
        proximityMonitor.clear();
        try {
            for (Region region : monitoredRegions) {
                Log.v(TAG, "stop monitoring " + region);
                beaconManager.stopMonitoring(region);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "error clearing monitored regions: " + e.getMessage());
        }
        monitoredRegions.clear();
    }

    private boolean checkEvent() {
        boolean result = false;
        if (event != null) {
            // Reloads by oid so later reads see current stored data; the field becomes null if the
            // event no longer exists. Returns true only for an event that is found and downloaded,
            // and false when no event was set.
            event = SyncObject.findFirstByOid(Event.class, event.getOid());
            result = event != null && event.isDownloaded();
        }
        return result;
    }

    private boolean regionHasTriggered(Region region) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = bdb.getReadableDatabase();
            String[] whereArgs = new String[] { region.getIdentifier() };
            // A history row counts as triggered once markRegion has written its notified column;
            // entered and exited times alone do not count.
            String selection = "region=? AND notified IS NOT NULL";
            // Both branches run the same query; the second routes it through the instrumentation
            // library's SQLiteInstrumentation wrapper.
            if ( !(db instanceof SQLiteDatabase)) {
                cursor = db.query("history", null, selection, whereArgs,
                        null, null, null, null);
            } else {
                cursor = SQLiteInstrumentation.query((SQLiteDatabase) db, "history", null, selection, whereArgs, null, null, null, null);
            }

            int timesNotified = cursor.getCount();
            return timesNotified > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    
    void clearUnboundHistories() {
        // Prunes history rows that belong to events no longer downloaded. With no downloaded
        // events the where clause 1 matches every row, so the whole table is emptied; otherwise
        // getDeleteWhereClause supplies one placeholder per downloaded oid.
        String[] downloadedEventOids = getDownloadedEventOids();
        SQLiteDatabase db = bdb.getWritableDatabase();
        if (downloadedEventOids.length == 0) {
            if ( !(db instanceof SQLiteDatabase)) {
                db.delete("history", "1", null);
            } else {
                SQLiteInstrumentation.delete((SQLiteDatabase) db, "history", "1", null);
            }
        } else {
            String whereClause = getDeleteWhereClause(downloadedEventOids.length);
            if ( !(db instanceof SQLiteDatabase)) {
                db.delete("history", whereClause, downloadedEventOids);
            } else {
                SQLiteInstrumentation.delete((SQLiteDatabase) db, "history", whereClause, downloadedEventOids);
            }
        }
    }

    /**
     * Builds a NOT IN clause with one placeholder per argument. For size 3 the loop yields
     * event_oid not in (?,?,?, and after the closing parenthesis is appended, replacing ,) turns
     * it into event_oid not in (?,?,?). Size 0 or less returns an empty string, which is why
     * clearUnboundHistories handles the empty case itself.
     */
    String getDeleteWhereClause(int size) {
        StringBuilder b = new StringBuilder();
        if (size > 0) {
            b.append("event_oid not in (");
        }
        for (int i = 0; i < size; i++ ) {
            b.append("?,");
        }
        String result;
        if (size > 0) {
            b.append(")");
            result = b.toString().replace(",)", ")");
        } else {
            result = b.toString();
        }
        return result;
    }

    String[] getDownloadedEventOids() {
        Cursor c = null;
        try {
            // Matches both t and 1 in is_downloaded, covering either stored form of a true flag.
            c =
                new DatabaseQueryHelper().query(DBContext.DBContextType.APP, "events",
                                      new String[] {"oid"},
                                      "is_downloaded in (?, ?)",
                                      new String[] {"t", "1"},
                                      null, null, null);
            ArrayList<String> eventOids = new ArrayList<String>();
            // moveToFirst fails on an empty result, so no oids are read and an empty array is
            // returned.
            if (c.moveToFirst()) {
                do {
                    String oid = c.getString(c.getColumnIndex("oid"));
                    eventOids.add(oid);
                } while (c.moveToNext());
            }
            return eventOids.toArray(new String[eventOids.size()]);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Starts monitoring each beacon trigger that is eligible now and schedules an alarm to
     * reprogram at the earliest time one becomes eligible or expires. It only adds to
     * monitoredRegions; the callers in onStartCommand and the observer clear regions first.
     */
    private void programRegions() {

        if (event == null) {
            return;
        }

        if (isLowBattery){
            Log.w(TAG, "programRegions: skipping due to low battery conditions.");
            return;
        }

        // The app database holds the beacon_triggers rows; without it nothing is monitored and no
        // alarm is set.
        SQLiteDatabaseHolder readableDb = StorageManager.getInstance().getWritableDatabase();
        if (readableDb == null) {
            return;
        }

        Cursor c;
        // rowid is aliased to _id alongside all columns, the column shape Android cursor adapters
        // expect.
        String [] columns = new String[] { "rowid _id", "*" };
        //Instrumentation added by NewRelic: The below call to SQLiteDatabase.query was changed to SQLiteInstrumentation.query
        if ( !((Object) readableDb instanceof SQLiteDatabase)) {
            c = readableDb.query("beacon_triggers", columns, null, null, null, null, null);
        } else {
            c = SQLiteInstrumentation.query((SQLiteDatabase) (Object) readableDb , "beacon_triggers", columns, null, null, null, null, null);
        }
        if (c != null) {
            long currentTimeMillis = System.currentTimeMillis();
            // Tracks the earliest future boundary; Long.MAX_VALUE means no alarm is needed.
            long nextFireTime = Long.MAX_VALUE;
            // Foreground state is sampled once per call; while backgrounded, only triggers whose
            // notify_when is always are monitored, and the rest wait for a later reprogramming.
            boolean isBackground = !ApplicationDelegate.isForegrounded();
            while (c.moveToNext()) {
                String name = c.getString(c.getColumnIndex("name"));
                String when = c.getString(c.getColumnIndex("notify_when"));
                if (isBackground && !"always".equals(when)) {
                    Log.i(TAG, "skipping " + name + " while backgrounded");
                    continue;
                }
                String startTime = c.getString(c.getColumnIndex("start_at"));
                String endTime = c.getString(c.getColumnIndex("end_at"));
                // Window checks read the stored start and end strings in the event's own time
                // zone.
                if ( !SyncDateHelper.isTimeWithinWindow(currentTimeMillis, startTime, endTime, TimeZone.getTimeZone(event.getTimeZone()))) {
                    Log.i(TAG, "skipping " + name + ", starts " + startTime + ", ends " + endTime);
                    // A trigger outside its window contributes its start time only if that is
                    // still in the future; a trigger whose window has already passed adds nothing.
                    long fireAt = SyncDateHelper.getDate(startTime, TimeZone.getTimeZone(event.getTimeZone())).getTime();
                    if (fireAt > currentTimeMillis) {
                        nextFireTime = Math.min(nextFireTime, fireAt);
                    }
                    continue;
                }
                Date endAsDate = SyncDateHelper.getDate(endTime, TimeZone.getTimeZone(event.getTimeZone()));
                // An active trigger contributes its end time, so the alarm fires when it should
                // stop. Example: one active trigger ending in 2 hours and another starting in 5
                // hours give nextFireTime = now + 2 hours, and the restart at that moment
                // reprograms from the new current time.
                nextFireTime = Math.min(nextFireTime, endAsDate.getTime());
                String id = c.getString(c.getColumnIndex("oid"));
                String beaconIdUuid = c.getString(c.getColumnIndex("beacon_id_uuid"));
                Integer beaconIdMajor = c.getInt(c.getColumnIndex("beacon_id_major"));
                Integer beaconIdMinor = c.getInt(c.getColumnIndex("beacon_id_minor"));
                // The region identifier is the trigger oid, which is how onRegionProximityReached,
                // getProximityForRegion and the debug helpers find the row again.
                Region region = new Region(id, beaconIdUuid, beaconIdMajor, beaconIdMinor);
                // Regions with a notified history row are never reprogrammed, even in debug mode,
                // but their end time has already been counted toward the alarm.
                if (regionHasTriggered(region)) {
                    Log.i(TAG, "skipping " + name + " because it has been triggered. ");
                    continue;
                }
                Log.i(TAG, "start monitoring " + name +
                        " from " + startTime + " to " + endTime + ": " + region);
                try {
                    beaconManager.startMonitoring(region);
                    // Added only after startMonitoring succeeds, so clearRegions stops just the
                    // regions actually started.
                    monitoredRegions.add(region);
                } catch (RemoteException e) {
                    Log.e(TAG, "error programming " + name + ": " + region + ": " + e.getMessage());
                }
            }
            c.close();
            if (nextFireTime < Long.MAX_VALUE) {
                Log.i(TAG, "scheduling reprogramming for "
                        + DateFormat.getDateTimeInstance().format(nextFireTime));
                AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                Intent intent = new Intent(this, BeaconMonitoringService.class);
                intent.putExtra("reason", "scheduled");
                // Request code 0 with an intent that matches on every call yields the same
                // PendingIntent, so each set replaces the previously scheduled alarm rather than
                // adding another; RTC_WAKEUP fires it even while the device sleeps.
                PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, 0);
                alarmManager.set(AlarmManager.RTC_WAKEUP, nextFireTime, pendingIntent);
            }
        }
    }

    /**
     * Looks up the trigger row by region identifier, logs the analytics event, posts the
     * notification chosen by the URL, records the region as notified and stops monitoring it.
     * Returns true once that has run, and false when the database is missing, no row matches or a
     * SQLException is thrown; the ranging listener removes the region only on true.
     */
    boolean onRegionProximityReached(Region region) {
        Log.i(TAG, "onRegionProximityReached: " + region);

        Cursor c = null;
        try {
            SQLiteDatabaseHolder readableDb = StorageManager.getInstance().getWritableDatabase();
            if (readableDb == null) {
                return false;
            }
            String [] columns = new String[] { "rowid _id", "*" };
            String [] whereArgs = new String[] { region.getIdentifier() };
            //Instrumentation added by NewRelic: The below call to SQLiteDatabase.query was changed to SQLiteInstrumentation.query
            if ( !((Object) readableDb instanceof SQLiteDatabase)) {
                c = readableDb.query("beacon_triggers", columns, "oid=?", whereArgs, null, null, null);
            } else {
                c = SQLiteInstrumentation.query((SQLiteDatabase) (Object) readableDb , "beacon_triggers",
                        columns, "oid=?", whereArgs, null, null, null);
            }
            if (c == null) {
                return false;
            }
            if (c.getCount() == 0) {
                Log.e(TAG, "no region " + region.getIdentifier() + " in beacon_triggers");
                return false;
            }
            c.moveToNext();
            int pk = c.getInt(c.getColumnIndex("pk"));
            // pk is the trigger's integer key and becomes the notification id, so repeated
            // notifications for one trigger replace each other rather than stacking.
            Uri uri = Uri.parse(c.getString(c.getColumnIndex("url")));
            logBeaconEvent(c, uri);
            if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
                notifyWeb(uri, pk);
            } else if ("nx".equals(uri.getScheme()) && "detail".equals(uri.getAuthority())) {
                notifyDetail(uri, pk);
            } else if ("nx".equals(uri.getScheme()) && "beaconNotification".equals(uri.getAuthority())) {
                notifyMessage(uri, pk);
            }
            // Writing notified is what makes regionHasTriggered skip this region on later entries
            // and reprogramming.
            markRegion(region, "notified");
            try {
                beaconManager.stopMonitoring(region);
            } catch (RemoteException e) {
                Log.e(TAG, "failed to stop monitoring region=" + region);
            }
            return true;
        } catch (android.database.SQLException e) {
            Log.e(TAG, "error handling " + region + ": " + e.getMessage());
            return false;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Writes a history row for the region under the current event, stamping the column named by
     * action (entered, exited or notified) with the current time. An insert ignored on conflict
     * returns -1, and the fallback update then writes the same values to every row for that
     * region. Requires event to be non-null because its oid is stored, and ends with
     * BeaconHistoryTable.notifyChanged so watchers of the history see the change.
     */
    void markRegion(Region region, String action) {
        ContentValues cv = new ContentValues();
        cv.put("region", region.getIdentifier());
        cv.put("event_oid", event.getOid());
        cv.put(action, System.currentTimeMillis());
        long id;
        SQLiteDatabase db = bdb.getWritableDatabase();
        if ( !(db instanceof SQLiteDatabase)) {
            id = db.insertWithOnConflict("history", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
        } else {
            id = SQLiteInstrumentation.insertWithOnConflict((SQLiteDatabase) db, "history", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
        }
        if (id == -1) {
            String[] whereArgs = new String[] { region.getIdentifier() };
            SQLiteDatabase db2 = bdb.getWritableDatabase();
            if ( !(db2 instanceof SQLiteDatabase)) {
                db2.update("history",cv, "region=?", whereArgs);
            } else {
                SQLiteInstrumentation.update((SQLiteDatabase) db2, "history",cv, "region=?", whereArgs);
            }
        }
        BeaconHistoryTable.notifyChanged(this);
    }



    /**
     * Derives the trigger type from the URL and forwards the trigger oid to the analytics
     * overload; with no event nothing is logged.
     */
    void logBeaconEvent(Cursor cursor, Uri url) {
        if(event != null) {
            String oid = cursor.getString(cursor.getColumnIndex("oid"));
            BeaconTrigger.Type type = BeaconTrigger.Type.typeForUri(url);
            logBeaconEvent(oid, type.getValue(), event);
        }
    }

    void logBeaconEvent(final String oid, final String type, final Event event) {
        TrackedParameterMap trackedParameterMap = new TrackedParameterMap();
        trackedParameterMap.put(TrackedParameterType.TYPE, type);
        trackedParameterMap.put(TrackedParameterType.ENTITY_RECORD_OID, oid);
        AnalyticsEngine.sendIntent(6, TrackedActionType.EVENT_BEACON_TRIGGERED, trackedParameterMap,event);
    }

    /**
     * Posts a notification whose text is the whole URL in bold; tapping it starts an ACTION_VIEW
     * activity for that URL and auto-cancels the notification.
     */
    void notifyWeb(Uri uri, int pk) {
        String message = "Tap for more info.";

        NotificationCompat.Builder notificationBuilder = NotificationHelper.buildNotification(event, this);
        SpannableString urlAsUri = new SpannableString(uri.toString());
        notificationBuilder.setSmallIcon(R.drawable.beacon_notification);
        urlAsUri.setSpan(new StyleSpan(Typeface.BOLD), 0 , uri.toString().length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        notificationBuilder.setContentText(urlAsUri);
        notificationBuilder.setTicker(message);
        notificationBuilder.setSubText(message);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setContentIntent(PendingIntent.getActivity(this, 0,
                new Intent(Intent.ACTION_VIEW).setData(uri), 0));
        NotificationManager notifications = (NotificationManager) getSystemService(
                BeaconMonitoringService.NOTIFICATION_SERVICE);
        // Tag plus trigger pk identify the notification; the debug notifications use a different
        // tag so an equal pk cannot collide with them.
        notifications.notify("com.pelnenix.beacon.notification", pk, notificationBuilder.build());
    }

    /**
     * Resolves the entity named by the tableName and oid query parameters and shows its name in
     * bold; organizations read organization_name and other tables read name. If the entity is
     * missing, only an error is logged.
     */
    void notifyDetail(Uri uri, int pk) {
        String tableName = uri.getQueryParameter("tableName");
        String oid = uri.getQueryParameter("oid");
        Class<? extends SyncObject> table = EntityMetadata.modelClassForTableName(tableName);
        SyncObject object = SyncObject.findFirstByOid(table, oid);
        if (object == null) {
            Log.e(TAG, "cannot find " + tableName + ":" + oid);
        } else {
            String name = object.getAsString("organizations".equals(tableName) ? "organization_name" : "name");
            Uri intentUri = null;
            if(event != null) {
               // The tap target is a global navigation URI built from the detail URI and the event
               // oid; with no event, intentUri stays null and the tap intent carries no data.
               intentUri = GlobalNavigationReceiver.generateGlobalNavigationUri(uri, event.getOid());
            }
            String message;
            if ("organizations".equals(tableName)) {
                message = "Check us out!";//todo string resource
            } else if ("activities".equals(tableName)) {
                message = getString(R.string.beacon_here_visit_page);
            } else {
                message = getString(R.string.beacon_tap_to_view_page);
            }
            PendingIntent pendingIntent;
            NotificationCompat.Builder builder = NotificationHelper.buildNotification(event, this);
            builder.setSmallIcon(R.drawable.beacon_notification);
            builder.setTicker(message);
            builder.setSubText(message);
            SpannableString nameSpannable = new SpannableString(name);
            nameSpannable.setSpan(
                    new StyleSpan(Typeface.BOLD),
                    0,
                    name.length(),
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

            builder.setContentText(nameSpannable);
            builder.setAutoCancel(true);
            // The tap is delivered as a broadcast rather than an activity start, carrying the
            // navigation URI as data.
            pendingIntent = PendingIntent.getBroadcast(this, 0,
                    new Intent(Intent.ACTION_VIEW).setData(intentUri), 0);


            builder.setContentIntent(pendingIntent);

            NotificationManager notifications = (NotificationManager) getSystemService(
                    BeaconMonitoringService.NOTIFICATION_SERVICE);
            notifications.notify(
                    "com.pelnenix.beacon.notification", pk, builder.build());
        }
    }

    /**
     * Shows the message query parameter as ticker, text and expanded text. The content intent
     * wraps an empty Intent with no target, and auto-cancel removes the notification when tapped.
     */
    void notifyMessage(Uri uri, int pk) {
        //Notify Default
        NotificationCompat.Builder builder = NotificationHelper.buildNotification(event, this);
        builder.setSmallIcon(R.drawable.beacon_notification);
        builder.setTicker(uri.getQueryParameter("message"));
        builder.setContentText(uri.getQueryParameter("message"));
        NotificationHelper.buildBigNotification(event, builder, uri.getQueryParameter("message"), null);

        builder.setAutoCancel(true);

        Intent intent = new Intent();
        builder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, intent, 0));

        NotificationManager notifications = (NotificationManager) getSystemService(
                BeaconMonitoringService.NOTIFICATION_SERVICE);
        notifications.notify("com.pelnenix.beacon.notification", pk, builder.build());
    }

    /**
     * Debug-only: on region entry, posts the trigger's name, beacon identifiers, window and
     * proximity. It uses its own tag so dismissDebugRegion can cancel it by tag and pk on exit
     * without touching trigger notifications.
     */
    private void notifyDebugRegionEntered(Region region) {
        Cursor c = null;
        try {
            SQLiteDatabaseHolder readableDb = StorageManager.getInstance().getWritableDatabase();
            if (readableDb == null) {
                return;
            }
            String [] columns = new String[] { "rowid _id", "*" };
            String [] whereArgs = new String[] { region.getIdentifier() };
            //Instrumentation added by NewRelic: The below call to SQLiteDatabase.query was changed to SQLiteInstrumentation.query
            if ( !((Object) readableDb instanceof SQLiteDatabase)) {
                c = readableDb.query("beacon_triggers", columns, "oid=?", whereArgs, null, null, null);
            } else {
                c = SQLiteInstrumentation.query((SQLiteDatabase) (Object) readableDb , "beacon_triggers",
                        columns, "oid=?", whereArgs, null, null, null);
            }
            if (c != null && c.moveToFirst()) {
                NotificationCompat.Builder builder= NotificationHelper.buildNotification(event,this);
                builder.setSmallIcon(R.drawable.beacon_notification);
                String name = c.getString(c.getColumnIndex("name"));
                String proximity = c.getString(c.getColumnIndex("proximity"));
                int pk = c.getInt(c.getColumnIndex("pk"));
                builder.setContentTitle("Entered region " + name);
                builder.setContentText(
                        region.getProximityUUID() + ":" + region.getMajor() + ":" + region.getMinor());
                String start_at = c.getString(c.getColumnIndex("start_at"));
                String end_at = c.getString(c.getColumnIndex("end_at"));

                builder.setStyle(new NotificationCompat.BigTextStyle()
                        .bigText("Region: " + region.getIdentifier() + "\n"
                                + "UUID: " + region.getProximityUUID() + "\n"
                                + "Major: " + region.getMajor() + "\n"
                                + "Minor: " + region.getMinor() + "\n"
                                + "Start: " + start_at + "\n"
                                + "End: " + end_at + "\n"
                                + "Proximity: " + proximity));
                NotificationManager notifications = (NotificationManager) getSystemService(
                        BeaconMonitoringService.NOTIFICATION_SERVICE);
                notifications.notify("com.pelnenix.beacon.region.notification",
                        pk, builder.build());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Reads only the trigger's pk to cancel the debug notification posted on entry; nothing
     * happens if the row is gone.
     */
    private void dismissDebugRegion(Region region) {
        Cursor c = null;
        try {
            SQLiteDatabaseHolder readableDb = StorageManager.getInstance().getWritableDatabase();
            if (readableDb == null) {
                return;
            }
            String [] columns = new String[] { "*" };
            String [] whereArgs = new String[] { region.getIdentifier() };
            //Instrumentation added by NewRelic: The below call to SQLiteDatabase.query was changed to SQLiteInstrumentation.query
            if ( !((Object) readableDb instanceof SQLiteDatabase)) {
                c = readableDb.query("beacon_triggers", columns, "oid=?", whereArgs, null, null, null);
            } else {
                c = SQLiteInstrumentation.query((SQLiteDatabase) (Object) readableDb , "beacon_triggers",
                        columns, "oid=?", whereArgs, null, null, null);
            }
            if (c != null && c.moveToFirst()) {
                int pk = c.getInt(c.getColumnIndex("pk"));
                NotificationManager notifications = (NotificationManager) getSystemService(
                        BeaconMonitoringService.NOTIFICATION_SERVICE);
                notifications.cancel("com.pelnenix.beacon.region.notification", pk);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * True only when the API level is at least 18, the device has Bluetooth LE, the event exists
     * with the beacon triggers feature on, and the current time falls within the event window
     * under the one-day (86,400,000 ms) allowance passed to isTimeWithinEventWindow. When the
     * event is outside that window, its dates are logged at verbose level to explain the refusal.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static boolean enabledForEvent(Context context, Event event) {

        // Config Checks.
        boolean isEventWithinEventWindow = event != null && event.isTimeWithinEventWindow(System.currentTimeMillis(),
                TimeUnit.DAYS.toMillis(1));
        if (event != null && !isEventWithinEventWindow) {
            CCLogger.verbose(TAG, "enabledForEvent: ", String.format("event start_date=%s long=%s end_date=%s long=%s currentTime=%s",
                    event.getStartDateUtc(), event.getStartDateUtc().getTime(),
                    event.getEndDateUtc(), event.getEndDateUtc().getTime(),
                    System.currentTimeMillis()));
        }

        return !(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2
               || !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
               || event == null
               || !event.featureEnabled(Event.Feature.BEACON_TRIGGERS)
               || ! isEventWithinEventWindow);
    }

    /*
        Ranges entered regions in alternating scan and wait periods until each
        region's trigger proximity is reached or the region is removed.
   */
    class ProximityMonitor {

        // Scan and wait lengths for foreground and background ranging.
        private final long SCAN_DURATION = TimeUnit.SECONDS.toMillis(9);
        private final long WAIT_PERIOD = TimeUnit.SECONDS.toMillis(9);
        private final long SCAN_DURATION_BACKGROUND = TimeUnit.SECONDS.toMillis(4);
        /**
         * Foreground cycles scan for 9 s then wait 9 s (18 s per cycle); background cycles scan
         * for 4 s then wait 26 s (30 s per cycle), so ranging runs about 13% of the time in the
         * background against 50% in the foreground.
         */
        private final long WAIT_PERIOD_BACKGROUND = TimeUnit.SECONDS.toMillis(26);

        /**
         * Regions entered but not yet close enough; each scan ranges every region in this list.
         */
        private final List<Region> activeRegions = new ArrayList<Region>();
        /**
         * Trigger proximity per region identifier, loaded in addRegion; a region with no entry
         * here is dropped at its first ranging result.
         */
        private final Map<String, Utils.Proximity> proximityFilters = new HashMap<String, Utils.Proximity>();
        private BeaconManager.RangingListener listener;
        private Handler handler = new Handler();
        /**
         * True when no scan or wait callback is pending; start() begins a cycle only from this
         * state, and rangeForDuration sets it back when the list empties.
         */
        boolean isPaused = true;

        /**
         * A single listener instance serves every region; it is created lazily and reused by each
         * startRanging call.
         */
        protected BeaconManager.RangingListener getListener() {
            if (listener == null) {
                listener = new BeaconManager.RangingListener() {
                    @Override
                    public void onBeaconsDiscovered(Region region, List<Beacon> beacons) {
                        if (beacons ==  null || region == null) {
                            return;
                        }

                        Log.i(TAG, String.format("onBeaconsDiscovered: encountered %s beacons while ranging for %s beacons.", beacons.size(), activeRegions.size()));
                        Utils.Proximity myRegionTriggerLevel = proximityFilters.get(region.getIdentifier());

                        if (myRegionTriggerLevel == null) {
                            removeRegion(region);
                            return;
                        }

                        for ( Beacon beacon : beacons){
                            Utils.Proximity proximity = Utils.computeProximity(beacon);
                            CCLogger.verbose(TAG, "onBeaconsDiscovered: ", "beacon=" + beacon + " proximity=" + proximity);

                            // An UNKNOWN reading ends processing of the whole batch, so beacons
                            // later in the list are not checked until the next ranging result.
                            if (Utils.Proximity.UNKNOWN.equals(proximity)){
                                return;
                            }

                            if (proximityInsideRange(myRegionTriggerLevel, proximity)){
                                // The region stays in the cycle if onRegionProximityReached fails,
                                // so it is retried on a later result; on success it is removed and
                                // ranging for it stops.
                                if (onRegionProximityReached(region)) {
                                    removeRegion(region);
                                }
                                return;
                            }
                        }

                    }
                };
            }
            return listener;
        }

        /**
         * Used on region entry with the beacons reported at that moment. An UNKNOWN beacon ranks 0
         * while the trigger here ranks at least FAR (1), so that beacon simply fails and the loop
         * moves on. Throws when the stored trigger proximity is unrecognised or cannot be read.
         */
        public boolean proximityInsideRange(Region myRegionTriggerLevel, List<Beacon> beacons) throws BeaconMonitorException{

            Utils.Proximity triggerProximity = getProximityForRegion(myRegionTriggerLevel);
            if (triggerProximity == Utils.Proximity.UNKNOWN){
                throw new BeaconMonitorException("region format undefined. region=" + myRegionTriggerLevel);
            }

            for (Beacon beacon : beacons) {
                Utils.Proximity beaconProximity = Utils.computeProximity(beacon);
                if (proximityInsideRange(triggerProximity, beaconProximity)) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Reads the trigger proximity stored for the region's beacon trigger.
         */
        Utils.Proximity getProximityForRegion(Region myRegionTriggerLevel) throws BeaconMonitorException{

            // Stays UNKNOWN when the stored text is not a recognised value; that case returns
            // normally rather than throwing.
            Utils.Proximity triggerProximity = Utils.Proximity.UNKNOWN;

            SQLiteDatabaseHolder readableDb = StorageManager.getInstance().getWritableDatabase();
                // A closed or missing database is reported as a failure rather than as an UNKNOWN
                // result.
                if (readableDb == null || !readableDb.isOpen()){
                    throw new BeaconMonitorException("db null generating proximity for region");
                }


            //Instrumentation added by NewRelic: The below call to SQLiteDatabase.query was changed to SQLiteInstrumentation.query
            Cursor c = null;
            try {
                String [] columns = new String[] {"proximity"};
                String [] whereArgs = new String[] { myRegionTriggerLevel.getIdentifier() };
                if ( !((Object) readableDb instanceof SQLiteDatabase)) {
                    c = readableDb.query("beacon_triggers", columns, "oid = ?", whereArgs, null, null,
                    null, null);
                } else {
                    c = SQLiteInstrumentation.query((SQLiteDatabase) (Object) readableDb , "beacon_triggers",
                            columns, "oid = ?", whereArgs, null, null,
                            null, null);
                }
                if (c==null || c.getCount() == 0){
                    throw new BeaconMonitorException("trigger unknown for region=" + myRegionTriggerLevel);
                }

                c.moveToFirst();
                String proximityLevelRaw = c.getString(c.getColumnIndex("proximity"));
                triggerProximity = rawProximityToBeaconProximity(proximityLevelRaw);
            } catch (IllegalArgumentException ex){
                Log.e(TAG, "getProximityForRegion: failed to turn db entry into Proximity.", ex);
                throw new BeaconMonitorException("failed to bind trigger to proximity", ex);
            } finally {
                if (c != null){
                    c.close();
                }
            }

            return triggerProximity;
        }

        /**
         * Compares ranks from valueForProximity; a beacon passes when it is at least as close as
         * the trigger. Example: a NEAR trigger (2) accepts IMMEDIATE (3) and NEAR (2) but rejects
         * FAR (1), and an UNKNOWN beacon (0) passes only an UNKNOWN trigger.
         */
        boolean proximityInsideRange(Utils.Proximity trigger, Utils.Proximity beaconProximity) {
            final int valTrigger = valueForProximity(trigger);
            final int valBeacon = valueForProximity(beaconProximity);

            // Example.  Beacon must be no farther away than the trigger (in this case, FAR)
            // Proximity   value
            //    IMM     3
            //    NEAR    2
            //    FAR     1
            return valTrigger <= valBeacon;
        }

        /**
         * Ranks closeness with higher meaning closer; UNKNOWN and any other value rank 0.
         */
        private int valueForProximity(Utils.Proximity p){
            switch (p){
                case FAR:
                    return 1;
                case NEAR:
                    return 2;
                case IMMEDIATE:
                    return 3;
                case UNKNOWN:
                default:
                    return 0;
            }
        }

        /**
         * Maps stored trigger words one step closer than their names suggest: near becomes
         * IMMEDIATE, moderate becomes NEAR and far becomes FAR; null or any other text gives
         * UNKNOWN.
         */
        Utils.Proximity rawProximityToBeaconProximity(String raw){
            Utils.Proximity triggerProximity = Utils.Proximity.UNKNOWN;
            if (raw != null) {
                if ( "near".equals(raw) ) {
                    triggerProximity = Utils.Proximity.IMMEDIATE;
                } else if ( "moderate".equals(raw) ) {
                    triggerProximity = Utils.Proximity.NEAR;
                } else if ( "far".equals(raw) ) {
                    triggerProximity = Utils.Proximity.FAR;
                }
            }
            return triggerProximity;
        }


        private void startRanging(final Region region){
            // Setting the listener on every call changes nothing after the first, because
            // getListener returns the same instance once it exists.
            beaconManager.setRangingListener(getListener());
            try {
                beaconManager.startRanging(region);
            } catch (RemoteException e) {
                Log.e(TAG, "startRanging: encountered exception while attempting to range", e);
            }
        }

        private void stopRanging(Region region) {
            // A null region is skipped; a RemoteException is logged and not rethrown.
            if (region != null ) {
                try {
                    beaconManager.stopRanging(region);
                } catch (RemoteException e) {
                    Log.e(TAG, "stopRanging: encountered exception while attempting to range", e);
                }
            }
        }

        /**
         * The region is added even when its proximity cannot be loaded; without a filter entry,
         * the listener removes it at its first ranging result. Returns this so onEnteredRegion can
         * chain start().
         */
        public ProximityMonitor addRegion(Region r){

            // No throw actions from addRegion.
            activeRegions.add(r);
            try {
                proximityFilters.put(r.getIdentifier(), getProximityForRegion(r));
            } catch (BeaconMonitorException e) {
                Log.e(TAG, "failed to convert proximity to region. region=" + r );
            }

            return this; // allows for fast start in entered callback
        }

        /**
         * Also runs on exit for regions never added; the list and map removals then find nothing,
         * and only stopRanging runs.
         */
        public void removeRegion(Region r) {
            activeRegions.remove(r);
            proximityFilters.remove(r.getIdentifier());
            stopRanging(r);
        }

        /**
         * Removing all handler callbacks first breaks the scan and wait loop, so no pending pause
         * or restart runs on the emptied list; isPaused returns to true so a later start() can
         * begin a fresh cycle.
         */
        private void clear() {
            handler.removeCallbacksAndMessages(null);
            for (Region r : activeRegions) {
                stopRanging(r);
            }
            activeRegions.clear();
            proximityFilters.clear();
            isPaused = true;
        }

        /**
         * Only a paused monitor starts a cycle; a region added while a cycle runs is picked up at
         * the next rangeForDuration, because each scan iterates the current list.
         */
        private void start(){

            // allows us if more regions to start ranging on new region
            if (activeRegions.isEmpty()){
                return;
            }

            // start only from paused to rangingFor, stop from ranging for to paused.
            if (isPaused){
                isPaused = false;
                rangeForDuration();
            }
        }

        /**
         * Foreground state is read at the start of each scan, so a switch between foreground and
         * background takes effect from the next cycle.
         */
        private long getScanDuration(){
            if (ApplicationDelegate.isForegrounded()){
                return SCAN_DURATION;
            }

            return SCAN_DURATION_BACKGROUND;
        }

        private long getWaitPeriod() {
            if (ApplicationDelegate.isForegrounded()){
                return WAIT_PERIOD;
            }

            return WAIT_PERIOD_BACKGROUND;
        }

        /**
         * One half of the loop: starts ranging for all active regions and posts pauseRanging after
         * the scan duration. pauseRanging stops ranging and posts this method again after the wait
         * period. The loop ends when clear() sets isPaused and drops the callbacks, or when this
         * method finds the list empty.
         */
        private void rangeForDuration(){

            // short circuit for paused rangingFor no regions case, and finished rangingFor
            if (isPaused) {
                return;
            }
            if (activeRegions.isEmpty()) {
                isPaused = true;
                Log.v(TAG, "Ranging Paused.  No more regions to range.");
                return;
            }

            long scanDuration = getScanDuration();

            Log.i(TAG, String.format("Ranging Started.  scheduling stop after %s millis.  activeRegions=%s", scanDuration, activeRegions.size()));
            for (Region r : activeRegions) {
                startRanging(r);
            }

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pauseRanging();
                }
            }, scanDuration);
        }

        /**
         * Runs without checking isPaused; clear() keeps it from firing after teardown by removing
         * this callback while it is still pending.
         */
        private void pauseRanging() {
            long wait = getWaitPeriod();

            Log.i(TAG, String.format("Ranging Finished.  scheduling restart after %s millis.  activeRegions=%s", wait, activeRegions.size()));
            for (Region r : activeRegions) {
                stopRanging(r);
            }

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ProximityMonitor.this.rangeForDuration();
                }
            }, wait);
        }

    }

    /**
     * Checked exception for failures reading a trigger's proximity; thrown by
     * getProximityForRegion and proximityInsideRange, and caught and logged by onEnteredRegion and
     * addRegion.
     */
    class BeaconMonitorException extends Exception {
        public BeaconMonitorException(String s) {
            super (s);
        }

        public BeaconMonitorException(String s, Throwable t) {
            super(s,t);
        }
    }


}
