package com.pelnenix.bearing.client.util;

/**
 * Text for count badges.
 */
public class BadgeCounter {
    /** The largest count shown in full. */
    static final int MAX_COUNT = 99;

    /**
     * The count as badge text, e.g. 7 gives "7" and 150 gives "99+".
     */
    public static String getCountString(int count) {
        return count > MAX_COUNT ? MAX_COUNT + "+" : String.valueOf(count);
    }
}
