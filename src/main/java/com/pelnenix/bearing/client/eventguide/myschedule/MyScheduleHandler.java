/*
 * Static and instance helpers that turn user schedule actions into local ScheduleItem or invitee
 * saves, each followed by a call into the MyScheduleSyncHelper singleton. Most also log an
 * analytics event. Adding works from an Activity record when the selected event allows activity
 * scheduling. Removing marks the item deleted before asking the sync helper to delete it.
 * getMySchedule reads the items that are not deleted, optionally for one day, and drops those the
 * user's group may not view. getNextAvailableUserAction resolves a table name and oid to a
 * schedule item and/or activity. It then chooses one AvailableAction from the event's scheduling
 * and check-in switches and the activity's timing and check-in flags.
 */
package com.pelnenix.bearing.client.eventguide.myschedule;

import android.text.TextUtils;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Activity;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.GroupRestriction;
import com.pelnenix.bearing.client.model.Location;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.analytics.TrackedParameterValue;

import java.util.ArrayList;
import java.util.List;

public class MyScheduleHandler {

    private static final String TAG = MyScheduleHandler.class.getSimpleName();
    /**
     * Gates the verbose CCLogger.log calls below; errors are logged regardless.
     */
    private static final boolean DEBUG = DebugConstants.DEBUG_SCHEDULE;

    public static boolean removeFromSchedule(ScheduleItem scheduleItem) {
        return removeFromSchedule(scheduleItem, true);
    }

    /**
     * A null item returns false and does nothing. A failure while saving the deleted status is
     * only logged, and the sync delete still runs. Analytics are sent only when isUserInitiated is
     * true. Items linked to an entity table are logged as a cancelled schedule item, and all
     * others are logged as appointments. The return value is whatever deleteFromSchedule reports.
     */
    public static boolean removeFromSchedule(ScheduleItem scheduleItem, boolean isUserInitiated) {
        boolean successful = false;
        if (scheduleItem != null) {
            try {
                scheduleItem.saveWithStatus(ScheduleItem.Status.deleted);
            } catch (Exception e) {
                CCLogger.error(TAG, "removeFromSchedule", String.format("Error - Could not delete scheduled item. scheduleItem = %s. Error message = %s", scheduleItem, e.getLocalizedMessage()), e);
            }

            if (isUserInitiated) {
                if (!TextUtils.isEmpty(scheduleItem.getEntityTableName())) {
                    AnalyticsEngine.logEventScheduleItem(TrackedParameterContext.ACTION_CONTEXT_DETAIL,
                        TrackedParameterValue.EVENT_SCHEDULE_ITEM_TYPE_ENTITY,
                        TrackedParameterValue.EVENT_SCHEDULE_ITEM_ACTION_CANCELED,
                        0, scheduleItem);
                } else {
                    AnalyticsEngine.logAppointment(scheduleItem);
                }
            }
            successful = MyScheduleSyncHelper.getInstance().deleteFromSchedule(scheduleItem);
        }
        return successful;
    }

    /**
     * Only a table name equal to "activities", ignoring case, leads to a lookup. Any other name,
     * including "schedule_items", yields null.
     */
    public Activity findActivity(String tablename, String oid) {
        Activity activity = null;
        if (DEBUG) CCLogger.log(String.format("%s.findActivity : tablename %s oid : %s", TAG, tablename, oid));
        if (tablename != null || oid != null) {
            if (tablename != null && tablename.equalsIgnoreCase("activities")) {
                activity = Activity.findFirstByOid(Activity.class, oid);
            }
        }
        return activity;
    }

    /**
     * tablename must not be null, since equalsIgnoreCase is called on it. The found activity is
     * returned even when addToSchedule(Activity) creates nothing because scheduling is off.
     */
    public static Activity addToSchedule(String tablename, String oid) {
        Activity activity = null;
        if (DEBUG) CCLogger.log(String.format("%s.addToSchedule : tablename %s oid : %s", TAG, tablename, oid));

        if (tablename.equalsIgnoreCase("activities")) {
            activity = Activity.findFirstByOid(Activity.class, oid);
            if (activity != null) {
                addToSchedule(activity);
            }
        }
        return activity;
    }

    /**
     * Returns null without saving when there is no selected event or it has activity scheduling
     * disabled.
     */
    public static ScheduleItem addToSchedule(Activity activity) {
        ScheduleItem scheduleItem = null;
        Event event = Event.getSelectedEvent();

        if (event != null && event.isActivitySchedulingEnabled()) {
            scheduleItem = new ScheduleItem();
            scheduleItem.setEntityRecordOid(activity.getOid());
            scheduleItem.setEntityTableName("activities");
            scheduleItem.setName(activity.getName());
            scheduleItem.setLocation(activity.getLocationName());

            Location location = SyncObject.findFirstByOid(Location.class, activity.getLocationOid());
            if (location != null) {
                if (location.getLongitude() != null) {
                    // Coordinates are stored as text, so a longitude of 51.5 becomes "51.5". A
                    // missing location or a null coordinate leaves that field unset.
                    scheduleItem.setLongitude(Double.toString(location.getLongitude()));
                }

                if (location.getLatitude() != null) {
                    scheduleItem.setLatitude(Double.toString(location.getLatitude()));
                }
            }

            scheduleItem.copyDateValueFromSyncObject(activity, "start_datetime", "start_datetime");
            scheduleItem.copyDateValueFromSyncObject(activity, "end_datetime", "end_datetime");
            scheduleItem.setStatus(ScheduleItem.Status.added);

            //check if we already have one
            ScheduleItem tempItem = SyncObject.findFirstByCriteria(ScheduleItem.class, String.format("%s = ? and %s = ?", "entity_table_name", "entity_record_oid"), new String[]{scheduleItem.getEntityTableName(), scheduleItem.getEntityRecordOid()});

            if (tempItem != null) {
                // The new object takes the stored record's id and oid, so a re-added item keeps
                // the same identity, now with status added.
                scheduleItem.setId(tempItem.getId());
                scheduleItem.setOid(tempItem.getOid());
            }

            // Saved locally first, then queued for sync, then logged as created.
            scheduleItem.save();
            MyScheduleSyncHelper.getInstance().addToSchedule(scheduleItem);

            AnalyticsEngine.logEventScheduleItem(TrackedParameterContext.ACTION_CONTEXT_DETAIL,
            TrackedParameterValue.EVENT_SCHEDULE_ITEM_TYPE_ENTITY,
            TrackedParameterValue.EVENT_SCHEDULE_ITEM_ACTION_CREATED,
            0, scheduleItem);
        }
        return scheduleItem;
    }

    /**
     * Unlike the static variants, this saves an item built by the caller and forwards the callback
     * so the caller hears the sync result.
     */
    public void addToSchedule(ScheduleItem scheduleItem, HttpClientResultCallback callback) {
        scheduleItem.saveWithStatus(ScheduleItem.Status.added);
        MyScheduleSyncHelper.getInstance().addToSchedule(scheduleItem, callback);
    }

    /**
     * New invitees always start PENDING. Any exception is logged and swallowed, so the caller gets
     * no sign of failure.
     */
    public void addInvitee(ScheduleItemInvitee scheduleItemInvitee) {
        try {
            scheduleItemInvitee.saveWithState(ScheduleItemInvitee.State.PENDING);
            MyScheduleSyncHelper.getInstance().addToInvitees(scheduleItemInvitee);
        } catch (Exception e) {
            CCLogger.error(TAG, "addInvitee", "Error - Could not add invitee. invitee = " + scheduleItemInvitee, e);
        }
    }

    /**
     * Marks the item updated before syncing it. If the save throws, the sync call is skipped and
     * the error is only logged.
     */
    public void updateScheduleItem(ScheduleItem scheduleItem) {
        try {
            scheduleItem.saveWithStatus(ScheduleItem.Status.updated);
            MyScheduleSyncHelper.getInstance().updateScheduleItem(scheduleItem);
        } catch (Exception e) {
            CCLogger.error(TAG, "updateScheduleItem", String.format("Error - Could not update scheduled item. scheduleItem = %s. Error message = %s", scheduleItem, e.getLocalizedMessage()), e);
        }
    }

    /**
     * The steps run in order: save with the given state, log the appointment, then sync. An
     * exception at any step skips the later ones.
     */
    public void updateInvitee(ScheduleItemInvitee scheduleItemInvitee, ScheduleItemInvitee.State state) {
        try {
            scheduleItemInvitee.saveWithState(state);
            AnalyticsEngine.logAppointment(scheduleItemInvitee);
            MyScheduleSyncHelper.getInstance().updateInvitee(scheduleItemInvitee);
        } catch (Exception e) {
            CCLogger.error(TAG, "updateInvitee", String.format("Error - Could not update invitee. invitee = %s. Error message = %s", scheduleItemInvitee, e.getLocalizedMessage()), e);
        }
    }

    /**
     * Returns items in start then end time order, keeping only those the user may view. Each kept
     * item is refreshed from its backing activity before it is returned.
     */
    public List<ScheduleItem> getMySchedule(String selectedDate) {
        StringBuilder wherePredicate = new StringBuilder();
        String where;

        wherePredicate.append("( ");
        where = String.format(" %s != '%s' ", "status", ScheduleItem.Status.deleted);
        wherePredicate.append(where);
        wherePredicate.append(" OR ");
        where = String.format(" %s IS NULL ", "status");
        wherePredicate.append(where);
        wherePredicate.append(") ");

        // selectedDate is compared with the year-month-day text that strftime('%Y-%m-%d') makes
        // from start_datetime, so it must be in that form to match. A null or empty value applies
        // no date filter.
        if (!StringUtility.isNullOrEmpty(selectedDate)) {
            wherePredicate
            .append(" and (")
            .append(" strftime('%Y-%m-%d', ").append("start_datetime").append(")")
            .append(" = '").append(selectedDate).append("' ")
            .append(") ");
        }

        String orderBy = String.format("%s ASC, %s ASC", "start_datetime", "end_datetime");
        List<ScheduleItem> unfilteredList = ScheduleItem.findByCriteria(ScheduleItem.class, wherePredicate.toString(), orderBy);

        List<ScheduleItem> results = new ArrayList<ScheduleItem>();

        for (ScheduleItem item : unfilteredList) {
            // Filtering happens in memory after the query, so the database returns rows the user
            // may not see, and they are discarded here.
            if (GroupRestriction.isUserAllowedToViewEntity(item.getEntityTableName(), item.getEntityRecordOid())) {
                item.updateWithBackingActivity();
                results.add(item);
            }
        }

        return results;
    }

    public String getNxUrlForScheduleItem(ScheduleItem scheduleItem) {
        String nxUrl = null;

        if ((scheduleItem != null) && (scheduleItem.getOid() != null)) {
            CompassUriBuilder nxUrlBuilder = new CompassUriBuilder();
            nxUrlBuilder.encodedPath("nx://detail");
            nxUrlBuilder.appendQueryParameter("tableName", "schedule_items");
            nxUrlBuilder.appendQueryParameter("oid", scheduleItem.getOid());
            nxUrl = nxUrlBuilder.toString();
        }

        if (DEBUG) CCLogger.log(String.format("%s.getNxUrlForScheduleItem : nx url : %s", TAG, nxUrl));
        return nxUrl;
    }

    /**
     * Same link shape as above, but it points at the activities table using the item's entity
     * record oid.
     */
    public String getNxUrlForActivity(ScheduleItem scheduleItem) {
        String nxUrl = null;

        if ((scheduleItem != null) && (scheduleItem.getEntityRecordOid() != null)) {
            CompassUriBuilder nxUrlBuilder = new CompassUriBuilder();
            nxUrlBuilder.encodedPath("nx://detail");
            nxUrlBuilder.appendQueryParameter("tableName", "activities");
            nxUrlBuilder.appendQueryParameter("oid", scheduleItem.getEntityRecordOid());
            nxUrl = nxUrlBuilder.toString();
        }

        if (DEBUG) CCLogger.log(String.format("%s.getNxUrlForActivity : nx url : %s", TAG, nxUrl));
        return nxUrl;
    }

    /**
     * "activities" is matched ignoring case, while "schedule_items" must match exactly. Any other
     * table name finds nothing. The result is true whenever an item was found, whatever the nested
     * removal reports.
     */
    public static boolean removeFromSchedule(String tablename, String oid) {
        boolean successful = false;
        ScheduleItem scheduleItem = null;
        if (DEBUG) CCLogger.log(String.format("%s.removeFromSchedule : tablename %s oid : %s", TAG, tablename, oid));

        if ("activities".equalsIgnoreCase(tablename)) {   //activity is passed in
            scheduleItem = findScheduleItemByActivityOid(oid);
        } else if ("schedule_items".equals(tablename)) { //schedule item is passed in
            scheduleItem = SyncObject.findFirstByOid(ScheduleItem.class, oid);
        }

        if (scheduleItem != null) {
            removeFromSchedule(scheduleItem);
            successful = true;
        } else {
            if (DEBUG) CCLogger.log(String.format("%s.removeFromSchedule : tablename %s oid : %s. No schedule item was found", TAG, tablename, oid));
        }
        return successful;
    }

    /**
     * Matches on entity_record_oid alone, with no table or status filter, unlike
     * getScheduleItemFromActivityOid below.
     */
    public static ScheduleItem findScheduleItemByActivityOid(String activityOid) {
        return ScheduleItem.findFirstByCriteria(ScheduleItem.class, String.format("%s = ?", "entity_record_oid"), new String[]{activityOid});
    }

    /**
     * Resolves the item first. A "schedule_items" oid is looked up directly, and an "activities"
     * oid finds its non-deleted item. With no item, an "activities" oid is used as the activity
     * oid. findActivity receives the original table name, so a "schedule_items" lookup never
     * yields an activity. Any item found that way is handled as a custom item. Without a selected
     * event the result is NO_AVAILABLE_ACTION.
     */
    public AvailableAction getNextAvailableUserAction(String tablename, String oid) {
        if (DEBUG) CCLogger.log(TAG, "getNextAvailableUserAction", String.format("tablename : %s, oid : %s", tablename, oid));
        AvailableAction nextUserAction = AvailableAction.NO_AVAILABLE_ACTION;
        Event event = Event.getSelectedEvent();

        if (event != null) {
            ScheduleItem scheduleItem = getScheduleItem(tablename, oid);
            String activityOid = null;
            Activity activity = null;
            boolean isCustomScheduleItem = false;
            boolean userHasCheckedIn = false;
            boolean userCanCheckin = false;
            boolean activityHasEnded = false;
            boolean activityHasStarted = false;
            boolean isScheduledActivity = false;
            boolean activityExists = false;
            boolean itemIsAllowable = false;

            if (scheduleItem != null) {
                activityOid = scheduleItem.getEntityRecordOid();
            } else {
                //this means we are passing in an activity, so it doesn't have a scheduled item.
                if (tablename.equals("activities")) {
                    activityOid = oid;
                }
            }
            activity = findActivity(tablename, activityOid);

            //region populate action availability
            activityExists = (((scheduleItem != null) || (activity != null)));
            if (activityExists) {
                // A custom item with no activity is always allowed. An activity must neither start
                // after the event ends nor end before it starts.
                itemIsAllowable = ((activity == null) || ((!activity.startsAfterEventEnds()) && (!activity.endsBeforeEventStarts())));
                if (itemIsAllowable) {
                    // A custom item can only be removed, and only when it is editable.
                    isCustomScheduleItem = ((scheduleItem != null) && (activity == null));
                    if (isCustomScheduleItem) {
                        if (scheduleItem.isEditable()) {
                            nextUserAction = AvailableAction.REMOVE_FROM_SCHEDULE;
                        } else {
                            nextUserAction = AvailableAction.NO_AVAILABLE_ACTION;
                        }
                    } else {
                        activityHasStarted = activity.hasStarted();
                        activityHasEnded = activity.hasEnded();
                        userCanCheckin = activity.userCanCheckin();
                        userHasCheckedIn = activity.userHasCheckedIn();
                        isScheduledActivity = (scheduleItem != null);

                        // The four branches cover every combination of the two event switches.
                        // With both off, no action is offered.
                        if ((!event.isActivitySchedulingEnabled()) && (!event.isCheckinEnabled())) {
                            nextUserAction = AvailableAction.NO_AVAILABLE_ACTION;
                        } else if ((event.isActivitySchedulingEnabled()) && (!event.isCheckinEnabled())) {
                            nextUserAction = getAvailableActionWithCheckinDisabled(activityHasStarted, activityHasEnded, userCanCheckin, userHasCheckedIn, isScheduledActivity);
                        } else if ((!event.isActivitySchedulingEnabled()) && (event.isCheckinEnabled())) {
                            nextUserAction = getAvailableActionWithSchedulingDisabled(activityHasStarted, activityHasEnded, userCanCheckin, userHasCheckedIn, isScheduledActivity);
                        } else if ((event.isActivitySchedulingEnabled()) && (event.isCheckinEnabled())) {
                            nextUserAction = getAvailableActionWithSchedulingAndCheckinEnabled(activityHasStarted, activityHasEnded, userCanCheckin, userHasCheckedIn, isScheduledActivity);
                        }
                    }
                }
            }
            //endregion
        }
        return nextUserAction;
    }

    private ScheduleItem getScheduleItem(String tablename, String oid) {
        ScheduleItem scheduleItem = null;
        if ((tablename != null) && (oid != null)) {
            if (tablename.equals("schedule_items")) {
                scheduleItem = getScheduleItemByOid(oid);
            } else if (tablename.equals("activities")) {
                scheduleItem = getScheduleItemFromActivityOid(oid);
            }
        }
        return scheduleItem;
    }

    /**
     * Only isScheduledActivity matters here. The other flags are accepted to keep the same
     * signature as the sibling methods.
     */
    protected AvailableAction getAvailableActionWithCheckinDisabled(boolean activityHasStarted, boolean activityHasEnded, boolean userCanCheckin, boolean userHasCheckedIn, boolean isScheduledActivity) {
        AvailableAction nextAvailableAction = AvailableAction.NO_AVAILABLE_ACTION;
        //activity scheduling is enabled, but checkin is not
        if (isScheduledActivity) {
            nextAvailableAction = AvailableAction.REMOVE_FROM_SCHEDULE;
        } else {
            nextAvailableAction = AvailableAction.ADD_TO_SCHEDULE;
        }
        return nextAvailableAction;
    }

    /**
     * The branches are tried in order. An activity that has started, has not ended and allows no
     * check-in gives MARK_AS_ATTENDED. One that has not started and has no check-in gives
     * NO_AVAILABLE_ACTION.
     */
    protected AvailableAction getAvailableActionWithSchedulingDisabled(boolean activityHasStarted, boolean activityHasEnded, boolean userCanCheckin, boolean userHasCheckedIn, boolean isScheduledActivity) {
        AvailableAction nextAvailableAction = AvailableAction.NO_AVAILABLE_ACTION;
        //event scheduling is NOT enabled, but checkin is enabled.

        if (userHasCheckedIn) {
            nextAvailableAction = AvailableAction.CHECKED_IN;
        } else if ((activityHasStarted) && (!activityHasEnded) && (userCanCheckin) && (!userHasCheckedIn)) {
            nextAvailableAction = AvailableAction.CHECKIN;
        } else if ((activityHasStarted) && (!activityHasEnded) && (!userCanCheckin) && (!userHasCheckedIn)) {
            nextAvailableAction = AvailableAction.MARK_AS_ATTENDED;
        } else if ((activityHasEnded) && (!userHasCheckedIn)) {
            nextAvailableAction = AvailableAction.MARK_AS_ATTENDED;
        }

        return nextAvailableAction;
    }

    /**
     * The first matching branch wins. A scheduled activity that has not started but already allows
     * check-in skips REMOVE_FROM_SCHEDULE and gives CHECKIN. One that has started, has not ended
     * and allows no check-in matches no branch, so it gives NO_AVAILABLE_ACTION.
     */
    protected AvailableAction getAvailableActionWithSchedulingAndCheckinEnabled(boolean activityHasStarted, boolean activityHasEnded, boolean userCanCheckin, boolean userHasCheckedIn, boolean isScheduledActivity) {
        AvailableAction nextAvailableAction = AvailableAction.NO_AVAILABLE_ACTION;
        //activity scheduling, and checkin both enabled.
        if (isScheduledActivity) {
            if ((!activityHasStarted) && (!userCanCheckin)) {
                nextAvailableAction = AvailableAction.REMOVE_FROM_SCHEDULE;
            } else if ((userCanCheckin) && (!userHasCheckedIn)) {
                nextAvailableAction = AvailableAction.CHECKIN;
            } else if ((userCanCheckin) && (userHasCheckedIn)) {
                nextAvailableAction = AvailableAction.CHECKED_IN;
            } else if ((activityHasEnded) && (!userHasCheckedIn)) {
                nextAvailableAction = AvailableAction.MARK_AS_ATTENDED;
            } else if ((activityHasEnded) && (userHasCheckedIn)) {
                nextAvailableAction = AvailableAction.CHECKED_IN;
            }
        } else {
            // Mirrors the scheduled branch, except that an activity not yet started offers
            // ADD_TO_SCHEDULE instead of removal.
            if ((!activityHasStarted) && (!userCanCheckin)) {
                nextAvailableAction = AvailableAction.ADD_TO_SCHEDULE;
            } else if ((userCanCheckin) && (!userHasCheckedIn)) {
                nextAvailableAction = AvailableAction.CHECKIN;
            } else if ((userCanCheckin) && (userHasCheckedIn)) {
                nextAvailableAction = AvailableAction.CHECKED_IN;
            } else if ((activityHasEnded) && (!userHasCheckedIn)) {
                nextAvailableAction = AvailableAction.MARK_AS_ATTENDED;
            } else if ((activityHasEnded) && (userHasCheckedIn)) {
                nextAvailableAction = AvailableAction.CHECKED_IN;
            }
        }
        return nextAvailableAction;
    }


    /**
     * The first clause filters entity_table_name. The three placeholders are bound in order to
     * "activities", the activity oid and the deleted status. Deleted items are excluded, while
     * items with a null status are kept.
     */
    private ScheduleItem getScheduleItemFromActivityOid(String activityOid) {
        String activityOidCriteria = String.format("%s = ?", "entity_table_name");
        String entityRecordOidCriteria = String.format("%s = ?", "entity_record_oid");
        String statusCriteria = String.format("(%s != ? or %s IS NULL)", "status", "status");
        String criteria = activityOidCriteria + " and " + entityRecordOidCriteria + " and " + statusCriteria;

        ScheduleItem scheduleItem = SyncObject.findFirstByCriteria(ScheduleItem.class, criteria,
                new String[]{"activities", activityOid, String.valueOf(ScheduleItem.Status.deleted)});

        return scheduleItem;
    }

    /**
     * Same status rule as above: an item with a null status counts as present, and a deleted one
     * is treated as absent.
     */
    private ScheduleItem getScheduleItemByOid(String oid) {
        String oidCriteria = String.format("%s = ?", "oid");
        String statusCriteria = String.format("(%s != ? or %s IS NULL)", "status", "status");
        String criteria = oidCriteria + " and " + statusCriteria;
        ScheduleItem scheduleItem = SyncObject.findFirstByCriteria(ScheduleItem.class, criteria,
                new String[]{oid, String.valueOf(ScheduleItem.Status.deleted)});
        return scheduleItem;
    }
}
