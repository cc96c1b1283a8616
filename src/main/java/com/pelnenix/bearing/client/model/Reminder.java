package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.eventguide.reminders.IRemindable;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * One row of the reminders table: a local alarm the user set on an entity row (entity_table_name,
 * entity_record_oid), firing at fire_date (UTC). notification_state follows the event notification
 * states (read, unread, cleared); the v_notifications list shows reminders that are not cleared.
 */
@DatabaseTable(tableName = "reminders")
public class Reminder extends SyncObject {

    public static final String  ENTITY_TABLE_NAME = "entity_table_name",
                                ENTITY_RECORD_OID = "entity_record_oid",
                                FIRE_DATE = "fire_date",
                                NOTIFICATION_STATE = "notification_state";

    @Override
    public LinkedHashMap<String, Class<? extends Object>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<? extends Object>> toReturn = super.propertyNamesAndTypes();
        toReturn.put(ENTITY_TABLE_NAME, String.class);
        toReturn.put(ENTITY_RECORD_OID, String.class);
        toReturn.put(FIRE_DATE, Date.class);
        toReturn.put(NOTIFICATION_STATE, String.class);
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

    public Date getFireDate() { return getAsUTCDate(FIRE_DATE); }
    public void setFireDate(Date fireDate) { putUTC(FIRE_DATE, fireDate); }

    public String getNotificationState() { return getAsString(NOTIFICATION_STATE); }
    public void setNotificationState(String notificationState) { put(NOTIFICATION_STATE, notificationState); }

    /**
     * The reminder set on the given remindable row, or null when it has none. The remindable is a
     * model row (an Activity), found by its table name and oid.
     */
    public static Reminder reminderForRemindable(IRemindable remindable) {
        Reminder reminder = null;
        if (remindable instanceof SyncObject) {
            SyncObject entity = (SyncObject) remindable;
            if (entity.getOid() != null) {
                reminder = findFirstByCriteria(Reminder.class, ENTITY_TABLE_NAME + " = ? AND " + ENTITY_RECORD_OID + " = ?",
                        new String[]{entity.getTableName(), entity.getOid()});
            }
        }
        return reminder;
    }

    @Override
    public String toString() {
        return getFormattedValues("oid", ENTITY_TABLE_NAME, ENTITY_RECORD_OID, FIRE_DATE);
    }
}
