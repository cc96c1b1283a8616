package com.pelnenix.bearing.client.eventguide.schedule.adapter;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.util.date.DateUtility;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Spinner adapter used to populate the Schedule spinner and list of available days.
 *
 * The Schedule spinner is a spinner that helps to select a focused day in the schedule.
 */
public class ScheduleSpinnerAdapter implements SpinnerAdapter {

    private final DataSetObservable dataSetObservable = new DataSetObservable();

    private ScheduleSpinnerModel model;

    /**
     * The date pattern used to format dates in the schedule spinner.
     */
    private SimpleDateFormat displayAsEventFormatter;

    /**
     * Constructor.
     *
     * @param c the Context, cannot be null
     * @param model the model. cannot be null
     */
    public ScheduleSpinnerAdapter(final Context c, final ScheduleSpinnerModel model) {
        // Without an active event neither the display formatter nor the model's start and end
        // dates are set. A later loadWithMore then only logs a warning and leaves the day list as
        // it was.
        this.model = model;
        Event evt = ActiveEventHelper.getActiveEvent(c);
        if(null != evt) {
            initDatePattern(evt);
            model.initEvent(evt);
        }
    }

    /**
     * Getter for the model.
     *
     * @return the model
     */
    public ScheduleSpinnerModel getModel() {
        return this.model;
    }

    @Override
    public int getCount() {
        return model.getCount();
    }

    @Override
    public View getDropDownView(final int position, View convertView, final ViewGroup parent){
        if(convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.schedule_spinner_dropdown, parent, false);
        }
        if(convertView instanceof TextView) {
            ((TextView)convertView).setText(displayableEventDate(position));
        }
        return convertView;
    }

    @Override
    public Object getItem(final int position) {
        return this.model.getItem(position);
    }

    @Override
    public long getItemId(final int position) {
        // Ids are just positions, and a refresh can replace the whole list, so ids are not stable
        // and hasStableIds returns false.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Refresh the model with all events sessions that belong to this event.
     * 
     * @param context the Context
     * @param doAfter the Runnable that needs to be run after the refresh is done. can be null
     */
    public void refresh(final Context context, final Runnable doAfter) {
        // The model posts this to the main thread only when the day list actually changed. doAfter
        // runs on the main thread whether or not it changed.
        model.refresh(context, new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        }, doAfter);
    }

    /**
     * For a placeholder position this formats the copied first or last day, not BEFORE or AFTER.
     * Use the model's identifierForPosition when placeholders matter.
     */
    public String getFormattedTime(final int position) {
        Date d = (Date)getItem(position);
        return DateUtility.DATE_ONLY_FORMATTER_DB.format(d);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        if(convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.schedule_spinner, parent, false);
        }
        if(convertView instanceof TextView) {
            ((TextView)convertView).setText(displayableEventDate(position));
        }
        return convertView;
    }

    /**
     * Initialize the schedule spinner to the default position
     *
     * @return a String identifying the "target day" for the spinner: a "yyyy-MM-dd" date,
     * or one of the BEFORE / AFTER place holders
     */
    public String initDaySpinnerDefaultPosition(final Event evt, final Calendar currentDate) {
        Date spinnerDate;
        final long startTime = currentDate.getTimeInMillis();
        Date evtEndDate = evt.getEndDate();
        Date evtStartDate = evt.getStartDate();

        // Both bounds use the event's own time zone. The end is pushed to 23:59:59 of the last
        // event day, so any moment on that day still counts as during the event. The start stays
        // at the exact start instant.
        final Calendar evtStartDateInTzDate = Calendar.getInstance(TimeZone.getTimeZone(evt.getTimeZone()));
        evtStartDateInTzDate.setTime(evtStartDate);

        final Calendar evtEndDateInTzDate = Calendar.getInstance(TimeZone.getTimeZone(evt.getTimeZone()));
        evtEndDateInTzDate.setTime(evtEndDate);
        evtEndDateInTzDate.set(Calendar.HOUR_OF_DAY, 23);
        evtEndDateInTzDate.set(Calendar.MINUTE, 59);
        evtEndDateInTzDate.set(Calendar.SECOND, 59);

        // After the event: if the last position is the "after" placeholder, AFTER is returned,
        // otherwise the event's last day. Before the event works the same way with position 0,
        // BEFORE and the first day.
        if(startTime > evtEndDateInTzDate.getTimeInMillis()) {
            if(model.isAfterBucket(model.getCount()-1)) {
                return ScheduleSpinnerModel.AFTER;
            }
            spinnerDate = evt.getEndDate();
        } else if(startTime < evtStartDateInTzDate.getTimeInMillis()) {
            if(model.isBeforeBucket(0)) {
                return ScheduleSpinnerModel.BEFORE;
            }
            spinnerDate = evt.getStartDate();
        } else {
            // During the event the current day is the target. The result is meant for
            // ScheduleSpinnerModel.positionForTime.
            spinnerDate = new Date(startTime);
        }
        return DateUtility.DATE_ONLY_FORMATTER_DB.format(spinnerDate);
    }

    /**
     * Initialize the date formatter used to display dates in the spinner.
     */
    protected void initDatePattern(Event evt) {
        // "EEEE d" gives the full weekday and the day of month, for example "Tuesday 14" in an
        // English locale.
        displayAsEventFormatter = new SimpleDateFormat("EEEE d", Locale.getDefault());
        //It is important that the formatter use the event's tz
        TimeZone tz = TimeZone.getTimeZone(evt.getTimeZone());
        displayAsEventFormatter.setTimeZone(tz);
    }

    /**
     * Get the value of the event model that is displayable.
     *
     * This method checks if the requested position is part of the default positions (like 'Before the event' or 'After the event')
     * and returns a date formatted ( using the formatter defined by initDatePattern() ) if it is a regular used day.
     *
     * @param position the int position within the data set of the adapter.
     * @return a String that represents how the data is displayed.
     */
    String displayableEventDate(final int position) {
        // Placeholder positions still hold a timestamp, a copy of the first or last day, so
        // getItem never fails here before the bucket checks.
        Date theDate = (Date)getItem(position);
        if(model.isBeforeBucket(position)) {
            return ApplicationDelegate.getContext().getString(com.pelnenix.bearing.R.string.before_the_event);
        }
        if(model.isAfterBucket(position)) {
            return ApplicationDelegate.getContext().getString(com.pelnenix.bearing.R.string.after_the_event);
        }
        return displayAsEventFormatter.format(theDate);
    }

    @Override
    public int getItemViewType(final int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // Same view is being used for all types.
        return 1;
    }

    @Override
    public boolean isEmpty() {
        // Always reports non-empty, whatever getCount returns.
        return false;
    }

    @Override
    public void registerDataSetObserver(final DataSetObserver obs) {
        this.dataSetObservable.registerObserver(obs);
    }

    @Override
    public void unregisterDataSetObserver(final DataSetObserver obs) {
        this.dataSetObservable.unregisterObserver(obs);
    }

    public void notifyDataSetChanged() {
        this.dataSetObservable.notifyChanged();
    }
}
