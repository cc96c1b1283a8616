package com.pelnenix.bearing.client.eventguide.sync.downsync;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

/**
 * Sends the reply that tells the waiting DownsyncManager that a task is finished.
 */
public final class SyncTaskHelper {

    private static final String TAG = SyncTaskHelper.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SYNC;

    private SyncTaskHelper() {
    }

    /**
     * Sends the done message with status 0 (finished normally).
     */
    public static void sendDoneMessage(ISyncTask task, Messenger replyTo) {
        sendDoneMessage(task, replyTo, 0);
    }

    /**
     * Sends what 0 with the task's class name as obj and the status in arg1 (0 normally, 3 when
     * the task was interrupted, or the HTTP status of a failed request). A null replyTo sends
     * nothing. Every task must send exactly one done message per sync(Messenger) call.
     */
    public static void sendDoneMessage(ISyncTask task, Messenger replyTo, int status) {
        if (replyTo == null) {
            return;
        }

        Message msg = Message.obtain();
        msg.what = 0;
        msg.obj = task == null ? null : task.getClass().getSimpleName();
        msg.arg1 = status;

        if (DEBUG) {
            CCLogger.verbose(TAG, "sendDoneMessage", String.format("task %s done with status %s", msg.obj, status));
        }

        try {
            replyTo.send(msg);
        } catch (RemoteException e) {
            CCLogger.error(TAG, "sendDoneMessage", "failed to send done message for task " + msg.obj, e);
        }
    }
}
