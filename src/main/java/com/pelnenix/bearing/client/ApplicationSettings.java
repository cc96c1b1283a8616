package com.pelnenix.bearing.client;

import com.pelnenix.appDgLV2WgRoq.R;

/**
 * Flags which specify various properties of this tailored application.
 */
public class ApplicationSettings {

    /**
     * A null array means no feature is enabled.
     */
    static boolean isFeatureEnabled(String featureKey, String[] enabledFeatureArray) {
        if (enabledFeatureArray != null) {
            for (String featureName : enabledFeatureArray) {
                // Entries are trimmed and compared ignoring case, so " Login_Update " matches
                // "login_update".
                if (featureName.trim().equalsIgnoreCase(featureKey)) {
                    return true;
                }
            }
        }

        return false;
    }

    public static boolean isConfiguredFeatureEnabled(String featureSetting) {
        String[] enabledFeatures = ApplicationDelegate.getContext().getResources().getStringArray(
                R.array.enabled_features);
        return isFeatureEnabled(featureSetting, enabledFeatures);
    }

    /**
     * Return true if the feature is enabled, using the debug override when one applies
     * and the app's configured features otherwise.
     */
    public static boolean isFeatureEnabled(String featureSetting) {
        // The debug value wins only while override mode is on and the feature is one of the debug
        // names.
        if(DebugApplicationSettings.isOverridable(featureSetting)) {
            return DebugApplicationSettings.isOverriddenFeatureEnabled(featureSetting);
        } else {
            return isConfiguredFeatureEnabled(featureSetting);
        }
    }
}
