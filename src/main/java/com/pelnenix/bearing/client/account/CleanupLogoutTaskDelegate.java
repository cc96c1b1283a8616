package com.pelnenix.bearing.client.account;

/**
 * Told on the main thread when CleanupLogoutTask has finished the local logout cleanup.
 */
public interface CleanupLogoutTaskDelegate {
    void cleanupFinished();
}
