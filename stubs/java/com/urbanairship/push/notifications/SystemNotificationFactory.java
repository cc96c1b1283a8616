/*
 * Stand-in for Urban Airship's SystemNotificationFactory (com.urbanairship.push.notifications),
 * which no registry serves. Written for this project from its subclass, CompassPushNotification;
 * only the members it uses.
 */
package com.urbanairship.push.notifications;

import android.app.Notification;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import com.urbanairship.UAirship;
import com.urbanairship.push.PushMessage;

/**
 * Builds the notification shown for a push.
 */
public class SystemNotificationFactory {

    private final Context context;

    public SystemNotificationFactory(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }

    /**
     * A plain notification: the app name as title and the alert as text, with the app icon. Null
     * for a push without an alert.
     */
    public Notification createNotification(PushMessage message, int notificationId) {
        String alert = message.getAlert();
        if (alert == null || alert.length() == 0) {
            return null;
        }
        return new NotificationCompat.Builder(context)
                .setContentTitle(UAirship.getAppName())
                .setContentText(alert)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setAutoCancel(true)
                .build();
    }
}
