/*
 * Turns the accounts host's callback url into a token. The payload is made first, for the selected
 * event with the callback url as its redirect, so every return carries it. A missing code, a JSON
 * error, a failed request or a reply without an access_token each give a failure with a token-less
 * payload. On success the token is only set on the payload; nothing is stored until the caller
 * calls persist on it.
 */
package com.pelnenix.bearing.client.account;

import android.net.Uri;
import android.os.AsyncTask;

import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exchanges the code of the accounts host's nx callback for a token at oauth/access_token. The
 * request blocks, so it runs in the background; the result comes to onPostExecute, which callers
 * override.
 */
public class ExchangeUrlStoryTask extends AsyncTask<Void, Void, ExchangeTokenResponse> {

    private static final String TAG = ExchangeUrlStoryTask.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_AUTHENTICATION;

    private final Uri callbackUri;

    public ExchangeUrlStoryTask(Uri callbackUri) {
        this.callbackUri = callbackUri;
    }

    @Override
    protected ExchangeTokenResponse doInBackground(Void... params) {
        AuthenticationPayload payload = new AuthenticationPayload(Event.getSelectedEventOid(),
                callbackUri != null ? callbackUri.toString() : null);

        // Android's getQueryParameter throws on an opaque uri such as "nx:auth?code=1", so such a
        // uri is treated as having no code.
        String code = (callbackUri != null && callbackUri.isHierarchical()) ? callbackUri.getQueryParameter("code") : null;
        if (StringUtility.isNullOrEmpty(code)) {
            CCLogger.warn(TAG, "doInBackground", String.format("no code in callback %s", callbackUri));
            return new ExchangeTokenResponse(false, payload);
        }

        JSONObject request = new JSONObject();
        try {
            request.put("grant_type", "authorization_code");
            request.put("code", code);
            request.put("client_id", CompassUriBuilder.getAppOid());
            request.put("redirect_uri", AuthenticationHelper.getRedirectUri());
        } catch (JSONException e) {
            CCLogger.error(TAG, "doInBackground", e.getLocalizedMessage(), e);
            return new ExchangeTokenResponse(false, payload);
        }

        String url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_OAUTH_TOKEN_FETCH_URL).toString();
        if (DEBUG) {
            CCLogger.log(TAG, "doInBackground", String.format("url = %s", url));
        }

        CompassHttpResult result = CompassHttpClient.getInstance().synchronousPost(url, request);
        // A null result, an error, or an empty body all count as a failed exchange.
        if (result == null || result.getError() != null || result.getResult() == null) {
            CCLogger.warn(TAG, "doInBackground", String.format("token exchange failed. error = %s",
                    result != null ? result.getError() : null));
            return new ExchangeTokenResponse(false, payload);
        }

        Object token = result.getResult().getObject();
        // The body must be a JSON object with a non-empty access_token. A JSON array, or an object
        // such as {"error": "invalid_grant"}, counts as no token.
        if (!(token instanceof JSONObject) || StringUtility.isNullOrEmpty(((JSONObject) token).optString("access_token", null))) {
            CCLogger.warn(TAG, "doInBackground", String.format("token exchange answered no token: %s", token));
            return new ExchangeTokenResponse(false, payload);
        }

        // Neither migratePreviousFavorites nor persist runs here, so whoever handles the response
        // decides whether the token is kept.
        payload.setTokenInfo((JSONObject) token);
        return new ExchangeTokenResponse(true, payload);
    }
}
