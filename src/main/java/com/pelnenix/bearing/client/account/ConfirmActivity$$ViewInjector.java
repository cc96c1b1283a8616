/*
 * Binds ConfirmActivity's views from a Butter Knife source: inject looks up two text views, stores
 * them in the activity's fields, and wires the cancel and allow buttons to the activity's
 * handlers; reset clears those fields again.
 */
package com.pelnenix.bearing.client.account;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.pelnenix.appDgLV2WgRoq.R;

public class ConfirmActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final ConfirmActivity target, Object source) {
    View view;
    // findRequiredView fails when the id is absent, and the quoted description names the binding
    // in that error.
    view = finder.findRequiredView(source, R.id.cc_account_email, "field 'accountEmail'");
    target.accountEmail = (TextView) view;
    view = finder.findRequiredView(source, R.id.cc_confirm_header, "field 'authorizeAppHeader'");
    target.authorizeAppHeader = (TextView) view;
    view = finder.findRequiredView(source, R.id.cc_confirm_cancel, "method 'onCancel'");
    // The debouncing listener ignores a click that arrives too soon after the previous one, so a
    // quick double tap runs onCancel once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onCancel(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.cc_confirm_allow, "method 'onAllowAccess'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onAllowAccess(p0);
        }
      });
  }

  /**
   * Only the field references are nulled here; the click listeners set in inject stay on their
   * views.
   */
  public static void reset(ConfirmActivity target) {
    target.accountEmail = null;
    target.authorizeAppHeader = null;
  }
}
