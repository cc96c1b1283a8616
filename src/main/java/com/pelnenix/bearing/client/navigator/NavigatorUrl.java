package com.pelnenix.bearing.client.navigator;

import android.net.Uri;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.util.StringUtility;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Hashtable;

/**
 * Builds and takes apart nx:// URLs.
 */
public class NavigatorUrl {

    private NavigatorUrl() {
    }

    /**
     * Gives the URL to open for a schedule-related URL of the event. No schedule URL is rewritten
     * at present: every URL is returned as given (trimmed), for any event.
     */
    public static String interceptScheduleRelatedUrl(String urlString, Event event) {
        return urlString == null ? null : urlString.trim();
    }

    /**
     * nx://detail?tableName=<tableName>&oid=<oid>
     */
    public static String detailUrlWithTableNameAndOid(String tableName, String oid) {
        Uri.Builder builder = new Uri.Builder();
        builder.encodedPath("nx://detail");
        builder.appendQueryParameter("tableName", tableName);
        builder.appendQueryParameter("oid", oid);
        return builder.toString();
    }

    /**
     * The map detail URL nx://detail?tableName=maps&oid=<mapOid>&locationOids=<locationOid>; a null
     * oid is left out (a location's map is then found from the location).
     */
    public static String detailMapUrlWithTableNameAndOid(String mapOid, String locationOid) {
        Uri.Builder builder = new Uri.Builder();
        builder.encodedPath("nx://detail");
        builder.appendQueryParameter("tableName", "maps");
        if (mapOid != null) {
            builder.appendQueryParameter("oid", mapOid);
        }
        if (locationOid != null) {
            builder.appendQueryParameter("locationOids", locationOid);
        }
        return builder.toString();
    }

    /**
     * The query parameters of the URL, decoded. A parameter without a value maps to "", and of a
     * repeated parameter the first value counts. A URL without a query gives an empty table.
     *
     * @throws IllegalArgumentException for a malformed (undecodable) query
     */
    public static Hashtable<String, String> parseQueryParameters(String urlString) throws IllegalArgumentException {
        Hashtable<String, String> parameters = new Hashtable<String, String>();
        String query = getQuery(urlString);
        if (StringUtility.isNullOrEmpty(query)) {
            return parameters;
        }
        for (String pair : query.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int equals = pair.indexOf('=');
            String name = decode(equals >= 0 ? pair.substring(0, equals) : pair);
            String value = equals >= 0 ? decode(pair.substring(equals + 1)) : "";
            if (name.length() > 0 && !parameters.containsKey(name)) {
                parameters.put(name, value);
            }
        }
        return parameters;
    }

    /**
     * The URL without the named query parameter; the other parameters keep their order and text.
     */
    public static String strip(String urlString, String parameterName) {
        String query = getQuery(urlString);
        if (query == null || parameterName == null) {
            return urlString;
        }
        int queryStart = urlString.indexOf('?');
        int fragmentStart = urlString.indexOf('#', queryStart);
        String fragment = fragmentStart >= 0 ? urlString.substring(fragmentStart) : "";

        StringBuilder kept = new StringBuilder();
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals >= 0 ? pair.substring(0, equals) : pair;
            if (pair.length() == 0 || parameterName.equals(safeDecode(name))) {
                continue;
            }
            if (kept.length() > 0) {
                kept.append('&');
            }
            kept.append(pair);
        }

        String base = urlString.substring(0, queryStart);
        return kept.length() > 0 ? base + "?" + kept + fragment : base + fragment;
    }

    /**
     * The raw query of the URL (between "?" and "#"), or null when it has none.
     */
    private static String getQuery(String urlString) {
        if (urlString == null) {
            return null;
        }
        int queryStart = urlString.indexOf('?');
        if (queryStart < 0) {
            return null;
        }
        int fragmentStart = urlString.indexOf('#', queryStart);
        return fragmentStart >= 0 ? urlString.substring(queryStart + 1, fragmentStart) : urlString.substring(queryStart + 1);
    }

    private static String decode(String text) throws IllegalArgumentException {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String safeDecode(String text) {
        try {
            return decode(text);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }
}
