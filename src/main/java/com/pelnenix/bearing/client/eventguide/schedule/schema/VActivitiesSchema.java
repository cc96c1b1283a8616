package com.pelnenix.bearing.client.eventguide.schedule.schema;

import android.support.v4.util.ArrayMap;

import java.util.Map;

/**
 * Holds the schedule activity tracks view's column names and maps field keys to them.
 */
public class VActivitiesSchema implements IGeneratedScheduleView {
    /**
     * {@code String} -> The name of an Activity.
     */
    private final String NAME_COL = "activity_name";

    /**
     * {@link java.util.Date} -> The start date of an Activity.
     */
    private final String START_COL = "start_datetime";
    /**
     * {@link java.util.Date} -> The end date of an Activity.
     */
    private final String END_COL = "end_datetime";

    /**
     * {@link java.lang.String} -> The display name of an Activity's location.
     */
    private final String LOCATION_NAME_COL = "location_name";

    /**
     * {@link java.lang.String} -> The name of an activity's track.
     */
    private final String TRACK_NAME_COL = "track_name";

    /**
     * {@link java.lang.String} ->  The color of an activity's track.
     */
    private final String TRACK_COLOR_COL = "track_color";

    /**
     * {@link java.lang.String} -> URL to download an Activity's image.
     */
    private final String ASSET_URL_COL = "asset_url";

    /**
     * {@link java.lang.String} -> The title of an Activity.
     */
    private final String TITLE_COL = "title";

    /**
     * {@link java.lang.String} -> The person's display name.
     */
    private final String DISPLAY_NAME_COL = "display_name";

    /**
     * {@link java.lang.String} -> The first name of a Person.
     */
    private final String FIRST_NAME_COL = "first_name";

    /**
     * {@link java.lang.String} -> The last name of a Person.
     */
    private final String LAST_NAME_COL = "last_name";

    /**
     * @return the view's database name.
     */
    @Override
    public String getTableName() {
        // Name of the database view that the column constants below must exist in.
        return "a_v_schedule_activity_tracks";
    }

    /**
     * @return {@code Map< String , String>} of field keys to the view's column names,
     * built lazily on first use.
     */
    @Override
    public Map<String, String> getFields() {
        // Built on first call and kept, so every later call returns the same map instance.
        if (fields == null) {
            fields = new ArrayMap<String, String>();

            // Keys are what callers look up; values must match the view's column names. Renaming a
            // column constant changes what every key resolves to.
            fields.put("name", NAME_COL);
            fields.put("start", START_COL);
            fields.put("end", END_COL);

            fields.put("location_name", LOCATION_NAME_COL);
            fields.put("track_name", TRACK_NAME_COL);
            fields.put("track_color", TRACK_COLOR_COL);
            fields.put("asset_url", ASSET_URL_COL);
            // Key and column name are the same here, so no constant is used.
            fields.put("schedule_item_oid", "schedule_item_oid");

            // Only this schema maps the title and person-name keys; the my-schedule schema has no
            // entries for them.
            fields.put("title", TITLE_COL);
            fields.put("display_name", DISPLAY_NAME_COL);
            fields.put("first_name", FIRST_NAME_COL);
            fields.put("last_name", LAST_NAME_COL);
        }

        return fields;
    }

    private ArrayMap<String, String> fields;
}
