/*
 * Asks the user to confirm, then on OK starts a background task that copies My Schedule into the
 * device calendar and reports the result in a toast. The dialog captures the application context
 * and the active event when it is created, and hands both to the task. The task calls
 * exportSchedule. That method first looks for a calendar, then picks a time zone, then reads the
 * items that are not deleted and inserts one calendar event per item. A result of -1 (no calendar,
 * or no permission) and a count of inserted items lead to two different toasts.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncDateHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Asks whether My Schedule should be copied into the device calendar and, if so, adds every
 * scheduled session and appointment of the event to the first calendar the user can write to.
 */
public class ExportCalendarDialogFragment extends DialogFragment {
    private static final String TAG = ExportCalendarDialogFragment.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SCHEDULE;

    /** Schedule items that are not deleted, oldest first. */
    private static final String SELECT_SCHEDULE_ITEMS = "SELECT name, location, start_datetime, end_datetime FROM schedule_items "
            + "WHERE (status IS NULL OR status != ?) ORDER BY start_datetime ASC, end_datetime ASC";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The application context is kept rather than the activity, so the task can still show its
        // toast after the dialog and activity are gone.
        final Context appContext = getActivity().getApplicationContext();
        // Read once when the dialog is built and may be null; exportSchedule then falls back to
        // the default zone and leaves out the description.
        final Event event = ActiveEventHelper.getActiveEvent(getActivity());

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.export_calendar_title)
                .setMessage(R.string.export_calendar_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Each OK tap starts a new task; nothing prevents two exports from running
                        // and inserting duplicate events.
                        new ExportTask(appContext, event).execute();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /**
     * Writes the schedule to the calendar off the main thread; the result is shown as a toast.
     */
    static class ExportTask extends AsyncTask<Void, Void, Integer> {
        private final Context context;
        private final Event event;

        ExportTask(Context context, Event event) {
            this.context = context;
            this.event = event;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                return exportSchedule(context, event);
            } catch (SecurityException e) {
                CCLogger.error(TAG, "exportSchedule", "no permission to write the calendar", e);
                return -1;
            }
        }

        @Override
        protected void onPostExecute(Integer exported) {
            String message;
            // Zero is a valid result, for example an empty schedule, and gets the done message
            // with the number 0.
            if (exported < 0) {
                message = context.getString(R.string.export_calendar_no_calendar);
            } else {
                message = context.getString(R.string.export_calendar_done, exported);
            }
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * @return the number of items added, or -1 when no writable calendar exists.
     */
    static int exportSchedule(Context context, Event event) {
        ContentResolver resolver = context.getContentResolver();
        // The calendar is looked up before the database is read, so nothing is queried when there
        // is nowhere to write.
        long calendarId = findWritableCalendar(resolver);
        if (calendarId < 0) {
            return -1;
        }

        // TimeZone.getTimeZone returns GMT for an ID it does not recognise, so a bad event zone
        // silently shifts times rather than failing.
        TimeZone timeZone = (event != null && event.getTimeZone() != null)
                ? TimeZone.getTimeZone(event.getTimeZone()) : TimeZone.getDefault();

        // "deleted" is bound to the status placeholder; the explicit IS NULL keeps rows without a
        // status, because NULL != 'deleted' is not true in SQL and would drop them.
        List<ContentValues> items = StorageManager.getInstance().getDatabaseQueryHelper()
                .resultsForQuery(SELECT_SCHEDULE_ITEMS, new String[]{"deleted"});
        int exported = 0;
        if (items != null) {
            for (ContentValues item : items) {
                Date start = SyncDateHelper.getDate(item.getAsString("start_datetime"), timeZone);
                Date end = SyncDateHelper.getDate(item.getAsString("end_datetime"), timeZone);
                // Items whose start cannot be parsed are skipped and not counted; a missing or
                // unparsable end instead falls back to the start, giving a zero-length entry.
                if (start == null) {
                    continue;
                }
                ContentValues values = new ContentValues();
                values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
                values.put(CalendarContract.Events.TITLE, item.getAsString("name"));
                values.put(CalendarContract.Events.EVENT_LOCATION, item.getAsString("location"));
                values.put(CalendarContract.Events.DTSTART, start.getTime());
                values.put(CalendarContract.Events.DTEND, (end != null ? end : start).getTime());
                // The calendar entry records the same zone that was used to parse its times.
                values.put(CalendarContract.Events.EVENT_TIMEZONE, timeZone.getID());
                if (event != null) {
                    values.put(CalendarContract.Events.DESCRIPTION, event.getName());
                }
                Uri inserted = resolver.insert(CalendarContract.Events.CONTENT_URI, values);
                // Only inserts for which the provider returned a row URI are counted.
                if (inserted != null) {
                    exported++;
                }
            }
        }
        if (DEBUG) CCLogger.log(TAG, "exportSchedule", "exported " + exported + " items to calendar " + calendarId);
        return exported;
    }

    /**
     * Returns the visible calendar with the lowest _ID whose access level is at least contributor,
     * or -1 when there is none or the query returns no cursor.
     */
    private static long findWritableCalendar(ContentResolver resolver) {
        long calendarId = -1;
        Cursor cursor = resolver.query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID},
                CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + " >= ? AND " + CalendarContract.Calendars.VISIBLE + " = 1",
                new String[]{String.valueOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR)},
                CalendarContract.Calendars._ID + " ASC");
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    calendarId = cursor.getLong(0);
                }
            } finally {
                // The cursor is closed even if reading it throws.
                cursor.close();
            }
        }
        return calendarId;
    }
}
