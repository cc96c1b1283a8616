/*
 * Themes every tab of a TabWidget with a tinted state-list background and a single-line title in
 * the title colour, over a widget background at 95% opacity.
 */
package com.pelnenix.bearing.client.util;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;

public class TabManager {

  private int backgroundColor;
  private int titleColor;
  private Resources resources;

  public TabManager(int backgroundColor, int titleColor, Resources resources) {
    this.backgroundColor = backgroundColor;
    this.titleColor = titleColor;
    this.resources = resources;
  }

  @SuppressLint("NewApi")
  public void theme(TabWidget tabs) {

    ColorDrawable defaultTabBackgroundColor = new ColorDrawable(backgroundColor);
    // From Jelly Bean the whole widget's alpha is lowered, which also fades its children. Earlier
    // versions fade only the drawable, and 242 is 0.95 of 255 rounded down.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      tabs.setBackground(defaultTabBackgroundColor);
      tabs.setAlpha(0.95F);
    } else {
      //deprecated method
      defaultTabBackgroundColor.setAlpha(242); //.95F
      tabs.setBackgroundDrawable(defaultTabBackgroundColor);
    }

    NinePatchDrawableUtility lSD = new NinePatchDrawableUtility(resources);

    for (int i = 0; i < tabs.getChildCount(); i++) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        // Builds a fresh state list for each tab.
        tabs.getChildAt(i).setBackground(lSD.getTabStateListDrawable(titleColor));
      } else {
        tabs.getChildAt(i).setBackgroundDrawable(lSD.getTabStateListDrawable(titleColor));
      }
      View tabView = tabs.getChildTabViewAt(i);
      tabView.setPadding(0, 0, 0, 0);
      // Each tab view must contain a TextView with id android.R.id.title, or this cast and the
      // calls after it fail.
      TextView tv = ((TextView) tabView.findViewById(android.R.id.title));
      tv.setSingleLine();
      tv.setTextColor(titleColor);
    }

  }
}
