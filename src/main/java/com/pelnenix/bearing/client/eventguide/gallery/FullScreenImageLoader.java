package com.pelnenix.bearing.client.eventguide.gallery;

import android.content.Context;
import android.os.Bundle;

import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.navigator.Navigator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class FullScreenImageLoader {
    private static final String TAG = FullScreenImageLoader.class.getSimpleName();
    private final ArrayList<Asset> assets = new ArrayList<Asset>();
    private final ArrayList<Asset> userAssets = new ArrayList<Asset>();
    /**
     * Held through a WeakReference so the loader does not keep the Context reachable; getContext
     * returns null once it has been collected.
     */
    private WeakReference<Context> contextRef;
    private String tableName;
    private String oid;

    public FullScreenImageLoader(Context context, String tableName, String oid) {
        this.tableName = tableName;
        this.oid = oid;
        setContext(context);
    }

    public FullScreenImageLoader(Context context) {
        this(context, null, null);
    }

    /**
     * Null assets are dropped, so this method never puts a null entry into the list sent as
     * "allPhotos"; assets keep the order in which they were added.
     */
    public void addAsset(Asset asset) {
        if (asset != null) {
            assets.add(asset);
        }
    }

    public void setContext(Context context) {
        contextRef = new WeakReference<Context>(context);
    }

    public Context getContext() {
        return contextRef != null ? contextRef.get() : null;
    }

    /**
     * The picked asset travels under "currentPhoto" next to the full lists, so the receiving
     * screen gets both the start photo and its neighbours; a null asset or a collected Context
     * makes this a no-op.
     */
    public void show(Asset asset) {
        if (asset != null) {
            final Bundle assetExtra = new Bundle();
            assetExtra.putParcelable("currentPhoto", asset);
            assetExtra.putParcelableArrayList("allPhotos", assets);
            assetExtra.putParcelableArrayList("userPhotos", userAssets);

            if (getContext() != null) {
                navigate(tableName, oid, assetExtra);
            }
        }
    }

    /**
     * A null tableName or oid leaves that query parameter out rather than sending an empty one.
     * The Context is fetched again here and is not checked again.
     */
    public void navigate(String tableName, String oid, Bundle assetExtra) {
        CompassUriBuilder uri = new CompassUriBuilder("nx://gallery");

        if (tableName != null) {
            uri.appendQueryParameter("tableName", tableName);
        }

        if (oid != null) {
            uri.appendQueryParameter("oid", oid);
        }

        Navigator.getInstance().openUrl(uri.toString(), getContext(), -1, assetExtra);
    }

}
