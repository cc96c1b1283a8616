/*
 * Binds the view fields of ScheduleRecyclerAdapter.ViewHolder to child views of a row and later
 * clears them. inject looks up each view by resource id in the source and casts it to the field's
 * type. reset sets the same ten fields back to null.
 */
package com.pelnenix.bearing.client.eventguide.schedule.adapter;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.view.Circle;

public class ScheduleRecyclerAdapter$ViewHolder$$ViewInjector {
  /**
   * Each findRequiredView call fails with an exception naming the field if the id is missing from
   * the source. A view of the wrong class makes the cast that follows throw ClassCastException.
   */
  public static void inject(ButterKnife.Finder finder, final ScheduleRecyclerAdapter.ViewHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.list_name, "field 'name'");
    target.name = (TextView) view;
    view = finder.findRequiredView(source, R.id.list_location, "field 'location'");
    target.location = (TextView) view;
    view = finder.findRequiredView(source, R.id.list_track, "field 'track'");
    target.track = (TextView) view;
    view = finder.findRequiredView(source, R.id.list_track_circle, "field 'circle'");
    target.circle = (Circle) view;
    view = finder.findRequiredView(source, R.id.list_start_time, "field 'startTime'");
    target.startTime = (TextView) view;
    view = finder.findRequiredView(source, R.id.list_start_date, "field 'startDate'");
    target.startDate = (TextView) view;
    view = finder.findRequiredView(source, R.id.list_end_time, "field 'endTime'");
    target.endTime = (TextView) view;
    view = finder.findRequiredView(source, R.id.list_end_date, "field 'endDate'");
    target.endDate = (TextView) view;
    view = finder.findRequiredView(source, R.id.list_item_async_image, "field 'icon'");
    target.icon = (ImageView) view;
    view = finder.findRequiredView(source, R.id.list_add_schedule, "field 'scheduleToggle'");
    target.scheduleToggle = (ImageButton) view;
  }

  /**
   * After this runs, the holder no longer references any of the row's views, so none of its view
   * fields can be used until inject runs again.
   */
  public static void reset(ScheduleRecyclerAdapter.ViewHolder target) {
    target.name = null;
    target.location = null;
    target.track = null;
    target.circle = null;
    target.startTime = null;
    target.startDate = null;
    target.endTime = null;
    target.endDate = null;
    target.icon = null;
    target.scheduleToggle = null;
  }
}
