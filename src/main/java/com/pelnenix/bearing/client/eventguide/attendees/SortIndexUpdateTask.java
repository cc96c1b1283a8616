package com.pelnenix.bearing.client.eventguide.attendees;

import android.os.AsyncTask;

import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

/**
 * Recomputes every attendee's sort index for a sort order, the same way
 * {@link Attendee#generateSortIndex(Attendee.AttendeeSortOrder)} does for one attendee: the
 * primary column, then a space and the secondary column when both are set, or "" without a
 * primary value.
 */
public class SortIndexUpdateTask extends AsyncTask<Void, Void, Void> {
    private static final String TAG = SortIndexUpdateTask.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_ATTENDEE_LIST;

    private final Attendee.AttendeeSortOrder sortOrder;

    public SortIndexUpdateTask(Attendee.AttendeeSortOrder sortOrder) {
        this.sortOrder = sortOrder;
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (sortOrder != null) {
            String sql = buildUpdateStatement(sortOrder);
            if (DEBUG) CCLogger.log(TAG, "doInBackground", sql);
            new DatabaseQueryHelper().execSQL(sql);
        }
        return null;
    }

    /**
     * The column names come from the sort order enum, never from outside input.
     */
    static String buildUpdateStatement(Attendee.AttendeeSortOrder sortOrder) {
        String primary = sortOrder.getPrimarySort();
        String secondary = sortOrder.getSecondarySort();
        return String.format("UPDATE attendees SET sort_index = CASE "
                        + "WHEN ifnull(%1$s, '') = '' THEN '' "
                        + "WHEN ifnull(%2$s, '') = '' THEN %1$s "
                        + "ELSE %1$s || ' ' || %2$s END",
                primary, secondary);
    }
}
