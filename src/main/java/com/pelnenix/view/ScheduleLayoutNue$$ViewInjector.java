/*
 * Binds the ten child-view fields of ScheduleLayoutNue from a source object by resource id, and
 * clears them again. inject asks the ButterKnife finder for each required view and casts it to the
 * field's declared type. reset nulls exactly the same ten fields, so a field added to one method
 * needs a matching line in the other.
 */
package com.pelnenix.view;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.pelnenix.appDgLV2WgRoq.R;

public class ScheduleLayoutNue$$ViewInjector {
  /**
   * The description string given to each lookup only labels the field in the finder's report, and
   * each cast must match the view type declared in the layout or the assignment fails at run time.
   */
  public static void inject(ButterKnife.Finder finder, final ScheduleLayoutNue target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.list_name, "field 'name'");
    target.name = (TextView) view;
    view = finder.findRequiredView(source, R.id.list_location, "field 'location'");
    target.location = (TextView) view;

    view = finder.findRequiredView(source, R.id.list_track, "field 'track'");
    target.track = (TextView) view;

    view = finder.findRequiredView(source, R.id.list_start_time, "field 'startTime'");
    target.startTime  = (TextView) view;

    view = finder.findRequiredView(source, R.id.list_start_date, "field 'startDate'");
    target.startDate  = (TextView) view;

    view = finder.findRequiredView(source, R.id.list_end_time, "field 'endTime'");
    target.endTime  = (TextView) view;

    view = finder.findRequiredView(source, R.id.list_end_date, "field 'endDate'");
    target.endDate  = (TextView) view;

    view = finder.findRequiredView(source, R.id.list_item_async_image, "field 'icon'");
    target.icon = (ImageView)  view;

    view = finder.findRequiredView(source, R.id.list_track_circle, "field 'circle'");
    // Circle is cast directly, so the view with this id has to be a Circle or a subclass of it.
    target.circle = (Circle) view;

    view = finder.findRequiredView(source, R.id.list_add_schedule, "field 'scheduleToggle'");
    target.scheduleToggle  = (ImageButton) view;
  }

  /**
   * Dropping these references leaves the target holding no child views until inject runs again.
   */
  public static void reset(ScheduleLayoutNue target) {
    target.name = null;
    target.location = null;
    target.track = null;

    target.startTime = null;
    target.startDate  = null;
    target.endTime  = null;
    target.endDate  = null;

    target.icon  = null;
    target.circle  = null;
    target.scheduleToggle = null;
  }
}
