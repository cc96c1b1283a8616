/*
 * Stand-in for Urban Airship's PlayServicesUtils (com.urbanairship.google), which no registry
 * serves. Written for this project from its caller, EventDirectoryController; only the members it
 * uses. There is no Google Play services library in this build.
 */
package com.urbanairship.google;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.urbanairship.UAirship;

public class PlayServicesUtils {

    private static final String PLAY_STORE_PACKAGE = "com.android.vending";

    /**
     * True when the Play Store app is installed (checked with the context given at
     * UAirship.takeOff; false before).
     */
    public static boolean isGooglePlayStoreAvailable() {
        Context context = UAirship.getApplicationContext();
        if (context == null) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(PLAY_STORE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Without Play services there is no Play services error to resolve, so nothing is shown.
     */
    public static void handleAnyPlayServicesError(Activity activity) {
    }
}
