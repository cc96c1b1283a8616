package com.pelnenix.bearing.client.eventguide.sync.usersync;

import org.json.JSONObject;

/**
 * A model that can be read from (and written to) the rows of the user aggregate, whose JSON keys
 * differ from its column names.
 */
public interface AggregateMappable {

    /**
     * Rows of {jsonKey, columnName} for the object wrapped under objectName. Keys not listed keep
     * their own name.
     */
    String[][] getMappingFrom(String objectName);

    /**
     * Called after the mapped values are set, to derive any values the plain mapping cannot.
     */
    void appendExtraDeserializedValues(JSONObject inJson, String objectName);
}
