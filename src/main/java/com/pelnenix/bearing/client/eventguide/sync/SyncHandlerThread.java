/*
 * Wraps a HandlerThread so subclasses only implement handleMessage: each message posted through
 * getHandler runs on this thread's looper, one at a time in queue order.
 */
package com.pelnenix.bearing.client.eventguide.sync;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Generic ThreadWrapper for background downsync tasks.  Handles looper creation and handler initialization.
 */
public abstract class SyncHandlerThread extends HandlerThread {

    private final AtomicBoolean killThread;
    private final AtomicBoolean isSyncing;
    private Handler threadHandler;
    private long pollInterval;

    public SyncHandlerThread(String context) {
        super(context, 1);
        killThread = new AtomicBoolean();
        isSyncing = new AtomicBoolean();
        pollInterval = 60000L;
    }

    /**
     * Built once on this thread's looper; call it only after start(), since getLooper waits for
     * the looper and returns null before the thread starts.
     */
    public Handler getHandler() {
        if (threadHandler == null) {
            threadHandler = new Handler(getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    SyncHandlerThread.this.handleMessage(msg);
                }
            };
        }
        return threadHandler;
    }

    protected abstract void handleMessage(Message msg);

}
