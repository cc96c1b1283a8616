package com.pelnenix.bearing.client.eventguide.myschedule;

/**
 * The next thing a user can do with an activity or schedule item, as worked out by
 * {@link MyScheduleHandler#getNextAvailableUserAction(String, String)}.
 */
public enum AvailableAction {
    NO_AVAILABLE_ACTION,
    ADD_TO_SCHEDULE,
    REMOVE_FROM_SCHEDULE,
    CHECKIN,
    CHECKED_IN,
    MARK_AS_ATTENDED
}
