/*
 * Keeps debug overrides for a fixed list of feature flags. When the class loads, each listed flag
 * takes its saved value from app-specific shared preferences, falling back to the configured
 * feature list. The master override switch defaults to off. Overrides apply only while that switch
 * is on and only to listed names. Setter changes stay in memory until save writes the switch and
 * every listed flag back.
 */
package com.pelnenix.bearing.client;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelnenix.bearing.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Flags used to override feature flag.
 */
public class DebugApplicationSettings {
    /**
     * Current override value per feature. overrideFeatureFlag can add unlisted names, but
     * isOverridable keeps those from taking effect.
     */
    private static HashMap<String, Boolean> debugFlags = new HashMap<String, Boolean>();
    public static List<String> debugFeatureNames = new ArrayList<String>();
    private static Boolean overrideFlags;
    private static final SharedPreferences SHARED_PREFERENCES;

    static {
        debugFeatureNames.add("updated_schedule_format");
        debugFeatureNames.add("custom_attendee_fields");
        debugFeatureNames.add("login_update");
        debugFeatureNames.add("activity_based_navigation");
        debugFeatureNames.add("entity_nicknames");
        debugFeatureNames.add("infinite_attendee_list");
        debugFeatureNames.add("lead_retrieval_updates");
        debugFeatureNames.add("session_detail_refresh");
        // Preferences must be opened before the loop reads them, which needs ApplicationDelegate's
        // context to exist when this class first loads.
        SHARED_PREFERENCES = getSharedPrefs();
        for (String featureName : debugFeatureNames) {
            debugFlags.put(featureName, SHARED_PREFERENCES.getBoolean(featureName, ApplicationSettings.isConfiguredFeatureEnabled(featureName)));
        }
        overrideFlags = SHARED_PREFERENCES.getBoolean("overrideFlags", false);
    }

    public static void setOverrideFlags(boolean flag) {
        overrideFlags = flag;
    }

    public static boolean getOverrideFlags() {
        return overrideFlags;
    }

    public static boolean isOverridable(String featureName) {
        return (overrideFlags) && debugFeatureNames.contains(featureName);
    }

    public static void overrideFeatureFlag(String featureName, boolean isEnabled) {
        debugFlags.put(featureName, isEnabled);
    }

    public static boolean isOverriddenFeatureEnabled(String featureName) {
        final Boolean isEnabled = debugFlags.get(featureName);
        // A name never put in the map counts as disabled.
        return (isEnabled != null) ? isEnabled : false;
    }

    private static SharedPreferences getSharedPrefs() {
        final String cc_application_oid = ApplicationDelegate.getContext().getString(R.string.cc_application_oid);
        // One preferences file per application OID keeps each tailored app's overrides separate.
        final String SHARED_PREFS_NAME = String.format("pelnenix_app_preferences_%s", cc_application_oid);
        return ApplicationDelegate.getContext().getSharedPreferences(SHARED_PREFS_NAME,
                Context.MODE_PRIVATE);
    }

    public static void save() {
        final SharedPreferences.Editor editor = SHARED_PREFERENCES.edit();
        editor.putBoolean("overrideFlags", overrideFlags);

        // Every listed feature is written, even ones never overridden, so their configured
        // defaults become saved values that later loads read in preference to the configuration.
        for (String feature : debugFeatureNames) {
            final boolean value = isOverriddenFeatureEnabled(feature);
            editor.putBoolean(feature, value);
        }

        // apply writes asynchronously; the in-memory values are already current.
        editor.apply();
    }
}
