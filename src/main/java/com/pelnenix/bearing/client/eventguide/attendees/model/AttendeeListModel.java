package com.pelnenix.bearing.client.eventguide.attendees.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.global.model.list.ISectionedModel;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The event's attendee directory, read through a cursor in sort index order. Entries are section
 * headers (String), message codes (Integer) and attendees (JSONObject with "oid",
 * "ordered_display_name", "job_title" and "organization_name").
 * <p>
 * searchMode says what a load shows: 0 the whole directory in sections; while searching, 1 the
 * results found so far with a note that the directory is still syncing (message 1), 2 no results
 * yet while still syncing (message 2), 3 the results alone. More results than
 * {@link #SEARCH_RESULT_LIMIT} are cut there and topped by message 0.
 */
public class AttendeeListModel extends Model<JSONArray> implements ISectionedModel {
    private static final String TAG = AttendeeListModel.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_ATTENDEE_LIST;

    /** Most search results shown. */
    public static final int SEARCH_RESULT_LIMIT = 100;

    public static final int MESSAGE_EXCEEDED_LIMIT = 0;
    public static final int MESSAGE_RESULTS_STILL_SYNCING = 1;
    public static final int MESSAGE_NO_RESULTS_STILL_SYNCING = 2;

    private static final String VISIBLE_CRITERIA = "(visible_on_attendee_list = '1' OR visible_on_attendee_list = 't' "
            + "OR visible_on_attendee_list = 'true')";
    private static final String[] SEARCH_FIELDS = {
            "(ifnull(first_name,'') || ' ' || ifnull(last_name,''))", "display_name", "organization_name", "job_title"
    };

    /** What the current load shows; see the class comment. */
    protected int searchMode = 0;

    private String query;
    private Cursor cursor;
    private List<Entry> entries = new ArrayList<Entry>();
    /** Entries built by initPositionTracker on the loading thread, shown once the load finishes. */
    private volatile List<Entry> trackedEntries = new ArrayList<Entry>();
    private Attendee.AttendeeDisplayOrder displayOrder;
    private Attendee.AttendeeSortOrder sortOrder;

    public void setQuery(String query) {
        this.query = query;
    }

    public String getQuery() {
        return query;
    }

    public boolean isSearching() {
        return !TextUtils.isEmpty(query);
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int position) {
        Entry entry = getEntry(position);
        if (entry == null) {
            return null;
        }
        switch (entry.type) {
            case Entry.HEADER:
                return entry.header;
            case Entry.MESSAGE:
                return entry.message;
            default:
                return toJSON(getAttendee(position));
        }
    }

    @Override
    public String getHeaderStringForPosition(int position) {
        Entry entry = getEntry(position);
        return entry != null && entry.type == Entry.HEADER ? entry.header : null;
    }

    @Override
    public boolean isEmpty() {
        for (Entry entry : entries) {
            if (entry.type == Entry.ATTENDEE) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean hasMore() {
        return false;
    }

    /**
     * @return the attendee at the position, or null when the position holds no attendee.
     */
    public Attendee getAttendee(int position) {
        Entry entry = getEntry(position);
        if (entry == null || entry.type != Entry.ATTENDEE || cursor == null || cursor.isClosed()
                || !cursor.moveToPosition(entry.cursorRow)) {
            return null;
        }
        ContentValues values = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(cursor, values);
        return new Attendee(values);
    }

    /**
     * @return true when the attendee at the position has no title, company or photo, so only the
     *         name is shown.
     */
    public boolean hasNameOnly(int position) {
        Attendee attendee = getAttendee(position);
        return attendee != null
                && StringUtility.isNullOrEmpty(attendee.getJobTitle())
                && StringUtility.isNullOrEmpty(attendee.getOrganizationName())
                && StringUtility.isNullOrEmpty(attendee.getAvatarUrl());
    }

    @Override
    public void loadWithMore(boolean loadMore) {
        if (isLoading()) {
            return;
        }
        didStartLoad();
        new AsyncTask<Void, Void, Object[]>() {
            @Override
            protected Object[] doInBackground(Void... params) {
                displayOrder = Attendee.AttendeeDisplayOrder.get();
                sortOrder = Attendee.AttendeeSortOrder.get();
                Cursor newCursor = loadDataForQuery();
                int count = newCursor != null ? newCursor.getCount() : 0;
                if (!isSearching()) {
                    searchMode = 0;
                } else if (isDirectoryStillSyncing()) {
                    searchMode = count > 0 ? 1 : 2;
                } else {
                    searchMode = 3;
                }
                initPositionTracker(newCursor);
                return new Object[]{newCursor, trackedEntries};
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void onPostExecute(Object[] result) {
                Cursor old = cursor;
                cursor = (Cursor) result[0];
                entries = (List<Entry>) result[1];
                if (old != null && old != cursor && !old.isClosed()) {
                    old.close();
                }
                if (DEBUG) CCLogger.log(TAG, "loadWithMore", String.format("query = %s, mode = %s, entries = %s", query, searchMode, entries.size()));
                didFinishLoad();
            }
        }.execute();
    }

    /**
     * Closes the cursor; the model is empty afterwards.
     */
    public void close() {
        entries = new ArrayList<Entry>();
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        cursor = null;
    }

    /**
     * @return the visible attendees, matching the query when searching, in sort index order.
     */
    protected Cursor loadDataForQuery() {
        StringBuilder where = new StringBuilder(VISIBLE_CRITERIA);
        String[] args = null;
        if (isSearching()) {
            args = new String[SEARCH_FIELDS.length];
            where.append(" AND (");
            for (int i = 0; i < SEARCH_FIELDS.length; i++) {
                if (i > 0) {
                    where.append(" OR ");
                }
                where.append(SEARCH_FIELDS[i]).append(DatabaseQueryHelper.getBoundedLikeStatement());
                args[i] = DatabaseQueryHelper.getBoundedLikeValue(query);
            }
            where.append(")");
        }
        try {
            return new DatabaseQueryHelper().cursorForQuery("attendees", null, where.toString(), args, null,
                    "sort_index COLLATE NOCASE ASC", null, DBContext.DBContextType.EVENT);
        } catch (Exception e) {
            CCLogger.error(TAG, "loadDataForQuery", "Unable to load attendee list", e);
            return null;
        }
    }

    /**
     * Builds the list entries for the cursor: message rows for the search mode, then the
     * attendees, with a header before each new section.
     */
    protected void initPositionTracker(Cursor cursor) {
        List<Entry> built = new ArrayList<Entry>();
        int count = cursor != null ? cursor.getCount() : 0;
        int shown = count;

        if (searchMode == 1) {
            built.add(Entry.message(MESSAGE_RESULTS_STILL_SYNCING));
        } else if (searchMode == 2) {
            built.add(Entry.message(MESSAGE_NO_RESULTS_STILL_SYNCING));
        }
        if (searchMode != 0 && count > SEARCH_RESULT_LIMIT) {
            built.add(Entry.message(MESSAGE_EXCEEDED_LIMIT));
            shown = SEARCH_RESULT_LIMIT;
        }

        String currentHeader = null;
        for (int row = 0; row < shown && cursor.moveToPosition(row); row++) {
            ContentValues values = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, values);
            String header = getSectionHeaderForAttendee(new Attendee(values));
            if (!TextUtils.isEmpty(header) && !header.equals(currentHeader)) {
                built.add(Entry.header(header));
                currentHeader = header;
            }
            built.add(Entry.attendee(row));
        }
        trackedEntries = built;
    }

    /**
     * The section of an attendee: its state when sorting by state, otherwise the first letter of
     * its sort index ("#" for anything but a letter).
     */
    protected String getSectionHeaderForAttendee(Attendee attendee) {
        Attendee.AttendeeSortOrder order = sortOrder != null ? sortOrder : Attendee.AttendeeSortOrder.FNAME;
        if (order == Attendee.AttendeeSortOrder.STATE) {
            String state = attendee.getAsString("state");
            return StringUtility.isNullOrEmpty(state) ? "#" : state;
        }
        String sortIndex = attendee.getSortIndex();
        if (StringUtility.isNullOrEmpty(sortIndex)) {
            sortIndex = attendee.generateSortIndex(order);
        }
        if (StringUtility.isNullOrEmpty(sortIndex)) {
            return "#";
        }
        char first = Character.toUpperCase(sortIndex.trim().isEmpty() ? '#' : sortIndex.trim().charAt(0));
        return Character.isLetter(first) ? String.valueOf(first) : "#";
    }

    /**
     * The attendee's name in the event's display order, followed by ", suffix" when it has one.
     */
    protected String getOrderedDisplayNameAndSuffix(Attendee attendee) {
        Attendee.AttendeeDisplayOrder order = displayOrder != null ? displayOrder : Attendee.AttendeeDisplayOrder.fnln;
        StringBuilder name = new StringBuilder();
        String orderedName = attendee.getOrderedDisplayName(order);
        if (orderedName != null) {
            name.append(orderedName);
        }
        String suffix = attendee.getSuffix();
        if (!StringUtility.isNullOrEmpty(suffix)) {
            name.append(", ").append(suffix);
        }
        return name.toString();
    }

    /**
     * With the attendee directory feature, pages of the directory still waiting to be downloaded
     * are kept in the "attendeeRemainingUrls" setting.
     */
    protected boolean isDirectoryStillSyncing() {
        if (!ApplicationSettings.isFeatureEnabled("android_attendee_directory")) {
            return false;
        }
        String remaining = EventSetting.settingValueForName("attendeeRemainingUrls");
        if (StringUtility.isNullOrEmpty(remaining)) {
            return false;
        }
        try {
            return new JSONArray(remaining).length() > 0;
        } catch (JSONException e) {
            return false;
        }
    }

    private JSONObject toJSON(Attendee attendee) {
        JSONObject json = new JSONObject();
        if (attendee != null) {
            try {
                json.put("oid", attendee.getOid());
                json.put("ordered_display_name", getOrderedDisplayNameAndSuffix(attendee));
                json.put("job_title", attendee.getJobTitle());
                json.put("organization_name", attendee.getOrganizationName());
            } catch (JSONException e) {
                CCLogger.error(TAG, "toJSON", "could not build the row of " + attendee, e);
            }
        }
        return json;
    }

    private Entry getEntry(int position) {
        List<Entry> current = entries;
        return (position >= 0 && position < current.size()) ? current.get(position) : null;
    }

    /**
     * One list position: a header, a message or a cursor row.
     */
    static class Entry {
        static final int HEADER = 0;
        static final int MESSAGE = 1;
        static final int ATTENDEE = 2;

        final int type;
        final String header;
        final Integer message;
        final int cursorRow;

        private Entry(int type, String header, Integer message, int cursorRow) {
            this.type = type;
            this.header = header;
            this.message = message;
            this.cursorRow = cursorRow;
        }

        static Entry header(String header) {
            return new Entry(HEADER, header, null, -1);
        }

        static Entry message(int message) {
            return new Entry(MESSAGE, null, message, -1);
        }

        static Entry attendee(int cursorRow) {
            return new Entry(ATTENDEE, null, null, cursorRow);
        }
    }
}
