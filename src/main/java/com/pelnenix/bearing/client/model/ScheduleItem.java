package com.pelnenix.bearing.client.model;

import android.database.Cursor;
import android.database.SQLException;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateDeserializer;
import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateMappable;
import com.pelnenix.bearing.client.util.db.DBContext;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One row of the schedule_items table: an entry of the user's schedule. It is either backed by an
 * entity row (entity_table_name "activities", entity_record_oid the activity oid), or a custom
 * appointment with its own name, location and times. Dates are stored in the event's time zone,
 * like the activity dates they are copied from. A removed item is kept with status "deleted" until
 * the hub confirms the removal.
 *
 * Items travel to and from the hub as {"schedule_item": {"oid", "activity_oid", "name",
 * "location", "start_datetime", "end_datetime", "status", "is_editable", "organizer", ...}}.
 */
@DatabaseTable(tableName = "schedule_items")
public class ScheduleItem extends SyncObject implements Parcelable, IUpSyncable, AggregateMappable {
    private static final String TAG = ScheduleItem.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SCHEDULE;

    public static final String  ENTITY_TABLE_NAME = "entity_table_name",
                                ENTITY_RECORD_OID = "entity_record_oid",
                                NAME = "name",
                                LOCATION = "location",
                                LATITUDE = "latitude",
                                LONGITUDE = "longitude",
                                START_DATETIME = "start_datetime",
                                END_DATETIME = "end_datetime",
                                STATUS = "status",
                                IS_EDITABLE = "is_editable",
                                ORGANIZER = "organizer";

    private static final String JSON_NAME = "schedule_item";

    private static final String[][] jsonToColumnMap = {
        { "activity_oid", ENTITY_RECORD_OID }
    };

    /**
     * Local state of an item; the status column holds the constant name.
     */
    public enum Status {
        added,
        updated,
        deleted
    }

    public ScheduleItem() {}

    public ScheduleItem(Parcel in) {
        super(in);
    }

    @Override
    public LinkedHashMap<String, Class<? extends Object>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<? extends Object>> toReturn = super.propertyNamesAndTypes();
        toReturn.put(ENTITY_TABLE_NAME, String.class);
        toReturn.put(ENTITY_RECORD_OID, String.class);
        toReturn.put(NAME, String.class);
        toReturn.put(LOCATION, String.class);
        toReturn.put(LATITUDE, String.class);
        toReturn.put(LONGITUDE, String.class);
        toReturn.put(START_DATETIME, Date.class);
        toReturn.put(END_DATETIME, Date.class);
        toReturn.put(STATUS, String.class);
        toReturn.put(IS_EDITABLE, Boolean.class);
        toReturn.put(ORGANIZER, String.class);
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

    public String getName() { return getAsString(NAME); }
    public void setName(String name) { put(NAME, name); }

    public String getLocation() { return getAsString(LOCATION); }
    public void setLocation(String location) { put(LOCATION, location); }

    public String getLatitude() { return getAsString(LATITUDE); }
    public void setLatitude(String latitude) { put(LATITUDE, latitude); }

    public String getLongitude() { return getAsString(LONGITUDE); }
    public void setLongitude(String longitude) { put(LONGITUDE, longitude); }

    public Date getStartDatetime() { return getAsEventDate(START_DATETIME); }
    public void setStartDatetime(Date startDatetime) { putEventTimeZone(START_DATETIME, startDatetime); }

    public Date getEndDatetime() { return getAsEventDate(END_DATETIME); }
    public void setEndDatetime(Date endDatetime) { putEventTimeZone(END_DATETIME, endDatetime); }

    public String getStatus() { return getAsString(STATUS); }
    public void setStatus(Status status) { put(STATUS, status == null ? null : status.name()); }

    public String getOrganizer() { return getAsString(ORGANIZER); }
    public void setOrganizer(String organizer) { put(ORGANIZER, organizer); }

    /**
     * Can the user change or remove this item? Items the user made are editable; items the
     * planner put on the schedule are not.
     */
    public boolean isEditable() { return getAsBoolean(IS_EDITABLE); }
    public void setIsEditable(Boolean isEditable) { put(IS_EDITABLE, isEditable); }

    /**
     * Copies a date column from another row as stored, so the text keeps its form and zone.
     */
    public void copyDateValueFromSyncObject(SyncObject source, String sourceColumn, String targetColumn) {
        put(targetColumn, source != null ? source.getAsString(sourceColumn) : null);
    }

    /**
     * For an item backed by an activity, takes the activity's current name, location and times
     * (in memory only; the stored row is not changed). Other items are left as they are.
     */
    public void updateWithBackingActivity() {
        if ("activities".equals(getEntityTableName())) {
            Activity activity = findFirstByOid(Activity.class, getEntityRecordOid());
            if (activity != null) {
                setName(activity.getName());
                setLocation(activity.getLocationName());
                copyDateValueFromSyncObject(activity, START_DATETIME, START_DATETIME);
                copyDateValueFromSyncObject(activity, END_DATETIME, END_DATETIME);
            }
        }
    }

    /**
     * Sets the status and saves the row. An item saved for the first time without the planner's
     * editable flag is the user's own, so it is editable.
     *
     * @return the row id, or -1 when the save failed.
     */
    public long saveWithStatus(Status status) {
        setStatus(status);
        if (get(IS_EDITABLE) == null && getId() == null) {
            setIsEditable(true);
        }
        long result = save();
        if (DEBUG) {
            CCLogger.log(TAG, "saveWithStatus", String.format("%s saved = %s", this, result));
        }
        return result;
    }

    /**
     * The invitations of this item, keyed by the invited attendee's oid; each value holds the
     * invitation's oid, schedule_item_oid, attendee_oid and state.
     */
    public Map<String, JSONObject> getInvitees() {
        Map<String, JSONObject> invitees = new HashMap<String, JSONObject>();
        if (getOid() == null) {
            return invitees;
        }

        List<ScheduleItemInvitee> rows = findByCriteria(ScheduleItemInvitee.class,
                ScheduleItemInvitee.SCHEDULE_ITEM_OID + " = ?", new String[]{getOid()});
        for (ScheduleItemInvitee row : rows) {
            JSONObject invitee = new JSONObject();
            try {
                invitee.put("oid", row.getOid());
                invitee.put(ScheduleItemInvitee.SCHEDULE_ITEM_OID, row.getScheduleItemOID());
                invitee.put(ScheduleItemInvitee.ATTENDEE_OID, row.getAttendeeOid());
                invitee.put(ScheduleItemInvitee.STATE, row.getState().getValue());
            } catch (JSONException e) {
                CCLogger.error(TAG, "getInvitees", "could not build invitee " + row, e);
            }
            if (row.getAttendeeOid() != null) {
                invitees.put(row.getAttendeeOid(), invitee);
            }
        }
        return invitees;
    }

    /**
     * The schedule item of the activity, whatever its status, or null.
     */
    public static ScheduleItem scheduleItemForActivity(Activity activity) {
        if (activity == null || activity.getOid() == null) {
            return null;
        }
        return findFirstByCriteria(ScheduleItem.class, ENTITY_TABLE_NAME + " = ? AND " + ENTITY_RECORD_OID + " = ?",
                new String[]{"activities", activity.getOid()});
    }

    /**
     * Is the activity on the user's schedule (an item that is not deleted)?
     */
    public static boolean isScheduleItem(String activityOid) {
        if (activityOid == null) {
            return false;
        }
        return findFirstByCriteria(ScheduleItem.class, ENTITY_TABLE_NAME + " = ? AND " + ENTITY_RECORD_OID + " = ? AND ("
                + STATUS + " IS NULL OR " + STATUS + " != ?)", new String[]{"activities", activityOid, Status.deleted.name()}) != null;
    }

    //region IUpSyncable

    @Override
    public JSONObject getSyncable() {
        return AggregateDeserializer.toJSON(this, JSON_NAME);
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
     * The hub names the backing activity by activity_oid alone; such an item is backed by the
     * activities table.
     */
    @Override
    public void appendExtraDeserializedValues(JSONObject inJson, String objectName) {
        if (!TextUtils.isEmpty(getEntityRecordOid()) && TextUtils.isEmpty(getEntityTableName())) {
            setEntityTableName("activities");
        }
    }

    //endregion

    /**
     * Lookups for the schedule screens of an event.
     */
    public static class Dao {

        /**
         * Does the event's schedule hold any item that is not deleted? False when the event has
         * no database.
         */
        public static Boolean hasAnyInEvent(String eventOid) {
            boolean hasAny = false;
            SQLiteDatabaseHolder db = StorageManager.getInstance().getDatabase(new DBContext.EventDb(eventOid));
            if (db != null) {
                Cursor cursor = null;
                try {
                    cursor = db.rawQuery("SELECT count(*) FROM schedule_items WHERE " + STATUS + " IS NULL OR " + STATUS + " != ?",
                            new String[]{Status.deleted.name()});
                    hasAny = cursor.moveToFirst() && cursor.getInt(0) > 0;
                } catch (SQLException e) {
                    CCLogger.error(TAG, "hasAnyInEvent", "could not count the schedule items of " + eventOid, e);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            return hasAny;
        }

        /**
         * The name of a schedule filter that has no item of its own (e.g. "bookmark_oid"): the
         * plural display name of the filtered table, or null when it has none.
         */
        public static String getDefaultFilterName(String columnName) {
            Class<? extends SyncObject> modelClass = modelClassForFilterColumn(columnName);
            String name = modelClass != null
                    ? EntityMetadata.pluralDisplayNameForTableName(EntityMetadata.tableNameForClass(modelClass)) : null;
            return TextUtils.isEmpty(name) ? null : name;
        }

        /**
         * The name of the item a schedule filter column is set to, in the event's database: the
         * track or tag name, or the speaker's display name. Falls back to the default name of the
         * column when there is no such item.
         */
        public static String getScheduleFilterName(String eventOid, String columnName, String itemOid) {
            String name = null;
            Class<? extends SyncObject> modelClass = modelClassForFilterColumn(columnName);
            if (modelClass != null && itemOid != null && eventOid != null) {
                SyncObject item = findFirstByOid(modelClass, itemOid, new DBContext.EventDb(eventOid));
                if (item instanceof Person) {
                    name = ((Person) item).displayName();
                } else if (item != null) {
                    name = item.getAsString("name");
                }
            }
            return TextUtils.isEmpty(name) ? getDefaultFilterName(columnName) : name;
        }

        /**
         * The model a column of the schedule view ("bookmark_oid", "track_oid", "tag_oid",
         * "person_oid") refers to; null for any other column.
         */
        private static Class<? extends SyncObject> modelClassForFilterColumn(String columnName) {
            Class<? extends SyncObject> modelClass = null;
            if ("bookmark_oid".equals(columnName)) {
                modelClass = Bookmark.class;
            } else if ("track_oid".equals(columnName)) {
                modelClass = Track.class;
            } else if ("tag_oid".equals(columnName)) {
                modelClass = Tag.class;
            } else if ("person_oid".equals(columnName)) {
                modelClass = Person.class;
            }
            return modelClass;
        }
    }

    @Override
    public String toString() {
        return getFormattedValues("oid", ENTITY_TABLE_NAME, ENTITY_RECORD_OID, NAME, STATUS);
    }

    /* Parcelable Methods */
    public static final Parcelable.Creator<ScheduleItem> CREATOR = new Parcelable.Creator<ScheduleItem>() {
        public ScheduleItem createFromParcel(Parcel in) {
            return new ScheduleItem(in);
        }

        public ScheduleItem[] newArray(int size) {
            return new ScheduleItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
