/*
 * Represents a row of the banners table, holding phone and tablet image locations, a link url and
 * the entity it points to. getLoadable chooses which image to load. It uses the tablet pair on a
 * tablet that has a tablet url, and otherwise the phone pair, in either a list form or a themed
 * form paired with a default banner resource. Identity rests only on asset_path and asset_url:
 * equals and hashCode both use them, and updateBanners relies on that equality to merge a newly
 * fetched list into the current one.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.PendingLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ThemedLoadable;
import com.pelnenix.util.StringUtility;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

@DatabaseTable(tableName = "banners")
public class Banner extends SyncObject implements Parcelable, INavigable {

    public Banner () {}

    public Banner(Parcel p) {
        // Unlike Activity, which hands the Parcel to its superclass constructor, this reads its
        // fields through readFromParcel.
        readFromParcel(p);
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap <String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("entity_table_name", String.class);
        toReturn.put("entity_record_oid", String.class);
        toReturn.put("name", String.class);
        toReturn.put("caption", String.class);
        toReturn.put("asset_url", String.class);
        toReturn.put("asset_path", String.class);
        toReturn.put("asset_tablet_path", String.class);
        toReturn.put("asset_tablet_url", String.class);
        toReturn.put("url", String.class);

        return toReturn;
    }

    @Override
    public Set <String> propertyNames() {
        return this.propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String columnName) {
        return this.propertyNamesAndTypes().get(columnName);
    }

    public String getAssetPath() {
        return this.getAsString("asset_path");
    }

    public void setAssetPath(String url) {
        this.put("asset_path", url);
    }

    public String getAssetUrl() {
        return this.getAsString("asset_url");
    }

    public void setAssetUrl(String assetFileName) {
        this.put("asset_url", assetFileName);
    }

    @Override
	public String getUrl() {
        return this.getAsString("url");
    }

	public void setUrl(String url) {
        this.put("url", url);
    }

    public String getAssetTabletPath() {
        return this.getAsString("asset_tablet_path");
    }

    public void setAssetTabletPath(String path) {
        this.put("asset_tablet_path", path);
    }

    public String getAssetTabletUrl() {
        return this.getAsString("asset_tablet_url");
    }

    public void setAssetTabletUrl(String url) {
        this.put("asset_tablet_url", url);
    }

    public String getEntityTableName() {
        return this.getAsString("entity_table_name");
    }

    public void setEntityTableName(String entityTableName) {
        this.put("entity_table_name", entityTableName);
    }

    public String getEntityRecordOid() {
        return this.getAsString("entity_record_oid");
    }

    public void setEntityRecordOid(String entityRecordOid) {
        this.put("entity_record_oid", entityRecordOid);
    }

    public String getName() {
        return this.getAsString("name");
    }

    public void setName(String name) {
        this.put("name", name);
    }

    public String getCaption() {
        return this.getAsString("caption");
    }

    public void setCaption(String caption) {
        this.put("caption", caption);
    }

    public ILoadable getLoadable(boolean bList) {

        ILoadable loadable = null;

        // On a tablet, the tablet assets are used only when asset_tablet_url is non-empty.
        // Otherwise getTabletLoadable returns null and the code below falls back to the phone
        // assets.
        if (ApplicationDelegate.isTablet()) {
            loadable = getTabletLoadable(bList);
        }

        // If getTabletLoadable returned null...
        if (loadable == null) {

            // bList selects the plain ListLoadable. Otherwise a ThemedLoadable is wrapped in a
            // PendingLoadable together with the ic_default_banner resource. getTabletLoadable
            // builds the same two shapes from the tablet columns.
            if (bList) {
                loadable = new ListLoadable(getAssetPath(), getAssetUrl());
            }
            else {
                ILoadable themedLoadable = new ThemedLoadable(getAssetPath(), getAssetUrl());
                loadable = new PendingLoadable(themedLoadable, new ResLoadable(R.drawable.ic_default_banner));
            }
        }

        return loadable;
    }

    private ILoadable getTabletLoadable(boolean bList) {
        // Only the url is checked, so an empty asset_tablet_path with a non-empty url still uses
        // the tablet pair.
        if(StringUtility.isNullOrEmpty(getAssetTabletUrl())) {
            return null;
        }

        if(bList) {
            return new ListLoadable(getAssetTabletPath(), getAssetTabletUrl());
        }

        ILoadable themedLoadable = new ThemedLoadable(getAssetTabletPath(), getAssetTabletUrl());
        return new PendingLoadable(themedLoadable, new ResLoadable(R.drawable.ic_default_banner));
    }

    /**
     * Makes current hold the banners of fresh, in place: banners no longer in fresh are removed,
     * new ones are appended, and banners in both keep their position.
     */
    public static void updateBanners(List<Banner> current, List<Banner> fresh) {
        // A null fresh list is treated as empty, which clears current.
        List<Banner> freshBanners = fresh != null ? fresh : new ArrayList<Banner>();
        // retainAll and contains use equals, which compares only asset_path and asset_url. A
        // banner whose name or caption changed but whose assets did not keeps the existing object
        // from current. Example: current [A, B] with fresh [B, C] becomes [B, C], and an equal
        // duplicate in fresh is added only once.
        current.retainAll(freshBanners);
        for (Banner banner : freshBanners) {
            if (!current.contains(banner)) {
                current.add(banner);
            }
        }
    }

    @Override
    public boolean equals(Object otherBanner) {
        boolean isEqual = false;

        // Only asset_path and asset_url are compared, with null read as "", so a null path equals
        // an empty one. oid, name, caption and url are ignored.
        if (otherBanner != null && otherBanner instanceof Banner) {
            isEqual = true;

            Banner o = (Banner) otherBanner;
            if (!this.safeGetAssetPath().equals(o.safeGetAssetPath()) ||
                    !this.safeGetAssetUrl().equals(o.safeGetAssetUrl())) {

                isEqual = false;
            }
        }

        return isEqual;
    }

    private String safeGetAssetPath() {
        String toReturn = this.getAssetPath();
        return toReturn != null ? toReturn : "";
    }

    private String safeGetAssetUrl() {
        String toReturn = this.getAssetUrl();
        return toReturn != null ? toReturn : "";
    }

    @Override
    public int hashCode() {
        int hashCode = 0;

        // Combines the hashes of asset_path and asset_url, with null treated as "", matching
        // equals.
        hashCode += this.safeGetAssetPath().hashCode();
        // Example: both values null gives 31 * 0 + 0 = 0, the same hash as both empty, which
        // matches equals treating them alike.
        hashCode = 31 * hashCode + this.safeGetAssetUrl().hashCode();

        return hashCode;
    }

    @Override
    public String toString() {
        // Prints only oid, name, url and asset_path.
        return getFormattedValues("oid", "name", "url", "asset_path");
    }

    /* Parcelable Methods */
    public static final Parcelable.Creator<Banner> CREATOR = new Parcelable.Creator<Banner>() {
        public Banner createFromParcel(Parcel in) {
            return new Banner(in);
        }

        public Banner[] newArray(int size) {
            return new Banner[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

}
