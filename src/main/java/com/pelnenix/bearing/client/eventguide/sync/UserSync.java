package com.pelnenix.bearing.client.eventguide.sync;

import android.os.Messenger;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncTaskHelper;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Refreshes the signed-in user's profile from the hub. The request blocks, so this runs on the
 * down-sync thread, never on the main thread.
 */
public class UserSync implements ISyncTask {

    private static final String TAG = UserSync.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SYNC;

    private final AtomicBoolean interrupt;

    public UserSync(AtomicBoolean interrupt) {
        this.interrupt = interrupt;
    }

    @Override
    public void sync() throws InterruptedException {
        sync(null);
    }

    /**
     * Without an authenticated user, or while another update of the user is running, nothing is
     * fetched. The done message is sent in every case except an interrupt.
     */
    @Override
    public void sync(Messenger replyTo) throws InterruptedException {
        checkInterrupt();

        User user = User.getInstance();
        if (!AuthenticationHelper.isAuthenticated()) {
            if (DEBUG) {
                CCLogger.verbose(TAG, "sync", "no authenticated user, skipping user sync");
            }
        } else if (user.isUpdating()) {
            if (DEBUG) {
                CCLogger.verbose(TAG, "sync", "user update already running, skipping user sync");
            }
        } else {
            user.updateSynchronously();
        }

        SyncTaskHelper.sendDoneMessage(this, replyTo);
    }

    @Override
    public void interrupt() {
        interrupt.set(true);
    }

    public void checkInterrupt() throws InterruptedException {
        if (interrupt.get()) {
            throw new InterruptedException();
        }
    }
}
