/*
 * Keeps one stored login record per event in the "users" table, holding the event oid, access
 * token, raw user JSON, previous user JSON, associated events and an ident column. Storing user
 * JSON through setUserJson also parses it and copies extra.ident into the ident column, while
 * getUserInfoJson and getUserOid parse the stored string again on each read. Static helpers find a
 * profile by its event_oid value, either for a given event or for the event that Event reports as
 * selected, and can test for that profile or delete it.
 */
package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Convenience wrapper class for storing user details to verify a user has logged into a particular
 * event.
 */
@DBContext(DBContext.DBContextType.APP)
@DatabaseTable(tableName = "users")
public class UserProfile extends SyncObject {
    public static final String TAG = UserProfile.class.getSimpleName();
    
    @Override
    public LinkedHashMap<String,Class<?>> propertyNamesAndTypes() {
        // Appends six string columns after whatever the superclass map holds; propertyNames and
        // propertyType rebuild this map on every call.
        LinkedHashMap<String,Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("event_oid", String.class);
        toReturn.put("access_token", String.class);
        toReturn.put("user_json", String.class);
        toReturn.put("last_user_json", String.class);
        toReturn.put("associated_events", String.class);
        toReturn.put("ident", String.class);
        return toReturn;
    }
        
    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }
    
    @Override
    public Class<?> propertyType(String columnName) {
        return propertyNamesAndTypes().get(columnName);
    }
    
    public String getEventOid() {
        return getAsString("event_oid");
    }
    
    public void setEventOid(String attributeName) {
        this.put("event_oid", attributeName);
    }

    public String getAccessToken() {
        return getAsString("access_token");
    }
    
    public void setAccessToken(String attributeName) {
        this.put("access_token", attributeName);
    }
    
    public String getUserJson() {
        return getAsString("user_json");
    }
    
    /**
     * Parses the stored user_json on each call. It returns null when the column is null or when
     * the text is not valid JSON, and it logs the second case.
     */
    public JSONObject getUserInfoJson() {
        JSONObject json = null;
        String userJSON = getUserJson();
        if (userJSON != null) {
            try {
                json = JSONObjectInstrumentation.init(userJSON);
            }
            catch (JSONException e) {
                CCLogger.error(TAG, "getUserInfoJson", String.format("Error - unable to convert string in " +
                		"COL_USER_JSON to JSONObject. [userJSON = %s]. Error message = %s", userJSON, e.getLocalizedMessage()), e);
            }
        }
        else {
            json = null;
        }
        
        return json;
    }
    
    /**
     * Reads extra.oid from the parsed user JSON. With org.json, a missing extra object or oid key
     * throws JSONException instead of returning null, so those cases end in the catch and yield
     * null. The logged JSON is the whole user object if extra was missing, or only the extra
     * object if oid was missing.
     */
    public String getUserOid() {
        JSONObject json = getUserInfoJson();
        if (json != null) {
            try {
                json = json.getJSONObject("extra");
                if (json != null) {
                    return json.getString("oid");
                }
            } catch (JSONException e) {
                CCLogger.error(TAG, "getUserOid", String.format("Error - unable to get oid from user json [userJSON = %s]", json));
            }
        }
        return null;
    }
    
    public void setIdent(String ident) {
        this.put("ident", ident);
    }
    
    public String getIdent() {
        return getAsString("ident");
    }
    
    /**
     * The raw string is stored first because getUserInfoJson reads it back from the column. For
     * example, {"extra":{"ident":"u42"}} sets ident to u42. Invalid JSON, or JSON with no
     * extra.ident, leaves ident at its earlier value.
     */
    public void setUserJson(String attributeName) {
        this.put("user_json", attributeName);
        JSONObject json = getUserInfoJson();
        if (json != null) {
            try {
                json = json.getJSONObject("extra");
                if (json != null) {
                    String ident = json.getString("ident");
                    setIdent(ident);
                }
            } catch (JSONException e) {
                CCLogger.error(TAG, "setUserJson", "Could not set ident from " + attributeName,e );
            }
        }
    }
    
	public String getLastUserJson() {
		return getAsString("last_user_json");
	}
	

    /**
     * Uses the same parsing as getUserInfoJson but over last_user_json, and returns null for a
     * null column or invalid JSON.
     */
    public JSONObject getLastUserInfoJson() {
        JSONObject json = null;
        String userJSON = getLastUserJson();
        if (userJSON != null) {
            try {
                json = JSONObjectInstrumentation.init(userJSON);
            }
            catch (JSONException e) {
                CCLogger.error(TAG, "getUserInfoJson", String.format("Error - unable to convert string in " +
                		"COL_USER_JSON to JSONObject. [userJSON = %s]. Error message = %s", userJSON, e.getLocalizedMessage()), e);
            }
        }
        else {
            json = null;
        }
        return json;
    }

	public void setLastUserJson(String attributeName) {
		this.put("last_user_json", attributeName);
	}
	
	public String getAssociatedEvents() {
		return getAsString("associated_events");
	}
	
	public void setAssociatedEvents(String attributeName) {
		this.put("associated_events", attributeName);
	}

    /**
     * If the selected event oid is null, this returns null without running a query.
     */
    public static UserProfile getSelectedEventProfile() {
        String selectedEvent = Event.getSelectedEventOid();
        return getEventProfile(selectedEvent);
    }
    
    
    public static UserProfile getEventProfile(String eventOid) {
        // A null oid returns null before any query is built.
        if (eventOid == null) {
            return null;
        }

        // Builds the selector "event_oid = ?" and passes the oid as a bound argument instead of
        // splicing it into the text.
        String colEventOid = String.format("%s = ?", "event_oid");
        UserProfile profile = findFirstByCriteria(UserProfile.class, colEventOid, new String[] {eventOid});

        return profile;
    }

    /**
     * True only when getEventProfile finds a row, so a null oid gives false.
     */
    public static boolean hasProfileForEvent(String eventOid) {
        return getEventProfile(eventOid) != null;
    }
    
    public static void deleteEventProfile(String eventOid) {
        UserProfile profile = getEventProfile(eventOid);
        // A missing profile makes this a no-op.
        if (profile != null) {
            // A delete() result other than 1 is only logged as a warning; nothing is thrown and
            // nothing is retried.
            if (profile.delete() != 1) {
                CCLogger.warn(TAG, "deleteEventProfile", String.format("Could not delete profile = %s", profile));
            }
        }
    }
}
