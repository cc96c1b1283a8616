package com.pelnenix.util.date;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Date formats used with the servers, the databases and the screens.
 *
 * - REST (URLs, query strings, queued items): "yyyy-MM-dd'T'HH:mm:ss'Z'" in UTC.
 * - Hub / database date-times: "yyyy-MM-dd HH:mm:ss.SSS" (HUB_DATE_FORMATTER in UTC,
 *   HUB_DATE_FORMATTER_TZ in whatever zone its caller sets). The text sorts like the time.
 * - Database dates: "yyyy-MM-dd" (DATE_ONLY_FORMATTER_DB, device zone).
 *
 * The public formatters are shared SimpleDateFormat instances and so not thread-safe; the
 * methods here build their own.
 */
public abstract class DateUtility {

    private static final String REST_URL_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    private static final String HUB_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
    private static final String DATE_ONLY_FORMAT = "yyyy-MM-dd";

    public static final SimpleDateFormat HUB_DATE_FORMATTER = utc(new SimpleDateFormat(HUB_DATE_FORMAT, Locale.US));
    public static final SimpleDateFormat HUB_DATE_FORMATTER_TZ = new SimpleDateFormat(HUB_DATE_FORMAT, Locale.US);
    public static final SimpleDateFormat DATE_ONLY_FORMATTER_DB = new SimpleDateFormat(DATE_ONLY_FORMAT, Locale.US);

    /**
     * Formats tried by stringToDate, most specific first. Formats without a zone are read as UTC.
     */
    private static final String[] PARSE_FORMATS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "EEE, dd MMM yyyy HH:mm:ss zzz",
            HUB_DATE_FORMAT,
            "yyyy-MM-dd HH:mm:ss",
            DATE_ONLY_FORMAT,
    };

    private static SimpleDateFormat utc(SimpleDateFormat format) {
        format.setTimeZone(DateFormatterConstants.UTC_TZ);
        return format;
    }

    private static TimeZone zoneOrDefault(TimeZone timeZone) {
        return timeZone != null ? timeZone : TimeZone.getDefault();
    }

    /**
     * UTC date-time for REST URLs, e.g. "2015-03-01T17:05:00Z". Null gives null.
     */
    public static String formatDatetimeForRESTURL(Date date) {
        if (date == null) {
            return null;
        }
        return utc(new SimpleDateFormat(REST_URL_DATE_FORMAT, Locale.US)).format(date);
    }

    /**
     * Reads a date sent by a server: ISO 8601 with a zone or "Z" (the REST format included), an
     * HTTP date header ("Sun, 01 Mar 2015 17:05:00 GMT"), or a hub date-time or date without a
     * zone, which is read as UTC. The whole text must match. Anything else, or null, gives null.
     */
    public static Date stringToDate(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        for (String pattern : PARSE_FORMATS) {
            SimpleDateFormat format = utc(new SimpleDateFormat(pattern, Locale.US));
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(trimmed, position);
            if (date != null && position.getIndex() == trimmed.length()) {
                return date;
            }
        }
        return null;
    }

    /**
     * Today's kind of date text for the database: "yyyy-MM-dd" in the device zone.
     */
    public static String formatDateToDeviceTimezone(Date date) {
        SimpleDateFormat format = new SimpleDateFormat(DATE_ONLY_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getDefault());
        return format.format(date);
    }

    /**
     * The time of day in the given zone, in the device locale's short style (e.g. "9:05 AM").
     * Null gives "".
     */
    public static String formatTimeOnly(Date date, TimeZone timeZone) {
        if (date == null) {
            return "";
        }
        DateFormat format = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
        format.setTimeZone(zoneOrDefault(timeZone));
        return format.format(date);
    }

    /**
     * "Mon, Mar 2, 9:00 AM - 10:30 AM" when both fall on the same day in the zone, otherwise
     * "Mon, Mar 2, 9:00 AM - Tue, Mar 3, 10:30 AM". A missing end gives the start alone; a
     * missing start gives "".
     */
    public static String formatDisplayableStartAndEndDate(Date start, Date end, TimeZone timeZone) {
        if (start == null) {
            return "";
        }
        TimeZone zone = zoneOrDefault(timeZone);
        SimpleDateFormat dayFormat = new SimpleDateFormat("EEE, MMM d", Locale.getDefault());
        dayFormat.setTimeZone(zone);
        String startText = dayFormat.format(start) + ", " + formatTimeOnly(start, zone);
        if (end == null) {
            return startText;
        }
        Calendar startCalendar = Calendar.getInstance(zone);
        startCalendar.setTime(start);
        Calendar endCalendar = Calendar.getInstance(zone);
        endCalendar.setTime(end);
        String endText = isSameDay(startCalendar, endCalendar)
                ? formatTimeOnly(end, zone)
                : dayFormat.format(end) + ", " + formatTimeOnly(end, zone);
        return startText + " - " + endText;
    }

    /**
     * The same text for two database date-times ("yyyy-MM-dd HH:mm:ss.SSS" or
     * "yyyy-MM-dd HH:mm:ss"). They hold the event's wall-clock time, so they are read and shown
     * in one zone (UTC) and the wall-clock time is kept. Text that does not parse is treated as
     * missing.
     */
    public static String formatDisplayableStartAndEndDate(String start, String end) {
        return formatDisplayableStartAndEndDate(stringToDate(start), stringToDate(end), DateFormatterConstants.UTC_TZ);
    }

    private static long elapsedMillis(Date date) {
        return date == null ? 0 : System.currentTimeMillis() - date.getTime();
    }

    public static long getElapsedTimeInSecondsSinceCreation(Date date) {
        return TimeUnit.MILLISECONDS.toSeconds(elapsedMillis(date));
    }

    public static long getElapsedTimeInMinutesSinceCreation(Date date) {
        return TimeUnit.MILLISECONDS.toMinutes(elapsedMillis(date));
    }

    public static long getElapsedTimeInHoursSinceCreation(Date date) {
        return TimeUnit.MILLISECONDS.toHours(elapsedMillis(date));
    }

    public static long getElapsedTimeInDaysSinceCreation(Date date) {
        return TimeUnit.MILLISECONDS.toDays(elapsedMillis(date));
    }

    /**
     * Short age of a date: "now" under a minute, then "5m", "3h", "2d", and from a week on the
     * day itself ("Mar 2"). Null gives "".
     */
    public static String getElapsedTimeInSmartFormat(Date date) {
        if (date == null) {
            return "";
        }
        long days = getElapsedTimeInDaysSinceCreation(date);
        long hours = getElapsedTimeInHoursSinceCreation(date);
        long minutes = getElapsedTimeInMinutesSinceCreation(date);
        if (days >= 7) {
            return new SimpleDateFormat("MMM d", Locale.getDefault()).format(date);
        } else if (days >= 1) {
            return days + "d";
        } else if (hours >= 1) {
            return hours + "h";
        } else if (minutes >= 1) {
            return minutes + "m";
        }
        return "now";
    }

    /**
     * The last millisecond (23:59:59.999) of the date's day in the zone. Null gives null.
     */
    public static Date endOfDay(Date date, TimeZone timeZone) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance(zoneOrDefault(timeZone));
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }

    /**
     * True when both fall on the same calendar day, each read in its own zone. Null gives false.
     */
    public static boolean isSameDay(Calendar first, Calendar second) {
        if (first == null || second == null) {
            return false;
        }
        return first.get(Calendar.ERA) == second.get(Calendar.ERA)
                && first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
                && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * A start for a new custom activity: on the given day (in the zone), at the current time of
     * day rounded up to the next quarter hour, e.g. 10:07 gives 10:15 and 10:15 stays 10:15.
     * Null gives null.
     */
    public static Date getCustomActivityStartDateTime(Date day, TimeZone timeZone) {
        if (day == null) {
            return null;
        }
        TimeZone zone = zoneOrDefault(timeZone);
        Calendar now = Calendar.getInstance(zone);
        Calendar result = Calendar.getInstance(zone);
        result.setTime(day);
        result.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
        result.set(Calendar.MINUTE, now.get(Calendar.MINUTE));
        result.set(Calendar.SECOND, 0);
        result.set(Calendar.MILLISECOND, 0);
        boolean onQuarter = now.get(Calendar.MINUTE) % 15 == 0
                && now.get(Calendar.SECOND) == 0 && now.get(Calendar.MILLISECOND) == 0;
        if (!onQuarter) {
            result.add(Calendar.MINUTE, 15 - now.get(Calendar.MINUTE) % 15);
        }
        return result.getTime();
    }
}
