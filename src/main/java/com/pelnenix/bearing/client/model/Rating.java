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
 * One row of the ratings table: the user's rating (1 and up) of the entity row (entity_table_name,
 * entity_record_oid). Ratings travel to and from the hub as {"rating": {"oid", "entity_type" (model
 * class name), "entity_oid", "rating", ...}}: posted to the event's ratings resource and returned
 * in the user aggregate.
 */
@DatabaseTable(tableName = "ratings")
public class Rating extends SyncObject implements IUpSyncable, AggregateMappable {
    private static final String TAG = Rating.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SYNC;

    public static final String  ENTITY_TABLE_NAME = "entity_table_name",
                                ENTITY_RECORD_OID = "entity_record_oid",
                                RATING = "rating";

    private static final String JSON_NAME = "rating";

    private static final String[][] jsonToColumnMap = {
        { "entity_type", ENTITY_TABLE_NAME },
        { "entity_oid", ENTITY_RECORD_OID }
    };

    @Override
    public LinkedHashMap<String, Class<? extends Object>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<? extends Object>> toReturn = super.propertyNamesAndTypes();
        toReturn.put(ENTITY_TABLE_NAME, String.class);
        toReturn.put(ENTITY_RECORD_OID, String.class);
        toReturn.put(RATING, Integer.class);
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

    /**
     * 0 when no rating is stored.
     */
    public int getRating() { return getAsIntPrimitive(RATING); }

    public void setRating(int rating) { put(RATING, rating); }

    public static Rating findRatingWithTableNameAndEntityOid(String tableName, String oid) {
        return findFirstByCriteria(Rating.class, ENTITY_TABLE_NAME + " = ? AND " + ENTITY_RECORD_OID + " = ?",
                new String[]{tableName, oid});
    }

    /**
     * A new, unsaved rating of the row, with its own oid.
     */
    public static Rating createRatingWithTableNameAndEntityOid(String tableName, String oid) {
        Rating rating = new Rating();
        rating.setOid(OidGenerator.generateOidString());
        rating.setEntityTableName(tableName);
        rating.setEntityRecordOid(oid);
        return rating;
    }

    /**
     * Sends the rating to the hub; CompassHubHandler queues it when it cannot be sent now (offline,
     * signed out, or blocked from rating in this event).
     */
    public void postToHub() {
        String url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_RATING_URL).toString();
        new CompassHubHandler().doCreate(url, this);
    }

    //region IUpSyncable

    /**
     * The rating in its hub form, entity_type holding the model class name of the table.
     */
    @Override
    public JSONObject getSyncable() {
        return AggregateDeserializer.toJSONWithEntityType(this, JSON_NAME, getEntityTableName());
    }

    /**
     * The hub keeps the rating under the oid it was sent with, so the local row needs no change.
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
     * entity_type arrives as a model class name; it is stored as that model's table name. The
     * class name stays when no table is known for it.
     */
    @Override
    public void appendExtraDeserializedValues(JSONObject inJson, String objectName) {
        String className = getEntityTableName();
        String tableName = className != null ? EntityMetadata.tableNameForClassName(className) : null;
        if (tableName != null) {
            setEntityTableName(tableName);
        }
    }

    //endregion

    @Override
    public String toString() {
        return getFormattedValues("oid", ENTITY_TABLE_NAME, ENTITY_RECORD_OID, RATING);
    }
}
