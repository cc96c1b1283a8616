package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.util.CCLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Reads and writes settings in the app database (AppSetting) or the event database (EventSetting).
 */
public class SettingsHelper {
    private static final String TAG = SettingsHelper.class.getSimpleName();

    public static String settingValueForName(String name, DBContext.DBContextType context) {
        return (context == DBContext.DBContextType.APP) ? AppSetting.settingValueForName(name) : EventSetting.settingValueForName(name);
    }

    /**
     * @return the setting's value parsed as a JSONObject or JSONArray; null when the setting is
     * missing or holds no JSON object or array.
     */
    public static Object settingJSONForName(String name, DBContext.DBContextType context) {
        Object toReturn = null;
        String value = settingValueForName(name, context);

        if (value != null && value.trim().length() > 0) {
            try {
                Object parsed = new JSONTokener(value).nextValue();
                if (parsed instanceof JSONObject || parsed instanceof JSONArray) {
                    toReturn = parsed;
                } else {
                    CCLogger.warn(TAG, "settingJSONForName", String.format("Setting %s holds no JSON object or array", name));
                }
            } catch (JSONException e) {
                CCLogger.error(TAG, "settingJSONForName", String.format("Setting %s is not JSON", name), e);
            }
        }

        return toReturn;
    }

    public static void saveAppSettingValueForName(String value, String name) {
        AppSetting.saveSettingValueForName(value, name);
    }

    public static void saveEventSettingValueForName(String value, String name) {
        EventSetting.saveSettingValueForName(value, name);
    }
}
