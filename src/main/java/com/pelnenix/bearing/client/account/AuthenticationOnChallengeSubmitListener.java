package com.pelnenix.bearing.client.account;

/**
 * Implemented by the activity hosting the challenge fragments. A fragment hands it the answer the
 * user gave, with the HTTP method (a com.android.volley.Request.Method value) and the url to send
 * it to.
 */
public interface AuthenticationOnChallengeSubmitListener {
    void onSubmitChallengeAnswer(int httpMethod, String url, AuthChallengeAnswer answer);
}
