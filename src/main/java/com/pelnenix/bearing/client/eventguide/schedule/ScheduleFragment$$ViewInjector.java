/*
 * Binds ScheduleFragment's day spinner and later releases it. inject first applies the
 * RecyclerFragment bindings, then looks up the spinner view and stores it in daySpinner. reset
 * clears the parent bindings and then sets daySpinner to null.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.view.View;
import android.widget.Spinner;

import butterknife.ButterKnife;

import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.bearing.client.global.controller.RecyclerFragment$$ViewInjector;

public class ScheduleFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.pelnenix.bearing.client.eventguide.schedule.ScheduleFragment target, Object source) {
    RecyclerFragment$$ViewInjector.inject(finder, target, source);

    View view;
    // findRequiredView reports a failure that names daySpinner when the layout has no view with
    // this id, instead of returning null.
    view = finder.findRequiredView(source, R.id.cc_event_guide_schedule_spinner, "field 'daySpinner'");
    target.daySpinner = (Spinner) view;
  }

  public static void reset(com.pelnenix.bearing.client.eventguide.schedule.ScheduleFragment target) {
    RecyclerFragment$$ViewInjector.reset(target);
    target.daySpinner = null;
  }
}
