package com.pelnenix.bearing.client.eventguide.sync;

/**
 * A party that wants to hear when a down-sync round has moved on. It reports itself by sending a
 * message whose obj is the engine to the SyncHandler; from then on SynchronizationClient calls its
 * listener whenever the sync state changes.
 */
public class SynchronizationEngine {

    public interface SynchronizationListener {
        /**
         * @param bigSync true when a big sync (full database download) finished
         */
        void downSyncFinished(boolean bigSync);
    }

    private final SynchronizationListener listener;

    public SynchronizationEngine(SynchronizationListener listener) {
        this.listener = listener;
    }

    public SynchronizationListener getListener() {
        return listener;
    }
}
