package com.pelnenix.bearing.client.eventguide.sync.downsync;

/**
 * Receives what a sync task wants to report while it runs: an ArrayList of the table names it
 * changed (content observers of those tables are notified) or an Integer sync state for the sync
 * indicator.
 */
public interface ISyncTaskCallback {

    void sendMessage(Object msg);
}
