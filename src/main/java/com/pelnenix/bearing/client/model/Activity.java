/*
 * Represents a row of the activities table as a column map, set and read through the put and
 * getAsX methods inherited from SyncObject. The property map declares each column and its type,
 * and the accessors use those column names. Beyond plain fields, it looks up related rows each
 * time they are asked for: location and track names, the check-in row in compass_items, the main
 * picture asset, presenters and subsessions. Time checks compare the start and end datetimes with
 * the current clock (check-in window, started, ended) or with the selected Event's dates. The
 * reminder methods build the title and time-range text required by IRemindable.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.eventguide.reminders.IRemindable;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.date.DateUtility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * The table name also appears as a literal in getTableName and in the criteria of
 * userHasCheckedIn, so all three must change together.
 */
@DatabaseTable(tableName = "activities")
public class Activity extends SyncObject implements IRemindable {

	public Activity() {}

    public Activity(Parcel p) {
        super(p);
    }

    @Override
    public LinkedHashMap <String, Class<? extends Object>> propertyNamesAndTypes() {
        // Starts from the superclass map and appends this table's columns. Because LinkedHashMap
        // keeps insertion order, inherited columns come first and these follow in the order
        // listed. A new column needs an entry here to appear in propertyNames and propertyType.
        LinkedHashMap <String, Class<? extends Object>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("name", String.class);
        toReturn.put("activity_description", String.class);
        toReturn.put("activity_code", String.class);
        toReturn.put("location_name", String.class);
        toReturn.put("location_oid", String.class);
        toReturn.put("start_datetime", Date.class);
        toReturn.put("end_datetime", Date.class);
        toReturn.put("is_all_day", Boolean.class);
        toReturn.put("track_oid", String.class);
        toReturn.put("parent_activity_oid", String.class);
        toReturn.put("child_sort_order", Integer.class);
        toReturn.put("custom_one", String.class);
        toReturn.put("custom_two", String.class);
        toReturn.put("custom_three", String.class);
        toReturn.put("custom_four", String.class);
        toReturn.put("custom_five", String.class);

        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        // Rebuilds the whole map on every call, and propertyType does the same.
        return this.propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<? extends Object> propertyType(String columnName) {
        return this.propertyNamesAndTypes().get(columnName);
    }

    public String getName() {
        return this.getAsString("name");
    }

    public void setName(String name) {
        this.put("name", name);
    }

    public String getActivityDescription() {
        return this.getAsString("activity_description");
    }

    public void setActivityDescription(String activityDescription) {
        this.put("activity_description", activityDescription);
    }

    public String getActivityCode() {
        return this.getAsString("activity_code");
    }

    public void setActivityCode(String activityCode) {
        this.put("activity_code", activityCode);
    }

    public String getLocationName() {
        // A location oid takes precedence over the stored location_name. When the oid is set, the
        // name comes from the Location row, and a missing row gives null even if location_name
        // holds text. Example: location_oid "L1" with no Location row returns null, while a null
        // location_oid returns location_name as stored.
        String locationOid = getLocationOid();
        if (locationOid == null) {
            return this.getAsString("location_name");
        } else {
            Location location = Location.findFirstByOid(Location.class, locationOid);
            return location != null ? location.getName() : null;
        }
    }

    public void setLocationName(String locationName) {
        this.put("location_name", locationName);
    }

    public String getLocationOid() {
        return this.getAsString("location_oid");
    }

    public void setLocationOid(String locationOid) {
        this.put("location_oid", locationOid);
    }

    @Override
    public Date getStartDatetime() {
        // Start and end are read with getAsEventDate and written with putEventTimeZone rather than
        // plain get and put, so both directions for these two columns go through the event
        // time-zone helpers.
        return this.getAsEventDate("start_datetime");
    }

    public void setStartDatetime(Date startDatetime) {
        this.putEventTimeZone("start_datetime", startDatetime);
    }

    public Date getEndDatetime() {
        return this.getAsEventDate("end_datetime");
    }

    public void setEndDatetime(Date endDatetime) {
        this.putEventTimeZone("end_datetime", endDatetime);
    }

    public boolean getIsAllDay() {
        return this.getAsBoolean("is_all_day");
    }

    public void setIsAllDay(Boolean isAllDay) {
        this.put("is_all_day", isAllDay);
    }

    public String getTrackOid() {
        return this.getAsString("track_oid");
    }

    public void setTrackOid(String trackOid) {
        this.put("track_oid", trackOid);
    }

    public String getParentActivityOid() {
        return this.getAsString("parent_activity_oid");
    }

    public void setParentActivityOid(String name) {
        this.put("parent_activity_oid", name);
    }

    public Integer getColChildSortOrder() {
        return this.getAsInteger("child_sort_order");
    }

    public void setColChildSortOrder(Integer name) {
        this.put("child_sort_order", name);
    }

    public String getColCustomOne() {
        return this.getAsString("custom_one");
    }

    public void setColCustomOne(String name) {
        this.put("custom_one", name);
    }

    public String getColCustomTwo() {
        return this.getAsString("custom_two");
    }

    public void setColCustomTwo(String name) {
        this.put("custom_two", name);
    }

    public String getColCustomThree() {
        return this.getAsString("custom_three");
    }

    public void setColCustomThree(String name) {
        this.put("custom_three", name);
    }

    public String getColCustomFour() {
        return this.getAsString("custom_four");
    }

    public void setColCustomFour(String name) {
        this.put("custom_four", name);
    }

    public String getColCustomFive() {
        return this.getAsString("custom_five");
    }

    public void setColCustomFive(String name) {
        this.put("custom_five", name);
    }

    /**
     * Retrieves the proper name of a Track based on the foreign key this Activity has
     * @return String of track name
     */
    public String getTrackName() {
        // Runs a Track lookup on every call, and an oid with no matching Track yields null.
        Track track = Track.findFirstByOid(Track.class, getTrackOid());
        return track != null ? track.getName() : null;
    }

    @Override
    public String toString() {
        // Calls getLocationName, so printing an activity that has a location_oid queries the
        // Location table.
        StringBuffer returnString = new StringBuffer();
        returnString.append(" name=" + getName());
        returnString.append(" locationName=" + this.getLocationName());
        returnString.append(" startDate=" + getStartDatetime());

        return returnString.toString();
    }

    /**
     * @return boolean based if user is able to checkin
     */
    public boolean userCanCheckin() {
        // The check-in window runs from 15 minutes before start until the end time. Example: with
        // start 10:00 and end 11:00, this returns true from 9:45 through 11:00 inclusive and false
        // at 9:44 or after 11:00.
        boolean canCheckin = false;

        // If the activity hasn't already ended, check-in opens 15 minutes before its start date
        if (!hasEnded()) {
            Calendar startDate = Calendar.getInstance();
            startDate.setTime(getStartDatetime());

            startDate.add(Calendar.MINUTE, -15);

            if (Calendar.getInstance().compareTo(startDate) >= 0) {
                canCheckin = true;
            } else {
                canCheckin = false;
            }
        }

        return canCheckin;
    }

    /**
     * @return if this activity has ended
     */
    public boolean hasEnded() {
        Calendar endDate = Calendar.getInstance();
        endDate.setTime(getEndDatetime());

        // Calendar.compareTo yields -1, 0 or 1, so >= 1 means strictly after the end. At the exact
        // end instant the activity has not ended.
        return Calendar.getInstance().compareTo(endDate) >= 1;
    }

    /**
     * @return if this activity has started
     */
    public boolean hasStarted() {
        Calendar startDate = Calendar.getInstance();
        startDate.setTime(getStartDatetime());

        // after() is strict, so at exactly the start time this returns false.
        return Calendar.getInstance().after(startDate);
    }

    @Override
    public String getTableName() {
        return "activities";
    }

    @Override
    public String getReminderTitle() {
        return this.getName();
    }

    @Override
    public String getReminderText() {
        // The text is "<start time> - <end time>" in the selected event's time zone, followed by
        // ", <location>" only when getLocationName gives a non-empty name.
        String toReturn = String.format("%s - %s",
                DateUtility.formatTimeOnly(this.getStartDatetime(), Event.getSelectedEventTimeZone()),
                DateUtility.formatTimeOnly(this.getEndDatetime(), Event.getSelectedEventTimeZone()));

        if(!StringUtility.isNullOrEmpty(this.getLocationName()))
            toReturn += String.format(", %s", this.getLocationName());

        return toReturn;
    }

    /* Parcelable Methods */
    public static final Parcelable.Creator<Activity> CREATOR = new Parcelable.Creator<Activity>() {
        // Rebuilds the object through the Parcel constructor, which hands the reading to
        // SyncObject.
        public Activity createFromParcel(Parcel in) {
            return new Activity(in);
        }

        public Activity[] newArray(int size) {
            return new Activity[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns true if this activity's start time is after the end of the selected event's last day, false otherwise.
     *
     * @return true if start time is not null and is after the event end time, false otherwise.
     */
    public boolean startsAfterEventEnds() {
        // With no selected event, both this check and endsBeforeEventStarts report false.
        Event selectedEvent = Event.getSelectedEvent();

        if (selectedEvent == null) {
            return false;
        }

        Date activityStart = this.getStartDatetime();
        // The event end date is moved to the end of that day in the event time zone, so an
        // activity starting at any time on the last event day counts as inside. Only a start
        // strictly later returns true, and a null start or null end-of-day returns false.
        Date eventEnd = DateUtility.endOfDay(selectedEvent.getEndDate(), Event.getSelectedEventTimeZone());
        if (activityStart != null && eventEnd != null && activityStart.compareTo(eventEnd) == 1) {
            return true;
        }

        return false;
    }

    /**
     * Returns true if this activity's end time is before the event's start time.
     *
     * @return true if this activity's end time is set and before the event's start time, false otherwise.
     */
    public boolean endsBeforeEventStarts() {
        Event selectedEvent = Event.getSelectedEvent();

        if (selectedEvent == null) {
            return false;
        }

        Date activityEnd = this.getEndDatetime();
        // Unlike startsAfterEventEnds, this uses the event start date as stored, without moving it
        // to the start of the day. An activity ending exactly at that instant does not count as
        // before it.
        Date eventStart = selectedEvent.getStartDate();
        if (eventStart != null && activityEnd != null && activityEnd.compareTo(eventStart) == -1) {
            return true;
        }

        return false;
    }

    /**
     * Queries the CompassItems table for a record related to this activity and check-in type
     *
     * @return True if they have checked-in which corresponds to a record in the compass_items table.
     */
    public boolean userHasCheckedIn() {
        // Builds an SQL condition that matches compass_items rows for this table, this activity's
        // oid and the CHECKIN share type, joined with "and". Any single matching row means the
        // user has checked in.
        String entityTableCriteria = String.format("%s = '%s'", "entity_table_name", "activities");
        String entityRecordCriteria = String.format("%s = '%s'", "entity_record_oid", getOid());
        String shareTypeCriteria = String.format("%s = '%s'", "share_type", CompassItem.ShareType.CHECKIN);
        CompassItem compassItem = findFirstByCriteria(CompassItem.class, entityTableCriteria + " and " +entityRecordCriteria + " and " +shareTypeCriteria);
        boolean hasCheckedIn = compassItem != null;
        return hasCheckedIn;
    }

    public List<String> getRelatedTables() {
        // joinColumn gives activity_oid for presenters and null for related_activities or any
        // other table. getRelatedObjectsForTable passes that value to
        // EntityMetadata.relatedEntities along with this activity's oid.
        List<String> related = new ArrayList<String>();
        related.add("presenters");
        related.add("related_activities");
        return related;
    }

    public String joinColumn(String relatedTable) {
        if (relatedTable.equals("presenters"))
            return "activity_oid";
        return null;
    }

    public <T extends SyncObject> List<T> getRelatedObjectsForTable(String relatedTable, Class<T> type, String orderBy) {
        String join = joinColumn(relatedTable);
        return EntityMetadata.relatedEntities(relatedTable, join, getOid(), orderBy, type);
    }

    /**
     * @return the activity's main picture (its IMAGE_MAIN asset), or null when it has none.
     */
    public Asset imageMainAsset() {
        // Without an oid no query runs and null is returned. Otherwise it returns the first asset
        // row matching this table, this oid and type IMAGE_MAIN, using bound parameters.
        return getOid() == null ? null : findFirstByCriteria(Asset.class, "entity_table_name = ? AND entity_record_oid = ? AND asset_type = ?",
                new String[] {getTableName(), getOid(), "IMAGE_MAIN"});
    }

    /**
     * Gets a {@link List} of {@link Activity} that are subsessions
     * to the current {@link Activity}
     *
     * @return A {@link List} of {@link Activity}
     */
    public List<Activity> getSubsessions() {
        // Returns direct children only, whose parent_activity_oid is this oid. They are ordered by
        // start and then by end, each passed through SQLite's datetime().
        return findByCriteria(Activity.class, "parent_activity_oid =?", new String[] {getOid()}, "datetime(start_datetime) ASC, datetime(end_datetime) ASC ");
    }
}
