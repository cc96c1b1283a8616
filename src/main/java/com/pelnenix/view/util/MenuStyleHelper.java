package com.pelnenix.view.util;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.pelnenix.util.RGBColor;

/**
 * Colours a toolbar and its menu with theme colours.
 */
public class MenuStyleHelper {

    /**
     * Gives the toolbar the background colour and its title, navigation, overflow and menu icons
     * and text the foreground colour. The activity's status bar gets a darker shade of the
     * background where the platform allows it.
     */
    public static void colorizeToolbar(Toolbar toolbar, int foregroundColor, int backgroundColor, Activity activity) {
        if (toolbar == null) {
            return;
        }
        toolbar.setBackgroundColor(backgroundColor);
        toolbar.setTitleTextColor(foregroundColor);
        toolbar.setSubtitleTextColor(foregroundColor);

        colorize(toolbar.getNavigationIcon(), foregroundColor);
        colorize(toolbar.getOverflowIcon(), foregroundColor);

        Menu menu = toolbar.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            colorize(item.getIcon(), foregroundColor);
            View actionView = item.getActionView();
            if (actionView instanceof TextView) {
                ((TextView) actionView).setTextColor(foregroundColor);
            }
        }

        if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(RGBColor.darken(backgroundColor));
        }
    }

    private static void colorize(Drawable drawable, int color) {
        if (drawable != null) {
            drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
    }
}
