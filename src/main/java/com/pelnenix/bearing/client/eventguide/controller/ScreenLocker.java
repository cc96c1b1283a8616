/*
 * Chooses an activity's requested orientation from the device class: portrait on phones, and
 * unspecified on tablets so they rotate freely.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

/**
 * Sets the orientation lock of a screen: phones stay in portrait, tablets follow the device.
 */
public final class ScreenLocker {
    private static final String TAG = ScreenLocker.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_ROTATION;

    private ScreenLocker() {
    }

    /**
     * Screens that are not Activities are ignored, because only an Activity has a requested
     * orientation.
     */
    public static void updateLockState(IScreenLockable screen) {
        if (screen instanceof Activity) {
            Activity activity = (Activity) screen;
            int orientation = ApplicationDelegate.isTablet()
                    ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                    : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            // The orientation is set only when it differs from the current request, which avoids a
            // redundant call on every update.
            if (activity.getRequestedOrientation() != orientation) {
                if (DEBUG) CCLogger.log(TAG, "updateLockState", String.format("%s orientation = %s", activity.getClass().getSimpleName(), orientation));
                activity.setRequestedOrientation(orientation);
            }
        }
    }
}
