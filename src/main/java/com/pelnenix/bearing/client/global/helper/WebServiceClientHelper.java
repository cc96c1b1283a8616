package com.pelnenix.bearing.client.global.helper;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.util.CCLogger;

/**
 * Identity the app sends with its web service requests: the User-Agent text and the device id
 * (Udid header). Both are worked out once per process.
 */
public class WebServiceClientHelper {

    private static final String TAG = WebServiceClientHelper.class.getSimpleName();

    /** ANDROID_ID that many devices of one old Android release share; not usable as an id. */
    private static final String SHARED_ANDROID_ID = "9774d56d682e549c";

    private static WebServiceClientHelper instance;

    private String userAgent;
    private String deviceUdid;

    private WebServiceClientHelper() {
    }

    public static synchronized WebServiceClientHelper getInstance() {
        if (instance == null) {
            instance = new WebServiceClientHelper();
        }
        return instance;
    }

    /**
     * "<package>/<version name> (Android <release>; <model>)", e.g.
     * "com.example.app/2.4.1 (Android 9; Pixel 3)".
     */
    public synchronized String userAgent() {
        if (userAgent == null) {
            Context context = ApplicationDelegate.getContext();
            String versionName = null;
            try {
                versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                CCLogger.warn(TAG, "userAgent", "no package info: " + e.getMessage());
            }
            userAgent = String.format("%s/%s (Android %s; %s)", context.getPackageName(),
                    versionName != null ? versionName : "unknown", Build.VERSION.RELEASE, Build.MODEL);
        }
        return userAgent;
    }

    /**
     * The device's ANDROID_ID; when the device has none (or the shared one), the app's own
     * generated device GUID (PreferencesHelper.getFallbackGuid).
     */
    public synchronized String getDeviceUdid() {
        if (deviceUdid == null) {
            String androidId = Settings.Secure.getString(ApplicationDelegate.getContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            if (androidId == null || androidId.length() == 0 || SHARED_ANDROID_ID.equals(androidId)) {
                androidId = PreferencesHelper.getFallbackGuid();
            }
            deviceUdid = androidId;
        }
        return deviceUdid;
    }
}
