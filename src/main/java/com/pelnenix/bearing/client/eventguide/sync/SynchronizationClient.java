/*
 * Owns the app-wide sync objects: one SyncHandler, a DownsyncManager and an UpSyncClientThread,
 * all reached through an eagerly created singleton. startSync starts downsync and then upsync;
 * stopSync stops both and then sends syncHandler a message whose obj is 0. The client also
 * observes the SyncHandler's observable, and on each update it calls the listener's
 * downSyncFinished(false) on the AsyncTask thread pool.
 */
package com.pelnenix.bearing.client.eventguide.sync;

import android.os.AsyncTask;
import android.os.Message;

import com.pelnenix.bearing.client.eventguide.sync.upsync.UpSyncClientThread;
import com.pelnenix.bearing.net.queue.QueuedShareItem;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public class SynchronizationClient implements Observer {


    private static final String TAG = SynchronizationClient.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SYNC;

    private static final SynchronizationClient instance = new SynchronizationClient();
    protected final SyncHandler syncHandler;
    private UpSyncClientThread _upSyncThread;
    private DownsyncManager downsyncManager;

    private SynchronizationClient() {
        super();

        this.syncHandler = new SyncHandler();
        this.syncHandler.getObservable().addObserver(this);
    }

    synchronized static public SynchronizationClient getInstance() {
        return instance;
    }

    public SyncHandler getSyncHandler() {
        return syncHandler;
    }

    /**
     * Wrapper method for SyncCache.enqueue() so that calls to the UpSyncClientThread are properly encapsulated here.
     */
    public void enqueueUpsyncItem(QueuedShareItem e) {
        // Creates the upsync thread if needed but does not start it, so the item waits in its
        // cache.
        this.getUpSyncThread().getUpSyncCache().enqueue(e);
    }

    DownsyncManager getDownsyncManager() {
        if (downsyncManager == null) {
            // The passed flag only supplies a starting value because the manager keeps its own
            // flag; the same manager is reused after stop(), and start() then builds a new thread.
            downsyncManager = new DownsyncManager(new AtomicBoolean());
        }
        return downsyncManager;
    }

    void startDownSyncThread(long pollInterval) {
        if (DEBUG) {
            CCLogger.log(TAG, "startDownSyncThread", "delay " + pollInterval);
        }
        // The handler is set before start so state messages and the big-sync loader have a target;
        // pollInterval is only logged.
        getDownsyncManager()
                .setSyncHandler(syncHandler);
        // Calling this twice without stopDownSyncThread in between would start the same live
        // thread again.
        getDownsyncManager()
                .start()
                .sync();
    }

    void stopDownSyncThread() {
        if (DEBUG) {
            CCLogger.log(TAG, "stopDownSyncThread", null);
        }
        getDownsyncManager().stop();
    }

    synchronized UpSyncClientThread getUpSyncThread() {
        if (this._upSyncThread == null) {
            this._upSyncThread = new UpSyncClientThread();
        }
        return this._upSyncThread;
    }

    public void startUpSyncThread(long pollInterval) {
        if (DEBUG) {
            CCLogger.log(TAG, "startUpSyncThread");
        }
        UpSyncClientThread t = getUpSyncThread();

        // A running upsync is left alone, and a live thread that is not syncing is not started
        // again either.
        if (t.isSyncing()) {
            if (DEBUG) {
                CCLogger.error(TAG,
                        "startUpSyncThread",
                        "!!!!! Already UP syncing in another thread -- leaving !!!!!");
            }
        } else {
            if (!t.isAlive()) {
                t.start();
            }
        }
    }

    void stopUpSyncThread() {
        if (DEBUG) {
            CCLogger.log("SyncClient:stopUpSyncThread");
        }
        if (_upSyncThread != null) {
            if (_upSyncThread.isAlive()) {
                _upSyncThread.interrupt();
            }
            // Dropped so the next getUpSyncThread builds a new thread, since a thread cannot be
            // started a second time.
            _upSyncThread = null;
        }
    }

    public synchronized void stopSync() {
        stopDownSyncThread();
        stopUpSyncThread();
        Message m = Message.obtain();
        // what stays 0 as Message.obtain returns it, and obj is set to the Integer 0.
        m.obj = 0;
        syncHandler.sendMessage(m);
    }

    public synchronized void startSync(long pollInterval) {
        startDownSyncThread(pollInterval);
        startUpSyncThread(pollInterval);
    }

    @Override
    public void update(Observable observable, Object data) {
        final SyncObservable sObservable = (SyncObservable) observable;
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Runs away from the thread delivering the update; a null engine or listener
                // raises NullPointerException, which is caught and logged only when debugging.
                try {
                    ((SynchronizationEngine) sObservable.getData()).getListener().downSyncFinished(false);
                } catch (NullPointerException e) {
                    if (DEBUG) {
                        CCLogger.error(TAG, "update:Observable", "Attempted to call method downSyncFinished on a null listener.", e);
                    }
                }
                return null;
            }
        };
        // Runs on the shared thread pool, so several updates may call the listener at the same
        // time.
        Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
        Void[] params = new Void[0];
        if (!(task instanceof AsyncTask)) {
            task.executeOnExecutor(executor, params);
        } else {
            AsyncTaskInstrumentation.executeOnExecutor((AsyncTask) task, executor, params);
        }
    }
}
