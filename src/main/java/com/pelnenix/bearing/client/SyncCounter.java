/*
 * Starts and stops event synchronization by counting active activities that implement
 * IActiveEventContext. Sync starts when an increment leaves the count positive while sync is off.
 * When a decrement drops the count to zero, a stop is scheduled five seconds later, so moving
 * between such activities keeps sync running. Any other activity stops sync at once. ensure
 * restarts sync if it is off while the count is positive.
 */
package com.pelnenix.bearing.client;

import android.app.Activity;
import android.os.Handler;

import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.map.MapInflateManager;
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient;
import com.pelnenix.util.CCLogger;

import java.util.concurrent.TimeUnit;

class SyncCounter {
    private static final String TAG = SyncCounter.class.getSimpleName();

    int syncableActivityCount = 0;

    /**
     * True while sync is running.
     */
    boolean syncIsEnabled;

    /**
     * Bound to the looper of the thread that constructs this counter, so delayed stops run on that
     * thread.
     */
    Handler handler = new Handler();

    private Runnable delayedStop;

    public void increment(Activity activity) {
        if (!(activity instanceof ActiveEventHelper.IActiveEventContext)) {
            if (syncIsEnabled) {
                // Leaves the count unchanged; the stop is immediate and also cancels any pending
                // delayed stop.
                this.stopSync();
            }
        } else {
            syncableActivityCount++;

            if (syncShouldRun()) {
                if (!syncIsEnabled) {
                    CCLogger.verbose(TAG, "increment: ", "will start sync");
                    SynchronizationClient.getInstance().startSync(0);
                    syncIsEnabled = true;
                } else {
                    // Sync is already running, rather just cancel the stopSync
                    // call, synchronously.
                    handler.removeCallbacks(delayedStop);
                }
            }
        }
    }

    public void ensure(Activity activity) {
        if (activity instanceof ActiveEventHelper.IActiveEventContext) {
            if (syncShouldRun() && !syncIsEnabled) {
                CCLogger.verbose(TAG, "ensure: ", "resume/start sync due to sync was stopped unintentionally.");
                SynchronizationClient.getInstance().startSync(0);
                syncIsEnabled = true;
            }
        }
    }

    public void decrement(Activity activity) {
        if (activity instanceof ActiveEventHelper.IActiveEventContext) {
            // For example, leaving activity A takes the count from 1 to 0 and posts the stop. If
            // activity B increments within five seconds, the count goes back to 1 and increment
            // removes the callback, so sync never pauses.
            syncableActivityCount--;

            if (!syncShouldRun() && syncIsEnabled) {
                CCLogger.verbose(TAG, "decrement: ", "will stop sync");
                delayedStop  = new Runnable() {
                    public void run() {
                        CCLogger.verbose(TAG, "run:", "stopping sync");
                        stopSync();
                    }
                };
                handler.postDelayed(delayedStop, TimeUnit.SECONDS.toMillis(5));
            }
        }
    }

    private void stopSync() {
        SynchronizationClient.getInstance().stopSync();
        syncIsEnabled = false;
        // Drops a pending delayed stop when the stop came from elsewhere, such as increment
        // meeting a non-event activity.
        handler.removeCallbacks(delayedStop);

        // Map inflation is halted together with sync.
        MapInflateManager.getInstance().stop();
    }

    public boolean syncShouldRun() {
        return syncableActivityCount > 0;
    }


}
