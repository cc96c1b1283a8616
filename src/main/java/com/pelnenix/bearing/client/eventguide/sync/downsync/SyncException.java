package com.pelnenix.bearing.client.eventguide.sync.downsync;

import com.pelnenix.bearing.client.global.service.HubError;

/**
 * A down-sync fetch that failed: either the server answered with an error or its answer could not
 * be turned into model objects.
 */
public class SyncException extends Exception {

    private static final long serialVersionUID = 1L;

    public SyncException(HubError hubError) {
        super(hubError == null ? null : "hub error " + hubError.getStatusCode() + ": " + hubError.getHubErrorMessage());
    }

    public SyncException(Exception cause) {
        super(cause);
    }
}
