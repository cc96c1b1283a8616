/*
 * Holds the UTC zone shared by the date formatters and parsers.
 */
package com.pelnenix.util.date;

import java.util.TimeZone;

/**
 * Shared date constants.
 */
public interface DateFormatterConstants {

    TimeZone UTC_TZ = TimeZone.getTimeZone("UTC");
}
