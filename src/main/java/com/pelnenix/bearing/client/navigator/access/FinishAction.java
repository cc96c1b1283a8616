package com.pelnenix.bearing.client.navigator.access;

import com.pelnenix.bearing.client.global.service.HubError;

/**
 * The access builders call exactly one of these once their registration request completes.
 */
public interface FinishAction {

    /**
     * Called when the required access was granted.
     *
     */
    public void finishedWithSuccess();

    /**
     * Called when the required access could not be granted.
     *
     */
    public void finishedWithFailure(HubError err);
}
