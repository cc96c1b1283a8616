/*
 * ButterKnife binding helper for ThemeUpdateableTabbedFragment. inject fetches the
 * android.R.id.tabhost view as a required view and stores it in tabHost; reset sets tabHost back
 * to null and is reached from onDestroyView through ButterKnife.reset.
 */
package com.pelnenix.bearing.client.eventguide.controller.theme;

import android.view.View;

import butterknife.ButterKnife;

public class ThemeUpdateableTabbedFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.pelnenix.bearing.client.eventguide.controller.theme.ThemeUpdateableTabbedFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, android.R.id.tabhost, "field 'tabHost'");
    target.tabHost = (android.support.v4.app.FragmentTabHost) view;
  }

  public static void reset(com.pelnenix.bearing.client.eventguide.controller.theme.ThemeUpdateableTabbedFragment target) {
    target.tabHost = null;
  }
}
