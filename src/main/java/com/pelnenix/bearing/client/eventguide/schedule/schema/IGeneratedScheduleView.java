package com.pelnenix.bearing.client.eventguide.schedule.schema;

import java.util.Map;

/**
 * A database view the schedule list reads, with its field keys mapped to the view's columns.
 */
public interface IGeneratedScheduleView {

    /**
     * @return the name of the database view.
     */
    String getTableName();

    /**
     * @return field keys ("name", "start", "track_color", ...) mapped to the view's column names.
     */
    Map<String, String> getFields();
}
