package com.pelnenix.bearing.client.eventguide.sync.downsync;

import android.os.Messenger;

/**
 * One unit of background sync work. DownsyncManager runs its tasks one at a time on the down-sync
 * thread and counts each queued task until the task replies through the Messenger it was given
 * (see SyncTaskHelper).
 */
public interface ISyncTask {

    /**
     * Runs the task without anyone waiting for its reply.
     */
    void sync() throws InterruptedException;

    /**
     * Runs the task and replies to replyTo when it is done: what 0 with the task name as obj, or
     * what 1 when the task asks for a big sync. A null replyTo gets no reply. A task that throws
     * InterruptedException sends no reply of its own; the caller sends it.
     */
    void sync(Messenger replyTo) throws InterruptedException;

    /**
     * Sets the task's interrupt flag. Tasks check it between steps, so a request already sent
     * still completes.
     */
    void interrupt();
}
