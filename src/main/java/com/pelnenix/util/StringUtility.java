package com.pelnenix.util;

import java.util.Collection;

/**
 * String helpers.
 */
public abstract class StringUtility {

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Number of times c occurs in s; 0 for null.
     */
    public static int count(String s, char c) {
        int count = 0;
        if (s != null) {
            for (int i = 0; i < s.length(); i++) {
                if (s.charAt(i) == c) {
                    count++;
                }
            }
        }
        return count;
    }

    public static boolean startsWithIgnoreCase(String s, String prefix) {
        if (s == null || prefix == null || s.length() < prefix.length()) {
            return false;
        }
        return s.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    /**
     * Joins a directory and a path component with exactly one "/" between them, e.g. "/a/" and
     * "/b.txt" give "/a/b.txt". An empty side gives the other one unchanged.
     */
    public static String stringByAddingPathComponent(String path, String component) {
        if (isNullOrEmpty(component)) {
            return path;
        }
        if (isNullOrEmpty(path)) {
            return component;
        }
        boolean pathEnds = path.endsWith("/");
        boolean componentStarts = component.startsWith("/");
        if (pathEnds && componentStarts) {
            return path + component.substring(1);
        }
        if (pathEnds || componentStarts) {
            return path + component;
        }
        return path + "/" + component;
    }

    /**
     * Joins the components' string values with the separator, e.g. [a1, b2] and "'" give "a1'b2".
     * A null collection gives "".
     */
    public static String componentsJoinedByString(Collection<?> components, String separator) {
        StringBuilder builder = new StringBuilder();
        if (components != null) {
            boolean first = true;
            for (Object component : components) {
                if (!first) {
                    builder.append(separator);
                }
                builder.append(component);
                first = false;
            }
        }
        return builder.toString();
    }
}
