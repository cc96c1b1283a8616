package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.me.util.JSONStringUtility;

/**
 * Turns JSON sent by the servers into model objects.
 *
 * A JSON array becomes a List of its deserialized elements. An object with a single key whose
 * value is an object, such as {"notification": {...}} or {"sync_row_count": {...}}, becomes an
 * instance of the model class the key names (Notification, sync.SyncRowCount), with each inner key
 * set as a column. Any other object is returned as it is, JSON null becomes null, and strings,
 * numbers and booleans pass through.
 */
public class ObjectJSONSerializer {
    private static final String TAG = ObjectJSONSerializer.class.getSimpleName();

    private static final String MODEL_PACKAGE = "com.pelnenix.bearing.client.model.";
    private static final String SYNC_MODEL_PACKAGE = "com.pelnenix.bearing.client.model.sync.";

    public static Object deserializeJSONObject(Object json) throws InstantiationException, IllegalAccessException, JSONException {
        Object toReturn;

        if (json == null || JSONObject.NULL.equals(json)) {
            toReturn = null;
        } else if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<Object>(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(deserializeJSONObject(array.get(i)));
            }
            toReturn = list;
        } else if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            toReturn = object;
            if (object.length() == 1) {
                String key = (String) object.keys().next();
                Object inner = object.get(key);
                Class<? extends SyncObject> modelClass = modelClassForName(key);
                if (modelClass != null && inner instanceof JSONObject) {
                    toReturn = objectFromJSON(modelClass, (JSONObject) inner);
                }
            }
        } else {
            toReturn = json;
        }

        return toReturn;
    }

    private static SyncObject objectFromJSON(Class<? extends SyncObject> modelClass, JSONObject properties) throws InstantiationException, IllegalAccessException, JSONException {
        SyncObject object = modelClass.newInstance();
        Iterator<?> keys = properties.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            setValueForObjectWithColumnName(object, deserializeJSONObject(properties.get(key)), key);
        }
        return object;
    }

    /**
     * @return the model class named by an underscored JSON key ("deleted_item" gives
     * sync.DeletedItem), or null when there is none.
     */
    @SuppressWarnings("unchecked")
    private static Class<? extends SyncObject> modelClassForName(String key) {
        if (key == null || key.length() == 0) {
            return null;
        }
        String className = JSONStringUtility.stringToClassName(key);

        for (String packageName : new String[]{MODEL_PACKAGE, SYNC_MODEL_PACKAGE}) {
            try {
                Class<?> theClass = Class.forName(packageName + className);
                if (SyncObject.class.isAssignableFrom(theClass)) {
                    return (Class<? extends SyncObject>) theClass;
                }
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        return null;
    }

    /**
     * Sets a deserialized JSON value as the column of a model object, converted to the column's
     * type: Booleans from true/false, 1/0 or their text, numbers from numbers or their text, and
     * date-times to database text in UTC (a date without a time, or text that cannot be read, is
     * kept as it is). Lists and JSON values are kept as JSON text.
     */
    public static void setValueForObjectWithColumnName(Object object, Object value, String columnName) {
        if (!(object instanceof SyncObject)) {
            CCLogger.warn(TAG, "setValueForObjectWithColumnName", String.format("Cannot set %s on %s", columnName, object));
            return;
        }

        SyncObject syncObject = (SyncObject) object;
        Class<?> type = syncObject.propertyType(columnName);

        if (value == null || JSONObject.NULL.equals(value)) {
            syncObject.put(columnName, (Object) null);
        } else if (value instanceof SyncObject) {
            CCLogger.warn(TAG, "setValueForObjectWithColumnName", String.format("Nested record %s for column %s is not stored", value, columnName));
        } else if (Boolean.class.equals(type)) {
            syncObject.put(columnName, toBoolean(value));
        } else if (Integer.class.equals(type) && !(value instanceof Integer)) {
            syncObject.put(columnName, toNumber(value, false));
        } else if (Double.class.equals(type) && !(value instanceof Double)) {
            syncObject.put(columnName, toNumber(value, true));
        } else if (Date.class.equals(type) && value instanceof String && !SyncDateHelper.isDateOnly((String) value)) {
            Date date = SyncDateHelper.getDate((String) value, TimeZone.getTimeZone("UTC"));
            syncObject.put(columnName, (date != null) ? SyncDateHelper.formatForDb(date, TimeZone.getTimeZone("UTC")) : value);
        } else {
            syncObject.put(columnName, value);
        }
    }

    private static Object toBoolean(Object value) {
        Object toReturn = value;
        if (value instanceof Number) {
            toReturn = ((Number) value).longValue() != 0;
        } else if (value instanceof String) {
            toReturn = DatabaseQueryHelper.convertStringToBoolean((String) value);
        }
        return toReturn;
    }

    private static Object toNumber(Object value, boolean decimal) {
        Object toReturn = value;
        try {
            if (value instanceof Number) {
                toReturn = decimal ? (Object) ((Number) value).doubleValue() : (Object) ((Number) value).intValue();
            } else if (value instanceof String && ((String) value).trim().length() > 0) {
                double number = Double.parseDouble(((String) value).trim());
                toReturn = decimal ? (Object) number : (Object) (int) number;
            }
        } catch (NumberFormatException e) {
            // kept as text
        }
        return toReturn;
    }
}
