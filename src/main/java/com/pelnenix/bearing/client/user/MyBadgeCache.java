package com.pelnenix.bearing.client.user;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventdirectory.event.cache.ADataModelCache;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The users' badges, kept as one JSON object by user ident in the app setting "my_badge_cache",
 * so My Badge can be shown offline. Changes are written by save().
 */
public class MyBadgeCache extends ADataModelCache<JSONObject> {

    private static final String TAG = MyBadgeCache.class.getSimpleName();

    public MyBadgeCache() {
        super();
    }

    @Override
    protected DBContext.DBContextType getDBContext() {
        return DBContext.DBContextType.APP;
    }

    @Override
    protected String getCacheKey() {
        return "my_badge_cache";
    }

    @Override
    protected JSONObject newCache() {
        return new JSONObject();
    }

    /**
     * Keeps the "badge" object of a user aggregate response for the user. A response without a
     * badge, or an empty ident, changes nothing.
     */
    public MyBadgeCache add(String ident, JSONObject response) {
        JSONObject badge = (response != null) ? response.optJSONObject("badge") : null;
        if (!StringUtility.isNullOrEmpty(ident) && badge != null) {
            try {
                getCache().put(ident, badge);
            } catch (JSONException e) {
                CCLogger.error(TAG, "add", String.format("Error caching badge for %s. Error message = %s", ident, e.getLocalizedMessage()), e);
            }
        }
        return this;
    }

    public MyBadgeCache remove(String ident) {
        if (!StringUtility.isNullOrEmpty(ident)) {
            getCache().remove(ident);
        }
        return this;
    }

    @Override
    public void save() {
        super.save();
    }
}
