/*
 * Binds RecyclerFragment's views: inject finds the list and progress views by id in the source and
 * assigns them to the fragment's fields, failing if either view is absent, and reset nulls both
 * fields.
 */
package com.pelnenix.bearing.client.global.controller;

import android.view.View;

import butterknife.ButterKnife;

import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.view.EmptyRecyclerView;

public class RecyclerFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.pelnenix.bearing.client.global.controller.RecyclerFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.recycler_list, "field 'recyclerView'");
    target.recyclerView = (EmptyRecyclerView) view;
    view = finder.findRequiredView(source, R.id.progress_indicator, "field 'progress'");
    target.progress = view;
  }

  public static void reset(com.pelnenix.bearing.client.global.controller.RecyclerFragment target) {
    target.recyclerView = null;
    target.progress = null;
  }
}
