package com.zenlavo.pollingsdk.rmodel;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The respondent's answer set record: its id is the response context (e.g. the oid of the session
 * a survey is about; "" for none), with free metadata.
 */
public class RAnswerSet {

    private final String id;
    private final Map<String, String> metadata = new LinkedHashMap<String, String>();

    public RAnswerSet(String context) {
        this.id = context;
    }

    public String getId() {
        return id;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }
}
