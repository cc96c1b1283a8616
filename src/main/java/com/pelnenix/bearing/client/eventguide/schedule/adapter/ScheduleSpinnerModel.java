package com.pelnenix.bearing.client.eventguide.schedule.adapter;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.date.DateUtility;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * View model for the schedule spinner.
 *
 * Contains all the information used by the adapter.
 * Knows how to load it's underlying data.
 * Keeps the data needed by the spinner but also extended data for persistence reasons.
 *
 */
public class ScheduleSpinnerModel implements Parcelable {

    private static final String TAG = ScheduleSpinnerModel.class.getSimpleName();

    /**
     * Identifiers for the place holder positions, as used by positionForTime and identifierForPosition.
     */
    public final static String BEFORE = "before";
    public final static String AFTER = "after";

    /**
     * Constants to indicate the kind of placeholder buckets present in the "data" list below.
     */
    public final static int NO_MODE = 0;
    public final static int BEFORE_BUCKET = 1;
    public final static int AFTER_BUCKET = 2;
    /**
     * Value 3, that is 1 | 2. Every check in this class compares mode for equality with one of
     * these constants rather than testing bits, so mode must hold exactly one of them.
     */
    public final static int BEFORE_AND_AFTER_BUCKETS = BEFORE_BUCKET | AFTER_BUCKET;

    /**
     * The data backing the ListView.
     */
    List<Long> data = new ArrayList<Long>();

    /**
     * Used to track any of the placeholder buckets ("Before the event", "After the event") that may need to be
     * displayed.
     * This value should match one of the *_BUCKET constants defined above.
     */
    private int mode = NO_MODE;

    /**
     * The event session uri, used to query
     */
    private Uri uri;

    /**
     * The CC Event start date, used as a boundary
     */
    Date startDate;

    /**
     * The CC Event end date, used as a boundary
     */
    Date endDate;

    /**
     * Constructor.
     *
     * @param sessionUri the {@link android.net.Uri} that represents N event sessions
     */
    public ScheduleSpinnerModel(final Uri sessionUri) {
        this.uri = sessionUri;
    }

    /**
     * Parcel-based constructor. Needed for opening up memory from a saved state.
     *
     * @param in the Parcel to read from.
     */
    public ScheduleSpinnerModel(final Parcel in) {
        // Read order must match writeToParcel exactly: list, start ms, end ms, uri string, mode.
        in.readList(data, this.getClass().getClassLoader());
        startDate = new Date(in.readLong());
        endDate = new Date(in.readLong());
        uri = Uri.parse(in.readString());
        mode = in.readInt();
    }

    /**
     * Getter for the count of items in the spinner.
     *
     * @return the int count
     */
    public int getCount() {
        return data.size();
    }

    /**
     * Get the data at the given position, turning the stored ms time back into a java Date.
     *
     * @param position the int position
     * @return the data referenced by the position
     */
    public Date getItem(final int position) {
        return new Date(data.get(position));
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        // startDate, endDate and uri must be non-null here, so the model can only be parceled
        // after initEvent.
        parcel.writeList(data);
        parcel.writeLong(startDate.getTime());
        parcel.writeLong(endDate.getTime());
        parcel.writeString(uri.toString());
        parcel.writeInt(mode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Load the dataset with the event start and end dates.
     *
     * This method assumes that the startDate and endDate properties
     * have been set before hand (like with initEvent()).
     *
     * @return true if data has changed and Schedule Spinner dataset should notify the GUI; false otherwise
     */
    public boolean loadWithMore() {
        boolean refreshGui = false;
        if(startDate != null && endDate != null) {
            refreshGui = load(startDate, endDate);
        } else {
            CCLogger.warn(TAG, "loadWithMore: ", "no start/end date specified");
        }
        return refreshGui;
    }

    /**
     * Load the model with data bounded by the provided arguments.
     *
     * @param minDate the lower Date bound
     * @param maxDate the upper Date bound
     *
     * @return true if the GUI should be notified (some data has changed), false otherwise (no GUI changes to display).
     * If returns false then it should do nothing
     */
    private boolean load(final Date minDate, final Date maxDate) {
        // Example: start day 1 00:00, end day 3 00:00, mode BEFORE_AND_AFTER_BUCKETS. The list
        // becomes [day1, day1, day2, day3, day3], with the first and last entries as placeholders.
        // With NO_MODE it is [day1, day2, day3].
        boolean gotNewData = true;
        List<Long> tmpData = new ArrayList<Long>();
        // Both calendars use the device default time zone, so days advance by calendar day in that
        // zone.
        Calendar cumul = Calendar.getInstance();
        cumul.setTime(minDate);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTimeZone(cumul.getTimeZone());
        cal2.setTime(maxDate);

        // Placeholder entries reuse the first day's timestamp, and at 405 the last one's. Only
        // mode and position mark them as placeholders.
        if(BEFORE_BUCKET == mode || BEFORE_AND_AFTER_BUCKETS  == mode) {
            tmpData.add(cumul.getTime().getTime());
        }

        // A start and end on the same day yield a single day entry, added below.
        if(!DateUtility.isSameDay(cumul, cal2)) {
            do {
                tmpData.add(cumul.getTime().getTime());
                cumul.add(Calendar.DAY_OF_YEAR, 1);
            } while(cumul.before(cal2) && !DateUtility.isSameDay(cumul, cal2));
        }
        tmpData.add(cumul.getTime().getTime());

        if(AFTER_BUCKET == mode || BEFORE_AND_AFTER_BUCKETS == mode) {
            tmpData.add(cumul.getTime().getTime());
        }

        // An identical list is kept and false is returned, so observers are not told to redraw.
        if(!data.equals(tmpData)) {
            data = tmpData;
        } else {
            // No new data.
            gotNewData = false;
        }
        return gotNewData;
    }

    /**
     * Check if the provided position in the list corresponds to a position identified as
     * "Before the event".
     *
     * @param pos the pos
     * @return true if position marks "before the event", false otherwise.
     */
    public boolean isBeforeBucket(final int pos) {
        boolean isBefore = false;
        if(0 == pos && (BEFORE_BUCKET == mode || BEFORE_AND_AFTER_BUCKETS  == mode)) {
            isBefore = true;
        }
        return isBefore;
    }

    /**
     * Check if the provided position in the list corresponds to a position identified as
     * "After the event".
     *
     * @param pos the pos
     * @return true if position marks "after the event", false otherwise.
     */
    public boolean isAfterBucket(final int pos) {
        boolean isAfter = false;
        // With an empty list no position matches, since the last index is -1.
        if(pos==getCount()-1 && (AFTER_BUCKET == mode || BEFORE_AND_AFTER_BUCKETS == mode)) {
            isAfter = true;
        }
        return isAfter;
    }

    /**
     * Gets the SQL selection to use in a query associated with the provided position.
     *
     * @param position the int position
     * @return the String selection.
     */
    public String selectionForPosition(final int position) {
        // Only the upper bound is checked.
        if(position >= data.size()) {
            throw new IllegalArgumentException("position outside range! pos="+position);
        }
        String selection;
        if(isBeforeBucket(position)) {
            // These placeholder selections match the queries in hasSessionsOutsideEvent, so a
            // placeholder is shown exactly when its query found sessions.
            selection = "date(start_datetime) < date(?)";
        } else if(isAfterBucket(position)) {
            selection = "date(start_datetime) > date(?)";
        } else {
            selection = "strftime('%Y-%m-%d', start_datetime) = ?";
        }
        return selection;
    }

    /**
     * Check if there are any sessions associated with this event taking place outside the start
     * and end date.
     *
     * @return a value that depends if sessions exist before, after or both of the store event date start and end dates
     */
    @SuppressWarnings({"ConstantConditions"})
    protected int hasSessionsOutsideEvent(final Context context) {
        int returnValue = NO_MODE;
        final Event evt = ActiveEventHelper.getActiveEvent(context);
        if(null != evt) {
            Cursor cBefore = null;
            Cursor cAfter = null;
            try {
                String evtEndDate = DateUtility.DATE_ONLY_FORMATTER_DB.format(evt.getEndDate());
                String evtStartDate = DateUtility.DATE_ONLY_FORMATTER_DB.format(evt.getStartDate());

                // Comparison is by day through SQLite date(). Sessions on the event's first or
                // last day do not count as outside.
                cBefore = context.getContentResolver().query(uri, null,
                        "date(start_datetime) < date(?)",
                        new String[]{evtStartDate}, null);
                cAfter = context.getContentResolver().query(uri, null,
                        "date(start_datetime) > date(?)",
                        new String[]{evtEndDate}, null);
                // If either query returns no cursor, the result stays NO_MODE even when the other
                // found rows.
                if(null != cBefore && null != cAfter) {
                    if((0 != cBefore.getCount())||(0 != cAfter.getCount())) {
                        if(0 < cBefore.getCount()) {
                            if(0 < cAfter.getCount()) {
                                returnValue = BEFORE_AND_AFTER_BUCKETS;
                            } else {
                                returnValue = BEFORE_BUCKET;
                            }
                        } else {
                            returnValue = AFTER_BUCKET;
                        }
                    }
                }
            } finally {
                if(null != cBefore) {
                    cBefore.close();
                }
                if(null != cAfter) {
                    cAfter.close();
                }
            }
        }
        return returnValue;
    }

    /**
     * Get the adapter position that matches the provided data.
     *
     * @param someTime the java standard "yyyy-MM-dd" String representing the date to find, or BEFORE / AFTER.
     * @return the position within the adapter that has the data or -1 if not found
     */
    public int positionForTime(final String someTime) throws ParseException {
        int pos = -1;
        if(null != someTime) {
            final Calendar now = Calendar.getInstance();
            if(BEFORE.equals(someTime)) {
                if(isBeforeBucket(0)) {
                    pos = 0;
                }
            } else if(AFTER.equals(someTime)) {
                // With an empty list this gives -1, the same as not found.
                if(AFTER_BUCKET == mode || BEFORE_AND_AFTER_BUCKETS  == mode) {
                    pos = data.size()-1;
                }
            } else {
                // A malformed date string throws ParseException instead of returning -1.
                now.setTime(DateUtility.DATE_ONLY_FORMATTER_DB.parse(someTime));
                Calendar cumul = Calendar.getInstance();
                // Placeholder entries carry the same timestamp as the first or last day, so they
                // are skipped. Otherwise a search for those days would land on a placeholder
                // instead of the real day.
                for(int i=0; i<data.size(); i++) {
                    // Do not send after or before the event bucket positions.
                    if(isAfterBucket(i) || isBeforeBucket(i)) {
                        continue;
                    }

                    long tmILong = data.get(i);
                    cumul.setTime(new Date(tmILong));
                    if(DateUtility.isSameDay(cumul, now)) {
                        pos = i;
                        break;
                    }
                }
            }
        }
        return pos;
    }

    /**
     * Get a representation of the provided position (like an identifier).
     *
     * @param pos the int position in the dataset
     * @return the String String identifier for the provided position (should match some kind of date -
     * "yyyy-MM-dd" -, or one of the schedule spinner place holders - BEFORE or AFTER)
     */
    public String identifierForPosition(final int pos) {
        final Date item = getItem(pos);
        // Placeholder checks come first because those positions also hold a day timestamp.
        return (isBeforeBucket(pos)) ? BEFORE : (isAfterBucket(pos)) ? AFTER : (null!=item) ? DateUtility.DATE_ONLY_FORMATTER_DB.format(item) : null;
    }

    /**
     * Sets the mode of the spinner. This is used to identify if placeholder should be added at
     * the beginning and/or the end of the dataset.
     *
     * @param m the int mode
     */
    final void setMode(final int m) {
        this.mode = m;
    }

    /**
     * Initialize the Event that should be used in the model.
     *
     * @param e the event
     */
    public void initEvent(final Event e) {
        startDate = e.getStartDate();
        endDate = e.getEndDate();
    }

    /**
     * Refresh the model with data from start argument associated with this event.
     *
     * @param context the Context
     * @param notifyDatasetChanged the Runnable that gets run when the model is done and data has changed, can be null
     * @param doAfter the Runnable that needs to be run after the refresh is done, can be null
     */
    public void refresh(final Context context, final Runnable notifyDatasetChanged, final Runnable doAfter) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(final Void... params) {
                // The mode query runs first, so the load below sees the mode from this query
                // when deciding on placeholders.
                mode = hasSessionsOutsideEvent(context);
                // The load runs on a worker thread. The notify runnable goes to the main looper,
                // and only when the list changed.
                boolean refreshGui = loadWithMore();
                if(refreshGui && null != notifyDatasetChanged) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(notifyDatasetChanged);
                }
                return null;
            }

            @Override
            protected void onPostExecute(final Void tmp) {
                // Runs on the main thread after the load, whether or not the data changed.
                if(null != doAfter) {
                    doAfter.run();
                }
            }
        };
        AsyncTaskInstrumentation.execute(task, new Void[0]);
    }

    public static final Parcelable.Creator<ScheduleSpinnerModel> CREATOR = new Parcelable.Creator<ScheduleSpinnerModel>() {

        @Override
        public ScheduleSpinnerModel createFromParcel(final Parcel parcel) {
            return new ScheduleSpinnerModel(parcel);
        }

        @Override
        public ScheduleSpinnerModel[] newArray(final int i) {
            return new ScheduleSpinnerModel[i];
        }
    };


}
