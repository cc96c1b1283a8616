package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateDeserializer;
import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateMappable;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

/**
 * One row of the compass_items table: something the user shared on an entity row
 * (entity_table_name, entity_record_oid) — a check-in, a note or a photo — told apart by
 * share_type. The user aggregate returns them as "checkins", "notes" and "photos", each row
 * wrapped as {"checkin"|"note"|"photo": {"oid", "entity_type" (model class name), "entity_oid",
 * "message", ...}}; items are sent to the hub in the same form.
 */
@DatabaseTable(tableName = "compass_items")
public class CompassItem extends SyncObject implements IUpSyncable, AggregateMappable {
    private static final String TAG = CompassItem.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_NOTES;

    public static final String  ENTITY_TABLE_NAME = "entity_table_name",
                                ENTITY_RECORD_OID = "entity_record_oid",
                                SHARE_TYPE = "share_type",
                                MESSAGE = "message";

    /**
     * Values of the share_type column, stored as the constant name. The lower-case name is the
     * item's key in the hub JSON.
     */
    public enum ShareType {
        CHECKIN,
        NOTE,
        PHOTO
    }

    /**
     * The entity names the hub uses for compass items (aggregate keys and deleted item types).
     */
    private static final List<String> COMPASS_ENTITY_TYPES = Arrays.asList("checkins", "notes", "photos");

    private static final String[][] jsonToColumnMap = {
        { "entity_type", ENTITY_TABLE_NAME },
        { "entity_oid", ENTITY_RECORD_OID }
    };

    @Override
    public LinkedHashMap<String, Class<? extends Object>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<? extends Object>> toReturn = super.propertyNamesAndTypes();
        toReturn.put(ENTITY_TABLE_NAME, String.class);
        toReturn.put(ENTITY_RECORD_OID, String.class);
        toReturn.put(SHARE_TYPE, String.class);
        toReturn.put(MESSAGE, String.class);
        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<? extends Object> propertyType(String columnName) {
        return propertyNamesAndTypes().get(columnName);
    }

    public String getEntityTableName() { return getAsString(ENTITY_TABLE_NAME); }
    public void setEntityTableName(String entityTableName) { put(ENTITY_TABLE_NAME, entityTableName); }

    public String getEntityRecordOid() { return getAsString(ENTITY_RECORD_OID); }
    public void setEntityRecordOid(String entityRecordOid) { put(ENTITY_RECORD_OID, entityRecordOid); }

    public String getShareType() { return getAsString(SHARE_TYPE); }
    public void setShareType(ShareType shareType) { put(SHARE_TYPE, shareType == null ? null : shareType.name()); }

    public String getMessage() { return getAsString(MESSAGE); }
    public void setMessage(String message) { put(MESSAGE, message); }

    /**
     * True for the table names under which the hub reports compass items ("checkins", "notes",
     * "photos"); all of them are stored in compass_items.
     */
    public static boolean isCompassEntityType(String tableName) {
        return tableName != null && COMPASS_ENTITY_TYPES.contains(tableName);
    }

    //region IUpSyncable

    /**
     * The item in its hub form, wrapped under its share type and with entity_type holding the
     * model class name of the table.
     */
    @Override
    public JSONObject getSyncable() {
        String shareType = getShareType();
        String jsonName = shareType != null ? shareType.toLowerCase(Locale.US) : "compass_item";
        return AggregateDeserializer.toJSONWithEntityType(this, jsonName, getEntityTableName());
    }

    /**
     * The hub keeps the item under the oid it was sent with, so the local row needs no change.
     */
    @Override
    public void onSyncSuccess(Object response) {
        if (DEBUG) {
            CCLogger.log(TAG, "onSyncSuccess", "synced " + this);
        }
    }

    //endregion

    //region AggregateMappable

    @Override
    public String[][] getMappingFrom(String objectName) {
        return jsonToColumnMap;
    }

    /**
     * Stores entity_type as its table name, and takes the share type from the wrapper name
     * ("checkin", "note", "photo") when the JSON does not carry one.
     */
    @Override
    public void appendExtraDeserializedValues(JSONObject inJson, String objectName) {
        String className = getEntityTableName();
        String tableName = className != null ? EntityMetadata.tableNameForClassName(className) : null;
        if (tableName != null) {
            setEntityTableName(tableName);
        }

        if (getShareType() == null && objectName != null) {
            for (ShareType shareType : ShareType.values()) {
                if (shareType.name().equalsIgnoreCase(objectName)) {
                    setShareType(shareType);
                }
            }
        }
    }

    //endregion

    @Override
    public String toString() {
        return getFormattedValues("oid", SHARE_TYPE, ENTITY_TABLE_NAME, ENTITY_RECORD_OID);
    }
}
