/*
 * Stand-in for org.json.me.util.JSONStringUtility, a library no registry serves. Written for this
 * project from its callers (QueuedShareItem, EntityMetadata, AggregateDeserializer); only the
 * members they call.
 */
package org.json.me.util;

/**
 * Converts between the JSON/database spelling of names ("event_session") and the Java spelling
 * ("EventSession", "eventSession").
 */
public class JSONStringUtility {

    /**
     * "EventSession" and "eventSession" give "event_session"; "HTTPRequest" gives "http_request";
     * "event_session" stays as it is. Null gives null.
     */
    public static String underscoreString(String camelCased) {
        if (camelCased == null) {
            return null;
        }
        String result = camelCased.replaceAll("([A-Z]+)([A-Z][a-z])", "$1_$2");
        result = result.replaceAll("([a-z\\d])([A-Z])", "$1_$2");
        return result.replace('-', '_').toLowerCase(java.util.Locale.US);
    }

    /**
     * "first_name" gives "firstName": each underscore is dropped and the letter after it upper
     * cased; the first letter is lower cased. Null gives null.
     */
    public static String camelizeString(String underscored) {
        if (underscored == null) {
            return null;
        }
        String camelized = upperCamel(underscored);
        if (camelized.length() == 0) {
            return camelized;
        }
        return Character.toLowerCase(camelized.charAt(0)) + camelized.substring(1);
    }

    /**
     * A class name: "event_session" and "eventSession" give "EventSession"; "EventSession" stays
     * as it is. Null gives null.
     */
    public static String stringToClassName(String name) {
        if (name == null) {
            return null;
        }
        return upperCamel(name);
    }

    private static String upperCamel(String name) {
        StringBuilder builder = new StringBuilder(name.length());
        boolean upperNext = true;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == '_') {
                upperNext = true;
            } else if (upperNext) {
                builder.append(Character.toUpperCase(c));
                upperNext = false;
            } else {
                builder.append(c);
            }
        }
        return builder.toString();
    }
}
