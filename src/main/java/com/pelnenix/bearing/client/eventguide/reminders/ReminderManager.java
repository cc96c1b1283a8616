package com.pelnenix.bearing.client.eventguide.reminders;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.pelnenix.bearing.client.eventguide.helper.NotificationHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Reminder;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.navigator.NavigatorUrl;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.Date;
import java.util.List;

/**
 * Sets and cancels the alarms of the user's reminders. A reminder is a row of the event's
 * "reminders" table; its alarm fires {@link #REMINDER_LEAD_TIME_MILLIS} before the remindable
 * starts and shows a notification through {@link ReminderReceiver}. Tapping the notification opens
 * the remindable's detail in its event.
 */
public class ReminderManager {
    private static final String TAG = ReminderManager.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_REMINDERS;

    /** How long before the start a reminder fires. */
    public static final long REMINDER_LEAD_TIME_MILLIS = 15L * 60L * 1000L;

    static final String ACTION_FIRE = "com.pelnenix.reminders.FIRE";
    static final String ACTION_OPEN = "com.pelnenix.reminders.OPEN";
    static final String EXTRA_EVENT_OID = "eventOid";
    static final String EXTRA_TABLE_NAME = "tableName";
    static final String EXTRA_OID = "oid";
    static final String EXTRA_TITLE = "title";
    static final String EXTRA_TEXT = "text";
    static final String NOTIFICATION_TAG = "com.pelnenix.reminder.notification";

    // PendingIntent.FLAG_IMMUTABLE, which newer platforms require.
    private static final int FLAG_IMMUTABLE = 0x04000000;

    /**
     * Set when a reminder notification of another event than the selected one was opened, so the
     * event guide reopens on that event.
     */
    private static volatile boolean receivedReminder = false;

    private final Context context;

    public ReminderManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * @return true when a reminder notification for another event was opened and not yet handled.
     */
    public static boolean receivedReminder() {
        return receivedReminder;
    }

    /**
     * Clears the flag set by opening a reminder notification.
     */
    public static void reminderWasHandled() {
        receivedReminder = false;
    }

    /**
     * @return true when the remindable has a reminder.
     */
    public boolean hasReminder(IRemindable remindable) {
        return Reminder.reminderForRemindable(remindable) != null;
    }

    /**
     * Stores a reminder for the remindable of the selected event and sets its alarm. Nothing is
     * stored when it already has one or has already started.
     *
     * @return true when a reminder was added
     */
    public boolean addReminder(IRemindable remindable) {
        Date start = remindable.getStartDatetime();
        if (start == null || start.getTime() <= System.currentTimeMillis() || hasReminder(remindable)) {
            return false;
        }
        Date fireDate = new Date(Math.max(start.getTime() - REMINDER_LEAD_TIME_MILLIS, System.currentTimeMillis()));

        Reminder reminder = new Reminder();
        reminder.put("entity_table_name", remindable.getTableName());
        reminder.put("entity_record_oid", remindable.getOid());
        reminder.putUTC("fire_date", fireDate);
        reminder.save();

        setAlarm(Event.getSelectedEventOid(), remindable, fireDate);
        if (DEBUG) CCLogger.log(TAG, "addReminder", String.format("reminder for %s %s at %s", remindable.getTableName(), remindable.getOid(), fireDate));
        return true;
    }

    /**
     * Cancels the alarm of the remindable's reminder and deletes the reminder.
     *
     * @return true when a reminder was removed
     */
    public boolean removeReminder(IRemindable remindable) {
        Reminder reminder = Reminder.reminderForRemindable(remindable);
        if (reminder == null) {
            return false;
        }
        cancelAlarm(Event.getSelectedEventOid(), remindable.getTableName(), remindable.getOid());
        reminder.delete();
        if (DEBUG) CCLogger.log(TAG, "removeReminder", String.format("removed reminder for %s %s", remindable.getTableName(), remindable.getOid()));
        return true;
    }

    /**
     * Cancels the alarms of every reminder of the selected event, before its user data is deleted
     * at log out. The reminder rows themselves are left to the caller.
     */
    public void removeAllAlarmsForLogOut() {
        String eventOid = Event.getSelectedEventOid();
        List<Reminder> reminders = SyncObject.findByCriteria(Reminder.class, (String) null);
        if (reminders != null) {
            for (Reminder reminder : reminders) {
                cancelAlarm(eventOid, reminder.getAsString("entity_table_name"), reminder.getAsString("entity_record_oid"));
            }
            if (DEBUG) CCLogger.log(TAG, "removeAllAlarmsForLogOut", "cancelled " + reminders.size() + " reminder alarms");
        }
    }

    private void setAlarm(String eventOid, IRemindable remindable, Date fireDate) {
        Intent intent = buildIntent(context, ACTION_FIRE, eventOid, remindable.getTableName(), remindable.getOid());
        intent.putExtra(EXTRA_TITLE, remindable.getReminderTitle());
        intent.putExtra(EXTRA_TEXT, remindable.getReminderText());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode(eventOid, remindable.getOid()), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, fireDate.getTime(), pendingIntent);
        }
    }

    private void cancelAlarm(String eventOid, String tableName, String oid) {
        Intent intent = buildIntent(context, ACTION_FIRE, eventOid, tableName, oid);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode(eventOid, oid), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
        }
        pendingIntent.cancel();
    }

    private static Intent buildIntent(Context context, String action, String eventOid, String tableName, String oid) {
        Intent intent = new Intent(context, ReminderReceiver.class);
        intent.setAction(action);
        intent.putExtra(EXTRA_EVENT_OID, eventOid);
        intent.putExtra(EXTRA_TABLE_NAME, tableName);
        intent.putExtra(EXTRA_OID, oid);
        return intent;
    }

    static int requestCode(String eventOid, String oid) {
        return (String.valueOf(eventOid) + "/" + String.valueOf(oid)).hashCode();
    }

    /**
     * Shows the reminder notification when the alarm fires, and opens the reminded item when the
     * notification is tapped.
     */
    public static class ReminderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String eventOid = intent.getStringExtra(EXTRA_EVENT_OID);
            String tableName = intent.getStringExtra(EXTRA_TABLE_NAME);
            String oid = intent.getStringExtra(EXTRA_OID);
            if (DEBUG) CCLogger.log(TAG, "onReceive", String.format("action = %s, event = %s, %s %s", action, eventOid, tableName, oid));

            if (ACTION_FIRE.equals(action)) {
                // A reminder of the open event that was deleted since (e.g. from the notifications
                // list) is not shown.
                if (eventOid != null && eventOid.equals(Event.getSelectedEventOid())
                        && SyncObject.findFirstByCriteria(Reminder.class, "entity_table_name = ? AND entity_record_oid = ?",
                        new String[]{tableName, oid}) == null) {
                    if (DEBUG) CCLogger.log(TAG, "onReceive", "reminder was deleted, not shown");
                    return;
                }
                showNotification(context, intent, eventOid, tableName, oid);
            } else if (ACTION_OPEN.equals(action)) {
                String selectedEventOid = Event.getSelectedEventOid();
                receivedReminder = selectedEventOid != null && !selectedEventOid.equals(eventOid);
                Navigator.getInstance().openEventUrl(eventOid, NavigatorUrl.detailUrlWithTableNameAndOid(tableName, oid), context);
            }
        }

        private void showNotification(Context context, Intent intent, String eventOid, String tableName, String oid) {
            Event event = eventOid != null ? SyncObject.findFirstByOid(Event.class, eventOid) : null;
            String title = intent.getStringExtra(EXTRA_TITLE);
            String text = intent.getStringExtra(EXTRA_TEXT);

            Intent open = buildIntent(context, ACTION_OPEN, eventOid, tableName, oid);
            PendingIntent contentIntent = PendingIntent.getBroadcast(context, requestCode(eventOid, oid), open,
                    PendingIntent.FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE);

            NotificationCompat.Builder builder = NotificationHelper.buildNotification(event, context);
            if (title != null) {
                builder.setContentTitle(title);
            }
            builder.setContentText(text);
            builder.setTicker(title);
            builder.setAutoCancel(true);
            builder.setContentIntent(contentIntent);
            NotificationHelper.buildBigNotification(event, builder, text, null);

            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.notify(NOTIFICATION_TAG, requestCode(eventOid, oid), builder.build());
            }
        }
    }
}
