package com.pelnenix.bearing.client.notifications;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.helper.WebServiceClientHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.model.UserProfile;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used to register and un-register devices for push notifications on the Event
 * Center
 */
public class NotificationSyncHelper
{
    public static final String TAG = NotificationSyncHelper.class.getSimpleName();

    private static final boolean DEBUG = DebugConstants.DEBUG_PUSH;

    public enum NotificationPlatform
    {
        ANDROID,
        GENERIC;
    }

    // Keep track of events that require sending unsubscribe requests when the network is available
    private static final Set<String> unsubscribeQueue = new LinkedHashSet<String>();
    /**
     * Guards unsubscribeQueue. It is held for the whole processing pass, so a subscribe that
     * clears an oid waits until the pending unsubscribes have been sent.
     */
    private static final Object lock = new Object();

    public NotificationSyncHelper()
    {
        // Every construction registers another receiver. Each one processes the shared static
        // queue on every matching broadcast.
        registerForNetworkChanges();
    }

    /**
     * Gets the device token used for push notification
     * 
     * @return the Urban Airship channel id for ANDROID, or the device udid for GENERIC
     */
    public static String getDeviceToken(NotificationPlatform platform)
    {
        String deviceToken = null;
        switch (platform)
        {
            case ANDROID:
                // Can be null. registerForEventNotifications then skips the request.
                deviceToken = UAirship.shared().getPushManager().getChannelId();
                break;

            case GENERIC:
                deviceToken = WebServiceClientHelper.getInstance().getDeviceUdid();
                break;

            default:
                break;
        }

        return deviceToken;
    }

    /**
     * Check to see of the device is registered to receive push notifications.
     * 
     * @return true if the push setting exists, or false otherwise.
     */
    public static boolean hasRegisteredForPush()
    {
        AppSetting wantsPushSetting = AppSetting.settingForName("enablePushNotifs");
        if (DEBUG)
        {
            CCLogger.log(TAG, "hasRegisteredForPush", String.format("is registered = %s, wantsPushSetting = %s", wantsPushSetting != null, wantsPushSetting));
        }
        // true whenever the setting row exists, whether its value is "1" or "0". Use
        // isPushEnabled() to test the value.
        return wantsPushSetting == null ? false : true;
    }

    /**
     * Check to see if push is enabled for the app.
     * 
     * @return true if the Urban Airship keys are present and the push setting is enabled, or false otherwise.
     */
    public static boolean isPushEnabled()
    {
        // Both the four Urban Airship keys and an enabled "enablePushNotifs" setting are required.
        // Missing keys make this false even when the user turned push on.
        return isUrbanAirshipKeyPresent() && AppSetting.settingEnabledForKey("enablePushNotifs");
    }

    /**
     * Start the push notification process.
     */
    public static void startPushNotificationProcess()
    {
        if (!isUrbanAirshipKeyPresent())
        {
            CCLogger.warn(TAG, "stopPushNotificationProcess", "ignore stopPushNotificationProcess due to there is no urbanairship key present in airshipconfig.properties");
        }
        else
        {
            AirshipConfigOptions options = AirshipConfigOptions.loadDefaultOptions(ApplicationDelegate.getContext());
            try
            {
                // Set after loading the defaults, so it overrides whatever the properties file
                // supplies.
                options.minSdkVersion = 15;
                // takeOff needs the Application. If the context is not one, the ClassCastException
                // is caught and logged below.
                UAirship.takeOff((Application) ApplicationDelegate.getContext(), options);

                // Hook into the UA notification factory
                UAirship.shared(new UAirship.OnReadyCallback()
                {
                    @Override
                    public void onAirshipReady(UAirship uAirship)
                    {
                        uAirship.getPushManager().setNotificationFactory(new CompassPushNotification(ApplicationDelegate.getContext()));
                    }
                });

                if (DEBUG)
                {
                    CCLogger.log(TAG, "startPushNotificationProcess", String.format("Urban Airship Push ChannelId: %s", UAirship.shared().getPushManager().getChannelId()));
                }
            }
            catch (Exception e)
            {
                CCLogger.error(TAG, "startPushNotificationProcess", String.format("Error starting Urban Airship push notifications. UA options = %s, Error message = %s", options, e.getLocalizedMessage()));
                stopPushNotificationProcess();
            }
        }

    }

    /**
     * Stop the push notification process. Only logs a warning when no Urban Airship key is present.
     */
    public static void stopPushNotificationProcess()
    {
        if (!isUrbanAirshipKeyPresent())
        {
            CCLogger.warn(TAG, "stopPushNotificationProcess", "ignore stopPushNotificationProcess due to there is no urbanairship key present in airshipconfig.properties");
        }
    }

    private static void subscribeToNotificationsAsPlatform(final NotificationPlatform platform, final String eventOid, final String deviceToken, final String ident)
    {
        if (DEBUG)
        {
            CCLogger.log(TAG, "subscribeToNotificationsAsPlatform",
                         String.format("platform = %s, DeviceToken found = %s. Registering device with server for event oid = %s", platform, deviceToken, eventOid));
        }

        // remove eventOid from queued messages lest we end up sending two requests
        synchronized(lock) {
            // A queued unsubscribe for this event would otherwise be sent as a DELETE after this
            // subscribe once the network returns. That would drop the new registration.
            if (unsubscribeQueue.contains(eventOid)) {
                unsubscribeQueue.remove(eventOid);
            }
        }

        final JSONObject json = new JSONObject();

        try
        {
            json.put("format", "js"); // json formatting
            // Subscribe sends the platform lowercase in the JSON body ("android" or "generic");
            // unsubscribe sends it uppercase as a query parameter.
            json.put("platform", platform.name().toLowerCase(Locale.US)); // android | generic
            json.put("app_oid", CompassUriBuilder.getAppOid());
            json.put("resource_type", "Event");
            json.put("resource_oid", eventOid);
            json.put("device_token", deviceToken);

            // A null or empty ident leaves the key out of the body entirely rather than sending an
            // empty value.
            if (!TextUtils.isEmpty(ident))
            {
                json.put("ident", ident);
            }
        }
        catch (JSONException e)
        {
            CCLogger.error(TAG, "subscribeToNotificationsAsPlatform",
                           String.format("AsyncTask.doInBackground : Error on registering device with event center. platform %s, jsonToPost = %s, Error Message = %s", platform, json, e.getMessage()), e);
            // A JSON failure aborts the subscribe with nothing sent. The oid has already been
            // taken out of the unsubscribe queue at this point.
            return;
        }

        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_PUSH_NOTIFICATIONS);

        Request<?> request = new NetworkQueue.CCJsonObjectRequest(Request.Method.POST, builder.build().toString(), json, new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                // The token is stored as "apid" only after the server accepts a subscribe.
                // unsubscribeFromNotifications reads only "apid", so an event can be unsubscribed
                // only after some subscribe has succeeded. The comparison ignores case, so a token
                // that differs only in case is not rewritten.
                String savedToken = AppSetting.settingValueForName("apid");
                if (TextUtils.isEmpty(savedToken) || !savedToken.equalsIgnoreCase(deviceToken))
                {
                    AppSetting.saveSettingValueForName(deviceToken, "apid");
                }
            }
        }, new Response.ErrorListener()
        {

            @Override
            public void onErrorResponse(VolleyError error)
            {
                if (error.networkResponse != null)
                {
                    CCLogger.error(TAG, "subscribeToNotificationsAsPlatform",
                                   String.format("onErrorResponse : Error on registering device with event center. platform %s, jsonToPost = %s, StatusCode = %s, Error Message = %s", platform, json, error.networkResponse.statusCode,
                                                 error.getMessage()));
                }
                else
                {
                    CCLogger.error(TAG, "subscribeToNotificationsAsPlatform",
                                   String.format("onErrorResponse : Error connecting to server. platform %s, jsonToPost = %s, Error Message = %s", platform, json, error.getMessage()));
                }
            }

        }

        );

        NetworkQueue.getInstance().addToRequestQueue(request);
    }

    /**
     * Register for push notifications for all downloaded events.
     */
    public static void registerForEventNotifications()
    {
        // Get the list of the downloaded Events
        final List<Event> events = Event.getDownloadedEvents();

        if (DEBUG)
        {
            StringBuilder eventOids = new StringBuilder();

            for (Event event : events)
            {
                if (eventOids.length() > 0)
                {
                    eventOids.append(", ");
                }

                eventOids.append(event.getOid());
            }

            if (DEBUG)
            {
                CCLogger.log(TAG, "registerForPushNotifications", String.format("register for downloaded event oids = %s", eventOids.toString()));
            }
        }

        // An empty list sends nothing. Each event is registered separately, one POST per event.
        if (!events.isEmpty())
        {
            for (Event event : events)
            {
                registerForEventNotifications(event.getOid());
            }
        }
    }

    /**
     * Register for push notifications for an event, sending the current app oid and event oid
     * with the device token to the server.
     * 
     * @param eventOid the ID of the event
     */
    public static void registerForEventNotifications(final String eventOid)
    {

        // With push off, the event is still registered, as GENERIC with the device udid. The
        // server then still links the device to the event without push delivery.
        final boolean pushEnabled = isPushEnabled();

        if (DEBUG)
        {
            CCLogger.log(TAG, "registerForPushNotifications", String.format("pushEnabled = %s, event oid = %s", pushEnabled, eventOid));
        }

        // Get the platform-specific device token
        final NotificationPlatform platform = pushEnabled ? NotificationPlatform.ANDROID : NotificationPlatform.GENERIC;
        final String deviceToken = getDeviceToken(platform);
        final String ident = fetchIdent(eventOid);

        // No token means no request is sent and nothing is queued for retry. With ANDROID this
        // happens when Urban Airship has no channel id yet.
        if (deviceToken != null)
        {
            if (pushEnabled)
            {
                subscribeToNotificationsAsPlatform(NotificationPlatform.ANDROID, eventOid, deviceToken, ident);
            }
            else
            {
                subscribeToNotificationsAsPlatform(NotificationPlatform.GENERIC, eventOid, deviceToken, ident);
            }
        }
    }

    /**
     * pull the ident for a particular event.
     */
    static String fetchIdent(final String eventOid)
    {
        String ident;

        // An authenticated app user's ident takes precedence over any per-event profile. null is
        // returned when neither exists.
        if (User.getInstance().isAuthenticatedAsAppUser())
        {
            ident = User.getInstance().getIdent();
        }
        else if (UserProfile.hasProfileForEvent(eventOid))
        {
            // use the profile stored for this event
            UserProfile profile = UserProfile.getEventProfile(eventOid);
            ident = profile.getIdent();
        }
        else
        {
            // no app user and no profile for this event
            ident = null;
        }
        return ident;
    }

    /**
     * Enable or disable push notifications.
     * 
     * @param enable true to enable push notifications, or false to disable push
     */
    public static void enablePushNotifications(final boolean enable)
    {
        if (DEBUG)
        {
            CCLogger.log(TAG, "enablePushNotifications", String.format("enable push notifications = %s", enable));
        }

        // The setting is saved before the Urban Airship preferences change, so isPushEnabled()
        // already reflects the new choice.
        AppSetting.saveSettingValueForName(enable ? "1" : "0", "enablePushNotifs", true);

        togglePushPreferences(enable);
    }

    /**
     * Listen for network status broadcasts. When the network is up, process the unsubscribe
     * queue and send the unsubscribe requests to the server. If there are any failures, allow
     * them to remain in the queue.
     */
    private void registerForNetworkChanges()
    {
        BroadcastReceiver networkChangedReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                final String action = intent.getAction();
                // Either action triggers a retry, but only when the network is reported available.
                // Otherwise the queue is left for the next broadcast.
                if (("com.pelnenix.networkChanged".equals(action) || "com.pelnenix.foregroundApplication".equals(action)) && NetworkAvailabilityCheck.isNetworkAvailable())
                {
                    processUnsubscribeQueue();
                }
            }

        };

        IntentFilter filter = new IntentFilter("com.pelnenix.networkChanged");
        filter.addAction("com.pelnenix.foregroundApplication");

        // Registered with LocalBroadcastManager, so only broadcasts sent inside this process reach
        // it.
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(networkChangedReceiver, filter);
    }

    /**
     * Process the unsubscribe queue. Events whose unsubscribe request was sent are removed
     * from the queue; the others remain and are tried again the next time this method runs.
     */
    private void processUnsubscribeQueue()
    {
        if (DEBUG)
        {
            CCLogger.log(TAG, "processUnsubscribeQueue", String.format("Processing unsubscribe queue = %s", unsubscribeQueue));
        }

        synchronized (lock)
        {
            // Iterate over all of the eventOids in the queue.
            Iterator<String> iterator = unsubscribeQueue.iterator();
            while (iterator.hasNext())
            {
                String eventOid = iterator.next();
                // Runs with lock already held. Java monitors are reentrant, so the synchronized
                // block inside unsubscribeFromNotifications does not deadlock. When that call
                // finds no network, it re-adds an oid already in the set, which leaves the set
                // unchanged, so the iteration goes on. The oid stays queued when the call returns
                // false, including while no "apid" token is saved.
                if (unsubscribeFromNotifications(eventOid))
                {
                    // Only remove if we successfully sent the request
                    iterator.remove();
                }
            }
        }

    }

    /**
     * Unregister an event from receiving push notifications for the device. When the network
     * is unavailable the event is queued and unsubscribed later.
     * 
     * @param eventOid the oid of the event to unregister
     * @return true if the unsubscribe request was sent, or false otherwise
     */
    public static boolean unsubscribeFromNotifications(final String eventOid)
    {
        // Uses the token last accepted by the server, not getDeviceToken(). That means the DELETE
        // targets the token the server actually holds.
        final String deviceToken = AppSetting.settingValueForName("apid");

        if (StringUtility.isNullOrEmpty(deviceToken) || StringUtility.isNullOrEmpty(eventOid))
        {
            // Nothing to unregister
            return false;
        }

        final boolean isNetworkAvailable = NetworkAvailabilityCheck.isNetworkAvailable();
        if (!isNetworkAvailable)
        {
            synchronized (lock)
            {
                unsubscribeQueue.add(eventOid);
            }

            if (DEBUG)
            {
                CCLogger.log(TAG, "unsubscribeFromNotifications", String.format("Network unavailable, unsubscribing event %s from notifications later", eventOid));
            }
            return false;
        }
        else
        {
            // The platform is decided at send time from the current push setting, using the same
            // rule as registerForEventNotifications.
            final String platformName = isPushEnabled() ? "android" : "generic";

            CompassUriBuilder builder = buildUnsubscribeNotificationUri(deviceToken, eventOid, "Event");

            // the platform is sent in uppercase
            builder.appendQueryParameter("platform", platformName.toUpperCase(Locale.US));
            builder.appendQueryParameter("app_oid", CompassUriBuilder.getAppOid());

            // The ident always comes from the app user here, not from fetchIdent(), so an event
            // profile ident is not sent on unsubscribe.
            String ident = User.getInstance().getIdent();
            if (!TextUtils.isEmpty(ident))
            {
                builder.appendQueryParameter("ident", ident);
            }

            // Success only logs. The oid was already removed from the queue, or never added,
            // before sending.
            Response.Listener<String> successListener = new Response.Listener<String>()
            {
                @Override
                public void onResponse(String response)
                {
                    if (DEBUG)
                    {
                        CCLogger.log(TAG, "unsubscribeFromNotifications", String.format("delegate.didFinishRequest: response=%s", response));
                    }
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError error)
                {
                    CCLogger.error(TAG, "unsubscribeFromNotifications", String.format("delegate.didFinishWithError: Error error = %s", error));

                    // Oh noes. We got an error
                    // so add it back to the unsubscribe queue
                    synchronized (lock)
                    {
                        unsubscribeQueue.add(eventOid);
                    }
                }
            };

            // DELETE to .../<token> with platform, app_oid and the optional ident added as query
            // parameters.
            StringRequest request = new StringRequest(Request.Method.DELETE, builder.build().toString(), successListener, errorListener);
            NetworkQueue.getInstance().addToRequestQueue(request);

            if (DEBUG)
            {
                CCLogger.log(TAG, "unsubscribeFromNotifications", String.format("eventOid = %s, url = %s", eventOid, builder.toString()));
            }
        }

        // true means the DELETE was handed to the request queue, not that the server confirmed it.
        // A later failure re-queues the oid through errorListener.
        return true;
    }

    protected static CompassUriBuilder buildSubscribeNotificationUri(final String deviceToken, final String eventOid, final String resourceType)
    {
        return buildNotificationUri(deviceToken, eventOid, resourceType, true /*subscribe*/);
    }

    protected static CompassUriBuilder buildUnsubscribeNotificationUri(final String deviceToken, final String eventOid, final String resourceType)
    {
        return buildNotificationUri(deviceToken, eventOid, resourceType, false /*unsubscribe*/);
    }

    private static CompassUriBuilder buildNotificationUri(final String deviceToken, final String eventOid, final String resourceType, final boolean subscribe)
    {
        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_PUSH_NOTIFICATIONS);

        // Subscribe carries the token as a query parameter. Unsubscribe puts it in the path,
        // giving e.g. .../<token>?resource_oid=...&resource_type=Event&format=js.
        if (subscribe)
            builder.appendQueryParameter("device_token", deviceToken);
        else
            builder.appendEncodedPath(deviceToken);

        builder.appendQueryParameter("resource_oid", eventOid);
        builder.appendQueryParameter("resource_type", resourceType);
        builder.appendQueryParameter("format", "js");

        return builder;
    }

    /**
     * Set the push features: user notifications, sound and vibrate follow enable, and quiet time is set to the opposite.
     */
    public static void togglePushPreferences(final boolean enable)
    {
        if (DEBUG)
        {
            CCLogger.log(TAG, "togglePushPreferences", String.format("%s push and setting up default push preferences", enable ? "Enabling" : "Disabling"));
        }

        UAirship.shared(new UAirship.OnReadyCallback()
        {
            @Override
            public void onAirshipReady(UAirship uAirship)
            {
                uAirship.getPushManager().setUserNotificationsEnabled(enable);
                uAirship.getPushManager().setSoundEnabled(enable);
                uAirship.getPushManager().setVibrateEnabled(enable);
                // Quiet time is the inverse of enable: on when push is disabled, off when it is
                // enabled.
                uAirship.getPushManager().setQuietTimeEnabled(!enable);
            }
        });

    }

    /**
     * Check to see if the urbanairship keys in airshipconfig.properties are present or not.
     * 
     * @return true if all urbanairship keys are present in airshipconfig.properties
     */
    public static boolean isUrbanAirshipKeyPresent()
    {

        AirshipConfigOptions aniroptions = AirshipConfigOptions.loadDefaultOptions(ApplicationDelegate.getContext());

        // All four keys, development and production app key and secret, must be non-empty. The
        // properties are reloaded on each call.
        return !(TextUtils.isEmpty(aniroptions.developmentAppKey) || TextUtils.isEmpty(aniroptions.developmentAppSecret) || TextUtils.isEmpty(aniroptions.productionAppKey) || TextUtils
                .isEmpty(aniroptions.productionAppSecret));
    }

}
