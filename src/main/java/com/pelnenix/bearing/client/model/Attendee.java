/*
 * Represents a row of the attendees table, extending ContactablePerson with list visibility,
 * identity, messaging and sorting columns. Records are built from JSON in two ways.
 * parseAttendee(JSONObject) maps fixed keys and the profile object into ContentValues. fromJSON
 * starts from jsonToContentValues, fills in defaults and rejects entries without an ident. Both
 * parseAttendee overloads finish by computing sort_index from an AttendeeSortOrder, either read
 * from event settings or passed in, so a stored index reflects the order in force when that row
 * was parsed. AttendeeDisplayOrder, also read from event settings, picks the name order that
 * getOrderedDisplayName uses.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.text.TextUtils;

import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;

import java.util.LinkedHashMap;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "attendees")
public class Attendee extends ContactablePerson {
    
    /** Class name for logging */
    private static final String TAG = Attendee.class.getSimpleName();
    
    /** When true, verbose attendee messaging enabled */
    private static final boolean DEBUG = DebugConstants.DEBUG_ATTENDEE_LIST;
    
    /** {@link Attendee} default columns for attendee list cursor adapter */
    public static final String[] COLUMNS = new String[] {
        "oid", "first_name", "last_name", "suffix", 
        "job_title", "organization_oid", "organization_name", 
        "state", "avatar_url", "updated_at"};
    
    /**
     * Each constant pairs a settings value with the primary and secondary columns that are
     * concatenated into sort_index. Example: LNAME sorts by last_name, then first_name.
     */
    public enum AttendeeSortOrder {
        
        LNAME   ("lname", "last_name", "first_name"), 
        FNAME   ("fname", "first_name", "last_name"), 
        STATE   ("state", "state", "last_name"),
        COMPANY ("company", "organization_name", "last_name");
        
        private static final String TAG = AttendeeSortOrder.class.getSimpleName();
        
        private String  value;
        private String  primarySort;
        private String  secondarySort;
        
        private AttendeeSortOrder(String value, String primarySort, String secondarySort) {
            this.value = value;
            this.primarySort = primarySort;
            this.secondarySort = secondarySort;
        }
        
        /**
         * The attendee property to sort by first
         * 
         * @return  String of the primary attendee property to sort by first. 
         */
        public String getPrimarySort() {
            return this.primarySort;
        }
        
        /**
         * The property to sort by second, if {@link AttendeeSortOrder#getPrimarySort()}
         * values for attendees are the same. 
         * 
         * @return String of the secondary attendee property to sort by.
         */
        public String getSecondarySort() {
            return this.secondarySort;
        }
        
        /**
         * Get the attendee sort order from the event settings
         * 
         * @return the configured sort order, {@link #FNAME} when none is set.
         */
        public static AttendeeSortOrder get() {
            String sortOrder = EventSetting.settingValueForName("attendeeOrder");
            // The setting is upper-cased before valueOf, so "lname" and "Lname" both give LNAME. A
            // null or empty setting gives FNAME, and a value matching no constant makes valueOf
            // throw IllegalArgumentException.
            return StringUtility.isNullOrEmpty(sortOrder) ? FNAME : AttendeeSortOrder.valueOf(StringUtils.upperCase(sortOrder));
        }
        
    }
    
    public enum AttendeeDisplayOrder {
        
        fnln("fnln"), lnfn("lnfn");
        
        private static final String TAG = AttendeeDisplayOrder.class.getSimpleName();
        
        private String  value; 
        
        private AttendeeDisplayOrder(String value) {
            this.value = value;
        }
        
        /**
         * Get the attendee displayOrder from the event settings
         * @return the configured display order, {@link #fnln} when none is set.
         */
        public static AttendeeDisplayOrder get() {
            String displayOrder = EventSetting.settingValueForName("attendeeDisplay");
            if (DEBUG) 
                CCLogger.verbose(TAG, "get", String.format("Attendee display order = %s", displayOrder));
            // There is no case conversion here, so the setting must be exactly "fnln" or "lnfn" to
            // match the lower-case constant names, or valueOf throws IllegalArgumentException.
            return StringUtility.isNullOrEmpty(displayOrder) ? fnln : AttendeeDisplayOrder.valueOf(displayOrder);
        }
    }
    
    public Attendee() {
        super();
    }
    
    public Attendee(ContentValues contentValues) {
        super();
        // Fills the column map from the given values through initialize.
        initialize(contentValues);
    }

    @Override
    public LinkedHashMap<String, Class<? extends Object>> propertyNamesAndTypes() {
        // Appends the attendee columns after those inherited from ContactablePerson, so
        // propertyNames and propertyType see both sets.
        LinkedHashMap <String, Class<? extends Object>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("visible_on_attendee_list", Boolean.class);
        toReturn.put("sort_index", String.class);
        toReturn.put("ident", String.class);
        toReturn.put("contact_id", String.class);
        toReturn.put("messaging_id", String.class);
        toReturn.put("generation", Integer.class);
        toReturn.put("is_confirmed", Boolean.class);
        toReturn.put("messaging_activated", Boolean.class);
        toReturn.put("sort_key", String.class);
        return toReturn;
    }

    @Override
    public Set <String> propertyNames() {
        return this.propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<? extends Object> propertyType(String columnName) {
        return this.propertyNamesAndTypes().get(columnName);
    }
    
    public void setVisibleOnAttendeeList(boolean isVisible) {
        this.put("visible_on_attendee_list", isVisible);
    }
    
    public String getSortIndex() {
        return this.getAsString("sort_index");
    }
    
    public void setSortIndex(String sortIndex) {
        this.put("sort_index", sortIndex);
    }
    
    public String getIdent() {
        return getAsString("ident");
    }
    
    public void setIdent(String ident) {
        this.put("ident", ident);
    }

    public String getContactId() {
        return getAsString("contact_id");
    }

    public void setContactId(String contactId) {
        this.put("contact_id", contactId);
    }

    public String getMessagingId() {
        return getAsString("messaging_id");
    }

    public void setMessagingId(String messagingId) {
        this.put("messaging_id", messagingId);
    }

    public int getGeneration() {
        return getAsInteger("generation");
    }

    public void setGeneration(int generation) {
        this.put("generation", generation);
    }

    public boolean isConfirmed() {
        return getAsBoolean("is_confirmed");
    }

    public void setIsConfirmed(boolean isConfirmed) {
        this.put("is_confirmed", isConfirmed);
    }

    public boolean getMessagingActivated() {
        return getAsBoolean("messaging_activated");
    }

    public void setMessagingActivated(boolean messagingActivated) {
        this.put("messaging_activated", messagingActivated);
    }
    
    public String getSortKey() {
        return getAsString("sort_key");
    }

    public void setSortKey(String sortKey) {
        this.put("sort_key", sortKey);
    }
    
    /**
     * Retrieves a display name ordered according to the given {@link AttendeeDisplayOrder}.
     * @return String of the ordered name based on the setting.
     */
    public String getOrderedDisplayName(AttendeeDisplayOrder attendeeDisplayOrder) {
        
        String firstName = getFirstName();
        String lastName = getLastName();
        String displayName = getDisplayName();
        
        String nameToReturn;
        
        // lnfn calls the generateDisplayName overload with the extra true flag, while fnln uses
        // the form without it.
        switch(attendeeDisplayOrder) {

            case lnfn:
                nameToReturn = ContactablePerson.generateDisplayName(firstName, lastName, displayName, true);
                break;
            case fnln:
            default:
                nameToReturn = ContactablePerson.generateDisplayName(firstName, lastName, displayName);
                break;
        }

        return nameToReturn;
    }

    @Override
    
    public String toString() {
        StringBuilder returnString = new StringBuilder();
        returnString.append(" oid=" + getOid());
        returnString.append(" firstName=" + getFirstName());
        returnString.append(" lastName=" + getLastName());
        returnString.append(" displayName=" + getDisplayName());
        
        return returnString.toString();
    }

    public static Attendee parseAttendee(JSONObject attendeeJSON) {

        Attendee newAttendee = null;

        // Guards against both a Java null and the JSONObject.NULL sentinel, and returns null for
        // either.
        if(attendeeJSON != null && !JSONObject.NULL.equals(attendeeJSON)) {

            ContentValues initValues = new ContentValues();
            // The opt getters do not throw. Missing keys become "" for strings, 0 for generation
            // and false for booleans, so an entry with no ident or oid is still built with empty
            // values. The JSON key "visible" feeds the visible_on_attendee_list column.
            initValues.put("contact_id", attendeeJSON.optString("contact_id"));
            initValues.put("generation", attendeeJSON.optInt("generation"));
            initValues.put("ident", attendeeJSON.optString("ident"));
            initValues.put("is_confirmed", attendeeJSON.optBoolean("is_confirmed"));
            initValues.put("is_public", attendeeJSON.optBoolean("is_public"));
            initValues.put("messaging_activated", attendeeJSON.optBoolean("messaging_activated"));
            initValues.put("messaging_id", attendeeJSON.optString("messaging_id"));
            initValues.put("oid", attendeeJSON.optString("oid"));
            initValues.put("visible_on_attendee_list", attendeeJSON.optBoolean("visible"));
            initValues.put("sort_key", attendeeJSON.optString("sort_key"));
            // optJSONObject gives null when profile is absent or not an object, and that null is
            // passed to savePublicAttributesContentValues as is.
            JSONObject attrs = attendeeJSON.optJSONObject("profile");
            savePublicAttributesContentValues(initValues, attrs);

            newAttendee = new Attendee(initValues);
            // The sort order is read from event settings again for each parsed attendee.
            AttendeeSortOrder sortOrder = AttendeeSortOrder.get();
            if(newAttendee != null) {
                newAttendee.generateSortIndex(sortOrder);
            }

        }

        return newAttendee;
    }

    /**
     * Retrieves the Attendee object that describes the passed in JSONObject and generates a sort index based on the given {@link AttendeeSortOrder}
     * 
     * @param attendee is the JSONObject parsed from json.
     * @param sortOrder is the {@link AttendeeSortOrder} to sort the attendee list by.
     * @return An {@link Attendee} built from the passed in JSONObject.
     */
    public static Attendee parseAttendee(final JSONObject attendee, final AttendeeSortOrder sortOrder) throws JSONException { // THROWS!

        // Accepts either a bare attendee object or one wrapped under an "attendee" key. If that
        // key holds something other than an object, getJSONObject throws the declared
        // JSONException.
        JSONObject actualAttendee = attendee.has("attendee") ? attendee.getJSONObject("attendee") : attendee;

        // fromJSON can return null, for example when ident is missing. In that case no sort index
        // is generated and null is returned.
        Attendee parsed = fromJSON(actualAttendee);

        // Create a composite index for ordering purposes.
        if(parsed != null) {
            parsed.generateSortIndex(sortOrder);
        }

        return parsed;
    }

    public static Attendee fromJSON(final JSONObject attendee){

        Attendee newAttendee = null;

        if(attendee != null && !JSONObject.NULL.equals(attendee)) {

            // Starts from the generic JSON conversion, then overrides three columns that need
            // defaults or validation.
            ContentValues initValues = jsonToContentValues(attendee);

            try {
                // When the key is missing or not a boolean, the attendee defaults to visible.
                initValues.put("visible_on_attendee_list", attendee.getBoolean("visible_on_attendee_list"));
            } catch (JSONException e) {
                initValues.put("visible_on_attendee_list", true);
            }

            try {
                // A missing or non-boolean is_confirmed defaults to false.
                initValues.put("is_confirmed", attendee.getBoolean("is_confirmed"));
            } catch (JSONException e) {
                initValues.put("is_confirmed", false);
            }

            try {
                // ident is mandatory. Without it the error is logged and null is returned, so
                // callers must handle a null attendee.
                initValues.put("ident", attendee.getString("ident"));
            } catch (JSONException e) {
                CCLogger.error(TAG, "fromJSON: ", "an attendee without an ident is invalid.");
                return newAttendee;
            }

            newAttendee = new Attendee(initValues);

        }

        return newAttendee;
    }
    
    /**
     * Generate a sort index based on the {@link AttendeeSortOrder}
     * 
     * @param sortOrder
     * @return String sort order
     */
    public String generateSortIndex(final AttendeeSortOrder sortOrder) {
        
        final StringBuilder builder = new StringBuilder();
        
        // The column names come from the sort order, and their values are read from this
        // attendee's own column map.
        final String primary = getAsString(sortOrder.getPrimarySort());
        final String secondary = getAsString(sortOrder.getSecondarySort());
        
        // The secondary value is appended only when a primary exists. Example with LNAME: last
        // "Smith" and first "Ann" give "Smith Ann"; an empty last name with first "Ann" gives "";
        // last "Smith" with an empty first name gives "Smith".
        if(!TextUtils.isEmpty(primary)) {
            builder.append(primary);
            if(!TextUtils.isEmpty(secondary)) {
                builder.append(" ");
                builder.append(secondary);
            }
        }
        
        // The index is both stored on the attendee and returned.
        setSortIndex(builder.toString());
        return builder.toString();
    }
    
}
