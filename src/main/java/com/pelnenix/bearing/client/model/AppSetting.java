package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.util.CCLogger;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * A named setting of the app, kept in the app database; the app-wide twin of EventSetting. There is
 * one row per attribute_name, because saving removes any other row with that name first.
 */
@DBContext(DBContext.DBContextType.APP)
@DatabaseTable(tableName = "app_settings")
public class AppSetting extends SyncObject implements IUserSettingable {
    public static final String TAG = AppSetting.class.getSimpleName();

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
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
    public Class<?> propertyType(String columnName) {
        return propertyNamesAndTypes().get(columnName);
    }

    /*
     * Keeps one row per name: a stored setting with the same name is deleted before saving.
     */
    @Override
    public long saveWithUpdatedAt(Date updatedAtUTC) {
        AppSetting setting = settingForName(getAttributeName());

        if (setting != null) {
            setting.delete();
        }

        return super.saveWithUpdatedAt(updatedAtUTC);
    }

    public static AppSetting settingForName(String name) {
        return findFirstByCriteria(AppSetting.class, "attribute_name = ?", new String[]{
                String.valueOf(name)
        });
    }

    public static String settingValueForName(String name) {
        AppSetting setting = settingForName(name);

        return (setting != null) ? setting.getAttributeValue() : null;
    }

    public static AppSetting saveSettingValueForName(String value, String name) {
        return saveSettingValueForName(value, name, false);
    }

    /**
     * Saves the value under the name, updating the stored setting when there is one. Nothing is
     * saved, and null is returned, when the value or the name is null.
     */
    public static AppSetting saveSettingValueForName(String value, String name, boolean isUserSetting) {
        AppSetting setting = null;

        if (value != null && name != null) {
            setting = settingForName(name);
            if (setting == null) {
                setting = new AppSetting();
                setting.setAttributeName(name);
            }
            setting.setAttributeValue(value);
            setting.setIsUserSetting(isUserSetting);

            if (setting.save() == -1) {
                CCLogger.error(TAG, "saveSettingValueForName", String.format("Error saving app setting. name = %s, value = %s", name, value));
            }
        }

        return setting;
    }

    /**
     * @return true when the setting's value is "1" or "true" (any case); false when it is missing.
     */
    public static boolean settingEnabledForKey(String name) {
        String value = settingValueForName(name);
        return value != null && (value.equals("1") || value.equalsIgnoreCase("true"));
    }

    /**
     * @return the number of settings deleted; -1 for a null name or when there is no such setting.
     */
    public static long deleteSettingForName(String name) {
        long deleted = -1;

        if (name != null) {
            AppSetting setting = settingForName(name);
            if (setting != null) {
                deleted = setting.delete();
            }
        }

        return deleted;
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
        return getAsBoolean("is_user_setting");
    }

    public void setIsUserSetting(Boolean isUserSetting) {
        put("is_user_setting", isUserSetting);
    }

    @Override
    public String toString() {
        return getFormattedValues("attribute_name", "attribute_value", "is_user_setting", "oid");
    }
}
