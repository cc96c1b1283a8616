package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateDeserializer;
import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateMappable;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONObject;

/**
 * One row of the schedule_item_invitees table: an attendee (attendee_oid) invited to a schedule
 * item (schedule_item_oid), with the invitation's state. Invitations travel to and from the hub
 * as {"schedule_item_invitee": {"oid", "schedule_item_oid", "attendee_oid", "state", ...}}.
 */
@DatabaseTable(tableName = "schedule_item_invitees")
public class ScheduleItemInvitee extends SyncObject implements IUpSyncable, AggregateMappable {
    private static final String TAG = ScheduleItemInvitee.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_APPOINTMENTS;

    public static final String  SCHEDULE_ITEM_OID = "schedule_item_oid",
                                ATTENDEE_OID = "attendee_oid",
                                STATE = "state";

    private static final String JSON_NAME = "schedule_item_invitee";

    private static final String[][] jsonToColumnMap = {};

    /**
     * State of an invitation; the state column holds the lower-case value.
     */
    public enum State {
        PENDING("pending"),
        ACCEPTED("accepted"),
        DECLINED("declined"),
        UNKNOWN("unknown");

        private final String value;

        State(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * The state named by value, ignoring case; UNKNOWN for null or any other text.
         */
        public static State from(String value) {
            for (State state : values()) {
                if (state.value.equalsIgnoreCase(value)) {
                    return state;
                }
            }
            return UNKNOWN;
        }
    }

    @Override
    public LinkedHashMap<String, Class<? extends Object>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<? extends Object>> toReturn = super.propertyNamesAndTypes();
        toReturn.put(SCHEDULE_ITEM_OID, String.class);
        toReturn.put(ATTENDEE_OID, String.class);
        toReturn.put(STATE, String.class);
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

    public String getScheduleItemOID() { return getAsString(SCHEDULE_ITEM_OID); }
    public void setScheduleItemOID(String scheduleItemOid) { put(SCHEDULE_ITEM_OID, scheduleItemOid); }

    public String getAttendeeOid() { return getAsString(ATTENDEE_OID); }
    public void setAttendeeOid(String attendeeOid) { put(ATTENDEE_OID, attendeeOid); }

    public State getState() { return State.from(getAsString(STATE)); }
    public void setState(State state) { put(STATE, state == null ? null : state.getValue()); }

    /**
     * Sets the state and saves the row (save gives a new invitation its oid).
     *
     * @return the row id, or -1 when the save failed.
     */
    public long saveWithState(State state) {
        setState(state);
        long result = save();
        if (DEBUG) {
            CCLogger.log(TAG, "saveWithState", String.format("%s saved = %s", this, result));
        }
        return result;
    }

    //region IUpSyncable

    @Override
    public JSONObject getSyncable() {
        return AggregateDeserializer.toJSON(this, JSON_NAME);
    }

    /**
     * The hub keeps the invitation under the oid it was sent with, so the local row needs no
     * change.
     */
    @Override
    public void onSyncSuccess(Object response) {
        if (DEBUG) {
            CCLogger.log(TAG, "onSyncSuccess", "synced " + this);
        }
    }

    //endregion

    //region AggregateMappable

    /**
     * The hub uses the column names as JSON keys.
     */
    @Override
    public String[][] getMappingFrom(String objectName) {
        return jsonToColumnMap;
    }

    @Override
    public void appendExtraDeserializedValues(JSONObject inJson, String objectName) {
    }

    //endregion

    @Override
    public String toString() {
        return getFormattedValues("oid", SCHEDULE_ITEM_OID, ATTENDEE_OID, STATE);
    }

}
