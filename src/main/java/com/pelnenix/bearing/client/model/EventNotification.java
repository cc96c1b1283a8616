/*
 * Models one notification row as a synced record. It adds the notification's columns to the
 * superclass column set and exposes typed accessors that read and write those columns by name
 * through the inherited getAsString, put and putUTC. A notification holds a pointer to a related
 * entity (table name and record oid), a snapshot of contact details, optional reminder activity
 * details, and the message, link, receipt time and state. Equality and hashing both come from the
 * same toString text, and the class is Parcelable, with all field reading left to the superclass
 * Parcel constructor.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.date.DateUtility;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * No fields are declared here; every value is stored and fetched by column name through inherited
 * methods.
 */
@DatabaseTable(tableName = "v_notifications")
public class EventNotification extends SyncObject implements Parcelable {

    public EventNotification() {
    }

    /**
     * Used by CREATOR below; the superclass does all the reading, since this class adds no
     * parcelled state of its own.
     */
    public EventNotification(Parcel in) {
        super(in);
    }

    public EventNotification(ContentValues contentValues) {
        super();
        // super() runs first so base state exists before the inherited initialize copies the
        // ContentValues columns in.
        initialize(contentValues);
    }

    /**
     * Constant names are lowercase, so name() yields the plain words read, unread and cleared.
     */
    public enum NotificationState {
        read,
        unread,
        cleared
    }

    //---------------------------------------------------------------------------------------------
    // Properties
    //---------------------------------------------------------------------------------------------

    @Override
    public LinkedHashMap<String, Class<? extends Object>> propertyNamesAndTypes() {
        // Starts from the superclass map and appends this class's columns; the double cast through
        // the raw LinkedHashMap only changes the generic type. Insertion order is kept, so base
        // columns come first, then these in the order written.
        LinkedHashMap<String, Class<? extends Object>> toReturn =
                (LinkedHashMap<String, Class<? extends Object>>) (LinkedHashMap) super.propertyNamesAndTypes();

        toReturn.put("entity_table_name", String.class);
        toReturn.put("entity_record_oid", String.class);

        toReturn.put("contact_display_name", String.class);
        toReturn.put("contact_organization_name", String.class);
        toReturn.put("contact_first_name", String.class);
        toReturn.put("contact_last_name", String.class);
        toReturn.put("contact_email", String.class);
        toReturn.put("contact_job_title", String.class);
        toReturn.put("contact_avatar_url", String.class);

        toReturn.put("reminder_activity_name", String.class);
        toReturn.put("reminder_activity_oid", String.class);
        // Declared as a Date column, though its getter below reads it back as a String.
        toReturn.put("reminder_activity_start_datetime", Date.class);

        toReturn.put("notification_message", String.class);
        toReturn.put("notification_url", String.class);
        toReturn.put("received_at", Date.class);
        // State is kept as free text, not as the enum above; the setter accepts any String.
        toReturn.put("notification_state", String.class);

        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        // Keys come from a map rebuilt by propertyNamesAndTypes on each call, so they include both
        // base and notification columns.
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String columnName) {
        // Returns null for a name that is not a declared column, as LinkedHashMap.get does for a
        // missing key.
        return propertyNamesAndTypes().get(columnName);
    }


    //---------------------------------------------------------------------------------------------
    // Save
    //---------------------------------------------------------------------------------------------

    @Override
    public long saveWithUpdatedAt(Date updatedAtUTC) {
        // Adds nothing to the superclass save; its return value is passed back unchanged.
        long toReturn = super.saveWithUpdatedAt(updatedAtUTC);

        return toReturn;
    }

    //---------------------------------------------------------------------------------------------
    // Contacts
    //---------------------------------------------------------------------------------------------

    public String getEntityTableName() {
        return getAsString("entity_table_name");
    }

    public void setEntityTableName(String entityTableName) {
        put("entity_table_name", entityTableName);
    }

    public String getEntityRecordOid() {
        return getAsString("entity_record_oid");
    }

    public void setEntityRecordOid(String entityRecordOid) {
        put("entity_record_oid", entityRecordOid);
    }

    public String getFirstName() {
        return getAsString("contact_first_name");
    }

    public void setFirstName(String firstName) {
        put("contact_first_name", firstName);
    }

    public String getLastName() {
        return getAsString("contact_last_name");
    }

    public void setLastName(String lastName) {
        put("contact_last_name", lastName);
    }

    public String getDisplayName() {
        String displayName = getAsString("contact_display_name");
        // Falls back to a generated name only when the stored display name is null or empty; for
        // example, a stored empty string with first and last names set hands all three values to
        // generateDisplayName.
        if (StringUtility.isNullOrEmpty(displayName)) displayName = ContactablePerson.generateDisplayName(getFirstName(), getLastName(), displayName);
        return displayName;
    }

    public void setDisplayName(String displayName) {
        put("contact_display_name", displayName);
    }

    public String getOrganizationName() {
        return getAsString("contact_organization_name");
    }

    public void setOrganizationName(String organizationName) {
        put("contact_organization_name", organizationName);
    }

    public String getEmail() {
        return getAsString("contact_email");
    }

    public void setEmail(String email) {
        put("contact_email", email);
    }

    public String getJobTitle() {
        return getAsString("contact_job_title");
    }

    public void setJobTitle(String jobTitle) {
        put("contact_job_title", jobTitle);
    }

    public String getAvatarUrl() {
        return getAsString("contact_avatar_url");
    }

    public void setAvatarURL(String avatar_url) {
        put("contact_avatar_url", avatar_url);
    }

    public ILoadable getIcon() {
        String remote = getAvatarUrl();
        // The avatar URL is passed to ListLoadable as is, with no check for null or empty.
        ListLoadable toReturn = new ListLoadable(remote);
        return toReturn;
    }

    //---------------------------------------------------------------------------------------------
    // Activity
    //---------------------------------------------------------------------------------------------

    public String getActivityName() {
        return getAsString("reminder_activity_name");
    }

    public void setActivityName(String activityName) {
        put("reminder_activity_name", activityName);
    }

    public String getActivityStartDateTime() { return getAsString("reminder_activity_start_datetime"); }

    public void setActivityStartDateTime(Date actityStartDateTime) {
        // Uses the three-argument put with null as the last argument, unlike setReceivedAt, which
        // uses putUTC.
        put("reminder_activity_start_datetime", actityStartDateTime, null);
    }

    //---------------------------------------------------------------------------------------------
    // Notification
    //---------------------------------------------------------------------------------------------

    public String getEventMessage() { return getAsString("notification_message"); }

    public void setEventMessage(String eventMessage) {
        put("notification_message", eventMessage);
    }

    public long getElapsedTimeInSecondsSinceCreation() {
        // All four elapsed-time getters measure from the inherited creation timestamp, not from
        // received_at.
        return DateUtility.getElapsedTimeInSecondsSinceCreation(getCreatedAt());
    }

    public long getElapsedTimeInMinutesSinceCreation() {
        return DateUtility.getElapsedTimeInMinutesSinceCreation(getCreatedAt());
    }

    public long getElapsedTimeInHoursSinceCreation() {
        return DateUtility.getElapsedTimeInHoursSinceCreation(getCreatedAt());
    }

    public long getElapsedTimeInDaysSinceCreation() {
        return DateUtility.getElapsedTimeInDaysSinceCreation(getCreatedAt());
    }

    public String getNotificationUrl() {
        return getAsString("notification_url");
    }

    public void setNotificationUrl(String nxUrl) {
        put("notification_url", nxUrl);
    }

    public String getActivityOid() {
        return getAsString("reminder_activity_oid");
    }

    public void setActivityOid(String activityOid) {
        put("reminder_activity_oid", activityOid);
    }

    public String getReceivedAt() { return getAsString("received_at"); }

    public void setReceivedAt(Date actityStartDateTime) {
        // Stored through putUTC, while getReceivedAt returns the column as a String rather than a
        // Date.
        putUTC("received_at", actityStartDateTime);
    }

    public String getNotificationState() {
        return getAsString("notification_state");
    }

    public void setNotificationState(String notificationState) {
        put("notification_state", notificationState);
    }

    //---------------------------------------------------------------------------------------------
    // Helpers
    //---------------------------------------------------------------------------------------------

    @Override
    public String toString() {
        // Formats the oid, the related entity pointer and the stored display name. equals and
        // hashCode depend on this text, so changing the listed columns changes identity.
        return getFormattedValues("oid", "entity_table_name", "entity_record_oid", "contact_display_name");
    }

    //---------------------------------------------------------------------------------------------
    // Equality
    //---------------------------------------------------------------------------------------------

    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        if (obj != null) {
            if (obj instanceof EventNotification) {
                EventNotification eventNotification = (EventNotification) obj;
                // Two notifications are equal when their toString texts match, meaning the same
                // oid, entity table, entity record oid and stored display name; message, state and
                // the other columns are ignored.
                result = toString().equals(eventNotification.toString());
            } else {
                // Objects that are not notifications go to the superclass comparison.
                result = super.equals(obj);
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Hashes the same text that equals compares, so equal notifications get equal hashes.
        int hash = toString().hashCode();
        return hash;

    }

    //---------------------------------------------------------------------------------------------
    // Parcelable
    //---------------------------------------------------------------------------------------------

    @Override
    public int describeContents() {
        // Zero declares that the parcel holds no special objects such as file descriptors.
        return 0;
    }

    /**
     * Android's Parcelable contract requires this static field; each parcel is rebuilt through the
     * Parcel constructor.
     */
    public static final Parcelable.Creator<EventNotification> CREATOR = new Parcelable.Creator<EventNotification>() {
        @Override
        public EventNotification createFromParcel(Parcel in) {
            return new EventNotification(in);
        }

        @Override
        public EventNotification[] newArray(int size) {
            return new EventNotification[size];
        }
    };
}
