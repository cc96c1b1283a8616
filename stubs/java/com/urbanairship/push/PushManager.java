/*
 * Stand-in for Urban Airship's PushManager (com.urbanairship.push), which no registry serves.
 * Written for this project from its callers (NotificationSyncHelper); only the members they use,
 * plus registerChannel for UAirship.takeOff. No push service is contacted: the channel id is a
 * random id made once per installation and kept in the shared preferences "ua_push".
 */
package com.urbanairship.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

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
