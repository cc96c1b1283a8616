package com.pelnenix.bearing.client.eventguide.sync.upsync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Background thread that sends the queued local changes (UpsyncCache) to the server: one
 * UpSyncHelper pass right after start, then one pass per poll interval, or as soon as the network
 * is back ("com.pelnenix.networkChanged" with a connection), until interrupted. A Thread cannot be
 * restarted, so SynchronizationClient builds a new one after each stop.
 */
public class UpSyncClientThread extends Thread {

    private static final String TAG = UpSyncClientThread.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SYNC;
    private static final long POLL_INTERVAL = 60000L;

    /**
     * One cache per process. Its queue is static and every new UpsyncCache re-reads the stored
     * queue into it, so building a second one would queue each stored item twice.
     */
    private static UpsyncCache upSyncCache;

    private final AtomicBoolean interrupt = new AtomicBoolean();
    private final AtomicBoolean syncing = new AtomicBoolean();
    private final Semaphore wake = new Semaphore(0);

    private final BroadcastReceiver networkChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (NetworkAvailabilityCheck.isNetworkAvailable()) {
                wake.release();
            }
        }
    };

    public UpSyncClientThread() {
        super("UpSyncThread");
    }

    public UpsyncCache getUpSyncCache() {
        synchronized (UpSyncClientThread.class) {
            if (upSyncCache == null) {
                upSyncCache = new UpsyncCache();
            }
            return upSyncCache;
        }
    }

    /**
     * True while a pass is sending items.
     */
    public boolean isSyncing() {
        return syncing.get();
    }

    @Override
    public void run() {
        UpSyncHelper helper = new UpSyncHelper(interrupt, getUpSyncCache());
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
        broadcasts.registerReceiver(networkChanged, new IntentFilter("com.pelnenix.networkChanged"));
        try {
            while (!interrupt.get()) {
                syncing.set(true);
                try {
                    helper.sync();
                } finally {
                    syncing.set(false);
                }
                wake.tryAcquire(POLL_INTERVAL, TimeUnit.MILLISECONDS);
                wake.drainPermits();
            }
        } catch (InterruptedException e) {
            if (DEBUG) {
                CCLogger.log(TAG, "run", "up-sync thread interrupted");
            }
        } finally {
            broadcasts.unregisterReceiver(networkChanged);
        }
    }

    /**
     * Stops the thread after the item being sent, if any.
     */
    @Override
    public void interrupt() {
        interrupt.set(true);
        super.interrupt();
    }
}
