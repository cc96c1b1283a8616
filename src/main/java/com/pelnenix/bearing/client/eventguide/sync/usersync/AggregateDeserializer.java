/*
 * Converts sync model objects to and from the nested JSON used by the user aggregate service, in
 * which each item is a one-key object whose value holds the fields. Both directions rename fields
 * using the object's AggregateMappable two-column table, which getMappingFrom reads one way for
 * output and the other way for input. toJSON writes every property as a string under its mapped
 * JSON key. fromJSON builds a fresh instance by reflection, sets each field through
 * ObjectJSONSerializer, and then lets the object read any extra keys. JSON and reflection failures
 * are logged and give a null result.
 */
package com.pelnenix.bearing.client.eventguide.sync.usersync;

import com.pelnenix.bearing.client.model.Bookmark;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.ObjectJSONSerializer;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.me.util.JSONStringUtility;

public abstract class AggregateDeserializer {

    private static final String TAG = AggregateDeserializer.class.getSimpleName();

    /**
     * Builds {underscored objectName: {jsonKey: stringValue, ...}} and returns null if a
     * JSONException occurs. The cast below means the argument must also be a SyncObject, or a
     * ClassCastException escapes.
     */
    public static JSONObject toJSON(AggregateMappable objetToSerialize, String objectName) {

        JSONObject toReturn = null;
        // COLUMN direction maps column names to JSON keys. For example, the row
        // {"start_time","starts_at"} gives starts_at -> start_time, so a property named starts_at
        // is written as start_time.
        HashMap<String, String> columnMap = getMappingFrom(MappingType.COLUMN, objectName, objetToSerialize);
        SyncObject syncObject = (SyncObject) objetToSerialize;
        try {
            JSONObject innerJson = new JSONObject();

            Set<String> properties = syncObject.propertyNames();
            for (String rawProperty : properties) {
                String key = rawProperty;
                // Properties with no mapping row keep their own name as the JSON key.
                if ( columnMap.containsKey(key) ) {
                    key = columnMap.get(key);
                }
                // The value is read by the raw property name, not the mapped key.
                innerJson.put(key, syncObject.getAsString(rawProperty));
            }

            toReturn = new JSONObject();
            toReturn.put(JSONStringUtility.underscoreString(objectName), innerJson);

        } catch (JSONException e) {
            CCLogger.error(TAG, "toJSON", String.format("Error [objetToSerialize=%s, objectName=%s]. Error message = %s", objetToSerialize, objectName, e.getLocalizedMessage()), e);
        }

        return toReturn;
    }

    /**
     * toJSON, with the wrapped object's entity_type holding the model class name of
     * entityTableName; the table name stays when no model class is known for it.
     */
    public static JSONObject toJSONWithEntityType(AggregateMappable objetToSerialize, String objectName, String entityTableName) {
        JSONObject toReturn = toJSON(objetToSerialize, objectName);
        if (toReturn != null) {
            try {
                String className = EntityMetadata.modelClassNameForTableName(entityTableName);
                if (className != null) {
                    // The inner object is found under the same underscored key that toJSON used,
                    // so the two must build that key the same way.
                    toReturn.getJSONObject(JSONStringUtility.underscoreString(objectName)).put("entity_type", className);
                }
            } catch (JSONException e) {
                CCLogger.error(TAG, "toJSONWithEntityType", "could not set entity_type", e);
            }
        }
        return toReturn;
    }

    /**
     * Expects {wrapperName: {field: value, ...}} and returns a new objectClass instance. It
     * returns null for null or JSON-null input, a class that is not AggregateMappable, no
     * object-valued key, or a reflection failure. newInstance needs an accessible no-argument
     * constructor.
     */
    public static Object fromJSON(Class<? extends SyncObject> objectClass, JSONObject aggregateItemJson) {
        Object result = null;

        if ( aggregateItemJson != null && !JSONObject.NULL.equals(aggregateItemJson) ) {
            try {

                result = objectClass.newInstance();
                JSONObject propertyJson = null;
                String objectName = null;
                Iterator<?> keyEnum = aggregateItemJson.keys();

                // The first key whose value is a JSON object is taken as the wrapper, and its name
                // selects the mapping rows. Keys with non-object values are skipped.
                while ( keyEnum.hasNext() ) {
                    objectName = (String) keyEnum.next();
                    try {
                        propertyJson = aggregateItemJson.getJSONObject(objectName);
                        break;
                    } catch (JSONException e) {
                         //it's not what we are looking for so keep going
                    }
                }

                if ( result instanceof AggregateMappable ) {

                    HashMap<String, String> mapping;
                    // JSON direction maps JSON keys to column names, the reverse of toJSON.
                    mapping = getMappingFrom(MappingType.JSON, objectName, (AggregateMappable) result);

                    if ( propertyJson == null ) {
                        return null;
                    }
                    
                    Iterator<?> iter = propertyJson.keys();
                    Object currentValue = null;
                    while ( iter.hasNext() ) {                
                        String currentKey = (String) iter.next();
                        String columnName = null;
                        if ( mapping != null ) {
                            columnName = mapping.get(currentKey);
                        }
                        // Unmapped keys are used as column names directly. The camelized form is
                        // used only in the error log below.
                        String propertyNameToUse = columnName != null ? columnName : currentKey;
                        String propertyCamelized = JSONStringUtility.camelizeString(propertyNameToUse);
                        Object deserializedValue = null;
                        try {
                            currentValue = propertyJson.get(currentKey);
                            deserializedValue = ObjectJSONSerializer.deserializeJSONObject(currentValue);
                            //Convert the table name to the entity name
                            if ( currentKey.equals("entity_type") && objectClass.equals(Bookmark.class) && deserializedValue instanceof String ) {
                                deserializedValue = EntityMetadata.tableNameForClassName((String) deserializedValue);
                            }
                            propertyNameToUse = columnName == null ? currentKey : columnName;
                            ObjectJSONSerializer.setValueForObjectWithColumnName(result, deserializedValue, propertyNameToUse);

                        } catch (Exception e) {
                            Class valueClass = deserializedValue != null ? deserializedValue.getClass() : null;
                            CCLogger.error(TAG, "fromJSON", "Couldn't set property " + objectClass.getName() + "." + propertyCamelized + " " +
                                    "with value (" + valueClass + ") " + currentValue + " ... moving on ...");
                        }
                    }
                    ((AggregateMappable) result).appendExtraDeserializedValues(propertyJson, objectName);
                } else {
                    CCLogger.error(TAG, "fromJSON: method not supported for class=" + objectClass);
                    // The instance created above is discarded.
                    result = null;
                }

            } catch (InstantiationException e) {
                result = null;
                CCLogger.error(TAG, "fromJSON", "failed to instantiate class=" + objectClass, e);
            } catch (IllegalAccessException e) {
                result = null;
                CCLogger.error(TAG, "fromJSON", "illegal access on class=" + objectClass, e);
            }
        }
        return result;
    }

    /**
     * Each row is {jsonKey, columnName}: JSON gives jsonKey -> columnName, and COLUMN gives the
     * reverse. The mappable's table must be non-null and every row needs at least two entries.
     * When two rows share a key, the later row wins.
     */
    public static HashMap<String, String> getMappingFrom(MappingType type, String objectName, AggregateMappable mappable) {

        String[][] jsonToColumnMap = mappable.getMappingFrom(objectName);
        HashMap<String, String> map = new HashMap<String, String>();

        for (String[] row : jsonToColumnMap) {
            if (type == MappingType.JSON) {
                map.put(row[0], row[1]);
            } else
                map.put(row[1], row[0]);
        }

        return map;
    }

    /**
     * Mapping direction describes whether we are mapping from JSON to columns, or columns to JSON.
     */
    public static enum MappingType {
        JSON, COLUMN
    };
}
