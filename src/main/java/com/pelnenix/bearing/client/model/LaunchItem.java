/*
 * Models one row of the launch_items table. Its column map declares name, display name, URL,
 * sequence number, icon name and auth flag, and typed accessors read and write those keys through
 * the SyncObject base. Instances travel in a Parcel through CREATOR, which rebuilds them with the
 * Parcel constructor. For display, the item resolves its icon into an ILoadable: a themed image
 * found by icon name, sized to the device's icon dimension and backed by a bundled fallback named
 * after the icon. The asset path and URI are read from the same themed JSON.
 */
package com.pelnenix.bearing.client.model;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.resource.BucketUtil;
import com.pelnenix.bearing.client.util.resource.ResourceProxy;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.LoadableDisplayMetrics;
import com.pelnenix.bearing.client.util.resource.loadable.SizedLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ThemedLoadable;
import com.pelnenix.util.CCLogger;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

@DatabaseTable(tableName="launch_items")
public class LaunchItem extends SyncObject implements Parcelable, INavigable
{
    private static final String TAG = LaunchItem.class.getSimpleName();
	
    public static final String	NAME = "name",
                                DISPLAY_NAME = "display_name",
                                URL = "url",
                                SEQUENCE_NUMBER = "sequence_number",
                                ICON_NAME = "icon_name",
                                AUTH_REQUIRED = "auth_required";

    @Override
    public LinkedHashMap<String, Class<? extends Object>> propertyNamesAndTypes()
    {
        // Starts from the base class's columns, then appends these in a fixed order that the
        // LinkedHashMap keeps.
        LinkedHashMap<String, Class<? extends Object>> toReturn = super.propertyNamesAndTypes();
        
        toReturn.put(NAME, String.class);
        toReturn.put(DISPLAY_NAME, String.class);
        toReturn.put(URL, String.class);
        toReturn.put(SEQUENCE_NUMBER, Integer.class);
        toReturn.put(ICON_NAME, String.class);
        toReturn.put(AUTH_REQUIRED, Boolean.class);
  
        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        // Both lookups rebuild the map on every call, so they always match propertyNamesAndTypes.
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String columnName) {
        return propertyNamesAndTypes().get(columnName);
    }

    public LaunchItem(){}

    public LaunchItem(Parcel theParcel)
    {
        super(theParcel);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getName(){return this.getAsString(NAME);}
    public void setName(String name){this.put(NAME, name);}
    
    public String getDisplayName(){return this.getAsString(DISPLAY_NAME);}
    public void setDisplayName(String displayName){this.put(DISPLAY_NAME, displayName);}
    
    @Override
    public String getUrl(){return this.getAsString(URL);}
    public void setUrl(String url){this.put(URL, url);}
    
    public int getSequenceNumber(){return this.getAsIntPrimitive(SEQUENCE_NUMBER);}
    public void setSequenceNumber(Integer sequenceNumber){this.put(SEQUENCE_NUMBER, sequenceNumber);}

    public void setIconName(String iconName) {
    	this.put(ICON_NAME, iconName);
    }
    public String getIconName() {
    	return this.getAsString(ICON_NAME);
    }

    public boolean isLocked() {
        // An item counts as locked exactly when its auth_required value is true.
        return this.getAuthRequired();
    }
    public Boolean getAuthRequired() {
    	return this.getAsBoolean(AUTH_REQUIRED);
    }
    public void setAuthRequired(Boolean authRequired) {
    	this.put(AUTH_REQUIRED, authRequired);
    }

    public static final Creator<LaunchItem> CREATOR = new Creator<LaunchItem>()
    {
        @Override
        public LaunchItem createFromParcel(Parcel parcel) {
            return new LaunchItem(parcel);
        }

        @Override
        public LaunchItem[] newArray(int i) {
            return new LaunchItem[i];
        }
    };
    
    @Override
    public String toString()
    {
        // Lists the oid and every column declared here, for logging.
        return this.getFormattedValues("oid", NAME, DISPLAY_NAME, ICON_NAME, SEQUENCE_NUMBER, URL, AUTH_REQUIRED);
    }

    public ILoadable getLoadable(Resources res) {
        // Passes the icon name as the themed key and "ic_" plus the icon name as the bundled
        // fallback. For icon "map", this uses the themed key "map" and the string resource
        // "ic_map".
        return getLoadable(getIconName(), getThemedIconName(), res);
    }

    public static ILoadable getLoadable(String iconKey, String defaultName, Resources resources) {
        JSONObject defaultJo = ResourceProxy.getThemedImageJsonForKey(iconKey);
        ILoadable defaultL = null;

        Resources res = ApplicationDelegate.getContext().getResources();
        // Density bucket and icon size come from the application context, not from the resources
        // argument, which is used only for the tint color below.
        final BucketUtil.DisplayBucket mDefaultBucket = BucketUtil.DisplayBucket.valueOf(res.getDisplayMetrics().densityDpi);
        int size = LoadableDisplayMetrics.iconDimension(ApplicationDelegate.isTablet(), mDefaultBucket.value());

        // build the bundled fallback icon from the string resource named defaultName
        try {
            // Looks up the R.string field named defaultName by reflection; the argument to getInt
            // is ignored because the field is static. A missing field lands in a catch block and
            // leaves the fallback null.
            int iconKeyId = R.string.class.getDeclaredField(defaultName).getInt(defaultName);
            // The string resource is a format pattern filled with the lowercased density bucket
            // name, so one resource yields the URL for the current density.
            String svgUrl = res.getString(iconKeyId,BucketUtil.DisplayBucket.valueOf(res.getDisplayMetrics().densityDpi).toString().toLowerCase(Locale.ENGLISH));

            //icon
            defaultL = new ThemedLoadable(svgUrl);
            // Wraps the fallback so it is drawn as a size-by-size square with no further fallback
            // of its own.
            defaultL = new SizedLoadable(defaultL, null, size, size);

        } catch (NoSuchFieldException e) {
            CCLogger.warn(TAG, "getLoadable:", "failed to generate default for " + defaultName);
        } catch (IllegalAccessException e) {
            CCLogger.warn(TAG, "getLoadable:", "failed to generate default for " + defaultName);
        }

        ILoadable loadable;
        // themed image for iconKey, falling back to the bundled icon
        if (defaultJo != null) {
            ILoadable lddL = new ThemedLoadable(defaultJo);
            // The themed image is preferred, and the bundled icon, which may be null, serves as
            // its fallback at the same square size.
            loadable = new SizedLoadable(lddL,defaultL,size,size);
            // Tint is applied only when a Resources was supplied and the loadable reports that it
            // can be tinted.
            if (resources != null && loadable.isTintable()) {
                loadable.setThemedTintColor(resources.getColor(com.pelnenix.appDgLV2WgRoq.R.color.event_icons_tint));
            }

        } else {
            // Without themed JSON, the result is the bundled icon alone, which is null if the
            // reflection lookup failed.
            loadable = defaultL;
        }
        return loadable;
	}

    public String getAssetPath() {
        JSONObject theme = ResourceProxy.getThemedImageJsonForKey(getIconName());
        // Null when no themed image exists for the icon name. optString returns an empty string
        // when the key is missing from the JSON.
        return theme != null ? theme.optString("path") : null;
    }

    public String getAssetUrl() {
        JSONObject theme = ResourceProxy.getThemedImageJsonForKey(getIconName());
        return theme != null ? theme.optString("uri") : null;
    }

    public String getThemedIconName() {
        return "ic_" + getIconName();
    }
}
