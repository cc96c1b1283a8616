/*
 * Stand-in for Urban Airship's PushManager (com.urbanairship.push), which no registry serves.
 * Written for this project from its callers (NotificationSyncHelper); only the members they use,
 * plus registerChannel for UAirship.takeOff and deliverPush, where a push reaches the device. No
 * push service is contacted: the channel id is a random id made once per installation and kept in
 * the shared preferences "ua_push".
 */
package com.urbanairship.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.urbanairship.push.notifications.SystemNotificationFactory;

import java.util.UUID;

public class PushManager {

    private static final String PREFERENCES = "ua_push";
    private static final String KEY_CHANNEL_ID = "channel_id";

    private final Context context;
    private SystemNotificationFactory notificationFactory;
    private boolean userNotificationsEnabled;
    private boolean soundEnabled;
    private boolean vibrateEnabled;
    private boolean quietTimeEnabled;
    private int lastNotificationId;

    public PushManager(Context context) {
        this.context = context;
    }

    /**
     * Makes the channel id if there is none yet and tells the app, by broadcasting
     * BaseIntentReceiver.ACTION_CHANNEL_UPDATED to its own package.
     */
    public void registerChannel() {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String channelId = preferences.getString(KEY_CHANNEL_ID, null);
        if (channelId == null) {
            channelId = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_CHANNEL_ID, channelId).apply();
        }
        Intent intent = new Intent(BaseIntentReceiver.ACTION_CHANNEL_UPDATED);
        intent.setPackage(context.getPackageName());
        intent.putExtra(BaseIntentReceiver.EXTRA_CHANNEL_ID, channelId);
        context.sendBroadcast(intent);
    }

    /** The channel id, or null before registerChannel. */
    public String getChannelId() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY_CHANNEL_ID, null);
    }

    /**
     * A push for this device arrives (what the push service does with a message sent to the
     * channel): with user notifications on and the factory giving a notification, it is posted to
     * the tray, and tapping or dismissing it broadcasts BaseIntentReceiver.ACTION_NOTIFICATION_OPENED
     * or ACTION_NOTIFICATION_DISMISSED; then ACTION_PUSH_RECEIVED is broadcast. The payload's alert
     * is under PushMessage.EXTRA_ALERT.
     *
     * @return the id of the posted notification, or -1 when none was posted
     */
    public int deliverPush(Bundle payload) {
        PushMessage message = new PushMessage(payload);
        int notificationId = -1;
        Notification notification = null;
        if (userNotificationsEnabled && notificationFactory != null) {
            notificationId = ++lastNotificationId;
            notification = notificationFactory.createNotification(message, notificationId);
        }
        if (notification != null) {
            notification.contentIntent = pushIntent(BaseIntentReceiver.ACTION_NOTIFICATION_OPENED, payload, notificationId);
            notification.deleteIntent = pushIntent(BaseIntentReceiver.ACTION_NOTIFICATION_DISMISSED, payload, notificationId);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(notificationId, notification);
        } else {
            notificationId = -1;
        }
        Intent received = new Intent(BaseIntentReceiver.ACTION_PUSH_RECEIVED);
        received.setPackage(context.getPackageName());
        received.putExtra(BaseIntentReceiver.EXTRA_PUSH_MESSAGE, payload);
        if (notificationId != -1) {
            received.putExtra(BaseIntentReceiver.EXTRA_NOTIFICATION_ID, notificationId);
        }
        context.sendBroadcast(received);
        return notificationId;
    }

    private PendingIntent pushIntent(String action, Bundle payload, int notificationId) {
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        intent.putExtra(BaseIntentReceiver.EXTRA_PUSH_MESSAGE, payload);
        intent.putExtra(BaseIntentReceiver.EXTRA_NOTIFICATION_ID, notificationId);
        // FLAG_IMMUTABLE, which newer platforms require
        return PendingIntent.getBroadcast(context, notificationId * 2 + (action.equals(BaseIntentReceiver.ACTION_NOTIFICATION_OPENED) ? 0 : 1),
                intent, PendingIntent.FLAG_UPDATE_CURRENT | 0x04000000);
    }

    public void setNotificationFactory(SystemNotificationFactory factory) {
        notificationFactory = factory;
    }

    public void setUserNotificationsEnabled(boolean enabled) {
        userNotificationsEnabled = enabled;
    }

    public void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
    }

    public void setVibrateEnabled(boolean enabled) {
        vibrateEnabled = enabled;
    }

    public void setQuietTimeEnabled(boolean enabled) {
        quietTimeEnabled = enabled;
    }

    @Override
    public String toString() {
        return "PushManager{channelId=" + getChannelId() + ", factory=" + notificationFactory
                + ", userNotifications=" + userNotificationsEnabled + ", sound=" + soundEnabled
                + ", vibrate=" + vibrateEnabled + ", quietTime=" + quietTimeEnabled + "}";
    }
}
