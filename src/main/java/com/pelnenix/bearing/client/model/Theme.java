package com.pelnenix.bearing.client.model;

import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The selected event's theme: one row of the themes table whose theme_json holds the JSON the
 * theme service returns, {"theme": {"images": {...}, "colors": {...}}}. The parsed JSON is kept in
 * a process-wide cache that refreshCachedThemeJson reloads from the database.
 */
@DatabaseTable(tableName = "themes")
public class Theme extends SyncObject {
    private static final String TAG = Theme.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_RESOURCES;

    public static final String THEME_JSON = "theme_json";

    /**
     * The parsed theme of the selected event; null when it has none or it does not parse.
     */
    private static JSONObject _cachedThemeJson = null;
    private static boolean _cacheLoaded = false;

    @Override
    public LinkedHashMap<String, Class<? extends Object>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<? extends Object>> toReturn = super.propertyNamesAndTypes();
        toReturn.put(THEME_JSON, String.class);
        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<? extends Object> propertyType(String columnName) {
        return propertyNamesAndTypes().get(columnName);
    }

    public String getColThemeJson() { return getAsString(THEME_JSON); }
    public void setColThemeJson(String themeJson) { put(THEME_JSON, themeJson); }

    /**
     * The stored theme row of the selected event, or a new unsaved one when there is none yet.
     */
    public static Theme getEventTheme() {
        Theme theme = findFirstByCriteria(Theme.class, null);
        return theme != null ? theme : new Theme();
    }

    /**
     * The cached theme JSON, loaded from the database on first use after a refresh.
     */
    public static synchronized JSONObject getThemeAsJson() {
        if (!_cacheLoaded) {
            refreshCachedThemeJson();
        }
        return _cachedThemeJson;
    }

    /**
     * Reloads the cache from the selected event's theme row. With no event selected the cache is
     * emptied.
     */
    public static synchronized void refreshCachedThemeJson() {
        JSONObject themeJson = null;

        if (Event.getSelectedEventOid() != null) {
            String stored = getEventTheme().getColThemeJson();
            if (stored != null) {
                try {
                    themeJson = JSONObjectInstrumentation.init(stored);
                } catch (JSONException e) {
                    CCLogger.error(TAG, "refreshCachedThemeJson", "stored theme does not parse: " + e.getMessage());
                }
            }
        }

        if (DEBUG) {
            CCLogger.log(TAG, "refreshCachedThemeJson", "theme loaded = " + (themeJson != null));
        }

        _cachedThemeJson = themeJson;
        _cacheLoaded = true;
    }

    @Override
    public String toString() {
        return getFormattedValues("oid");
    }
}
