/*
 * Declares the shape of a sync error answer for the generic SyncObject machinery: the base class's
 * properties plus status (Integer) and message (String).
 */
package com.pelnenix.bearing.client.model.sync;

import com.pelnenix.bearing.client.model.SyncObject;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * An error a sync endpoint answers with: {"rest_error": {"status": 422, "message": "..."}}. Never
 * stored.
 */
public class RestError extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("status", Integer.class);
        toReturn.put("message", String.class);
        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String columnName) {
        // Looks the name up in the same map, so a name that is not a property gives null.
        return propertyNamesAndTypes().get(columnName);
    }

    @Override
    public String toString() {
        return getFormattedValues("status", "message");
    }
}
