/*
 * Binds one hour header of the schedule list. initWithTime joins the day and hour strings, parses
 * them in the event's zone and shows the hour in the device's 12- or 24-hour style. It shows the
 * current-time marker only while now falls inside that hour. Child views are looked up by id on
 * each call, so it must run after the header's layout is inflated, and missing views are skipped.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.util.CCLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Hour header of the My Schedule list. Shows the hour in the device's 12/24-hour style and marks
 * the hour that is happening now with the current time indicator.
 */
public class ScheduleItemHeaderLayout extends LinearLayout {
    private static final String TAG = ScheduleItemHeaderLayout.class.getSimpleName();
    /**
     * 60 × 60 × 1000 = 3,600,000 ms.
     */
    private static final long ONE_HOUR = 60L * 60L * 1000L;

    public ScheduleItemHeaderLayout(Context context) {
        super(context);
    }

    public ScheduleItemHeaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param longTime the hour, e.g. "09:00"
     * @param shortDate the day, e.g. "2015-07-14"
     * @param timeZone the event's time zone
     */
    public void initWithTime(String longTime, String shortDate, TimeZone timeZone) {
        TextView title = (TextView) findViewById(R.id.list_header_title);
        View indicator = findViewById(R.id.cc_my_schedule_card_current_time_indicator);

        Date hourStart = null;
        if (longTime != null && shortDate != null) {
            // For example "2015-07-14" and "09:00" become "2015-07-14 09:00", read as 9 AM in the
            // event's zone; Locale.US makes the parse independent of device locale.
            SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            parser.setTimeZone(timeZone);
            try {
                hourStart = parser.parse(shortDate + " " + longTime);
            } catch (ParseException e) {
                CCLogger.warn(TAG, "initWithTime", "could not parse " + shortDate + " " + longTime);
            }
        }

        if (title != null) {
            if (hourStart != null) {
                SimpleDateFormat format = new SimpleDateFormat(
                        android.text.format.DateFormat.is24HourFormat(getContext()) ? "HH:mm" : "h:mm a", Locale.getDefault());
                format.setTimeZone(timeZone);
                title.setText(format.format(hourStart));
            } else {
                // When parsing fails, the raw hour string is shown unformatted and the indicator
                // stays hidden.
                title.setText(longTime);
            }
        }

        if (indicator != null) {
            long now = System.currentTimeMillis();
            // The hour is half-open: at exactly 10:00 the 09:00 header hides its marker and the
            // 10:00 header shows it. INVISIBLE keeps the marker's space, so rows don't shift.
            boolean isNow = hourStart != null && now >= hourStart.getTime() && now < hourStart.getTime() + ONE_HOUR;
            indicator.setVisibility(isNow ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
