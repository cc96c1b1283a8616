package com.pelnenix.bearing.client.eventguide.sync;

import java.util.Observable;

/**
 * The sync state shown by the sync indicator: 0 idle, 1 automatic sync running, 2 big sync
 * downloading, 3 big sync unpacking, 4 big sync cleaning up, 5 sync failed. Observers are told
 * only when the state changes.
 */
public class SyncObservable extends Observable {

    private int syncState;
    private SynchronizationEngine data;

    public int getSyncState() {
        return syncState;
    }

    /**
     * The engine that last reported through the SyncHandler, or null when none did.
     */
    public SynchronizationEngine getData() {
        return data;
    }

    void setData(SynchronizationEngine data) {
        this.data = data;
    }

    /**
     * Stores the state and notifies the observers if it differs from the current one.
     */
    void setSyncState(int syncState) {
        if (this.syncState != syncState) {
            this.syncState = syncState;
            setChanged();
            notifyObservers();
        }
    }
}
