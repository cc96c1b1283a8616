package com.pelnenix.util;

import android.content.ContentValues;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;

/**
 * JSON helpers.
 */
public abstract class JSONHelper {

    private static final String TAG = JSONHelper.class.getSimpleName();

    /**
     * One JSON member per content value, with the value's own type. A null value becomes
     * JSONObject.NULL. Null content values give null.
     */
    public static JSONObject contentValueToJSONObject(ContentValues values) {
        if (values == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> entry : values.valueSet()) {
            try {
                json.put(entry.getKey(), entry.getValue() == null ? JSONObject.NULL : entry.getValue());
            } catch (JSONException e) {
                // Only a non-finite number ends here; that member is left out.
                CCLogger.warn(TAG, "contentValueToJSONObject", String.format("skipping %s: %s", entry.getKey(), e.getMessage()));
            }
        }
        return json;
    }

    /**
     * True when both hold the same names with equal values, whatever the member order. Nested
     * objects and arrays are compared the same way (arrays in order); numbers compare by value,
     * so 1 and 1.0 are equal.
     */
    public static boolean jsonEquals(JSONObject first, JSONObject second) {
        if (first == second) {
            return true;
        }
        if (first == null || second == null || first.length() != second.length()) {
            return false;
        }
        Iterator<String> keys = first.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!second.has(key) || !valueEquals(first.opt(key), second.opt(key))) {
                return false;
            }
        }
        return true;
    }

    private static boolean jsonEquals(JSONArray first, JSONArray second) {
        if (first.length() != second.length()) {
            return false;
        }
        for (int i = 0; i < first.length(); i++) {
            if (!valueEquals(first.opt(i), second.opt(i))) {
                return false;
            }
        }
        return true;
    }

    private static boolean valueEquals(Object first, Object second) {
        if (first instanceof JSONObject && second instanceof JSONObject) {
            return jsonEquals((JSONObject) first, (JSONObject) second);
        }
        if (first instanceof JSONArray && second instanceof JSONArray) {
            return jsonEquals((JSONArray) first, (JSONArray) second);
        }
        if (first instanceof Number && second instanceof Number) {
            return ((Number) first).doubleValue() == ((Number) second).doubleValue();
        }
        return first == null ? second == null : first.equals(second);
    }
}
