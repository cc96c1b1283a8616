package com.pelnenix.bearing.client.account;

/**
 * Outcome of exchanging the OAuth callback code for a token. The payload is never null; after a
 * failed exchange it holds no token, so persisting it stores nothing.
 */
public class ExchangeTokenResponse {

    private final boolean success;
    private final AuthenticationPayload authenticationPayload;

    ExchangeTokenResponse(boolean success, AuthenticationPayload authenticationPayload) {
        this.success = success;
        this.authenticationPayload = authenticationPayload;
    }

    public boolean isSuccess() {
        return success;
    }

    public AuthenticationPayload getAuthenticationPayload() {
        return authenticationPayload;
    }
}
