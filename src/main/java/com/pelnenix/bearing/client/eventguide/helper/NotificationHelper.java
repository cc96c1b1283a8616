package com.pelnenix.bearing.client.eventguide.helper;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.Event;

/**
 * Builds the app's notifications and shows the progress notification of map downloads and
 * unpacking.
 */
public class NotificationHelper {

    /** Id of the map progress notification; every map shares it, so it is updated in place. */
    static final int MAP_NOTIFICATION_ID = 0x6D6170;
    static final String MAP_NOTIFICATION_TAG = "com.pelnenix.map.notification";

    private final Context context;
    private NotificationCompat.Builder mapBuilder;

    public NotificationHelper(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * A notification titled with the event's name (or the app's name without an event), with the
     * app's notification icon.
     */
    public static NotificationCompat.Builder buildNotification(Event event, Context context) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        CharSequence title = event != null ? event.getName() : context.getApplicationInfo().loadLabel(context.getPackageManager());
        builder.setContentTitle(title);
        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(R.drawable.icon_notification);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(context.getResources().getColor(com.pelnenix.appDgLV2WgRoq.R.color.notification_bg));
        }
        return builder;
    }

    /**
     * Gives the notification an expanded form that shows the whole message.
     *
     * @param summary the line under the message; without one, the event's name is used
     * @return the style set on the builder
     */
    public static NotificationCompat.BigTextStyle buildBigNotification(Event event, NotificationCompat.Builder builder, String message, String summary) {
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(message);
        if (summary != null) {
            style.setSummaryText(summary);
        } else if (event != null) {
            style.setSummaryText(event.getName());
        }
        builder.setStyle(style);
        return style;
    }

    /**
     * Shows or updates the map progress notification. It stays ongoing until progress reaches max.
     */
    public void showMapNotification(int progress, int max, String text) {
        if (mapBuilder == null) {
            mapBuilder = buildNotification(Event.getSelectedEvent(), context);
        }
        boolean done = progress >= max;
        mapBuilder.setContentText(text)
                .setTicker(text)
                .setProgress(done ? 0 : max, done ? 0 : progress, false)
                .setOngoing(!done)
                .setAutoCancel(done)
                .setOnlyAlertOnce(true);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(MAP_NOTIFICATION_TAG, MAP_NOTIFICATION_ID, mapBuilder.build());
        }
    }

    /**
     * Same as {@link #showMapNotification(int, int, String)} with the text of a string resource
     * formatted with one argument.
     */
    public void showMapNotification(int progress, int max, int stringResId, String formatArg) {
        showMapNotification(progress, max, context.getString(stringResId, formatArg));
    }
}
