package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.SizedLoadable;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * One row of the assets table: an image (or document) attached to an entity row, named by
 * entity_table_name and entity_record_oid. asset_type says what it is for: "IMAGE_MAIN" is the
 * entity's main picture, "IMAGE_USER" a photo an attendee shared, other types are organizer
 * images. Photos fetched from the gallery service are built in memory the same way.
 */
@DatabaseTable(tableName = "assets")
public class Asset extends SyncObject implements Parcelable {

    public static final String  ASSET_TYPE = "asset_type",
                                ASSET_URL = "asset_url",
                                ASSET_PATH = "asset_path",
                                THUMBNAIL_URL = "thumbnail_url",
                                THUMBNAIL_PATH = "thumbnail_path",
                                CAPTION = "caption",
                                ENTITY_TABLE_NAME = "entity_table_name",
                                ENTITY_RECORD_OID = "entity_record_oid";

    public Asset() {}

    public Asset(Parcel in) {
        super(in);
    }

    @Override
    public LinkedHashMap<String, Class<? extends Object>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<? extends Object>> toReturn = super.propertyNamesAndTypes();
        toReturn.put(ASSET_TYPE, String.class);
        toReturn.put(ASSET_URL, String.class);
        toReturn.put(ASSET_PATH, String.class);
        toReturn.put(THUMBNAIL_URL, String.class);
        toReturn.put(THUMBNAIL_PATH, String.class);
        toReturn.put(CAPTION, String.class);
        toReturn.put(ENTITY_TABLE_NAME, String.class);
        toReturn.put(ENTITY_RECORD_OID, String.class);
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

    public String getAssetType() { return getAsString(ASSET_TYPE); }
    public void setAssetType(String assetType) { put(ASSET_TYPE, assetType); }

    public String getAssetUrl() { return getAsString(ASSET_URL); }
    public void setAssetUrl(String assetUrl) { put(ASSET_URL, assetUrl); }

    public String getAssetPath() { return getAsString(ASSET_PATH); }
    public void setAssetPath(String assetPath) { put(ASSET_PATH, assetPath); }

    public String getThumbnailUrl() { return getAsString(THUMBNAIL_URL); }
    public void setThumbnailUrl(String thumbnailUrl) { put(THUMBNAIL_URL, thumbnailUrl); }

    public String getThumbnailPath() { return getAsString(THUMBNAIL_PATH); }
    public void setThumbnailPath(String thumbnailPath) { put(THUMBNAIL_PATH, thumbnailPath); }

    public String getCaption() { return getAsString(CAPTION); }
    public void setCaption(String caption) { put(CAPTION, caption); }

    public String getEntityTableName() { return getAsString(ENTITY_TABLE_NAME); }
    public void setEntityTableName(String entityTableName) { put(ENTITY_TABLE_NAME, entityTableName); }

    public String getEntityRecordOid() { return getAsString(ENTITY_RECORD_OID); }
    public void setEntityRecordOid(String entityRecordOid) { put(ENTITY_RECORD_OID, entityRecordOid); }

    /**
     * The full image, kept at the asset's path (or, without one, in the event's thumbnails folder
     * under a name made from its url). In list rows it is shown icon sized.
     */
    public ILoadable getLoadable(boolean bList) {
        ListLoadable loadable = new ListLoadable(getAssetPath(), getAssetUrl());
        loadable.setIcon(bList);
        return loadable;
    }

    /**
     * The thumbnail scaled to width x height, showing the pre-load drawable until it is loaded.
     */
    public ILoadable getThumbnailLoadable(int width, int height) {
        ListLoadable thumbnail = new ListLoadable(getThumbnailPath(), getThumbnailUrl());
        thumbnail.setIcon(false);
        return new SizedLoadable(thumbnail, new ResLoadable(R.drawable.pre_load), width, height);
    }

    @Override
    public String toString() {
        return getFormattedValues("oid", ASSET_TYPE, ASSET_URL, ENTITY_TABLE_NAME, ENTITY_RECORD_OID);
    }

    /* Parcelable Methods */
    public static final Parcelable.Creator<Asset> CREATOR = new Parcelable.Creator<Asset>() {
        public Asset createFromParcel(Parcel in) {
            return new Asset(in);
        }

        public Asset[] newArray(int size) {
            return new Asset[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
