package com.pelnenix.bearing.client.eventguide.messaging;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

/**
 * An activity's binding to the MessagingService. The start, suspend and stop calls are passed to
 * the service once it is connected; before that they do nothing, so a caller that wants to start
 * messaging as soon as the service connects hands the start to setDoAfterConnect.
 */
public class MessagingServiceConnection implements ServiceConnection {

    private static final String TAG = MessagingServiceConnection.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_MESSAGING;

    private MessagingService service;
    private Runnable doAfterConnect;

    public boolean isConnected() {
        return service != null;
    }

    /**
     * Runs once, on the main thread, when the service connects. A later call replaces an action
     * that has not run yet.
     */
    public void setDoAfterConnect(Runnable doAfterConnect) {
        this.doAfterConnect = doAfterConnect;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        if (DEBUG) {
            CCLogger.log(TAG, "onServiceConnected", String.valueOf(name));
        }
        service = ((MessagingService.MessagingBinder) binder).getService();

        Runnable action = doAfterConnect;
        doAfterConnect = null;
        if (action != null) {
            action.run();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        if (DEBUG) {
            CCLogger.log(TAG, "onServiceDisconnected", String.valueOf(name));
        }
        service = null;
    }

    public void startPubnub() {
        if (service != null) {
            service.start();
        }
    }

    public void suspendPubnub() {
        if (service != null) {
            service.suspend();
        }
    }

    /**
     * Also drops a start still waiting for the connection.
     */
    public void stopPubnub() {
        doAfterConnect = null;
        if (service != null) {
            service.stop();
        }
    }
}
