/*
 * Stand-in for Urban Airship's BaseIntentReceiver (com.urbanairship.push), which no registry
 * serves. Written for this project from its subclass, PushNotificationReceiver; only the callbacks
 * it overrides. The broadcast actions and extras below are this stand-in's own.
 */
package com.urbanairship.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Turns the push broadcasts of the stand-in's PushManager into callbacks:
 * - ACTION_CHANNEL_UPDATED: onChannelRegistrationSucceeded with EXTRA_CHANNEL_ID;
 * - ACTION_PUSH_RECEIVED: onPushReceived when a notification was posted (EXTRA_NOTIFICATION_ID),
 *   otherwise onBackgroundPushReceived;
 * - ACTION_NOTIFICATION_OPENED: onNotificationOpened; when it returns false, the app's launcher
 *   activity is started;
 * - ACTION_NOTIFICATION_DISMISSED: onNotificationDismissed.
 * The push payload travels as the Bundle EXTRA_PUSH_MESSAGE. PushManager sends no registration
 * failures and no notification buttons, so onChannelRegistrationFailed and
 * onNotificationActionOpened are not called.
 */
public abstract class BaseIntentReceiver extends BroadcastReceiver {

    public static final String ACTION_CHANNEL_UPDATED = "com.urbanairship.push.CHANNEL_UPDATED";
    public static final String ACTION_PUSH_RECEIVED = "com.urbanairship.push.RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.OPENED";
    public static final String ACTION_NOTIFICATION_DISMISSED = "com.urbanairship.push.DISMISSED";

    public static final String EXTRA_CHANNEL_ID = "com.urbanairship.push.EXTRA_CHANNEL_ID";
    public static final String EXTRA_PUSH_MESSAGE = "com.urbanairship.push.EXTRA_PUSH_MESSAGE";
    public static final String EXTRA_NOTIFICATION_ID = "com.urbanairship.push.NOTIFICATION_ID";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent == null ? null : intent.getAction();
        if (action == null) {
            return;
        }
        Bundle payload = intent.getBundleExtra(EXTRA_PUSH_MESSAGE);
        PushMessage message = new PushMessage(payload);
        int notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1);
        switch (action) {
            case ACTION_CHANNEL_UPDATED:
                onChannelRegistrationSucceeded(context, intent.getStringExtra(EXTRA_CHANNEL_ID));
                break;
            case ACTION_PUSH_RECEIVED:
                if (intent.hasExtra(EXTRA_NOTIFICATION_ID)) {
                    onPushReceived(context, message, notificationId);
                } else {
                    onBackgroundPushReceived(context, message);
                }
                break;
            case ACTION_NOTIFICATION_OPENED:
                if (!onNotificationOpened(context, message, notificationId)) {
                    Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                    if (launch != null) {
                        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(launch);
                    }
                }
                break;
            case ACTION_NOTIFICATION_DISMISSED:
                onNotificationDismissed(context, message, notificationId);
                break;
            default:
                break;
        }
    }

    protected abstract void onChannelRegistrationSucceeded(Context context, String channelId);

    protected abstract void onChannelRegistrationFailed(Context context);

    protected abstract void onPushReceived(Context context, PushMessage message, int notificationId);

    protected abstract void onBackgroundPushReceived(Context context, PushMessage message);

    protected abstract boolean onNotificationOpened(Context context, PushMessage message, int notificationId);

    protected abstract boolean onNotificationActionOpened(Context context, PushMessage message, int notificationId,
                                                          String buttonId, boolean isForeground);

    protected abstract void onNotificationDismissed(Context context, PushMessage message, int notificationId);
}
