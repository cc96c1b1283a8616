/*
 * Models a row of the notifications table, holding a message, publish time, link URL and read
 * state. One static Observable, shared by all instances, tells listeners when notification state
 * may have changed. A state change only marks that observable as changed; observers are called
 * when a later save succeeds or when forceNotifyObservers runs. fromPushNotification turns an
 * incoming push into a Notification, reusing the stored row from the event's database when it
 * exists. The enum maps state strings to values and counts stored notifications per state.
 */
package com.pelnenix.bearing.client.model;

import android.os.Bundle;

import com.pelnenix.bearing.client.util.db.DBContext;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;
import com.urbanairship.push.PushMessage;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

@DatabaseTable(tableName = "notifications")
public class Notification extends SyncObject
{
    private static final String TAG = Notification.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_PUSH;

    public static final String  MESSAGE = "message",
                                PUBLISHED_AT = "published_at",
                                NX_URL = "nx_url",
                                NOTIFICATION_STATE = "notification_state";

    /**
     * Static, so observers registered here hear about changes to any Notification instance.
     */
    private static NotificationStateChangedObservable stateChangedObservable = new NotificationStateChangedObservable();

    /**
     * A plain field, not among the columns in propertyNamesAndTypes; fromPushNotification sets it
     * on each instance it returns.
     */
    private String eventOid;

    public Notification(){}

    public static void registerStateChangeObserver(Observer observer) {
        stateChangedObservable.addObserver(observer);
    }

    public static void unregisterStateChangeObserver(Observer observer) {
        stateChangedObservable.deleteObserver(observer);
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes()
    {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put(MESSAGE, String.class);
        toReturn.put(PUBLISHED_AT, Date.class);
        toReturn.put(NX_URL, String.class);
        toReturn.put(NOTIFICATION_STATE, String.class);
        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String columnName) {
        return propertyNamesAndTypes().get(columnName);
    }

    public String getMessage() { return this.getAsString(MESSAGE); }
    public void setMessage(String message) { this.put(MESSAGE, message); }

    /**
     * The publish time is written and read as UTC through the base helpers.
     */
    public Date getPublishedAt() { return this.getAsUTCDate(PUBLISHED_AT); }
    public void setPublishedAt(Date publishedAt) { this.putUTC(PUBLISHED_AT, publishedAt); }

    public String getNxUrl() { return this.getAsString(NX_URL); }
    public void setNxUrl(String nxUrl) { this.put(NX_URL, nxUrl); }

    /**
     * A missing or unrecognized stored string maps to UNKNOWN.
     */
    public NotificationState getNotificationState() { return NotificationState.fromString(this.getAsString(NOTIFICATION_STATE)); }
    public void setNotificationState(NotificationState notificationState) {
        NotificationState currentState = getNotificationState();
        if (DebugConstants.DEBUG_EVENT_EXTRAS) CCLogger.log(TAG, "setNotificationState", "currentState " + currentState + ", notificationState = " + notificationState);
        // Only marks the observable as changed; no observer is told until notifyObservers runs,
        // for example on a successful save. Setting the same state again leaves the flag
        // untouched.
        if (currentState != notificationState) {
            stateChangedObservable.onStateChanged();
        }
        // The enum is stored as its lowercase string, for example READ as "read".
        this.put(NOTIFICATION_STATE, notificationState.toString()); }

    public String getEventOid() {
        return eventOid;
    }

    public void setEventOid(String eventOid) {
        this.eventOid = eventOid;
    }

    /**
     * Marks the state as changed and notifies all registered observers.
     */
    public static void forceNotifyObservers() {
        stateChangedObservable.onStateChanged();
        stateChangedObservable.notifyObservers();
    }

    @Override
    public long saveWithUpdatedAt(Date updatedAt) {
        long result = super.saveWithUpdatedAt(updatedAt);
        // A result of -1 is treated as a failed save. Observable.notifyObservers calls observers
        // only when the changed flag is set and then clears it, so a save that changed no state
        // notifies nobody.
        if (result != -1) {
            stateChangedObservable.notifyObservers();
        }
        return result;
    }

    public static Notification fromPushNotification(PushMessage pushMessage) {
        if (DEBUG) CCLogger.log(TAG, "fromPushNotification", "pushMessage: " + pushMessage);

        String message = pushMessage.getAlert();
        Bundle pushBundle = pushMessage.getPushBundle();
        String oid = pushBundle.getString("oid");
        String eventOid = pushBundle.getString("event_oid");
        String nxUrl = pushBundle.getString("nx");

        Notification pushed = null;
        if (StringUtility.isNullOrEmpty(oid)) {
            CCLogger.warn(TAG, "fromPushNotification", "oid is null. Ignoring notification");
        }
        else if (StringUtility.isNullOrEmpty(eventOid)) {
            CCLogger.warn(TAG, "fromPushNotification", String.format("event oid for notification %s is null. Ignoring notification", oid));
        } else {
            // Looks the oid up in the database of the event named by the push, not in the default
            // one.
            pushed = Notification.findFirstByOid(Notification.class, oid, new DBContext.EventDb(eventOid));

            // A push can arrive before the notification has been synched; create a new one in that case
            if (pushed == null) {
                CCLogger.warn(TAG, "fromPushNotification", String.format("Notification oid=%s, message=%s, has been pushed but has not yet been synched", oid, message));
                // The new object is not saved here; it carries only the oid and the push fields
                // set below.
                pushed = new Notification();
                pushed.setOid(oid);
            }

            // Push values overwrite the message and URL even on an existing stored row, and only
            // in memory.
            pushed.setEventOid(eventOid);
            pushed.setMessage(message);
            pushed.setNxUrl(nxUrl);
        }
        // Null when oid or event_oid is missing or empty in the push bundle.
        return pushed;

    }

    @Override
    public String toString() {
        return "Notification: oid=" + getOid() + " message=" + getMessage();
    }


    /**
     * Defines the states that notifications can be in.
     *
     */
    public enum NotificationState {
        READ("read"),UNREAD("unread"),UNKNOWN("unknown");

        private String state;

        private NotificationState(String state) {
            this.state = state;
        }

        @Override
        public String toString() {
            return state;
        }

        public static NotificationState fromString(String state) {
            NotificationState result;

            if(READ.toString().equals(state)) {
                result = READ;
            } else if(UNREAD.toString().equals(state)) {
                result = UNREAD;
            } else {
                result = UNKNOWN;
            }

            return result;
        }

        public int getCount() {
            // Builds a criteria string such as notification_state='unread' and counts every
            // matching row.
            String query = NOTIFICATION_STATE + "='" + this + "'";
            List results = Notification.findByCriteria(Notification.class, query);
            return results.size();
        }
    }

    public static class NotificationStateChangedObservable extends Observable {
        public void onStateChanged() {
            setChanged();
        }
    }
}
