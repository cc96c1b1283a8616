/*
 * Stand-in for Urban Airship's AirshipConfigOptions (com.urbanairship), which no registry serves.
 * Written for this project from its caller, NotificationSyncHelper; only the members it uses.
 */
package com.urbanairship;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Push configuration, read from the app's asset "airshipconfig.properties" (keys named like the
 * fields below).
 */
public class AirshipConfigOptions {

    private static final String TAG = "AirshipConfigOptions";
    private static final String PROPERTIES_FILE = "airshipconfig.properties";

    public String developmentAppKey;
    public String developmentAppSecret;
    public String productionAppKey;
    public String productionAppSecret;
    public int minSdkVersion;

    /**
     * The options in the asset file; all keys empty when the file is missing or unreadable.
     */
    public static AirshipConfigOptions loadDefaultOptions(Context context) {
        AirshipConfigOptions options = new AirshipConfigOptions();
        Properties properties = new Properties();
        InputStream in = null;
        try {
            in = context.getAssets().open(PROPERTIES_FILE);
            properties.load(in);
        } catch (IOException e) {
            Log.i(TAG, "no " + PROPERTIES_FILE + ": " + e.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                    // nothing left to read
                }
            }
        }
        options.developmentAppKey = properties.getProperty("developmentAppKey");
        options.developmentAppSecret = properties.getProperty("developmentAppSecret");
        options.productionAppKey = properties.getProperty("productionAppKey");
        options.productionAppSecret = properties.getProperty("productionAppSecret");
        options.minSdkVersion = Integer.parseInt(properties.getProperty("minSdkVersion", "0").trim());
        return options;
    }

    @Override
    public String toString() {
        return "AirshipConfigOptions{developmentAppKey=" + developmentAppKey
                + ", productionAppKey=" + productionAppKey + ", minSdkVersion=" + minSdkVersion + "}";
    }
}
