package com.pelnenix.bearing.client.model;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads and writes the date text kept in the databases.
 *
 * Date-times are stored as "yyyy-MM-dd HH:mm:ss.SSS" and dates as "yyyy-MM-dd", both without a
 * zone: the zone is the one the column is read in (UTC for created_at, updated_at, last_sync and
 * the other UTC columns, the event's zone for event-local times). Text sent by a server may also
 * carry a zone ("2015-07-15T10:00:00Z", "2015-07-15T10:00:00-05:00"); such text is read in its own
 * zone.
 */
public class SyncDateHelper {

    static final String DB_DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
    static final String DB_DATE_FORMAT = "yyyy-MM-dd";

    /** Formats whose text names its zone; the zone passed in is not used for them. */
    private static final String[] ZONED_FORMATS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd HH:mm:ss.SSSXXX",
            "yyyy-MM-dd HH:mm:ssXXX",
    };

    /** Formats without a zone; they are read in the zone passed in. */
    private static final String[] LOCAL_FORMATS = {
            DB_DATETIME_FORMAT,
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd HH:mm",
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm",
            DB_DATE_FORMAT,
    };

    private final TimeZone _timeZone;

    /**
     * @param timeZone the zone dates are written in; null means the device zone.
     */
    public SyncDateHelper(TimeZone timeZone) {
        _timeZone = (timeZone != null) ? timeZone : TimeZone.getDefault();
    }

    /**
     * @return the day of the date in this helper's zone as "yyyy-MM-dd", or null for a null date.
     */
    public String formatForDbDateOnly(Date date) {
        return format(date, DB_DATE_FORMAT, _timeZone);
    }

    /**
     * @return the date as database date-time text in the given zone (null means the device zone),
     * or null for a null date.
     */
    static String formatForDb(Date date, TimeZone timeZone) {
        return format(date, DB_DATETIME_FORMAT, (timeZone != null) ? timeZone : TimeZone.getDefault());
    }

    private static String format(Date date, String pattern, TimeZone timeZone) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.US);
        formatter.setTimeZone(timeZone);
        return formatter.format(date);
    }

    /**
     * Reads database or server date text. Text without a zone is read in the given zone (null
     * means UTC). Null, empty or unreadable text gives null.
     */
    public static Date getDate(String value, TimeZone timeZone) {
        if (value == null) {
            return null;
        }
        String text = value.trim();
        if (text.length() == 0) {
            return null;
        }

        Date date = parse(text, ZONED_FORMATS, TimeZone.getTimeZone("UTC"));
        if (date == null) {
            date = parse(text, LOCAL_FORMATS, (timeZone != null) ? timeZone : TimeZone.getTimeZone("UTC"));
        }
        return date;
    }

    private static Date parse(String text, String[] patterns, TimeZone timeZone) {
        for (String pattern : patterns) {
            SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.US);
            formatter.setTimeZone(timeZone);
            formatter.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = formatter.parse(text, position);
            // The whole text must match, so "2015-07-15 10:00" is not read as a bare date.
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }
        return null;
    }

    /**
     * @return true when the date-only text (as "yyyy-MM-dd") carries no time of day.
     */
    static boolean isDateOnly(String value) {
        return value != null && value.trim().matches("\\d{4}-\\d{2}-\\d{2}");
    }

    /**
     * Is the time (ms since the epoch) inside the window from start to end, both ends included?
     * The texts are read in the given zone. A missing or unreadable start or end leaves that side
     * of the window open.
     */
    public static boolean isTimeWithinWindow(long time, String start, String end, TimeZone timeZone) {
        Date startDate = getDate(start, timeZone);
        Date endDate = getDate(end, timeZone);

        boolean afterStart = (startDate == null) || (time >= startDate.getTime());
        boolean beforeEnd = (endDate == null) || (time <= endDate.getTime());

        return afterStart && beforeEnd;
    }
}
