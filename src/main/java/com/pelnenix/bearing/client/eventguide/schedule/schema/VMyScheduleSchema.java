package com.pelnenix.bearing.client.eventguide.schedule.schema;

import android.support.v4.util.ArrayMap;

import java.util.Map;

/**
 * Holds the my-schedule activity tracks view's column names and maps field keys to them.
 */
public class VMyScheduleSchema implements IGeneratedScheduleView {

    /**
     * {@link String} -> The name of an Activity.
     */
    private final String NAME_COL = "name";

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
     * @return the view's database name.
     */
    @Override
    public String getTableName() {
        // Name of the database view that the mapped columns must exist in.
        return "a_v_my_schedule_activity_tracks";
    }

    /**
     * @return {@code Map< String , String>} of field keys to the view's column names,
     * built lazily on first use.
     */
    @Override
    public Map<String, String> getFields() {
        // Built on first call and kept, so every later call returns the same map instance.
        if(fields == null) {
            fields = new ArrayMap<String, String>();
            // "oid" maps to the activity's id, not the view's own oid column.
            fields.put("oid", "activity_oid");
            fields.put("name", "name");
            fields.put("start", "start_datetime");
            fields.put("end", "end_datetime");

            fields.put("location_name", "location_name");
            fields.put("track_name", "track_name");
            fields.put("track_color", "track_color");
            fields.put("asset_url", "asset_url");
            // The view's own oid column is exposed as the schedule item id. Swapping this with the
            // "oid" entry would mix activity ids and schedule item ids.
            fields.put("schedule_item_oid", "oid");
        }
        return fields;
    }

    private ArrayMap<String, String> fields;
}
