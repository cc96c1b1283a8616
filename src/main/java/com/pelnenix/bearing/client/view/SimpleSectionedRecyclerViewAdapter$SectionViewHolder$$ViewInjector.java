/*
 * Binds the header row's title TextView, found by R.id.list_header_title, into a
 * SectionViewHolder; reset sets the field back to null.
 */
package com.pelnenix.bearing.client.view;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.pelnenix.appDgLV2WgRoq.R;

public class SimpleSectionedRecyclerViewAdapter$SectionViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final SimpleSectionedRecyclerViewAdapter.SectionViewHolder target, Object source) {
    View view = finder.findRequiredView(source, R.id.list_header_title, "field 'title'");
    target.title = (TextView) view;
  }

  public static void reset(SimpleSectionedRecyclerViewAdapter.SectionViewHolder target) {
    target.title = null;
  }
}
