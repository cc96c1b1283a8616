/*
 * Builds a bold, small, all-caps TextView to use as a custom action bar item. Its background
 * changes colour while pressed, its side padding scales with screen density, and the supplied
 * click listener is attached.
 */
package com.pelnenix.bearing.client.util;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class ActionBarMenuItemStyler {
	
	/**
	 * buttonColor is a colour value and is used as is, while the two background arguments are
	 * colour resource IDs resolved through getColor.
	 */
	@SuppressLint("NewApi")
	public static TextView getStyledTextActionView(Activity caller, int buttonColor, int pressedBackgroundColor, int normalBackgroundColor, View.OnClickListener onClickListener) {
		TextView menuItem = new TextView(caller);
		menuItem.setTextColor(buttonColor);
		menuItem.setTypeface(menuItem.getTypeface(), Typeface.BOLD);
		menuItem.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		menuItem.setAllCaps(true);
		StateListDrawable background = new StateListDrawable();
		// The pressed entry must come first because a StateListDrawable uses the first state that
		// matches. The empty state set matches everything, so it has to stay last.
		background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(caller.getResources().getColor(pressedBackgroundColor)));
		background.addState(new int[]{}, new ColorDrawable(caller.getResources().getColor(normalBackgroundColor)));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			menuItem.setBackground(background);
		} else {
			menuItem.setBackgroundDrawable(background);
		}
		float scaleFactor = caller.getResources().getDisplayMetrics().density;
		// Converts 10dp to pixels with rounding: at density 2.625 this gives 26.25 + 0.5 = 26.75,
		// truncated to 26.
		int padding = (int) (10*scaleFactor + 0.5f);
		menuItem.setPadding(padding, menuItem.getPaddingTop(), padding, menuItem.getPaddingBottom());
		menuItem.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT));
		menuItem.setGravity(Gravity.CENTER);
		menuItem.setOnClickListener(onClickListener);
		return menuItem;
	}

}
