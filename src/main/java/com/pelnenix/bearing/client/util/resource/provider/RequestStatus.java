package com.pelnenix.bearing.client.util.resource.provider;

/**
 * A change in a request's progress sent to the UI thread; status is "start" or "fail".
 */
public class RequestStatus {
    public LoadableRequest request;
    public String status;
}
