package com.zenlavo.pollingsdk.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * One respondent's set of answers to a survey in one context (e.g. the session a survey is about),
 * as sent to the server, with free metadata.
 */
public class AnswerSet {

    private String context;
    private Map<String, String> metaData;

    public void setContext(String context) {
        this.context = context;
    }

    public void setMetaData(Map<String, String> metaData) {
        this.metaData = metaData;
    }

    /**
     * {"context": "...", "meta_data": {...}}.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("context", context == null ? "" : context);
        JSONObject meta = new JSONObject();
        if (metaData != null) {
            for (Map.Entry<String, String> entry : metaData.entrySet()) {
                meta.put(entry.getKey(), entry.getValue());
            }
        }
        json.put("meta_data", meta);
        return json;
    }
}
