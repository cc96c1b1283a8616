package com.pelnenix.bearing.client.model;

import org.json.JSONObject;

/**
 * A record the app sends to the server.
 */
public interface IUpSyncable {

    /**
     * @return the JSON body to send, or null when the record sends no body of its own.
     */
    JSONObject getSyncable();

    /**
     * Called with the server's response once the record was sent.
     */
    void onSyncSuccess(Object response);
}
