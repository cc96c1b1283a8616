package com.pelnenix.bearing.client.model;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * One row of the beacon_triggers table: a beacon region (uuid, major, minor) that, while the app
 * may notify (notify_when) and within its start_at..end_at window, opens the trigger's url: a web
 * page, an nx://detail page or an nx://beaconNotification message.
 */
@DatabaseTable(tableName = "beacon_triggers")
public class BeaconTrigger extends SyncObject {

    public static final String  NAME = "name",
                                URL = "url",
                                NOTIFY_WHEN = "notify_when",
                                START_AT = "start_at",
                                END_AT = "end_at",
                                BEACON_ID_UUID = "beacon_id_uuid",
                                BEACON_ID_MAJOR = "beacon_id_major",
                                BEACON_ID_MINOR = "beacon_id_minor";

    /**
     * What a trigger's url opens. The value is the name reported to analytics.
     */
    public enum Type {
        WEB("web"),
        DETAIL("detail"),
        MESSAGE("message"),
        UNKNOWN("unknown");

        private final String value;

        Type(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * http(s) urls are WEB, nx://detail is DETAIL, nx://beaconNotification is MESSAGE; anything
         * else, a null url included, is UNKNOWN.
         */
        public static Type typeForUri(Uri uri) {
            Type type = UNKNOWN;
            if (uri != null) {
                String scheme = uri.getScheme();
                if ("http".equals(scheme) || "https".equals(scheme)) {
                    type = WEB;
                } else if ("nx".equals(scheme) && "detail".equals(uri.getAuthority())) {
                    type = DETAIL;
                } else if ("nx".equals(scheme) && "beaconNotification".equals(uri.getAuthority())) {
                    type = MESSAGE;
                }
            }
            return type;
        }
    }

    @Override
    public LinkedHashMap<String, Class<? extends Object>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<? extends Object>> toReturn = super.propertyNamesAndTypes();
        toReturn.put(NAME, String.class);
        toReturn.put(URL, String.class);
        toReturn.put(NOTIFY_WHEN, String.class);
        toReturn.put(START_AT, String.class);
        toReturn.put(END_AT, String.class);
        toReturn.put(BEACON_ID_UUID, String.class);
        toReturn.put(BEACON_ID_MAJOR, Integer.class);
        toReturn.put(BEACON_ID_MINOR, Integer.class);
        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<? extends Object> propertyType(String columnName) {
        return propertyNamesAndTypes().get(columnName);
    }

    @Override
    public String toString() {
        return getFormattedValues("oid", NAME, URL);
    }
}
