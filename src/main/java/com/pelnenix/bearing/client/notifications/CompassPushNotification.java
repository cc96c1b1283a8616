/*
 * Builds the system tray notification for an incoming push message. createNotification reads the
 * alert text and an optional event_oid from the push extras, then looks up the matching Event in
 * local storage. It fills a NotificationCompat builder: the title is the app name, the sub text is
 * the event name and the content text is the alert shown in bold. A null message, or one with no
 * alert text, produces a null notification.
 */
package com.pelnenix.bearing.client.notifications;

import android.app.Notification;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.bearing.client.eventguide.helper.NotificationHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushMessage;
import com.urbanairship.push.notifications.SystemNotificationFactory;

/**
 * Custom system tray notification that displays the application name, event
 * name and the alert message.
 * The alert message is displayed in bold.
 *
 */
public class CompassPushNotification extends SystemNotificationFactory
{

    private static final String TAG = CompassPushNotification.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_PUSH;
    public CompassPushNotification(Context context)
    {
        super(context);
    }

    @Override
    public Notification createNotification(PushMessage message, int id)
    {

        if (DEBUG)
        {
            StringBuilder sb = new StringBuilder();
            sb.append("PushMessage: ").append(message).append(", notificationId: ").append(id);
            CCLogger.log(TAG, "createNotification", sb.toString());
        }
        // Stays null and is returned as is when the message is null or its alert is null or empty.
        Notification notification = null;
        if (message != null)
        {
            String alert = message.getAlert();
            if (alert != null && alert.length() != 0)
            {

                Event event = null;
                // The event id comes from the push extras under event_oid; when no stored Event
                // matches, the sub text and the expanded text get null for the event name.
                String eventOid = message.getPushBundle().getString("event_oid");
                event = SyncObject.findFirstByOid(Event.class, eventOid);
                if (DEBUG)
                {
                    CCLogger.log(TAG, "createNotification", "Building notification: appName = "
                            + UAirship.getAppName() + ", event = " + (event != null ? event.getName() : "null"));
                }

                // setup the template
                NotificationCompat.Builder b = new NotificationCompat.Builder(UAirship.getApplicationContext())
                        .setContentTitle(UAirship.getAppName())
                        .setSubText(event != null ? event.getName() : null)
                        .setAutoCancel(true)
                        .setTicker(alert)
                        .setDefaults(Notification.DEFAULT_ALL);

                // From API 21 on, a dedicated small icon tinted with the notification_bg color is
                // used; earlier versions fall back to the application icon.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    b.setSmallIcon(com.pelnenix.bearing.R.drawable.icon_notification)
                    .setColor(getContext().getResources().getColor(R.color.notification_bg));
                } else
                {
                    // this will be same with launcher app icon
                    b.setSmallIcon(UAirship.getAppIcon());
                }
                SpannableString formattedText = new SpannableString(alert);
                // The bold span covers the whole alert, from index 0 to its length; for a
                // 10-character alert it spans 0 to 10.
                formattedText.setSpan(new StyleSpan(Typeface.BOLD), 0, alert.length(),
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                b.setContentText(formattedText);

                // The expanded style is built from the same builder, alert and event name, and its
                // big title is set to the app name before b.build() assembles the notification.
                NotificationCompat.BigTextStyle s = NotificationHelper.buildBigNotification(null, b, alert, event != null ? event.getName() : null);
                s.setBigContentTitle(UAirship.getAppName());
                notification = b.build();

            }
        }

        return notification;

    }
}
