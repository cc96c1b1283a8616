/*
 * Models one event row. Its column names and types drive JSON conversion, parceling and the
 * database queries that list events. It also keeps the app-wide selected event as a static JSON
 * snapshot. Every setter of that selection ends in `selectedEventDidChange`, which broadcasts the
 * change, switches the event database, reloads the user and their groups, and rebuilds the network
 * clients. Static query helpers build SQL criteria strings that find current, past, future,
 * downloaded or filtered events.
 */
package com.pelnenix.bearing.client.model;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.ErrorTracker;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.date.DateFormatterConstants;
import com.pelnenix.util.date.DateUtility;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

@DBContext(DBContext.DBContextType.APP)
@DatabaseTable(tableName = "events")
public class Event extends SyncObject implements android.os.Parcelable {
    /**
     * Tag passed to every `CCLogger` call in this class.
     */
    public static final String TAG = Event.class.getSimpleName();

    /**
     * DO NOT USE _selectedEvent directly. If you need to get/set the selected event
     * use getSelectedEvent() and setSelectedEvent(..) instead.
     */
    protected static JSONObject _selectedEvent = null;

    /**
     * Gates the debug logging; error logging is not gated by it.
     */
    private final static Boolean DEBUG = DebugConstants.DEBUG_MY_EVENTS;

    public Event() {
        super();
    }

    /**
     * Each constant carries the string stored in an event's "features" list, which
     * `featureEnabled` matches, so `SURVEY` matches "surveys", not "SURVEY".
     */
    public enum Feature {
        GIF("gif"),
        EXTERNAL_SHARING("external_sharing"),
        INTERNAL_SHARING("internal_sharing"),
        SOCIAL_FEED("social_feed"),
        BEAM("beam"),
        SURVEY("surveys"),
        POLL("polls"),
        MESSAGING("messaging"),
        LEAD_SCANNING("lead_retrieval"),
        ATTENDEE_LIST_VISIBILITY("attendee_list_visibility"),
        BEACON_TRIGGERS("beacon_triggers"),
        ATTENDEE_APPOINTMENTS("attendee_appointments"),
        UPDATED_SCHEDULE_FORMAT("updated_schedule_format");

        String name;
        Feature(String name) {
            this.name = name;
        }

        public String value() {
            return name;
        }
    }

    /**
     * Starts from the superclass map and appends this table's columns; the `LinkedHashMap` keeps
     * that order, so `toJSON` and `fromJSON` visit superclass columns first. The mapped class
     * decides conversion there: `Boolean` columns go as booleans and all others as strings.
     */
    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();

        toReturn.put("name", String.class);
        toReturn.put("short_name", String.class);
        toReturn.put("event_description", String.class);
        toReturn.put("time_zone", String.class);
        toReturn.put("start_date", java.util.Date.class);
        toReturn.put("end_date", java.util.Date.class);
        toReturn.put("sync_url", String.class);
        toReturn.put("database_url", String.class);
        toReturn.put("database_size", String.class);
        toReturn.put("asset_packages", String.class);
        toReturn.put("event_directory_icon_url", String.class);
        toReturn.put("event_url", String.class);
        toReturn.put("api_url", String.class);
        toReturn.put("event_thumb_url", String.class);
        toReturn.put("features", java.util.List.class);
        toReturn.put("invite_only", Boolean.class);
        toReturn.put("locality", String.class);
        toReturn.put("venue", String.class);
        toReturn.put("published", Boolean.class);
        toReturn.put("is_private", Boolean.class);
        toReturn.put("is_hidden", Boolean.class);
        toReturn.put("cc_branding", Boolean.class);
        toReturn.put("checkin_disabled", Boolean.class);
        toReturn.put("rating_disabled", Boolean.class);
        toReturn.put("activity_scheduling_disabled", Boolean.class);
        toReturn.put("is_downloaded", Boolean.class);
        toReturn.put("event_secret", String.class);
        toReturn.put("feeds", String.class);
        toReturn.put("last_update", java.util.Date.class);
        toReturn.put("hashtags", String.class);

        return toReturn;
    }

    /**
     * Rebuilds the whole map on each call, so the returned set is a fresh key view.
     */
    @Override
    public java.util.Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    /**
     * Returns null for a name that is not a column; `fromJSON` uses that to skip such names.
     */
    @Override
    public Class<?> propertyType(String columnName) {
        return propertyNamesAndTypes().get(columnName);
    }

    /**
     * Builds a new `Event` from the stored JSON on every call, so edits to the result do not
     * change the selection. Returns null when nothing is selected.
     */
    public static synchronized Event getSelectedEvent() {
        return Event.fromJSON(getSelectedEventJSON());
    }
    /**
     * Returns the stored object itself, so changes to it alter the selection without any change
     * notification.
     */
    public static synchronized JSONObject getSelectedEventJSON() {
        return _selectedEvent;
    }

    /**
     * Loader for the thumb URL, not the directory icon URL, bound to the app database context.
     */
    public ListLoadable getEventIcon() {
        String url = getEventThumbUrl();
        return new ListLoadable(url, DBContext.DBContextType.APP);
    }

    /**
     * Stores a reparsed copy of the given JSON, so later edits to the caller's object do not reach
     * the selection, then notifies with localEvent false. Passing null clears and notifies only
     * when something was selected, so a repeated null does nothing.
     */
    @Deprecated
    public static void setSelectedEvent(JSONObject event) {
        if (DEBUG) {
            CCLogger.log(TAG, "setSelectedEvent", String.format("event = %s", event != null ? event.optString("oid") : null));
        }

        if (event != null) {
            String eventOid = event.optString("oid");

            try {
                _selectedEvent = JSONObjectInstrumentation.init(!(event instanceof JSONObject) ? event.toString() : JSONObjectInstrumentation.toString(event));
            } catch (JSONException e) {
                // the previous selection is kept
            }

            // Runs after the try whether or not the copy succeeded.
            selectedEventDidChange(eventOid, false);
        } else if (_selectedEvent != null) {
            _selectedEvent = null;

            selectedEventDidChange(null, false);
        }
    }

    @Deprecated
    public static void setSelectedEvent(String eventOid) {
        if (DEBUG) {
            CCLogger.log(TAG, "setSelectedEvent", String.format("selecting eventOid = %s", eventOid));
        }

        if (!StringUtility.isNullOrEmpty(eventOid) && (getSelectedEventOid() == null || !getSelectedEventOid().equals(eventOid))) {
            Event event = findFirstByOid(Event.class, eventOid);

            //Only set selected event when the selected event has been downloaded (i.e. : is_downloaded = 1)
            if (event != null && event.isDownloaded()) {
                // Goes through the `Event` overload, so the notification carries localEvent true.
                setSelectedEvent(event);
            }

        }
    }

    /***
     * Indicates if there is a Event with oid equal to eventOid and is_downloaded = 1
     * @param eventOid: event oid
     * @return true if there is an event with oid matching eventOid and is_downloaded = 1 false for no matches
     */

    public static boolean setIsDownloadedForEvent(String eventOid) {
        // Only reads: one lookup with the oid and the literal "1" bound as arguments, and nothing
        // is written.
        boolean isDownloaded = false;
        if (!StringUtility.isNullOrEmpty(eventOid)) {

            Event event = null;
            // Expands to "oid = ? and is_downloaded = ?".
            String criteria = String.format("%s = ? and %s = ?", "oid", Event.IS_DOWNLOADED);
            event = findFirstByCriteria(Event.class, criteria, new String[]{eventOid, "1"});

            if (event != null) {
                isDownloaded = true;
            }
        }
        return isDownloaded;
    }

    @Deprecated
    // Before explicitly setting and event, put, and saving, use this helper method to check if event
    // is the same as the current selectedEvent.
    public static boolean updateSelectedEvent(Event event) {
        // Returns false and changes nothing for null. For the event already selected (by `sameAs`)
        // it swaps the stored JSON and returns false. Otherwise it selects the event with full
        // notification and returns true.
        boolean updated = false;
        if (event != null) {
            Event selectedEvent = Event.getSelectedEvent();
            if(selectedEvent!= null && event.sameAs(selectedEvent)){
                // Writes the field directly, so listeners are not notified again when the same
                // event only refreshes its data.
                _selectedEvent = event.toJSON();
            }else{
                setSelectedEvent(event);
                updated = true;
            }
        }
        return updated;
    }

    @Deprecated
    public static void setSelectedEvent(Event event) {
        if (DEBUG) {
            CCLogger.log(TAG, "setSelectedEvent", String.format("event = %s", event));
        }

        if (event != null) {
            _selectedEvent = event.toJSON();
        } else {
            _selectedEvent = null;
        }

        if (event != null) {
            selectedEventDidChange(event.getOid(), true);
        } else {
            selectedEventDidChange(null, true);
        }
    }

    //region Columns

    public static final String NAME = "name";
    /**
     * Column names shared by the accessors and the SQL criteria strings below.
     */
    public static final String SHORT_NAME = "short_name";
    public static final String TIME_ZONE = "time_zone";
    public static final String START_DATE = "start_date";
    public static final String END_DATE = "end_date";
    public static final String IS_DOWNLOADED = "is_downloaded";
    public static final String LAST_UPDATE = "last_update";

    //endregion

    public List<String> getFeatures() {
        // `featureEnabled` calls contains on this result without a null check.
        return getAsList("features");
    }

    public void setFeatures(List<String> list) {
        put("features", list);
    }


    public String getName() {
        return getAsString(NAME);
    }

    public void setName(String name) {
        put(NAME, name);
    }

    public String getShortName() {
        return getAsString(SHORT_NAME);
    }

    public void setShortName(String shortName) {
        put(SHORT_NAME, shortName);
    }

    public String getEventDescription() {
        return getAsString("event_description");
    }

    public void setEventDescription(String eventDescription) {
        put("event_description", eventDescription);
    }

    public String getTimeZone() {
        return getAsString(TIME_ZONE);
    }

    public void setTimeZone(String timeZone) {
        put(TIME_ZONE, timeZone);
    }

    public java.util.Date getStartDate() {
        // Parsed in the event's own zone; `TimeZone.getTimeZone` gives GMT for an ID it does not
        // recognise.
        return getDate(START_DATE, TimeZone.getTimeZone(getTimeZone()));
    }

    public java.util.Date getStartDateUtc() {
        // The UTC reading used by `isTimeWithinEventWindow`.
        return getDate(START_DATE, TimeZone.getTimeZone("UTC"));
    }

    public void setStartDate(java.util.Date startDate) {
        // Stored as the string the date helper formats, not as a `Date`. The date queries compare
        // that string.
        put(START_DATE, getDateHelper().formatForDbDateOnly(startDate));
    }

    public java.util.Date getEndDate() {
        return getDate(END_DATE, TimeZone.getTimeZone(getTimeZone()));
    }

    public java.util.Date getEndDateUtc() {
        return getDate(END_DATE, TimeZone.getTimeZone("UTC"));
    }

    public void setEndDate(java.util.Date endDate) {
        put(END_DATE, getDateHelper().formatForDbDateOnly(endDate));
    }

    public String getSyncUrl() {
        return getAsUrl("sync_url");
    }

    public void setSyncUrl(String syncUrl){
        put("sync_url", syncUrl);
    }

    public String getDatabaseUrl() {
        return getAsString("database_url");
    }

    public void setDatabaseUrl(String databaseUrl){
        put("database_url", databaseUrl);
    }

    public String getDatabaseSize() {
        return getAsString("database_size");
    }

    public void setDatabaseSize(String databaseSize){
        put("database_size", databaseSize);
    }

    public String getAssetPackages() {
        return getAsString("asset_packages");
    }

    public void setAssetPackages(String assetPackages){
        put("asset_packages", assetPackages);
    }

    public String getEventDirectoryIconUrl() {
        return getAsString("event_directory_icon_url");
    }

    public void setEventDirectoryIconUrl(String eventDirectoryIconUrl){
        put("event_directory_icon_url", eventDirectoryIconUrl);
    }

    public String getEventUrl() {
        return getAsUrl("event_url");
    }

    public void setEventUrl(String eventUrl){
        put("event_url", eventUrl);
    }


    public String getApiUrl() {
        return getAsUrl("api_url");
    }

    public void setApiUrl(String eventUrl){
        put("api_url", eventUrl);
    }

    public String getEventThumbUrl() {
        return getAsUrl("event_thumb_url");
    }

    public void setEventThumbUrl(String eventThumbUrl){
        put("event_thumb_url", eventThumbUrl);
    }

    public Boolean isInviteOnly() {
        return getAsBoolean("invite_only");
    }

    public void setInviteOnly(Boolean inviteOnly) {
        put("invite_only", inviteOnly);
    }

    public void setLocality(String locality) { put("locality", locality);}

    public String getLocality() { return getAsString("locality"); }

    public String getVenue() { return getAsString("venue"); }

    public void setVenue(String venue) { put("venue", venue);}

    /**
     * No column of its own: preview is the negation of "published", and `setPreview` writes the
     * inverse into "published".
     */
    public Boolean isPreview(){
        return !getPublished();
    }

    public void setPreview(Boolean isPreview){
        this.setPublished(!isPreview);
    }

    public Boolean getPublished() {
        return getAsBoolean("published");
    }

    public void setPublished(Boolean isPublished){
        put("published", isPublished);
    }

    public Boolean getIsPrivate() {
        return getAsBoolean("is_private");
    }

    public void setIsPrivate(Boolean isPrivate){
        put("is_private", isPrivate);
    }

    public Boolean getCcBranding() {
        return getAsBoolean("cc_branding");
    }

    public void setCcBranding(Boolean isBranded) {
        put("cc_branding", isBranded);
    }

    /**
     * Inverts the stored "checkin_disabled" flag; the two getters read the same column.
     */
    public Boolean isCheckinEnabled(){
        return !getAsBoolean("checkin_disabled");
    }

    public Boolean getCheckinDisabled() {
        return getAsBoolean("checkin_disabled");
    }

    public void setCheckinDisabled(Boolean isBranded) {
        put("checkin_disabled", isBranded);
    }

    /**
     * Same inversion, over "rating_disabled".
     */
    public Boolean isRatingEnabled(){
        return !getAsBoolean("rating_disabled");
    }

    public Boolean getRatingDisabled() {
        return getAsBoolean("rating_disabled");
    }

    public void setRatingDisabled(Boolean isBranded) {
        put("rating_disabled", isBranded);
    }

    /**
     * Same inversion, over "activity_scheduling_disabled".
     */
    public Boolean isActivitySchedulingEnabled(){
        return  !getAsBoolean("activity_scheduling_disabled");
    }

    public Boolean getActivitySchedulingDisabled() {
        return getAsBoolean("activity_scheduling_disabled");
    }

    public void setActivitySchedulingDisabled(Boolean isBranded) {
        put("activity_scheduling_disabled", isBranded);
    }

    /**
     * Reads the same column as `getIsDownloaded`.
     */
    public Boolean isDownloaded(){
        return this.getAsBoolean(IS_DOWNLOADED);
    }

    public Boolean getIsDownloaded() {
        return getAsBoolean(IS_DOWNLOADED);
    }

    public void setIsDownloaded(Boolean isDownloaded){
        put(IS_DOWNLOADED, isDownloaded);
    }

    public Boolean getIsHidden() {
        return getAsBoolean("is_hidden");
    }

    public void setIsHidden(Boolean hidden) {
        put("is_hidden", hidden);
    }

    public void setEventSecret(String eventSecret) {
        put("event_secret", eventSecret);
    }

    public String getEventSecret() {
        return getAsString("event_secret");
    }

    public void setFeeds(String feeds) {
        put("feeds", feeds);
    }

    public String getFeeds() {
        return getAsString("feeds");
    }

    public void setHashtags(String hashtags) {
        put("hashtags", hashtags);
    }

    public String getHashtags() {
        return getAsString("hashtags");
    }

    /**
     * Written through `putUTC` and read back in UTC. `getLastEventDirectorySyncDate` takes the
     * maximum of this column.
     */
    public java.util.Date getLastUpdate(){
        return getAsUTCDate(LAST_UPDATE);
    }

    public void setLastUpdate(java.util.Date value) {
        putUTC(LAST_UPDATE, value);
    }

    /**
     * Checks the stored row with this oid, not this instance, so a secret set here but not saved
     * does not count.
     */
    public Boolean hasEventSecret() {
        Event event = Event.findFirstByOid(Event.class, this.getOid());
        return event != null && !TextUtils.isEmpty(event.getEventSecret());
    }



    @Override
    public String toString() {
        // Uses only name, short name, oid and time zone, and `hashCode` and `equals` are built on
        // this string.
        return this.getFormattedValues(NAME, SHORT_NAME, "oid", TIME_ZONE);
    }

    @Override
    public int hashCode() {
        // Two events with the same four values above get the same hash. Changing any of them
        // changes the hash of an object already held in a hash set.
        return toString().hashCode();
    }

    /**
     * True for the same reference or for any `Event` whose `hashCode` matches, so two events that
     * differ only in other columns compare equal.
     */
    @Override
    public boolean equals(Object object) {
        boolean result = false;
        if (object != null) {
            if (object == this) {
                result = true;
            } else if (object instanceof Event) {
                Event event = (Event) object;
                if (this.hashCode() == event.hashCode()) {
                    result = true;
                }
            }
        }
        return result;
    }


    //region Sync

    @Override
    protected boolean isIgnorableColumn(String colName) {
        return super.isIgnorableColumn(colName) || IS_DOWNLOADED.equals(colName);
    }

    /**
     * Only delegates to the superclass and returns its result unchanged.
     */
    @Override
    public long saveWithUpdatedAt(java.util.Date updatedAtUTC) {
        long toReturn = super.saveWithUpdatedAt(updatedAtUTC);
        return (toReturn);
    }

    //endregion

    private static void selectedEventDidChange(String eventOid, boolean localEvent) {
        if (DEBUG) {
            CCLogger.log(TAG, "selectedEventDidChange", String.format("eventOid = %s, localEvent = %s", eventOid, localEvent));
        }

        // Receivers must register for this action string; the intent carries no extras, so they
        // read the new selection themselves.
        Intent eventChangedIntent = new Intent("com.pelnenix.eventDidChange");
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
        manager.sendBroadcast(eventChangedIntent);

        StorageManager.setEventDatabaseOid(eventOid);
        User.getInstance().reload();
        // the signed-in user's groups in this event, which the user's update wrote only for the event selected then
        UserGroup.updateUserGroupOids(User.getInstance().getUserGroupOids());

        CompassHttpClient.reinitialize();
        CompassUriBuilder.refreshEventSpecificUrlMapping();

        // Theme JSON and entity metadata refresh only when an `Event` object was selected with an
        // oid; JSON selections and clearing skip them.
        if (localEvent && eventOid != null) {
            Theme.refreshCachedThemeJson();
            EntityMetadata.invalidateCache();
        }

        ErrorTracker.onEventSelected(localEvent);
    }

    /**
     * Re-runs every change step for the current selection with localEvent true; with no selection
     * the oid is null, so the theme step is skipped.
     */
    public static void refresh() {
        selectedEventDidChange(getSelectedEventOid(), true);
    }


    /**
     * This will map the event's properties to the appropriate json keyword.
     */
    public JSONObject toJSON() {
        // Dates and the features list are written through `getAsString`, so `fromJSON` restores
        // them as strings.
        Set<String> columnNames = propertyNames();

        JSONObject object = new JSONObject();
        for (String colName : columnNames) {
            try {
                Class<?> type = propertyType(colName);

                if (type.equals(Boolean.class)) {
                    // `org.json` removes a key when put with a null value, so unset columns are
                    // absent from the result.
                    object.put(colName, getAsBoolean(colName));
                } else {
                    object.put(colName, getAsString(colName));
                }

            } catch (JSONException e) {
                CCLogger.error(TAG, "toJSON failed to parse object into JSON " + e.getMessage());
            }
        }

        return object;
    }


    /**
     * This will convert an event json object into an Event object with the correct properties.
     */
    public static Event fromJSON(JSONObject eventJSON) {

        // Returns null for null or `JSONObject.NULL`. Only names from `propertyNames` are copied,
        // and a missing key reads as "" through `optString`, so missing and empty values both stay
        // unset.
        Event toReturn = null;

        if (eventJSON != null && !JSONObject.NULL.equals(eventJSON)) {
            toReturn = new Event();
            java.util.Set<String> keys = toReturn.propertyNames();
            for (String propName : keys) {
                if (!StringUtility.isNullOrEmpty(eventJSON.optString(propName))) {
                    Class<?> type = toReturn.propertyType(propName);
                    if (type != null) {
                        if (type.equals(Boolean.class)) {
                            // `optBoolean` yields true for true or the string "true", and false
                            // for anything else.
                            toReturn.put(propName, eventJSON.optBoolean(propName));
                        } else {
                            toReturn.put(propName, eventJSON.optString(propName));
                        }
                    }
                }
            }
        }

        return toReturn;
    }

    public static String getSelectedEventOid() {
        // Rebuilds a full `Event` from JSON on each call.
        Event selectedEvent = getSelectedEvent();
        return (selectedEvent == null) ? null : selectedEvent.getOid();
    }

    public static TimeZone getSelectedEventTimeZone() {
        // Null when nothing is selected.
        Event selectedEvent = getSelectedEvent();
        return (selectedEvent == null) ? null : TimeZone.getTimeZone(selectedEvent.getTimeZone());
    }

    /**
     * Moves the end date to 23:59:59.999 of its day in the event's zone. An event ending on day D
     * reports ended from 00:00 of D+1 in that zone.
     */
    public boolean hasEnded() {
        TimeZone tz = TimeZone.getTimeZone(this.getTimeZone());
        Calendar endDate = Calendar.getInstance(tz);
        endDate.setTime(this.getEndDate());

        //Set the end calendar time to 23.59.59.999 in order to account for the whole last day
        endDate.set(Calendar.HOUR_OF_DAY, 23);
        endDate.set(Calendar.MINUTE, 59);
        endDate.set(Calendar.SECOND, 59);
        endDate.set(Calendar.MILLISECOND, 999);
        boolean result = Calendar.getInstance(tz).compareTo(endDate) >=0;
        return result;

    }

    /**
     * True from the start of the start day in the event's zone: either now falls on that day, or
     * the start instant is earlier than now.
     */
    public boolean hasStarted() {

        boolean result = false;
        TimeZone tz = TimeZone.getTimeZone(this.getTimeZone());
        Calendar today = Calendar.getInstance(tz);
        Calendar startDate = Calendar.getInstance(tz);
        startDate.setTime(this.getStartDate());
        result = DateUtility.isSameDay(today, startDate) || startDate.before(today);

        return result;
    }

    /***
     * Returns a boolean value indicating if the given utc dateTime falls within the event window
     * @param utc: date time in UTC
     * @param skewInMillis: margin added before the start and after the end of the window
     * @return true if the date falls between the start date and the end of the end date (UTC), widened by skewInMillis
     */
    public boolean isTimeWithinEventWindow(long utc, long skewInMillis) {

        // One day, 86,400,000 ms. The upper bound is end-date UTC plus 86,399,999 ms plus skew,
        // the last millisecond of the end day. A skew of 3,600,000 admits times from one hour
        // before the start to one hour past that bound.
        final long DELTA = TimeUnit.DAYS.toMillis(1);

        return (utc >= (this.getStartDateUtc().getTime() - skewInMillis)
                && utc <= (this.getEndDateUtc().getTime() + DELTA - 1 + skewInMillis));

    }

    /**
     * No file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * The parcel layout is read entirely by the superclass constructor.
     */
    private Event(Parcel in) {
        super(in);
    }

    /**
     * The static creator `Parcelable` requires to rebuild events and arrays of events.
     */
    public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
        public Event createFromParcel(Parcel in) {
            return new Event(in);
        }

        public Event[] newArray(int size) {
            return new Event[size];
        }
    };


    /**
     * Dates are compared as quoted strings in SQL, so this relies on the formatted current date
     * ordering the same way as the stored date strings. An event is current when the start date is
     * at or before today and the end date is at or after it.
     */
    public static List<Event> getCurrentEvents(String eventNameFilter, boolean includePreviewEvents) {
        String currentDate = getCurrentDate();
        String dateFilter = String.format("%s <= '%s' and %s >= '%s'", START_DATE, currentDate, END_DATE, currentDate);
        return getEvents(dateFilter, eventNameFilter, includePreviewEvents);
    }

    public static List<Event> getPastEvents(String eventNameFilter, boolean includePreviewEvents) {
        String currentDate = getCurrentDate();
        String dateFilter = String.format("%s < '%s'", END_DATE, currentDate);
        return getEvents(dateFilter, eventNameFilter, includePreviewEvents);
    }

    /**
     * Uses the device's time zone, not any event's.
     */
    private static String getCurrentDate() {
        return DateUtility.formatDateToDeviceTimezone(Calendar.getInstance().getTime());
    }

    public static List<Event> getFutureEvents(String eventNameFilter, boolean includePreviewEvents) {
        String currentDate = getCurrentDate();
        String dateFilter = String.format("%s > '%s'", START_DATE, currentDate);
        return getEvents(dateFilter, eventNameFilter, includePreviewEvents);
    }

    /**
     * With the name "conf" and previews excluded the criteria become "<dateFilter> AND name LIKE ?
     * AND ( published = '1' ) AND ( is_hidden = '0' OR is_downloaded = '1' )" with the single
     * argument "%conf%". The hidden clause is always appended, so the criteria are never empty
     * here. The LIKE placeholder and the args array depend on the same emptiness test and must
     * stay in step.
     */
    public static List<Event> getEvents(String dateFilter, String eventNameFilter, boolean includePreviewEvents) {
        StringBuilder criteria = new StringBuilder();

        criteria.append(dateFilter);
        if (!StringUtility.isNullOrEmpty(eventNameFilter)) {
            criteria.append(" AND ")
                    .append(String.format("%s LIKE ? ", NAME));
        }

        if (!includePreviewEvents) {
            criteria.append(" AND ")
                    .append(String.format("( %s = '1' )", "published"));
        }

        // Include events that are not hidden or events that were previously downloaded
        criteria.append(" AND ")
                .append(String.format("( %s = '0' OR %s = '1' )",
                                      "is_hidden", Event.IS_DOWNLOADED));

        // Sorts by start date, then by end date.
        String orderBy = String.format("%s, %s ASC", START_DATE, END_DATE);

        if (DEBUG) {
            CCLogger.log(TAG, "getEvents", String.format("dateFilter = %s, eventNameFilter = %s, includePreviewEvents = %s, criteria = %s, orderBy = %s", dateFilter, eventNameFilter, includePreviewEvents, criteria, orderBy));
        }

        final String criteriaStr = criteria.length() > 0 ? criteria.toString() : null;
        final String[] args = !TextUtils.isEmpty(eventNameFilter) ? new String[]{"%" + eventNameFilter + "%"} : null;

        List<Event> events = findByCriteria(Event.class, criteriaStr, args, orderBy);
        return events;
    }

    /**
     * Unlike the overload above it adds no date filter, no hidden clause and no ordering. With no
     * name and previews included, both criteria and args are null.
     */
    public static List<Event> getEvents(String eventNameFilter, boolean includePreviewEvents) {
        StringBuilder criteria = new StringBuilder();

        if (!StringUtility.isNullOrEmpty(eventNameFilter)) {
            criteria.append(String.format("%s LIKE ?", NAME));

            // The joining " AND " is added only when the published clause follows it.
            if (!includePreviewEvents) {
                criteria.append(" AND ");
            }
        }

        if (!includePreviewEvents) {
            criteria.append(String.format("( %s = '1' )", "published"));
        }

        final String criteriaStr = criteria.length() > 0 ? criteria.toString() : null;
        final String[] args = !TextUtils.isEmpty(eventNameFilter) ? new String[]{"%" + eventNameFilter + "%"} : null;

        List<Event> events = findByCriteria(Event.class, criteriaStr, args);
        return events;
    }

    /**
     * Binds "1" to the `is_downloaded` placeholder.
     */
    public static List<Event> getDownloadedEvents() {
        String eventCriteria = String.format("%s = ?", IS_DOWNLOADED);
        List<Event> downloadedEvents = findByCriteria(Event.class, eventCriteria, new String[]{"1"});
        return downloadedEvents;
    }

    /**
     * Looks at preview events (published 0) or published events (published 1), counts them first,
     * and takes the highest `last_update` in UTC. Any exception is logged. With no rows or on
     * failure it returns `Date(0)`, so callers always get a non-null date.
     */
    public static java.util.Date getLastEventDirectorySyncDate(boolean previewEvents) {
        java.util.Date toReturn = null;

        StringBuilder criteria = new StringBuilder();
        criteria.append(String.format(" %s = %s ", "published", previewEvents ? "0" : "1"));

        try {
            if (getCount(Event.class, criteria.toString()) > 0) {
                toReturn = getMaxDate(Event.class, LAST_UPDATE, DateFormatterConstants.UTC_TZ, criteria.toString());

                if (DEBUG) {
                    CCLogger.log(TAG, "getLastEventDirectorySyncDate", String.format("previewEvents = %s, max date = %s", previewEvents, toReturn));
                }
            }
        } catch (Exception e) {
            CCLogger.error(TAG, "getLastEventDirectorySyncDate", String.format("Error querying for event count. previewEvents = %s. Error message = %s", previewEvents, e.getLocalizedMessage()), e);
        }

        if (toReturn == null) {
            toReturn = new java.util.Date(0);
        }

        return toReturn;
    }


    /**
     * False for a null feature. Otherwise it tests whether the stored list contains the feature's
     * string value.
     */
    public boolean featureEnabled(Feature feature){
        List<String> features = getFeatures();
        return (feature != null && features.contains(feature.value()));
    }

    /**
     * False when no event is selected; otherwise it asks the freshly rebuilt selected event.
     */
    public static boolean isFeatureEnabled(Feature feature){
        final Event event = getSelectedEvent();
        return (event != null && event.featureEnabled(feature));
    }
}
