package com.pelnenix.bearing.client.eventguide.gallery;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;

import com.pelnenix.bearing.client.model.Asset;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the gallery screens. Reads what {@link FullScreenImageLoader} put in the arguments: the
 * entity the photos belong to ("tableName", "oid"), the organizer photos ("allPhotos"), the
 * users' photos ("userPhotos") and the photo that was tapped ("currentPhoto").
 */
public abstract class BaseGalleryFragment extends Fragment {

    protected String getTableName() {
        Bundle args = getArguments();
        return args != null ? args.getString("tableName") : null;
    }

    protected String getOid() {
        Bundle args = getArguments();
        return args != null ? args.getString("oid") : null;
    }

    /**
     * @return the photo that was tapped, or null.
     */
    protected Asset getCurrentImage() {
        Bundle args = getArguments();
        return args != null ? (Asset) args.getParcelable("currentPhoto") : null;
    }

    /**
     * @return every photo to show: the organizer photos, then the users' photos. When neither list
     *         was given, the tapped photo alone.
     */
    protected List<Asset> getDetailImages() {
        List<Asset> images = new ArrayList<Asset>();
        Bundle args = getArguments();
        if (args != null) {
            addAssets(images, args.getParcelableArrayList("allPhotos"));
            addAssets(images, args.getParcelableArrayList("userPhotos"));
        }
        if (images.isEmpty()) {
            Asset current = getCurrentImage();
            if (current != null) {
                images.add(current);
            }
        }
        return images;
    }

    private static void addAssets(List<Asset> images, ArrayList<? extends Parcelable> assets) {
        if (assets != null) {
            for (Parcelable asset : assets) {
                if (asset instanceof Asset && !images.contains(asset)) {
                    images.add((Asset) asset);
                }
            }
        }
    }
}
