package com.pelnenix.bearing.client.eventguide.messaging.api;

import com.pelnenix.bearing.client.eventguide.messaging.MessageHistory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A chat channel as the chat host lists it: {"channel": "<name>", "history": [[messages], start,
 * end]}, the history in the same form MessageHistory keeps.
 */
public class MessagingChannel {

    private final String name;
    private final MessageHistory history;

    public MessagingChannel(JSONObject json) {
        name = json.optString("channel", null);
        JSONArray historyJson = json.optJSONArray("history");
        history = historyJson == null ? MessageHistory.emptyHistory(name) : new MessageHistory(name, historyJson.toString());
    }

    public String getName() {
        return name;
    }

    public MessageHistory getHistory() {
        return history;
    }
}
