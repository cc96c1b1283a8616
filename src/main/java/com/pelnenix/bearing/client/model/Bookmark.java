package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateDeserializer;
import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateMappable;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.net.queue.CompassHubHandler;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.OidGenerator;

import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONObject;

/**
 * One row of the bookmarks table: the user bookmarked the entity row (entity_table_name,
 * entity_record_oid). Bookmarks travel to and from the hub as {"bookmark": {"oid", "entity_type"
 * (model class name, e.g. "Activity"), "entity_oid", ...}}: posted to the event's bookmarks
 * resource, deleted at bookmarks/{oid}, and returned in the user aggregate.
 */
@DatabaseTable(tableName = "bookmarks")
public class Bookmark extends SyncObject implements IUpSyncable, AggregateMappable {
    private static final String TAG = Bookmark.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_LIST;

    public static final String  ENTITY_TABLE_NAME = "entity_table_name",
                                ENTITY_RECORD_OID = "entity_record_oid";

    private static final String JSON_NAME = "bookmark";

    private static final String[][] jsonToColumnMap = {
        { "entity_type", ENTITY_TABLE_NAME },
        { "entity_oid", ENTITY_RECORD_OID }
    };

    @Override
    public LinkedHashMap<String, Class<? extends Object>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<? extends Object>> toReturn = super.propertyNamesAndTypes();
        toReturn.put(ENTITY_TABLE_NAME, String.class);
        toReturn.put(ENTITY_RECORD_OID, String.class);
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

    public static Bookmark findBookmarkWithTableNameAndEntityOid(String tableName, String oid) {
        return findFirstByCriteria(Bookmark.class, ENTITY_TABLE_NAME + " = ? AND " + ENTITY_RECORD_OID + " = ?",
                new String[]{tableName, oid});
    }

    public static boolean isBookmark(String tableName, String oid) {
        return findBookmarkWithTableNameAndEntityOid(tableName, oid) != null;
    }

    /**
     * A new, unsaved bookmark of the row, with its own oid.
     */
    public static Bookmark createBookmarkWithTableNameAndEntityOid(String tableName, String oid) {
        Bookmark bookmark = new Bookmark();
        bookmark.setOid(OidGenerator.generateOidString());
        bookmark.setEntityTableName(tableName);
        bookmark.setEntityRecordOid(oid);
        return bookmark;
    }

    /**
     * Bookmarks the row, or removes its bookmark, locally and on the hub (CompassHubHandler queues
     * the request when it cannot be sent now).
     *
     * @return true when the row is bookmarked afterwards.
     */
    public static boolean toggleBookmark(String tableName, String oid) {
        Bookmark bookmark = findBookmarkWithTableNameAndEntityOid(tableName, oid);
        CompassHubHandler hubHandler = new CompassHubHandler();
        boolean isBookmarked;

        if (bookmark != null) {
            String url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_BOOKMARK_URL).appendPath(bookmark.getOid()).toString();
            hubHandler.doDelete(url, bookmark);
            bookmark.delete();
            isBookmarked = false;
        } else {
            bookmark = createBookmarkWithTableNameAndEntityOid(tableName, oid);
            bookmark.save();
            hubHandler.doCreate(new CompassUriBuilder(CompassUriBuilder.UrlType.V3_BOOKMARK_URL).toString(), bookmark);
            isBookmarked = true;
        }

        if (DEBUG) {
            CCLogger.log(TAG, "toggleBookmark", String.format("%s %s bookmarked = %s", tableName, oid, isBookmarked));
        }
        return isBookmarked;
    }

    //region IUpSyncable

    /**
     * The bookmark in its hub form, entity_type holding the model class name of the table.
     */
    @Override
    public JSONObject getSyncable() {
        return AggregateDeserializer.toJSONWithEntityType(this, JSON_NAME, getEntityTableName());
    }

    /**
     * The hub keeps the bookmark under the oid it was sent with, so the local row needs no change.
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
     * AggregateDeserializer already turns a bookmark's entity_type class name into its table name.
     */
    @Override
    public void appendExtraDeserializedValues(JSONObject inJson, String objectName) {
    }

    //endregion

    @Override
    public String toString() {
        return getFormattedValues("oid", ENTITY_TABLE_NAME, ENTITY_RECORD_OID);
    }
}
