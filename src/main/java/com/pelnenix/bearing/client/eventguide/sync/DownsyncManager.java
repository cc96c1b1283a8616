/*
 * Runs one downsync round by posting eight sync tasks, keyed 0 to 7, to one background looper
 * thread that runs them one after another, and tracks them in pendingCount. Each task replies
 * through a Messenger to downsyncMgrHandler: code 0 marks a task done, and code 1 signals the
 * other tasks through the shared kill flag and stores a big-sync request. The manager sends itself
 * code 2 messages to switch reply handling on or off. When the count reaches zero the manager runs
 * a big sync, an attendee sort index update, or neither, then reports state 0 to syncHandler and
 * schedules the next round. Callers use setSyncHandler, then start, then sync, and end with stop.
 */
package com.pelnenix.bearing.client.eventguide.sync;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.attendees.SortIndexUpdateTask;
import com.pelnenix.bearing.client.eventguide.sync.downsync.AttendeeSync;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ContactSync;
import com.pelnenix.bearing.client.eventguide.sync.downsync.DatabaseSync;
import com.pelnenix.bearing.client.eventguide.sync.downsync.DownSyncHelper;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTaskCallback;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncTaskHelper;
import com.pelnenix.bearing.client.eventguide.sync.eventsync.EventSync;
import com.pelnenix.bearing.client.eventguide.sync.themesync.ThemeSync;
import com.pelnenix.bearing.client.eventguide.sync.usersync.UserAggregateSync;
import com.pelnenix.bearing.client.global.service.AsyncDatabaseLoading;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.Theme;
import com.pelnenix.bearing.client.notifications.NotificationSync;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.ObjectUtils;

/**
 * This class acts as a central point for initializing and starting the down-sync threads.
 */
public class DownsyncManager implements ISyncTaskCallback {

    private static final String TAG = DownsyncManager.class.getSimpleName();
    public static final boolean DEBUG = DebugConstants.DEBUG_SYNC;

    /**
     * Sync tasks keyed by the id that sendTask puts in message what; a what with no entry is
     * skipped by the background thread.
     */
    private SparseArray<ISyncTask> tasks;
    /**
     * Counts running tasks, plus one while a big sync or sort index update runs, so isSyncing and
     * sync() keep rounds from overlapping; sync() raises it by 8 and each code 0 or code 1 reply
     * lowers it by 1.
     */
    private final AtomicInteger pendingCount = new AtomicInteger();
    /**
     * Shared with every task; set by a code 1 reply so the remaining tasks can see it, and cleared
     * again by startBigSync.
     */
    private final AtomicBoolean killThread = new AtomicBoolean();
    /**
     * Data from a code 1 reply; if it is non-null when a round ends, a big sync runs instead of
     * the normal finish.
     */
    private Bundle bigSyncBundle;
    private SyncHandler syncHandler;
    private List<String> mllTables;
    /**
     * Cached so stop() can remove the same instance that finishSync posted.
     */
    private Runnable syncStartRunnable;

    /*
    The handler where we receive state messages to determine if we have handbacks from background threads.
     */
    private final Handler downsyncMgrHandler = new Handler(new Handler.Callback() {

        // Turned off by stop() and on again by sync() through code 2 messages, so replies arriving
        // after a stop neither change pendingCount nor start follow-up work.
        boolean shouldHandleMessage = true;

        @Override
        public boolean handleMessage(Message msg) {
            String extra = (String) msg.obj;
            switch (msg.what) {
                case 0:
                    if (shouldHandleMessage) {
                        if (DEBUG) {
                            CCLogger.verbose(TAG,
                                    "handleMessage: ",
                                    String.format("returned from calling sync on task %s.  count will be %s", extra,
                                            pendingCount.get() - 1));
                        }
                        // Only the reply that brings the count to zero ends the round; for
                        // example, after sync() sets 8, the eighth code 0 reply takes it to 0.
                        if (pendingCount.decrementAndGet() == 0) {

                            if (bigSyncBundle != null) {
                                // startBigSync adds its own pending count and later calls
                                // finishSync itself, so the round is not finished here.
                                startBigSync();
                                return false;
                            } else if (attendeeSortChanged()) {

                                // Counted as pending so that no new sync starts before the
                                // sort index update has finished.
                                pendingCount.incrementAndGet();

                                if (DEBUG) {
                                    CCLogger.verbose(TAG, "handleMessage: ", "queueing attendee sort index update task.");
                                }
                                // Runs on the shared thread pool; when it completes it drops the
                                // extra count and stores the current attendeeOrder as
                                // last_attendee_sort_method, so attendeeSortChanged is false next
                                // round, and then finishes the round.
                                SortIndexUpdateTask sortIndexUpdateTask = new SortIndexUpdateTask(Attendee.AttendeeSortOrder.get()) {
                                    @Override
                                    protected void onPostExecute(Void aVoid) {
                                        super.onPostExecute(aVoid);
                                        pendingCount.decrementAndGet();
                                        EventSetting.saveSettingValueForName(EventSetting.settingValueForName("attendeeOrder"),
                                                "last_attendee_sort_method");
                                        if (DEBUG) {
                                            CCLogger.verbose(TAG, "handleMessage: ", "attendee sort index update finished.");
                                        }
                                        finishSync();
                                    }
                                };
                                AsyncTaskInstrumentation.executeOnExecutor(
                                        sortIndexUpdateTask,
                                        AsyncTask.THREAD_POOL_EXECUTOR,
                                        new Void[0]);
                            } else {
                                // Normal end of a round with no big-sync request and no sort
                                // change.
                                finishSync();
                            }
                        }
                    } else {
                        return false;
                    }
                    break;
                // Code 1: a task asks for a big sync; the bundle is kept until case 0 sees the
                // count reach zero.
                case 1:
                    if (shouldHandleMessage) {
                        killThread.set(true);
                        bigSyncBundle = msg.getData();
                        // Counts the requesting task as done.
                        pendingCount.decrementAndGet();
                    } else {
                        return false;
                    }
                    break;
                case 2:
                    // Any text other than "false", in any case, turns handling on.
                    shouldHandleMessage = !extra.equalsIgnoreCase(Boolean.toString(false));
                    break;
            }
            return true;
        }
    });

    /**
     * Builds a code 2 message that switches reply handling; callers put it at the front of the
     * queue so it takes effect before replies already queued.
     */
    private Message getMesssageForHandleMessageState(boolean shouldHandle) {
        Message msg = Message.obtain();
        msg.what = 2;
        msg.obj = Boolean.toString(shouldHandle);
        return msg;
    }

    /**
     * Given to every task as replyTo, so task replies reach downsyncMgrHandler on the looper of
     * the thread that built this manager.
     */
    Messenger messenger = new Messenger(downsyncMgrHandler);
    /**
     * Created lazily and dropped in stop(), because a Thread cannot be started twice.
     */
    private SyncHandlerThread downsyncThread;

    public DownsyncManager(AtomicBoolean killThread) {
        // Only the current value is copied. The tasks below receive the manager's own flag, so a
        // code 1 reply stops them and startBigSync releases them again.
        this.killThread.getAndSet(killThread.get());
        killThread = this.killThread;
        tasks = new SparseArray<ISyncTask>();
        // Keys match the codes sync() sends, 0 to 7, and the background thread runs the tasks in
        // that queue order.
        tasks.put(0, new ThemeSync(killThread));
        tasks.put(1, new UserSync(killThread));
        tasks.put(2, new AttendeeSync(killThread));
        tasks.put(3, new ContactSync(null, killThread));
        tasks.put(4, new UserAggregateSync(killThread));
        // DatabaseSync is the one task here given this manager, so it can report downsynced tables
        // or state codes through sendMessage(Object).
        tasks.put(5, new DatabaseSync(this, killThread));
        tasks.put(6, new EventSync(killThread));
        tasks.put(7, new NotificationSync(null, killThread));
    }

    /**
     * True from sync() until the round and any big sync or sort update finish, or until stop()
     * resets the count.
     */
    public boolean isSyncing() {
        return pendingCount.get() > 0;
    }

    public void setSyncHandler(SyncHandler syncHandler) {
        this.syncHandler = syncHandler;
    }

    /**
     * Message sent from a sync task: either a list of downsynced tables or a state code.
     */
    @Override
    public void sendMessage(Object msg) {
        // Only an ArrayList of table names or an Integer state is handled; any other object is
        // ignored.
        if (msg instanceof ArrayList) {
            sendMessage((ArrayList) msg);
        } else if (msg instanceof Integer) {
            sendMessage((int) msg);
        }
    }

    protected SyncHandlerThread getDownSyncThread() {
        if (downsyncThread == null) {
            // Runs on its own looper thread, so tasks run one at a time in the order their
            // messages were queued.
            downsyncThread = new SyncHandlerThread("DownSyncThread") {
                @Override
                protected void handleMessage(Message msg) {
                    int what = msg.what;
                    Messenger replyTo = msg.replyTo;
                    // msg.what is the task key set in sendTask; an unknown key goes straight to
                    // the pending check.
                    ISyncTask task = tasks.get(what);
                    if (task != null) {
                        if (DEBUG) {
                            CCLogger.verbose(TAG,
                                    "handleMessage: ",
                                    String.format("handling message to start task %s (count now %s)", task.getClass().getSimpleName(),
                                            pendingCount.get()));
                        }
                        try {
                            // The task gets the manager's Messenger, so its replies go to
                            // downsyncMgrHandler and not to this thread.
                            task.sync(replyTo);
                        } catch (InterruptedException e) {
                            // Back on to the handler thread, be sure to message that we are completed.
                            SyncTaskHelper.sendDoneMessage(task, replyTo, 3);
                        } catch (IllegalStateException e) {
                            // Back on to the handler thread, be sure to message that we are completed.
                            SyncTaskHelper.sendDoneMessage(task, replyTo, 3);
                        }
                    }
                    // While tasks remain pending, state 1 is posted to syncHandler after each
                    // task.
                    if (pendingCount.get() > 0) {
                        sendMessage(1);
                    }
                }
            };
        }
        return downsyncThread;
    }

    /**
     * Must run once before sync(); returns this so start().sync() can be chained, and calling it
     * again on a live thread throws, as Thread.start does.
     */
    public DownsyncManager start() {
        getDownSyncThread().start();
        return this;
    }

    /**
     * The down-sync thread can be restarted any time it does not have any tasks to execute.
     */
    public void sync() {
        // A round starts only if the thread is running and nothing is pending; otherwise the call
        // only logs.
        if (!getDownSyncThread().isAlive()) {
            CCLogger.warn(TAG, "sync: ", "called to sync but thread is not alive.  was it started?");
        } else {
            if (!isSyncing()) {
                // Re-enables reply handling that stop() turned off, ahead of any queued reply.
                downsyncMgrHandler.sendMessageAtFrontOfQueue(getMesssageForHandleMessageState(true));
                // Queues all eight task keys, which raises pendingCount to 8.
                sendTask(0,
                        1,
                        2,
                        3,
                        4,
                        5,
                        6,
                        7);
            } else {
                CCLogger.warn(TAG, "sync: ", "already syncing. count=" + pendingCount.get());
            }
        }
    }

    /**
     * Ends a regular round and counts it as successful.
     */
    private void finishSync() {
        finishSync(false, true);
    }

    /**
     * A successful big sync increments the big-sync counter, any other success increments the
     * downsync counter, and a failure increments neither; state 0 goes to syncHandler in every
     * case.
     */
    private void finishSync(boolean isBigSync, boolean wasSuccessful) {
        if (isBigSync && wasSuccessful) {
            AnalyticsEngine.incrementBigSyncCount();
        } else if (wasSuccessful) {
            AnalyticsEngine.incrementDownSyncCount();
        }

        sendMessage(0);
        // Both branches post the one cached runnable, so stop() can cancel it; if work is still
        // pending when it runs, sync() only logs.
        if (isBigSync && wasSuccessful) {
            // Regularly downsync next immediately after completing a big sync successfully.
            downsyncMgrHandler.postAtFrontOfQueue(getSyncStartRunnable());
        } else {
            // Regularly downsync after 60 seconds it was not a big sync or it was unsuccessful.
            downsyncMgrHandler.postDelayed(getSyncStartRunnable(), 60000L);
        }
    }

    /**
     * Call to indicate that we are no longer actively syncing.
     */
    public void stop() {
        // Switched off first and at the front of the queue, so replies already on their way are
        // ignored until the next sync().
        downsyncMgrHandler.sendMessageAtFrontOfQueue(getMesssageForHandleMessageState(false));
        // A null object matches every message, so all queued code 0 replies are dropped.
        downsyncMgrHandler.removeMessages(0, null);
        // Cancels the scheduled next round.
        downsyncMgrHandler.removeCallbacks(syncStartRunnable);
        // Drops task messages not yet run; this call does not interrupt a task that is already
        // running.
        getDownSyncThread().getHandler().removeCallbacksAndMessages(null);
        // Resets the count so isSyncing is false and a later sync() can start at once.
        pendingCount.set(0);

        boolean freshQuit;
        // quitSafely exists from API 18 and lets messages that are already due finish, while quit
        // drops them.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            freshQuit = getDownSyncThread().quit();
        } else {
            freshQuit = getDownSyncThread().quitSafely();
        }
        if (!freshQuit) {
            CCLogger.warn(TAG, "stop: ", "thread asked to quit but returned false.  was it running?");
        }
        sendMessage(0);
        // Makes getDownSyncThread build a new thread for the next start().
        downsyncThread = null;
    }

    /**
     * Starts the big sync.
     */
    private void startBigSync() {

        if (DEBUG) {
            CCLogger.verbose(TAG, "startBigSync: ", "");
        }

        // Clears the flag that the code 1 reply set, so tasks in the next round are not stopped at
        // once.
        killThread.set(false);

        // Counts the big sync as pending so sync() does not start a round while it loads.
        pendingCount.incrementAndGet();

        String bigSyncUrl = bigSyncBundle.getString("big_sync_url");
        final long downsyncBasisDate = bigSyncBundle.getLong("lastDownSyncUTC");
        // Both values are read before the bundle is cleared, and clearing it stops the next round
        // end from starting another big sync.
        bigSyncBundle = null;



        // Loads the big-sync data from the given URL for the selected event; the result is handled
        // in onPostExecute below.
        AsyncDatabaseLoading asyncDbLoader = new AsyncDatabaseLoading(syncHandler, Event.getSelectedEventOid()) {

            @Override
            protected void onPostExecute(ObjectUtils.Null nothing) {
                super.onPostExecute(nothing);

                pendingCount.decrementAndGet();

                // if successful, we want to update the downsync time, notify the content
                // providers and kick off the next sync
                if (isSuccess()) {
                    // The saved downsync time is the basis date from the code 1 request, not the
                    // time the load finished.
                    DownSyncHelper.persistSyncEventSetting("lastDownSyncUTC", new Date(downsyncBasisDate));
                    notifyContentResolverForBigSync();
                    // isSuccess() is true in this branch, so this counts as a successful big sync
                    // and the next round starts immediately.
                    finishSync(true, isSuccess());

                // otherwise, finish it as a failed big sync after 100 milliseconds
                } else {
                    // Uses syncHandler, so one must have been set; the failed big sync finishes
                    // 100 ms later, and the next round then waits 60000 ms.
                    DownsyncManager.this.syncHandler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    finishSync(true, false);
                                                }
                                            },
                            TimeUnit.MILLISECONDS.toMillis(100));
                }


            }
        };

        asyncDbLoader.execute(bigSyncUrl);
    }

    /*
     * After a successful big sync, notify the content providers that they may continue with updating their cursor copies
     */
    private void notifyContentResolverForBigSync() {
        // Only the multi-level-lists URI is notified; nothing happens without a resolver or a
        // selected event.
        ContentResolver resolver = ApplicationDelegate.getContext().getContentResolver();
        if (resolver != null) {

            Event selectedEvent = Event.getSelectedEvent();
            if (selectedEvent != null) {
                resolver.notifyChange(EventContentProvider.buildEntityUri(
                        selectedEvent,
                        "multi-level-lists").
                        build(),
                        null);
            }
        }
    }

    /*
      * Instructs the down-sync thread to kick off tasks with these messages
      */
    protected void sendTask(int... tasks) {
        // Each message carries messenger as replyTo and raises pendingCount by one; getHandler
        // needs the thread to be started, so start() must have run.
        for (int task : tasks) {
            Message m = Message.obtain();
            m.what = task;
            m.replyTo = messenger;
            getDownSyncThread().getHandler().sendMessage(m);
            pendingCount.incrementAndGet();
        }
    }

    public Runnable getSyncStartRunnable() {
        // Created once and reused, so stop() can remove exactly the callback that finishSync
        // posted.
        if (syncStartRunnable == null) {
            syncStartRunnable = new Runnable() {
                @Override
                public void run() {
                    sync();
                }
            };
        }
        return syncStartRunnable;
    }

    /**
     * Notifies the content resolver about the tables that have been downsynced.
     *
     * @param arrTablesDownsynced names of the downsynced tables
     */
    public void sendMessage(ArrayList<?> arrTablesDownsynced) {
        notifyContentResolver(arrTablesDownsynced);
    }

    public void sendMessage(int state) {
        // State codes are dropped if no SyncHandler has been set.
        if (syncHandler != null) {
            Message msg = Message.obtain();
            msg.what = state;
            syncHandler.sendMessage(msg);
        }
    }

    /**
     * Returns true if the attendee sort index needs to be updated.
     *
     * @return {@code true} if the user updated the sort from last download, {@code false} otherwise.
     */
    private boolean attendeeSortChanged() {
        String lastSortMethod = EventSetting.settingValueForName("last_attendee_sort_method");
        String currentSortMethod = EventSetting.settingValueForName("attendeeOrder");
        // True when the two settings differ, with null treated as a value: both null gives false,
        // null against "a" gives true, and "a" against "a" gives false.
        return (lastSortMethod != null || currentSortMethod != null) && (lastSortMethod == null || !lastSortMethod.equals(currentSortMethod));
    }

    /**
     * Called from background thread to notify the ContentResolver that a particular uri should be reloaded.
     *
     * @param data table of synced objects
     */
    private void notifyContentResolver(ArrayList<?> data) {
        try {
            // Nothing is notified without a selected event, because every URI is built from it.
            Event selectedEvent = Event.getSelectedEvent();
            if (selectedEvent != null) {
                // The theme cache is refreshed even when no resolver is available.
                if (data.contains("themes")) {
                    Theme.refreshCachedThemeJson();
                }

                Context context = ApplicationDelegate.getContext();
                ContentResolver resolver = context.getContentResolver();

                if (resolver != null) {
                    // Each table name maps to one entity URI, and most segments use hyphens where
                    // the table uses underscores; for example, custom_list_items notifies
                    // custom-lists.
                    if (data.contains("custom_list_items")) {
                        resolver.notifyChange(EventContentProvider.buildEntityUri(
                                selectedEvent,
                                "custom-lists").build(),
                                null);
                    }

                    if (data.contains("maps")) {
                        resolver.notifyChange(EventContentProvider.buildEntityUri(
                                selectedEvent,
                                "maps").build(),
                                null);
                    }

                    if (data.contains("locations")) {
                        resolver.notifyChange(EventContentProvider.buildEntityUri(
                                selectedEvent,
                                "locations").build(),
                                null);
                    }

                    if (data.contains("activities")) {
                        resolver.notifyChange(EventContentProvider.buildEntityUri(
                                selectedEvent,
                                "activities").build(),
                                null);
                    }

                    if (data.contains("launch_items")) {
                        resolver.notifyChange(EventContentProvider.buildEntityUri(
                                selectedEvent,
                                "launch-items").build(),
                                null);
                    }

                    if (data.contains("banners")) {
                        resolver.notifyChange(EventContentProvider.buildEntityUri(
                                selectedEvent,
                                "banners").build(),
                                null);
                    }
                    if (data.contains("contacts")) {
                        resolver.notifyChange(EventContentProvider.buildEntityUri(
                                selectedEvent,
                                "contacts").build(),
                                null);
                    }

                    if (data.contains("maps")) {
                        resolver.notifyChange(EventContentProvider.buildEntityUri(
                                selectedEvent,
                                "maps").build(),
                                null);
                    }

                    // Surveys are announced by a local broadcast, not by a URI change.
                    if (data.contains("surveys")) {
                        final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
                        final Intent bcIntent = new Intent("com.pelnenix.eventSurveyUpdated");
                        localBroadcastManager.sendBroadcast(bcIntent);
                    }

                    if (data.contains("beacon_triggers")) {
                        resolver.notifyChange(EventContentProvider.buildEntityUri(
                                selectedEvent,
                                "beacon_triggers").build(),
                                null);
                    }

                    if (data.contains("group_restrictions")) {
                        resolver.notifyChange(EventContentProvider.buildEntityUri(
                                selectedEvent,
                                "group-restrictions").build(),
                                null);
                    }

                    if (data.contains("translations")) {
                        resolver.notifyChange(EventContentProvider.buildEntityUri(
                                selectedEvent,
                                "translations").build(),
                                null);
                    }

                    /*
                     * The multi-level list is dependent on multiple tables for a change of state.
                     */
                    if (changesAffectMultiLevelLists(data)) {
                        // Example: a list holding only "tags" notifies multi-level-lists and
                        // event-compass but no entity URI of its own.
                        resolver.notifyChange(EventContentProvider.buildEntityUri(
                                selectedEvent,
                                "multi-level-lists").build(),
                                null);
                        // The event-compass list is built with buildListUri, not buildEntityUri.
                        Uri uri = EventContentProvider.buildListUri(
                                selectedEvent,
                                "event-compass").
                                build();
                        resolver.notifyChange(uri, null);
                    }

                    /*
                     * The activity/tracks list is dependent on multiple tables for a change of state.
                     */
                    if (data.contains("activities") ||
                            data.contains("tracks") ||
                            data.contains("locations") ||
                            data.contains("schedule_items") ||
                            data.contains("group_restrictions") ||
                            data.contains("assets")) {
                        // Example: a list holding only "tracks" or "schedule_items" notifies
                        // activity-tracks and no entity URI.
                        resolver.notifyChange(
                                EventContentProvider.buildListUri(
                                        selectedEvent,
                                        "activity-tracks").
                                        build(),
                                null);
                    }
                }
            }
        } catch (RuntimeException e) {
            // A failing notification is logged instead of propagating into the sync task that
            // reported the tables.
            CCLogger.error(TAG, "notifyContentResolver", "Catching an exception that would normally crash the app.", e);
        }
    }

    /**
     * Determine if incoming data / dirty tables affect the multi-level lists.
     */
    private boolean changesAffectMultiLevelLists(ArrayList<?> data) {
        // The table list is built on first use and kept for later calls.
        if (mllTables == null) {
            mllTables = new ArrayList<String>();
            mllTables.add("organizations");
            mllTables.add("activities");
            mllTables.add("people");
            mllTables.add("tags");
            mllTables.add("maps");
            mllTables.add("group_restrictions");
        }

        boolean foundIt = false;
        // Stops at the first match, and an empty list gives false; for example, ["tags","themes"]
        // matches when the loop reaches "tags".
        for (String table : mllTables) {
            if (data.contains(table)) {
                foundIt = true;
                break;
            }
        }

        if (DEBUG) {
            CCLogger.log(TAG, "changesAffectMultiLevelLists: result=" + foundIt);
        }

        return foundIt;
    }
}
