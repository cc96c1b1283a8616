package com.pelnenix.bearing.client.global.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.file.FilesystemUtil;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.OidGenerator;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PreferencesHelper {

    private static SharedPreferences getLocalPreferences()
    {
        String appOid = ApplicationDelegate.getContext().getString(R.string.cc_application_oid);
        return ApplicationDelegate.getContext().getSharedPreferences(
                String.format("pelnenix_app_preferences_%s", appOid),
                ApplicationDelegate.getContext().MODE_PRIVATE
        );
    }

    /**
     * Determines if it's the first time an app session is loading
     * @return A boolean representing whether the app is loading for the first time, default true
     */
    public static boolean getIsFirstLoad()
    {
        return getLocalPreferences().getBoolean("isFirstLoad", true);
    }
    
    /**
     * Sets whether it is the first time an app session is loading
     * @param enabled Whether it is the first time the app has loaded
     */
    public static void setIsFirstLoad(boolean enabled)
    {
        SharedPreferences pref = getLocalPreferences();
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("isFirstLoad", enabled);
        editor.apply();
    }

    /**
     * Determines if the app startup task is finished
     * @return A boolean representing if the app startup task is finished, default false
     */
    public static boolean getIsAppStartupTaskFinished()
    {
        return getLocalPreferences().getBoolean("isAppStartupTaskFinished", false);
    }

    /**
     * Sets if the app startup task is finished
     * @param enabled A boolean representing if the app startup task is finished.
     */
    public static void setIsAppStartupTaskFinished(boolean enabled)
    {
        SharedPreferences pref = getLocalPreferences();
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("isAppStartupTaskFinished", enabled);
        editor.apply();
    }

    /**
     * Retrieves a device GUID.  The base class of the GUIDs retrieved from this method is an OidGenerator generated string.
     * @return A guid for the device.
     */
    public static String getFallbackGuid()
    {
        // Open shared preferences
        SharedPreferences pref = ApplicationDelegate.getContext().getSharedPreferences("pelnenix_preferences", ApplicationDelegate.getContext().MODE_PRIVATE);

        // Retrieve existing UUID
        String theId = pref.getString("device_guid", null);

        boolean needsCopyToSD = false;

        // Generate one if not available
        if(theId == null)
        {
            // Attempt to restore persisted preferences
            if (restorePreferencesFromExternalStorage())
            {
                // Did we successfully grab the old ID?
                if (pref.contains("device_guid"))
                {
                    theId = pref.getString("device_guid", null);
                }
                else
                {
                    needsCopyToSD = true;
                }
            }
            else
            {
                needsCopyToSD = true;
            }

            if (theId == null)
            {
                theId = OidGenerator.generateOidString();
            }

            // Persist the generated UUID
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("device_guid", theId);
            editor.apply();
        }

        // If the backup directory doesn't exist or a copy is needed, persist preferences to SD card
        String path = Environment.getExternalStorageDirectory().toString();
        path += "/data/pelnenix/shared_prefs/";

        if (needsCopyToSD || !FilesystemUtil.fileExists(path))
        {
            savePreferencesToExternalStorage();
        }

        return theId;
    }

    protected static boolean restorePreferencesFromExternalStorage()
    {
        boolean toReturn = true;

        // Attempt to restore persisted preferences
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            // Load existing SD card copy of prefs if they exist
            String path = Environment.getExternalStorageDirectory().toString();
            path += "/data/pelnenix/shared_prefs/pelnenix_preferences.bak";

            File file = new File(path);

            if (file.exists())
            {
                byte [] prefsData = FilesystemUtil.readDataFromFile(path);

                // Set saved JSON preferences in shared prefs
                try
                {
                    JSONObject prefsJson = new JSONObject(new String(prefsData));
                    JSONArray keys =  prefsJson.names();

                    SharedPreferences preferences = ApplicationDelegate.getContext().getSharedPreferences("pelnenix_preferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();

                    String value;
                    for(int i = 0; i < keys.length(); ++i)
                    {
                        value = prefsJson.getString((String)keys.get(i));
                        if(value != null)
                        {
                            editor.putString((String)keys.get(i), value);
                        }
                    }
                    editor.apply();
                }
                catch(JSONException e)
                {
                    // Unable to restore data
                    CCLogger.error("Failed to retrieve data from persisted shared preferences." + e.toString());
                    toReturn = false;
                }

            }
            else
            {
                toReturn = false;
            }
        }
        else
        {
            toReturn = false;
        }

        return toReturn;
    }

    protected static boolean savePreferencesToExternalStorage()
    {
        boolean toReturn = true;

        // Check that we can write to external storage
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            // Create current preferences json object
            SharedPreferences preferences = ApplicationDelegate.getContext().getSharedPreferences("pelnenix_preferences", Context.MODE_PRIVATE);
            JSONObject object = new JSONObject(preferences.getAll());

            String success = FilesystemUtil.saveDataToFile(object.toString().getBytes(), Environment.getExternalStorageDirectory() + "/data/pelnenix/shared_prefs/pelnenix_preferences.bak");
            if(success == null)
            {
                toReturn = false;
            }
        }
        else
        {
            toReturn = false;
        }

        return toReturn;
    }

    /**
     * Gets the app database version.
     * @return An integer representing the db version, default 0
     */
    public static int getAppDbVersion()
    {
        return getLocalPreferences().getInt("app_db_version", 0);
    }

    /**
     * Sets the app database version.
     * @param version An integer representing the current db version.
     */
    public static void setAppDbVersion(int version)
    {
        SharedPreferences pref = getLocalPreferences();
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("app_db_version", version);
        editor.apply();
    }

    /**
     * Gets the value of the userOid of the last user to browse the app.
     * @return A string representing the userOid of the last user to log in.
     */
    public static String getLastUser()
    {
        return getLocalPreferences().getString("last_user", "");
    }

    /**
     * Sets the userOid of the last user to browse the app.
     * @param userOid A string representing the user oid of the last user to log in.
     */
    public static void setLastUser(String userOid)
    {
        SharedPreferences pref = getLocalPreferences();
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("last_user", userOid);
        editor.apply();
    }

    /**
     * Retrieves the package name of the authenticator that authenticated this app's account
     * @return The package name of the authenticator
     */
    public static String getAuthenticatorPackageName()
    {
        // Restore the pelnenix_preferences.bak backup into the preferences cache
        // in case the package name was saved there
        restorePreferencesFromExternalStorage();
        SharedPreferences preferences = ApplicationDelegate.getContext().getSharedPreferences("pelnenix_preferences", ApplicationDelegate.getContext().MODE_PRIVATE);
        return preferences.getString ( "authenticator_package_name", null );
    }

    /**
     * Persists the package name of the authenticator that authenticated this app's account
     * @param packageName Package name of the authenticator
     */
    public static void setAuthenticatorPackageName(String packageName)
    {
        SharedPreferences pref = ApplicationDelegate.getContext().getSharedPreferences("pelnenix_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("authenticator_package_name", packageName);
        editor.apply();
        savePreferencesToExternalStorage();
    }
}
