/*
 * Keeps the status bar colour in step with the app theme: onCreate tints it once through
 * updateTheme, onStart registers a local broadcast receiver and onStop unregisters it, so theme
 * broadcasts are handled only while the activity is started. On a "com.pelnenix.themeUpdated"
 * broadcast, StyleManager refreshes the decor view's colours and updateTheme runs again.
 * tintStatusColor derives the status bar colour from the action bar background by nudging its
 * saturation and brightness.
 */
package com.pelnenix.bearing.widget;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Window;
import android.view.WindowManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.view.util.StyleManager;

/**
 * Activity that re-tints its status bar at creation and again whenever a local
 * "com.pelnenix.themeUpdated" broadcast arrives while it is started.
 */
public abstract class ThemeUpdateableActivity extends AViewController {
    /**
     * A new receiver is created and assigned on each onStart, and onStop unregisters the instance
     * that was last registered.
     */
    private BroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The status bar is tinted once at creation; later theme changes arrive only through the
        // broadcast receiver.
        updateTheme();
    }

    @Override
    protected void onStart() {
        super.onStart();
        initBroadcastReceiver();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (receiver != null) {
            LocalBroadcastManager lbc = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
            if (lbc != null)
                lbc.unregisterReceiver(receiver);
        }
    }

    private void initBroadcastReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                
                String action = intent.getAction();
                switch (action) {
                    case "com.pelnenix.themeUpdated":
                        // The views are refreshed first, and then updateTheme re-tints the status
                        // bar.
                        StyleManager.refreshColorValues(getWindow().getDecorView());
                        updateTheme();
                        break;
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelnenix.themeUpdated");

        LocalBroadcastManager lbc = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
        if (lbc != null)
            lbc.registerReceiver(receiver, filter);
    }

    @Override
    protected DBContext.DBContextType getDBContextType() {
        return DBContext.DBContextType.EVENT;
    }

    /**
     * Runs at creation and on each theme broadcast; subclasses can override it to restyle more
     * than the status bar.
     */
    protected void updateTheme() {
        tintStatusColor();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void tintStatusColor() {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        int color = getActionBarBackgroundColor();

        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Brightness below 0.8 is raised by 0.1 and otherwise lowered by 0.1, so it stays between
        // 0 and 1: 0.5 becomes 0.6 and 0.9 becomes 0.8. Saturation on the next line follows the
        // same rule.
        hsv[2] = hsv[2] < 0.8 ? hsv[2] + 0.1f : hsv[2] - 0.1f;
        hsv[1] = hsv[1] < 0.8 ? hsv[1] + 0.1f : hsv[1] - 0.1f;
        color = Color.HSVToColor(hsv);

        // The flag and setStatusBarColor are applied only from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }
}
