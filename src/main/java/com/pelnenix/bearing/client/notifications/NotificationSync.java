/*
 * Pulls new push notifications for the selected event from the server and stores them locally as a
 * sync task. sync builds a subscribe URL from the stored device token, the selected event oid, a
 * since date and the user ident. It blocks on a Volley request, then deserializes the JSON and
 * saves as unread each notification not already stored. After saving, it records the next since
 * date, taken from the newest stored item plus one second. A cancel flag shared with the caller is
 * checked between steps, and every exit from sync sends the done message through SyncTaskHelper.
 */
package com.pelnenix.bearing.client.notifications;

import android.os.Messenger;
import android.text.TextUtils;

import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTaskCallback;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncTaskHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventNotification;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.Notification;
import com.pelnenix.bearing.client.model.ObjectJSONSerializer;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.date.DateUtility;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

public class NotificationSync implements ISyncTask
{

	private static final String TAG = NotificationSync.class.getSimpleName();
	private static final boolean DEBUG = DebugConstants.DEBUG_PUSH;
    /**
     * Shared with whoever created the task, so a cancel set by interrupt() or by the caller is
     * seen by checkInterrupt.
     */
    private final AtomicBoolean interrupt;

    public NotificationSync(ISyncTaskCallback callback, AtomicBoolean taskCancelled)
    {
        interrupt = taskCancelled;
    }
    
	@Override
	public void sync() throws InterruptedException
	{
		// Does the same work with no messenger to report completion to.
		sync(null);
	}

	@Override
	public void sync(Messenger messenger) throws InterruptedException
	{
		String tokenValue = AppSetting.settingValueForName("apid");
        boolean validToken = !StringUtility.isNullOrEmpty(tokenValue);
        String eventOid = Event.getSelectedEventOid();

		if (DEBUG) 
		{
			CCLogger.log(TAG, "syncNotifications", validToken ? String
                    .format("list notification for device token %s, event oid : %s",
                    tokenValue, eventOid) : "Device token not set in database. No call will be made to server for notifications");

		}
		String compassURL = null;
		// A request is made only when there is a non-empty token and an event oid; otherwise
		// nothing is fetched and only the done message at the end is sent.
		if (validToken && eventOid != null)
		{
        
            try
            {
                // Returning here still passes through finally, so the done message is sent once.
                if (eventOid.length() < 1)
                {
                    // There is no event selected
                    return;
                }

	            String owner = User.getInstance().getIdent();
	            String lastSyncDateStr = EventSetting.settingValueForName("notificationLastSyncDate");
                // A missing setting means no earlier sync, so the since parameter is the epoch.
                if (lastSyncDateStr == null)
                    // if the setting is not set, then use the epoch time instead.
                    lastSyncDateStr = DateUtility.formatDatetimeForRESTURL(new Date(0));
		
                CompassUriBuilder uriBuilder = NotificationSyncHelper.buildSubscribeNotificationUri(tokenValue, eventOid, "Event");
                uriBuilder.appendQueryParameter("since", lastSyncDateStr);
                if (!TextUtils.isEmpty(owner))
                    uriBuilder.appendQueryParameter("ident", owner);
                compassURL = uriBuilder.build().toString();
            
		        RequestFuture<String> future = RequestFuture.newFuture();
	            StringRequest request = new StringRequest(compassURL, future, future);
	            
	            NetworkQueue.getInstance().addToRequestQueue(request);
	            // Blocks the calling thread until Volley delivers the response. A request error
	            // arrives as ExecutionException and is logged without updating the since date, so
	            // the next sync asks again from the same date.
	            String jsonString = future.get();
	            
                // Checked after the network wait, so a task cancelled in the meantime writes
                // nothing.
                checkInterrupt();
                
                saveObjectsUsingOldMethod(jsonString);

		        // Computed after saving, so the new since date reflects the notifications just
		        // stored.
		        EventSetting.saveSettingValueForName(getLastNotificationSyncDate(),
		                "notificationLastSyncDate");
	            if (DEBUG)
                    CCLogger.log(TAG, "syncNotifications", "Response for " + compassURL + ": " + jsonString);
            }  
            catch (InterruptedException r)
            {
                // Cancellation is passed on to the caller after finally has sent the done message.
                throw r;
        
            }
	        catch (ExecutionException e)
	        {
	            CCLogger.error(TAG, "syncNotifications",
                        String.format("Error trying to get notifications from server . Url = %s, Error message = %s", compassURL, e.getMessage()));
                return;
	        } 
            catch (InstantiationException | JSONException | IllegalAccessException e)
            {
                CCLogger.error(TAG, "syncNotifications", 
                        String.format(
                                "Error trying to get notifications from server . Url = %s, Error message = %s", 
                                compassURL,
                                e.getLocalizedMessage()), e);
                return;
            }    
            finally
            {                
                SyncTaskHelper.sendDoneMessage(this, messenger);
            }
            return;
		}
        SyncTaskHelper.sendDoneMessage(this, messenger);
	}
    
	public void checkInterrupt() throws InterruptedException
    {
        if (interrupt.get())
        {
            throw new InterruptedException();
        }
    }

    @Override
    public void interrupt()
    {
        interrupt.set(true);
    }
    
    private static boolean saveNotification(Notification notification) throws Exception
    {
    	if (DEBUG)
    	{
    		CCLogger.log(TAG, "saveNotification", "Saving notification " + notification);
    	}
    	// Every saved notification starts as UNREAD and marked as updated by C; a save result of
    	// -1 counts as failure.
    	notification.setNotificationState(Notification.NotificationState.UNREAD);
    	notification.setUpdatedBy("C");
        boolean saved = true;
        
        if(notification.saveWithUpdatedAt(new Date())==-1)
        {
            saved = false;
        }
        
        return saved;        
    }
    
    /**
     * finds the most recent message,
     * adds one second to its created date
     * and returns it formatted for the REST URL
     */

    private static String getLastNotificationSyncDate() {
        // For example, a newest item created at 10:15:30 UTC gives 10:15:31, so the next request
        // starts one second after it. The newest item comes from the combined reminders and
        // notifications ordered by received date, but the count check covers only notifications.
        // When there are none, or no newest item is found, the epoch is used.
        java.lang.String lastSyncDateStr = null;
        if (EventNotificationsHandler.getEventMessagesCount() > 0)
        {
            EventNotification lastNotification = EventNotificationsHandler.getLatestEventMessage();
            if (lastNotification != null)
            {
                Date mostRecentNotificationCreatedDate = lastNotification.getCreatedAt();
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                cal.setTime(mostRecentNotificationCreatedDate);
                cal.add(Calendar.SECOND, 1);
            lastSyncDateStr = DateUtility.formatDatetimeForRESTURL(cal.getTime());
            }
        }
        if (StringUtility.isNullOrEmpty(lastSyncDateStr))
        {
            // if no previous notification exists, then use the epoch time instead.
            lastSyncDateStr = DateUtility.formatDatetimeForRESTURL(new Date(0));
        }
        return lastSyncDateStr;
    }
    
    private boolean saveObjectsUsingOldMethod(String jsonString) throws JSONException, IllegalAccessException, InstantiationException, InterruptedException
    {
        // The body is parsed as a JSON array; text that is not an array throws JSONException,
        // which sync logs.
        Object response = ObjectJSONSerializer.deserializeJSONObject(JSONArrayInstrumentation.init(jsonString));
        
        boolean saved = true;
        // An empty list saves nothing and returns true, and a list of Notification objects is
        // saved item by item. A list whose first element is not a Notification is skipped and also
        // returns true. A single Notification is saved alone, and any other type returns false.
        if (response instanceof List)
        {
            if (((List) response).isEmpty())
            {
                if (DEBUG)
                {
                    CCLogger.log(TAG, "syncNotifications: no new notifications.");
                }
            }
            else if (((List) response).get(0) instanceof Notification)
            {
                for (Notification notification : (List<Notification>) response)
                {
                    // Sits before the inner try, so cancellation leaves the loop instead of being
                    // caught as a save failure.
                    checkInterrupt();
                    try
                    {
                    	if (!notificationExists(notification))
                    	{
                    		// One failed item makes the whole result false while later items are
                    		// still saved.
                    		saved &= saveNotification(notification);	
                    	}
                    }
                    catch (Exception e)
                    {
                        CCLogger.error(TAG, "syncNotifications", String.format(
                                "Error in saving notification from response. Response = %s, Error message = %s",
                                response, e.getLocalizedMessage()), e);
                        saved = false;
                        continue;
                    }
                }
            }
        }
        else if (response instanceof Notification)
        {
            try
            {
            	if (!notificationExists((Notification) response))
            	{
            		saved = saveNotification((Notification) response);	
            	}
                
            }
            catch (Exception e)
            {
                CCLogger.error(TAG, "syncNotifications", String.format(
                        "Error in saving notification from response. Response = %s, Error message = %s", response,
                        e.getLocalizedMessage()), e);
                saved = false;
            }

        }
        else
        {
            saved = false;
            CCLogger.error(TAG, "syncNotifications", String.format("Unknown type of notification response. response = %s",
                    response));
        }
        return saved;
    }

    /**
     * Checks whether the push notification with the provided oid exists in the database
     * @param notification
     * @return true if it exists
     */
    private boolean notificationExists(Notification notification) {
    	// The lookup by oid skips notifications already stored, so overlapping since windows do
    	// not create duplicates.
    	Notification existingNotification = SyncObject.findFirstByOid(Notification.class, notification.getOid());
    	return existingNotification != null;
    }

}
