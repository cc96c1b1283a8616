/*
 * Registers or unregisters the signed-in user for one event by sending a request to the
 * user-downloads endpoint. The event oid is the only state, set when the object is built.
 * Registering POSTs a JSON body. Unregistering sends a DELETE with the same three fields in the
 * query string. Both are fire-and-forget and do nothing when no user is authenticated.
 */
package com.pelnenix.bearing.client.eventdirectory.event.manager;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data object for registering/unregistering a user with a given event.
 */
class EventRegistration
{
    private static final String TAG = EventRegistration.class.getSimpleName();

    private String _oid;
    
    EventRegistration(String oid)
    {
        _oid = oid;
    }
    
    /**
     * Builds the POST body from the event oid, the platform and the local access token. If a put
     * throws JSONException, the error is logged and the object is returned with whatever fields
     * were added before the failure.
     */
    JSONObject getPostData()
    {
        JSONObject postData = new JSONObject();
        try
        {
            postData.put("event_oid", _oid);
            postData.put("platform", "android");
            postData.put("access_token", AuthenticationHelper.getLocalAccessToken());
        }
        catch (JSONException e)
        {
            CCLogger.error(TAG, "getPostData", "failed to generate json.", e);
        }
        return postData;
    }
    
    public void register()
    {
        // When no user is authenticated the request is skipped without any notice to the caller.
        if (AuthenticationHelper.isAuthenticated())
        {
            CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_USER_DOWNLOADS);
            CompassHttpClient httpClient = CompassHttpClient.getInstance();
            // The cast on null selects the post overload that takes an HttpClientResultCallback,
            // so the response is never observed.
            httpClient.post(builder.toString(), this.getPostData(), (HttpClientResultCallback)null);
        }
    }
    
    public void unregister()
    {
        if (AuthenticationHelper.isAuthenticated())
        {
            CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_USER_DOWNLOADS);
            // A DELETE carries no body here, so the fields that getPostData puts in JSON go into
            // the query string instead.
            builder.appendAccessToken();
            builder.appendQueryParameter("platform", "android");
            builder.appendQueryParameter("event_oid", _oid);
            CompassHttpClient httpClient = CompassHttpClient.getInstance();
            httpClient.delete(builder.toString(), (HttpClientResultCallback)null);
        }
    }
}
