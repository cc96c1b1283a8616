package com.pelnenix.bearing.client.eventguide.sync;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

/**
 * Turns sync state messages into the state of its SyncObservable. The state is the message's obj
 * when that is an Integer, otherwise its what code: DownsyncManager sends what 0/1, the big sync
 * (AsyncDatabaseLoading) sends what 2/3/4, what 0 on success and obj 5 on failure, and
 * SynchronizationClient.stopSync sends obj 0. Runs on the main thread, because the observers
 * update the UI.
 */
public class SyncHandler extends Handler {

    private static final String TAG = SyncHandler.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SYNC;

    private final SyncObservable observable = new SyncObservable();

    public SyncHandler() {
        super(Looper.getMainLooper());
    }

    public SyncObservable getObservable() {
        return observable;
    }

    @Override
    public void handleMessage(Message msg) {
        int state = msg.obj instanceof Integer ? (Integer) msg.obj : msg.what;

        if (DEBUG) {
            CCLogger.verbose(TAG, "handleMessage", "sync state " + observable.getSyncState() + " -> " + state);
        }

        if (msg.obj instanceof SynchronizationEngine) {
            observable.setData((SynchronizationEngine) msg.obj);
        }
        observable.setSyncState(state);
    }
}
