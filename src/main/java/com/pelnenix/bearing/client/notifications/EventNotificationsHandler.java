/*
 * Reads and updates the combined list of reminders and notifications kept in the local database.
 * listNotifications wraps a query that unions reminders and notifications into one row shape,
 * filters the rows by state and returns EventNotification objects newest first.
 * refreshNotifications runs the same listing on an AsyncTask and hands the result to a callback on
 * the UI thread. markAsRead writes the read state back to each item's underlying table, named by
 * its entity table name, and deleteNotification removes the backing reminder. The static helpers
 * count stored notifications and fetch the newest combined item by received date.
 */
package com.pelnenix.bearing.client.notifications;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.os.AsyncTask;

import com.pelnenix.bearing.client.model.EventNotification;
import com.pelnenix.bearing.client.model.Notification;
import com.pelnenix.bearing.client.model.Reminder;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Lists, marks as read and deletes the event notifications (reminders and
 * notifications) stored in the local database.
 */

public class EventNotificationsHandler {
	
	public enum NotificationType {reminders, notifications}
	
	public static final String TAG = EventNotificationsHandler.class.getSimpleName();
    
    /**
     * DB query text used for View v_notifications.
     */
    String SELECT_V_NOTIFICATIONS = "  SELECT 0 AS pk " +
    		"     ,NULL AS oid " +
    		"     ,0 AS sort_order " +
    		"     ,a.oid AS entity_record_oid " +
    		"     ,'reminders' AS entity_table_name " +
    		"     ,a.created_at AS created_at " +
    		"     ,a.last_sync AS last_sync " +
    		"     ,a.updated_at AS updated_at " +
    		"     ,a.updated_by AS updated_by " +
    		"     ,NULL as notification_message " +
    		"     ,NULL as notification_url " +
    		"     ,b.name as reminder_activity_name " +
    		"     ,b.oid as reminder_activity_oid " +
    		"     ,b.start_datetime as reminder_activity_start_datetime " +
    		"     ,a.fire_date AS received_at " +
    		"     ,a.notification_state AS notification_state " +
    		" FROM reminders a, activities b " +
    		" WHERE a.entity_record_oid = b.oid " +
    		" AND a.fire_date >= date('now') " +
    		" AND a.notification_state IS NOT 'cleared' " +
    		" UNION " +
    		"     SELECT 0 AS pk " +
    		"     ,NULL AS oid " +
    		"     ,0 AS sort_order " +
    		"     ,oid AS entity_record_oid " +
    		"     ,'notifications' AS entity_table_name " +
    		"     ,published_at AS created_at " +
    		"     ,last_sync AS last_sync " +
    		"     ,updated_at AS updated_at " +
    		"     ,updated_by AS updated_by " +
    		"     ,message as notification_message " +
    		"     ,nx_url as notification_url " +
    		"     ,NULL as reminder_activity_name " +
    		"     ,NULL as reminder_activity_oid " +
    		"     ,NULL as reminder_activity_start_datetime " +
    		"     ,published_at AS received_at " +
    		"     ,notification_state AS notification_state " +
    		" FROM notifications " +
    		" WHERE notification_state IS NOT 1";
    
    /**
     * Lists the stored notifications with the given state in the background
     * and passes them to the delegate.
     * 
     * @param notificationState
     * @param delegate
     */
    @SuppressWarnings("unchecked")
	public void refreshNotifications(final EventNotification.NotificationState notificationState, HttpClientResultCallback delegate) {
    	
        // An anonymous task cannot take constructor arguments, so setDelegate copies the callback
        // and the state into its fields and returns the task for execution.
        AsyncTask<String, Void, Object> notificationsTask = new AsyncTask<String, Void, Object>() {

            private HttpClientResultCallback delegate;
            private EventNotification.NotificationState notificationState;
        	
        	public AsyncTask<String, Void, Object> setDelegate(HttpClientResultCallback delegate, EventNotification.NotificationState notificationState) {
        		this.delegate = delegate;
        		this.notificationState = notificationState;
        		return this;
        	}
        	
			@Override
			protected Object doInBackground(String... params) {
				Object result = null;

		        try {
		        	// Any exception is logged and leaves the result null; the task still completes
		        	// normally.
		        	result = listNotifications(notificationState);					
				} catch (Exception e) {
					CCLogger.error(TAG,"doInBackground","Problem using listNotifications()");
					e.printStackTrace();
				}

				
				return result;
			}
			
			protected void onPostExecute(Object result) {
				
				// Runs on the UI thread and always reports status 200, passing either the list or
				// null when the listing threw.
				delegate.didFinishRequest(200, null, result);
				
			}
        	
        }.setDelegate(delegate, notificationState);

		// The single empty string is handed to execute, but doInBackground never reads its
		// parameters.
		String[] params = {""};
		AsyncTaskInstrumentation.execute(notificationsTask, params);
    }
    
    /**
     * Groups the given notifications by table and sets the notification_state
     * of their entity records to 'read'.
     *
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
	public void markAsRead(List<EventNotification> allNotificationss) {
        // A null list does nothing; an empty list creates no buckets and so runs no update.
        if (allNotificationss != null)
        {
           // Maps each entity table name to a comma-separated list of quoted oids, so one UPDATE
           // is issued per table rather than per item.
           HashMap<String, StringBuilder> allBuckets = new HashMap<String, StringBuilder>();
           for (EventNotification n : allNotificationss)
           {
              // Each oid becomes a single-quoted SQL literal with any embedded quotes doubled; a
              // null oid becomes the literal 'null' via String.valueOf.
              String entityRecordOid = DatabaseUtils.sqlEscapeString(String.valueOf(n.getEntityRecordOid()));
              String entityTableName = n.getEntityTableName();

              StringBuilder bucket = allBuckets.get(entityTableName);
              if (bucket == null)
                 bucket = new StringBuilder();
              if (bucket.length() != 0)
                 bucket.append(",");

              bucket.append(entityRecordOid);
              allBuckets.put(entityTableName, bucket);
           }

           // For example, reminders r1 and r2 plus notification n1 give two statements: update
           // "reminders" set notification_state = 'read' where oid in ('r1','r2'), and the same
           // for "notifications" with ('n1'). Observers are notified after each table's update.
           for (String table : allBuckets.keySet())
           {
              StringBuilder entityRecords = allBuckets.get(table);
              String query = String.format("update %s set %s = '%s' where %s in (%s)", quoteIdentifier(table),
                       "notification_state",
                       EventNotification.NotificationState.read,
                       "oid",
                       entityRecords.toString());

              StorageManager.getInstance().getDatabaseQueryHelper().resultsForQuery(query);
              Notification.forceNotifyObservers();
           }
        }

    }

    /**
     * Wraps a table name in double quotes and doubles any quote inside it, so my"tbl becomes
     * "my""tbl"; a null name yields "null".
     */
    private static String quoteIdentifier(String name) {
        return "\"" + String.valueOf(name).replace("\"", "\"\"") + "\"";
    }
    
    /**
     * Gets a list of all the reminders and notifications and creates a list
     * of notification objects.
     * 
     * @param ns
     * @return List<EventNotification>
     */
	public List<EventNotification> listNotifications(EventNotification.NotificationState ns) {
        StringBuilder query = new StringBuilder();
        //  build the sql string.

        query.append("SELECT * FROM (");
        // The view text unions two sources onto the same columns: reminders joined to their
        // activity, with a fire date from today on and a state other than cleared, and
        // notifications whose state is not 1. Its entity_table_name column carries the source
        // table name that markAsRead later updates.
        query.append(SELECT_V_NOTIFICATIONS);
        query.append(") WHERE");
        String equalsNotificationState = String.format(" %s = '%s' ", "notification_state", ns);
        // Unread also matches rows whose state is NULL, giving WHERE( notification_state =
        // 'unread' OR notification_state IS NULL ) ORDER BY received_at DESC. Other states use a
        // plain equality, whose trailing space keeps ORDER BY separate.
        if(ns == EventNotification.NotificationState.unread)
        {
           //  Get all unread notifications including those that have no notification_state recorded in the database
           query.append("( ");
           query.append(equalsNotificationState);
           query.append(" OR ");
           equalsNotificationState = String.format(" %s IS NULL ", "notification_state");
           query.append(equalsNotificationState);
           query.append(") ");
        }
        else
        {
           query.append(equalsNotificationState);
        }
        // add order by
        query.append(String.format("ORDER BY %s DESC", "received_at"));

        List<EventNotification> n = new ArrayList<EventNotification>();
        List<ContentValues> listContentValue = StorageManager.getInstance().getDatabaseQueryHelper()
                .resultsForQuery(query.toString());
        // Each result row, as column-to-value pairs, becomes one EventNotification in the
        // newest-first order of the query.
        for (ContentValues v : listContentValue)
        {
           n.add(new EventNotification(v));
        }

        return n;
     }
    
    /**
     * finds the amount of notifications in the database
     * 
     * @return long
     */
    public static long getEventMessagesCount() {
    	// Counts only rows of the Notification model, not reminders.
    	return SyncObject.getCount(Notification.class);
    }
    
    /**
     * finds the notification with the most recent received date.
     * 
     * @return EventNotification
     */
    public static EventNotification getLatestEventMessage() {
    	Class<EventNotification> clazz = EventNotification.class;
    	String orderByClause = String.format("%s DESC", "received_at");
    	// No criteria and descending received_at, so the first element is the newest item, and an
    	// empty result yields null.
    	List<EventNotification> notifications = EventNotification.findByCriteria(clazz, null, orderByClause);
    	EventNotification notification = null;
    	if (!notifications.isEmpty()) {
    		notification = notifications.get(0);
    	}
    	return notification;
    }
    
    /**
     * Deletes an EventNotification object, which is a View in the database. In
     * this case it deletes the reminder.
     * 
     * @param notification
     */
    public void deleteNotification(EventNotification notification) {
    	String entityRecordOid = notification.getEntityRecordOid();

    	try {
			// Deletion always targets the Reminder model by the item's entity record oid, whatever
			// its entity table name; failures are logged and not rethrown.
			Reminder.delete(Reminder.class, new String[] {entityRecordOid});
		} catch (Exception e) {
			CCLogger.error(TAG, "onListItemClick", String.format("Error deleting reminder. %s. Error message = %s", notification, e.getLocalizedMessage()), e);
		}
    }
	
}
