package com.pelnenix.bearing.client.eventguide.myschedule;

import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.queue.CompassHubHandler;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import org.apache.http.Header;

/**
 * Sends the user's schedule changes to the hub's schedule_items resources of the selected event.
 * When the device is offline or the user is signed out, {@link CompassHubHandler} queues the
 * change for up-sync instead.
 * <ul>
 * <li>add: POST .../schedule_items</li>
 * <li>update: PUT .../schedule_items/{oid}</li>
 * <li>delete: DELETE .../schedule_items/{oid}</li>
 * <li>invite: POST .../schedule_items/{schedule item oid}/invitees</li>
 * <li>update invitation: PUT .../schedule_items/{schedule item oid}/invitees/{oid}</li>
 * </ul>
 */
public class MyScheduleSyncHelper {
    private static final String TAG = MyScheduleSyncHelper.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SCHEDULE;

    private static MyScheduleSyncHelper instance;

    private final CompassHubHandler hubHandler = new CompassHubHandler();

    MyScheduleSyncHelper() {
    }

    public static synchronized MyScheduleSyncHelper getInstance() {
        if (instance == null) {
            instance = new MyScheduleSyncHelper();
        }
        return instance;
    }

    /**
     * Creates the schedule item on the hub.
     *
     * @return true if the request was made, false if it was queued instead
     */
    public boolean addToSchedule(ScheduleItem scheduleItem) {
        return addToSchedule(scheduleItem, null);
    }

    /**
     * Creates the schedule item on the hub and reports the outcome to the callback.
     *
     * @return true if the request was made, false if it was queued instead
     */
    public boolean addToSchedule(ScheduleItem scheduleItem, HttpClientResultCallback callback) {
        String url = urlFor(CompassUriBuilder.UrlType.V3_MY_SCHEDULE_ADD_ITEM_URL);
        if (DEBUG) CCLogger.log(TAG, "addToSchedule", String.format("url = %s, item = %s", url, scheduleItem));
        return hubHandler.doCreate(url, scheduleItem, callback);
    }

    /**
     * Sends the changed schedule item to the hub.
     *
     * @return true if the request was made, false if it was queued instead
     */
    public boolean updateScheduleItem(ScheduleItem scheduleItem) {
        String url = urlFor(CompassUriBuilder.UrlType.V3_MY_SCHEDULE_UPDATE_ITEM_URL) + "/" + scheduleItem.getOid();
        if (DEBUG) CCLogger.log(TAG, "updateScheduleItem", String.format("url = %s", url));
        return hubHandler.doUpdate(url, scheduleItem);
    }

    /**
     * Deletes the schedule item on the hub. Once the hub confirms, the local row is deleted too;
     * a queued delete keeps the row (marked deleted) until up-sync sends it.
     *
     * @return true if the request was made, false if it was queued instead
     */
    public boolean deleteFromSchedule(final ScheduleItem scheduleItem) {
        String url = urlFor(CompassUriBuilder.UrlType.V3_MY_SCHEDULE_DELETE_ITEM_URL) + "/" + scheduleItem.getOid();
        if (DEBUG) CCLogger.log(TAG, "deleteFromSchedule", String.format("url = %s", url));
        return hubHandler.doDelete(url, scheduleItem, new HttpClientResultCallback() {
            @Override
            public void didStartRequest() {
            }

            @Override
            public void didFinishRequest(int statusCode, Header[] headers, Object result) {
                try {
                    scheduleItem.delete();
                } catch (Exception e) {
                    CCLogger.error(TAG, "deleteFromSchedule", "could not delete the local schedule item " + scheduleItem, e);
                }
            }

            @Override
            public void didFinishWithError(HubError error) {
                // CompassHubHandler has queued the delete for a later try.
                CCLogger.warn(TAG, "deleteFromSchedule", "delete failed, left for up-sync. error = "
                        + (error != null ? error.getHubErrorMessage() : null));
            }
        });
    }

    /**
     * Sends a new invitation of the schedule item to the hub.
     *
     * @return true if the request was made, false if it was queued instead
     */
    public boolean addToInvitees(ScheduleItemInvitee invitee) {
        String url = urlFor(CompassUriBuilder.UrlType.V3_MY_SCHEDULE_ADD_INVITEE_URL)
                + "/" + invitee.getScheduleItemOID() + "/invitees";
        if (DEBUG) CCLogger.log(TAG, "addToInvitees", String.format("url = %s", url));
        return hubHandler.doCreate(url, invitee);
    }

    /**
     * Sends the changed invitation (accepted, declined, ...) to the hub.
     *
     * @return true if the request was made, false if it was queued instead
     */
    public boolean updateInvitee(ScheduleItemInvitee invitee) {
        String url = urlFor(CompassUriBuilder.UrlType.V3_MY_SCHEDULE_UPDATE_INVITEE_URL)
                + "/" + invitee.getScheduleItemOID() + "/invitees/" + invitee.getOid();
        if (DEBUG) CCLogger.log(TAG, "updateInvitee", String.format("url = %s", url));
        return hubHandler.doUpdate(url, invitee);
    }

    private static String urlFor(CompassUriBuilder.UrlType type) {
        return new CompassUriBuilder(type).toString();
    }
}
