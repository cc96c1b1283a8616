package com.pelnenix.bearing.client.eventguide.eventcompass;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Parcelable;

import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.JSONHelper;
import com.pelnenix.util.date.DateUtility;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for the slider models: subclasses supply rows through buildResults, which are loaded on a
 * background thread and exposed as a JSONArray of objects.
 */
public abstract class EventCompassModel extends Model<JSONArray> implements Parcelable {

    private static final String TAG = EventCompassModel.class.getSimpleName();

    // Data storage
    /**
     * An array which holds all the JSONObject entries which are returned from the query.
     */
    protected JSONArray data;

    /**
     * An array of oids
     * Subclasses can choose to implement whether these are used or not and can make use of them in
     * conjunction with containsAt to avoid adding duplicates.
     */
    protected List<String> oids;

    /**
     * Checks if a given index contains an object with the given oid.
     * Note: oids are lazy loaded and thus subclasses must init oids in order for this method to return
     * anything but false.
     */
    public boolean containsAt(final String oid, final int location) {
        // False whenever oids was never created, the oid is null, or location is at or past the
        // end of oids. True only when the oid sits at exactly that index.
        return oid != null && oids != null && oids.contains(oid)
                && oids.size() > location
                && oid.equals(oids.get(location));
    }

    public JSONArray getData() {
        // Created lazily so getCount, getItem and isEmpty never see null before the first load.
        if (data == null) {
            data = new JSONArray();
        }

        return data;
    }

    /**
     * Subclasses build the results for this model here.
     */
    protected abstract List<ContentValues> buildResults();

    @Override
    public int getCount() {
        return getData().length();
    }

    @Override
    public Object getItem(final int position) {
        final JSONArray array = getData();

        // opt returns null for an index out of range rather than throwing, so callers get null for
        // position -1 or past the end.
        return array.opt(position);
    }

    /**
     * Checks if there are any activities in the model at all.
     */
    @Override
    public boolean isEmpty() {
        return getCount() == 0;
    }

    protected String buildWhatsHappeningNowQuery(final boolean ascending) {
        // Get the current local time in a string
        final String dateString = getDateNow();

        // Both placeholders get the same timestamp, so only activities that are bookmarked,
        // scheduled or have a reminder, and that span the current moment, match. The flag orders
        // start_datetime only; end_datetime always sorts ascending as the tiebreak.
        return String.format(
                "SELECT pk AS _id, " +
                        "oid, " +
                        "location_name, " +
                        "activity_name AS name, " +
                        "activity_code, " +
                        "start_datetime, " +
                        "end_datetime, " +
                        "asset_path, " +
                        "asset_url " +
                        "FROM v_all_activities " +
                        "WHERE (oid IN (SELECT entity_record_oid FROM bookmarks WHERE entity_table_name='activities') " +
                        "OR oid IN (SELECT entity_record_oid FROM schedule_items WHERE entity_table_name='activities') " +
                        "OR oid IN (SELECT entity_record_oid FROM reminders WHERE entity_table_name='activities')) " +
                        "AND start_datetime <= '%s' " +
                        "AND end_datetime >= '%s' " +
                        "ORDER BY start_datetime%s, end_datetime",
                dateString, dateString, ascending ? " ASC" : " DESC");

    }

    @Override
    public void loadWithMore(final boolean useMore) {
        // A call made while a load is running is dropped, not queued.
        if (!isLoading()) {
            final AsyncTask<Void, Void, JSONArray> task = new AsyncTask<Void, Void, JSONArray>() {
                @Override
                protected JSONArray doInBackground(final Void... voids) {
                    // Runs off the main thread, so processResults also rebuilds oids on that
                    // thread.
                    return processResults(buildResults());
                }

                @Override
                protected void onPostExecute(final JSONArray result) {
                    // Runs on the main thread once the background work has finished.
                    data = result;
                    didFinishLoad();
                }

            };
            AsyncTaskInstrumentation.execute(task);
        }
    }

    protected String getDateNow() {
        TimeZone tz = Event.getSelectedEventTimeZone();
        // Falls back to the device zone when no selected event zone is available.
        if (tz == null) {
            tz = TimeZone.getDefault();
        }
        return getDateNow(0, tz);
    }

    /**
     * @param adjustmentInMinutes minutes to add to current date.
     * @param timeZone            Event timezone. It's used to parse date string and adjust current date
     * @return Current date + minutes specified in parameter
     */
    protected String getDateNow(final int adjustmentInMinutes, final TimeZone timeZone) {
        // Get the current local time in a string
        final Calendar c = Calendar.getInstance(timeZone);
        // A negative adjustment moves back in time; for example, 90 gives the time an hour and a
        // half from now.
        c.add(Calendar.MINUTE, adjustmentInMinutes);
        // The formatter is shared and static. Its zone is set on every call and stays set for
        // later users.
        DateUtility.HUB_DATE_FORMATTER_TZ.setTimeZone(timeZone);
        return DateUtility.HUB_DATE_FORMATTER_TZ.format(c.getTime());
    }

    /**
     * @param rawResults resulting references list we need to iterate on
     * @return Json representation of the raw results
     */
    final JSONArray processResults(final List<ContentValues> rawResults) {
        final JSONArray dataToReturn;

        // Null or empty input returns null rather than an empty array, and oids are left
        // untouched.
        if (rawResults != null && !rawResults.isEmpty()) {
            dataToReturn = new JSONArray();

            // Clear the existing OIDs if we have them.
            if (oids != null) {
                // oids are rebuilt in result order. Rows without an oid are skipped, so oids
                // indices match data indices only when every row has one.
                oids.clear();
            }

            // Iterate through the rawResults.
            // Format them as activity references and add them to the model
            for (final ContentValues aValue : rawResults) {
                final JSONObject jsonObject = JSONHelper.contentValueToJSONObject(aValue);

                if (jsonObject != null) {
                    formatDateForDisplay(jsonObject);

                    // Store the oid if this class needs it for integrity checks
                    if (oids != null && jsonObject.has("oid")) {
                        try {
                            oids.add(jsonObject.getString("oid"));
                        }
                        catch (JSONException ignored) { /* This will never happen */ }
                    }

                    // Add the activity to the data
                    dataToReturn.put(jsonObject);
                }
            }
        }
        else {
            dataToReturn = null;
        }

        return dataToReturn;
    }

    /**
     * Format a json object from the database so we can display it more easily.
     */
    protected void formatDateForDisplay(JSONObject jsonObject) {
        // Both keys are required. The added startAndEndTime key is what the item card shows as its
        // date line.
        if (jsonObject.has("start_datetime") && jsonObject.has("end_datetime")) {
            final String startDate = jsonObject.optString("start_datetime");
            final String endDate = jsonObject.optString("end_datetime");
            try {
                String startAndEndTime = DateUtility.formatDisplayableStartAndEndDate(
                        startDate, endDate);
                jsonObject.put("startAndEndTime", startAndEndTime);
            } catch (JSONException e) {
                // On failure the object simply has no startAndEndTime key.
                CCLogger.error(TAG, "formatDateForDisplay", "failed to parse start and end time", e);
            }
        }
    }

}
