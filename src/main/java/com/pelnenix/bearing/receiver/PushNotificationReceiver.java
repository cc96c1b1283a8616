package com.pelnenix.bearing.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.NamedAsyncTask;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Notification;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.ErrorTracker;
import com.pelnenix.util.StringUtility;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.urbanairship.UAirship;
import com.urbanairship.push.BaseIntentReceiver;
import com.urbanairship.push.PushMessage;

import java.util.Date;

/**
 * Receives Urban Airship push notifications registrations and messages.
 */
public class PushNotificationReceiver extends BaseIntentReceiver 
{
	public final static String TAG = PushNotificationReceiver.class.getSimpleName();

	/**
	 * Shared by all instances. Set when a notification for a different event than the selected one
	 * is opened, and cleared by notificationWasHandled().
	 */
	private static boolean receivedNotification = false;

	private boolean DEBUG = DebugConstants.DEBUG_PUSH;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (DEBUG) CCLogger.log(TAG, "onReceive", "context: " + context + ", intent = " + intent);
		
		// The base receiver dispatches the intent to the callbacks below, so it must still be
		// called after logging.
		super.onReceive(context, intent);
	}
	
    /**
     * Called when channel registration is updated.
     *
     * @param context The application context.
     * @param channelId The channel ID.
     */
	@Override
    protected void onChannelRegistrationSucceeded(Context context, String channelId) {
        if (DEBUG) CCLogger.log(TAG, "Channel registration updated. Channel Id:" + channelId + ".");

  		// if channelId is valid...
  		if (!StringUtility.isNullOrEmpty(channelId)) {

	      // try to register with the server to receive notifications
	      NotificationSyncHelper.registerForEventNotifications();
      }
    }

    /**
     * Handle channel registration errors.
     *
     * @param context The application context.
     */
	@Override
    protected void onChannelRegistrationFailed(Context context) {
		if (DEBUG) CCLogger.log(TAG, "onChannelRegistrationFailed", "context: " + context);
    }

    /**
     * Handle push messages received when the app is running in the foreground.
     *
     * @param context The application context.
     * @param pushMessage The PushMessage instance.
     * @param notificationId The notification ID.
     */
	@Override
    protected void onPushReceived(Context context, PushMessage pushMessage, int notificationId) {
        if (DEBUG) CCLogger.log(TAG, "onPushReceived", "pushMessage: " + pushMessage);
    }

    /**
     * Handle push messages received while the app is running in the background.
     *
     * @param context The application context.
     * @param pushMessage The PushMessage instance.
     */
	@Override
    protected void onBackgroundPushReceived(Context context, PushMessage pushMessage) {
		if (DEBUG) CCLogger.log(TAG, "onBackgroundPushReceived", "pushMessage: " + pushMessage); 
    }

    /**
     * Called when the user clicks a notification posted by push messages.
     *
     * @param context The application context.
     * @param pushMessage The PushMessage posted to the notification.
     * @param notificationId The ID of the notification that was posted.
     *
     * @return always <code>true</code>.
     */
	@Override
	protected boolean onNotificationOpened(Context context, PushMessage pushMessage, int notificationId) {
		if (DEBUG) CCLogger.log(TAG, "onNotificationOpened", "pushMessage: " + pushMessage);
		
		// open the notification
		openNotification(context, pushMessage);
		
        // Returning true tells the base receiver the open was handled here, so it does not launch
        // its default activity.
        return true;
    }

    /**
     * Called when the user clicks a custom action button for a push messages
     * notification.
     *
     * @param context The application context.
     * @param pushMessage The PushMessage posted to the notification.
     * @param notificationId The ID of the notification that was posted.
     * @param buttonId The button ID of the button that was clicked.
     * @param isForeground Whether the action is a foreground action.
     * @return always <code>false</code>.
     */
	@Override
    protected boolean onNotificationActionOpened(Context context, PushMessage pushMessage, int notificationId, String buttonId, boolean isForeground) 
	{
        if (DEBUG)
        {
        	CCLogger.log(TAG, "User clicked notification button. Button ID: " + buttonId + " Alert: " + pushMessage.getAlert());
        }
        // Returning false leaves the action's default handling to the base receiver.
        return false;
    }

    /**
     * Called when a notification is dismissed.
     *
     * @param context The application context.
     * @param message The PushMessage posted to the notification.
     * @param notificationId The ID of the notification that was posted.
     */
  @Override
  protected void onNotificationDismissed(Context context, PushMessage message, int notificationId) {
    if (DEBUG) CCLogger.log(TAG, "onNotificationDismissed", "Context: " + context + ", message: " + message + ", notificationId: " + notificationId);

  }
  
	/**
	 * Handles a notification being opened. Resumes to the notification's event and then tries to open the nxUrl inside that event (if it exists).
	 * @param context
	 * @param pushMessage the push message representing the notification.
	 */
	private void openNotification(final Context context, final PushMessage pushMessage)
	{
		// create a task to convert the push message
		AsyncTask<Void, Void, Notification> openTask = new NamedAsyncTask< Void, Void, Notification >()
		{
			// Runs on a background thread, so the conversion stays off the main thread.
			@Override
			protected Notification doNamedInBackground( Void... params )
			{
				// object to return
				Notification notification = null;
				
				// Any conversion failure is logged and reported, and the task returns null, which
				// onPostExecute treats as an unusable notification.
				try
				{
					notification = Notification.fromPushNotification( pushMessage );
				}
				catch ( Exception e )
				{
					CCLogger.error( TAG, "openNotification", String.format("Error converting push notification into a JSON Object. context = %s, PushMessage = %s. Error message = %s", context, pushMessage, e.getLocalizedMessage()), e );
					ErrorTracker.logSilentException( PushNotificationReceiver.class, e );
				}
				
				return notification;
			}
			
			/**
			 * Once our notification conversion is finished, navigate to the proper page
			 */
			@Override
			protected void onPostExecute(Notification notification) 
			{
				// if an error occurred while prepping the process 
				if ( notification == null )
				{
					CCLogger.error(TAG, "openNotification", "Error - notification JSON could not be converted to usable object.");
				}
				// no error, proceed
				else
				{
					// if the event oid is null or empty...
					String eventOid = notification.getEventOid();
					
					// Without an event oid there is nothing to open, so the notification is
					// dropped.
					if ( StringUtility.isNullOrEmpty(eventOid) )
					{
						CCLogger.warn(TAG, "openNotification", "event oid was null. Ignoring notification");
					}
					// event id exists, open that event
					else
					{
						Date publishedAt = notification.getPublishedAt();
						String nxUrl = notification.getNxUrl();

						// The event may not be in the local database. Analytics then get an empty
						// short name, and no active event is put in the extras.
						Event pushEvent = SyncObject.findFirstByOid(Event.class, eventOid);
						String shortName = pushEvent != null ? pushEvent.getShortName() : "";
						AnalyticsEngine.logPushEvent(nxUrl, eventOid, shortName);
						
						if ( DEBUG )
						{
							CCLogger.log(TAG, "openNotification", String.format("Notification = %s, publishedAt = %s opened at %s", notification, publishedAt, new Date()));
						}
						
						// if we're not currently in the event specified by the notification
						String currentEventId = Event.getSelectedEventOid();
						// This overwrites any earlier value. It is true only when an event is
						// selected and it differs from the notification's event; with no selected
						// event it is false.
						receivedNotification = currentEventId != null && !currentEventId.equals( eventOid );
						
						if (DEBUG) CCLogger.log( TAG, "openNotification", "Opening notification with nxUrl = " + nxUrl );
						
						// prepare our extra data
						Bundle extras = new Bundle();
						
						// if we have this event in the db...
						if ( pushEvent != null )
						{
							extras.putParcelable("com.pelnenix.activeEvent", pushEvent);
						}
						
						// valid push, open associated link
						if ( !StringUtility.isNullOrEmpty( nxUrl ) )
						{	
							// Navigation uses the UAirship application context, not the context
							// passed to the receiver.
							Navigator.getInstance().openEventUrl( eventOid, nxUrl, UAirship.getApplicationContext(), extras );
				        }
						// invalid push, just go to the event guide for this event
						else
						{
							// With no nxUrl, the event compass opens on its notifications tab
							// (the "tab" extra 2).
							extras.putInt("tab", 2);
							Navigator.getInstance().openEventUrl( eventOid, "nx://eventCompass", UAirship.getApplicationContext(), extras );
						}
			        }
				}
			}
		};
		
		// run the task
	    AsyncTaskInstrumentation.execute(openTask);
	}

    /**
     * Clears the flag set when a notification for another event was opened.
     */
    public static void notificationWasHandled()
    {
		receivedNotification = false;
    }

    /**
     * Reports whether a notification for another event was opened and not yet cleared by
     * notificationWasHandled().
     */
    public static boolean receivedNotification()
    {
    	return receivedNotification;
    }
}
