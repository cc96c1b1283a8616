package com.pelnenix.bearing.client.eventdirectory.event.cache;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.SettingsHelper;

/**
 * Holds one value of T in memory and persists it as text under getCacheKey(), in the storage area
 * chosen by getDBContext().
 */
public abstract class ADataModelCache<T> {
    @SuppressWarnings("unused")
    private final static String TAG = ADataModelCache.class.getSimpleName();

    private T _cache;

    protected ADataModelCache() {
    }

    /**
     * Get cached data (or if not yet initialized, try to restore from permanent storage)
     */
    public T getCache() {
        // Storage is read only while nothing is held in memory. If nothing is stored, newCache()
        // supplies an empty value, so this never returns null as long as newCache() does not.
        if (_cache == null) {
            _cache = restoreCache();
            if (_cache == null) {
                _cache = newCache();
            }
        }

        return _cache;
    }

    /**
     * Attempt to restore data from permanent storage as JSONObject
     */
    protected T restoreCache() {
        // The cast is unchecked, so T has to match what settingJSONForName returns.
        return (T)SettingsHelper.settingJSONForName(getCacheKey(), getDBContext());
    }

    /**
     * Save local cache into permanent storage
     */
    protected void save() {
        setCache(_cache);
    }

    /**
     * Set local cache data to the input and save immediately (Overwriting existing data)
     *
     * @param cache New cache data
     */
    protected void setCache(T cache) {
        // A null argument is swapped for newCache(), so the held value is never set to null.
        if (cache == null) {
            cache = newCache();
        }
        _cache = cache;

        if (_cache != null) {
            // save changes to permanent storage
            switch(getDBContext()) {
                // The value is written as its toString() text. Contexts other than APP and EVENT
                // keep the value in memory only.
                case APP:
                    SettingsHelper.saveAppSettingValueForName(cache.toString(), getCacheKey());
                    break;
                case EVENT:
                    SettingsHelper.saveEventSettingValueForName(cache.toString(), getCacheKey());
                    break;
            }
        }
    }

    abstract protected DBContext.DBContextType getDBContext();
    abstract protected String getCacheKey();
    abstract protected T newCache();
}
