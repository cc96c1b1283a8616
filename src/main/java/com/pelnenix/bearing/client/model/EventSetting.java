/*
 * Stores named string settings as rows keyed by attribute_name, with a flag marking user settings,
 * and offers static helpers to look up, save, test and delete them by name. Lookups go through
 * settingForName, which takes the first row whose name matches. Saves go through
 * saveSettingValueForName, which updates a matching row or creates one, while the overridden
 * saveWithUpdatedAt removes the existing row of that name before writing. settingEnabledForKey
 * reads values back as flags, and per-user one-time flags are ordinary settings whose name has the
 * current user's oid appended.
 */
package com.pelnenix.bearing.client.model;

import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONArray;

@DatabaseTable(tableName = "event_settings")
public class EventSetting extends SyncObject implements IUserSettingable {
    /**
     * Tag passed to CCLogger by the save and delete helpers when they log failures.
     */
    public static final String TAG = EventSetting.class.getSimpleName();

    //------------------------------------------------------------------------------------------
    // SyncObject
    //------------------------------------------------------------------------------------------

    @Override
    public LinkedHashMap<String, Class<? extends Object>> propertyNamesAndTypes() {
        // Extends the superclass column map with the name, value and user-flag columns, keeping
        // insertion order.
        LinkedHashMap<String, Class<? extends Object>> toReturn =
                (LinkedHashMap<String, Class<? extends Object>>) (LinkedHashMap) super.propertyNamesAndTypes();

        toReturn.put("attribute_name", String.class);
        toReturn.put("attribute_value", String.class);
        toReturn.put("is_user_setting", Boolean.class);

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

    /*
     * Make sure there's only one of each setting by deleting an object with a matching name before
     * saving
     */
    @Override
    public long saveWithUpdatedAt(Date updatedAtUTC) {
        // The lookup uses this record's own attribute name, so the name must be set before saving
        // for the replacement to take effect.
        EventSetting setting = (EventSetting) findFirstByCriteria(EventSetting.class, "attribute_name = ?", new String[]{
                getAttributeName()
        });

        if (setting != null)
            setting.delete();

        return super.saveWithUpdatedAt(updatedAtUTC);
    }

    public static boolean isTwitterEnabled() {
        // Only checks whether either row exists; values are not read, so a row holding false or an
        // empty value still counts as enabled.
        return EventSetting.settingForName("default_inbound_twitter_query") != null ||
                EventSetting.settingForName("outgoing_hashtag") != null;
    }

    public static EventSetting settingForName(String name) {
        // Bound as a parameter; a null name matches the literal "null" as before
        return (EventSetting) findFirstByCriteria(EventSetting.class, "attribute_name = ?", new String[]{
                String.valueOf(name)
        });
    }

    public static String settingValueForName(String name) {
        EventSetting setting = settingForName(name);

        // Null means no row with that name was found.
        return (setting != null) ? setting.getAttributeValue() : null;
    }

    private static String getUserSpecificSettingName(String settingName) {
        // Appends the current user's oid with no separator; with no User instance, the plain name
        // is used, so flags then are shared across users.
        return settingName + (User.getInstance() != null ? User.getInstance().getOid() : "");
    }

    /**
     * Save a per-user record marking that the user has performed some one-time event.
     */
    public static void saveOneTimeUserSetting(String settingName) {
        // Stores the text "true" from Boolean.TRUE.toString(), which settingEnabledForKey accepts;
        // the two-argument overload saves it with the user-setting flag false.
        EventSetting.saveSettingValueForName(Boolean.TRUE.toString(), EventSetting.getUserSpecificSettingName(settingName));
    }

    /**
     * Was a one-time (per-user) event performed?
     *
     * @param settingName
     */
    public static boolean isOneTimeUserSettingSet(String settingName) {
        // Reads the same user-suffixed name that saveOneTimeUserSetting writes, so a flag set for
        // one user is not seen for a user with a different oid.
        return EventSetting.settingEnabledForKey(EventSetting.getUserSpecificSettingName(settingName));
    }

    /**
     * Save a setting value for a given name. If the value or the name is null, nothing is saved
     * and null is returned.
     *
     * @param updatedSettingValue
     * @param updatedSettingName
     * @param isUserSetting
     */
    public static EventSetting saveSettingValueForName(String updatedSettingValue, String updatedSettingName, boolean isUserSetting) {
        EventSetting updatedSetting = null;

        // A null value or name skips all work, and the method returns null.
        if ((updatedSettingValue != null) && (updatedSettingName != null)) {
            updatedSetting = EventSetting.settingForName(updatedSettingName);

            try {
                if (updatedSetting != null) {
                    // When a row already exists, its value and flag are overwritten in place
                    // instead of creating a new object.
                    updatedSetting.setAttributeValue(updatedSettingValue);
                    updatedSetting.setIsUserSetting(isUserSetting);

                    updatedSetting.save();
                } else {
                    updatedSetting = new EventSetting();

                    updatedSetting.setAttributeName(updatedSettingName);
                    updatedSetting.setIsUserSetting(isUserSetting);
                    updatedSetting.setAttributeValue(updatedSettingValue);

                    updatedSetting.save();
                }
            } catch (Exception exception) {
                // Failures are logged, not rethrown; the returned object may then be one whose
                // save did not complete.
                String errorMessage = String.format("Error saving setting to database. name = %s, value = %s, isUserSetting = %s. Error message = %s",
                        updatedSettingName,
                        updatedSettingValue,
                        isUserSetting,
                        exception.getLocalizedMessage());

                CCLogger.error(EventSetting.TAG, "saveSettingValueForName", errorMessage, exception);
            }
        }

        return updatedSetting;
    }

    public static boolean settingEnabledForKey(String keyName) {

        String settingVal = EventSetting.settingValueForName(keyName);

        boolean toReturn = false;

        // Accepts "1", or "true" in any letter case; anything else, such as "0", "yes" or "on",
        // and a missing row all yield false.
        if (settingVal != null) {

            //1 == TRUE. Compare the exact string.
            if (settingVal.equals("1")) {
                toReturn = true;

            } else if (settingVal.equalsIgnoreCase("TRUE")) {
                toReturn = true;
            }
            else if (Boolean.parseBoolean(settingVal)) {
                toReturn = true;
            }
        }
        return toReturn;
    }

    public static EventSetting saveSettingValueForName(String updatedSettingValue, String updatedSettingName) {
        // Defaults the user-setting flag to false.
        return EventSetting.saveSettingValueForName(updatedSettingValue, updatedSettingName, false);
    }

    public static EventSetting saveSettingValueForName(int updatedSettingValue, String updatedSettingName) {
        // Stores the decimal text, e.g. 42 becomes "42".
        return EventSetting.saveSettingValueForName(String.valueOf(updatedSettingValue), updatedSettingName);
    }

    public static EventSetting saveSettingValueForName(JSONArray updatedSettingValue, String updatedSettingName) {
        // Serializes the array to its JSON text through the instrumentation helper, then saves it
        // as a plain string value.
        String serializedString = (updatedSettingValue instanceof JSONArray) ? JSONArrayInstrumentation.toString((JSONArray) updatedSettingValue)
                : updatedSettingValue.toString();

        return EventSetting.saveSettingValueForName(serializedString, updatedSettingName);
    }

    public static long deleteSettingForName(String settingName) {
        // Stays -1 when the name is null, no row matches or deletion throws; otherwise it holds
        // the result of delete().
        long numberOfSettingsDeleted = -1;

        if (settingName != null) {
            try {
                EventSetting deleteSetting = EventSetting.settingForName(settingName);

                if (deleteSetting != null) {
                    numberOfSettingsDeleted = deleteSetting.delete();
                }
            } catch (Exception exception) {
                String errorMessage = String.format("Error deleting event setting = %s. Error message = %s", settingName, exception.getLocalizedMessage());
                CCLogger.error(EventSetting.TAG, "deleteSettingForName", errorMessage, exception);
            }
        }

        return (numberOfSettingsDeleted);
    }

    public String getAttributeName() {
        return getAsString("attribute_name");
    }

    public void setAttributeName(String attributeName) {
        put("attribute_name", attributeName);
    }

    public String getAttributeValue() {
        return getAsString("attribute_value");
    }

    public void setAttributeValue(String attributeValue) {
        put("attribute_value", attributeValue);
    }

    @Override
    public boolean getIsUserSetting() {
        // Read through the inherited getAsBoolean and returned as a primitive boolean.
        return getAsBoolean("is_user_setting");

    }

    public void setIsUserSetting(Boolean isUserSetting) {
        put("is_user_setting", isUserSetting);
    }

    public static void cleanupOnLogout() {
        // Removes three fixed names; user-suffixed one-time settings are not among them and remain
        // after this runs.
        EventSetting.deleteSettingForName("upSyncCache");
        EventSetting.deleteSettingForName("lastUserAggregateDownSyncUTC");
        EventSetting.deleteSettingForName("hasShownAttendeeNotYetActive");
    }

    @Override
    public String toString() {
        // Builds a one-line text of name, value, user flag and oid, beginning with a space.
        StringBuilder outputBuilder = new StringBuilder();

        outputBuilder.append(" setting name : ");
        outputBuilder.append(getAttributeName());

        outputBuilder.append(", value : ");
        outputBuilder.append(getAttributeValue());

        outputBuilder.append(", is user setting : ");
        outputBuilder.append(getIsUserSetting());

        outputBuilder.append(", oid : ");
        outputBuilder.append(getOid());

        return (outputBuilder.toString());
    }
}
