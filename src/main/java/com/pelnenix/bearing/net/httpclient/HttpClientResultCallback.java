/*
 * Receives notice when a request starts, and when it finishes either with a status, headers and
 * result, or with a HubError.
 */
package com.pelnenix.bearing.net.httpclient;

import com.pelnenix.bearing.client.global.service.HubError;

import org.apache.http.Header;

public interface HttpClientResultCallback {

    public void didStartRequest();

    public void didFinishRequest(int statusCode, Header[] headers, Object result);

    public void didFinishWithError(HubError statusCode);
}
