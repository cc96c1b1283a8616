package com.zenlavo.pollingsdk.network;

/**
 * What the survey server answered: the HTTP status (0 when no answer arrived) and the body text.
 */
public class NetworkResponse {

    private final int responseCode;
    private final String body;

    public NetworkResponse(int responseCode, String body) {
        this.responseCode = responseCode;
        this.body = body;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getBody() {
        return body;
    }

    @Override
    public String toString() {
        return "NetworkResponse{" + responseCode + "}";
    }
}
