package com.pelnenix.bearing.client.eventguide.gallery;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;

import com.pelnenix.bearing.client.eventguide.detail.factory.DetailLayoutBuilder;
import com.pelnenix.bearing.client.model.Asset;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the gallery screens. Reads what {@link FullScreenImageLoader} put in the arguments: the
 * entity the photos belong to ("tableName", "oid", from the nx://gallery URL), the organizer photos
 * ("allPhotos"), the users' photos ("userPhotos") and the photo that was tapped ("currentPhoto");
 * the navigator hands the photos on under "com.pelnenix.extraData". A gallery opened by its URL
 * alone shows the entity's photos kept with the event.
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
        Bundle args = getPhotoArguments();
        return args != null ? (Asset) args.getParcelable("currentPhoto") : null;
    }

    /**
     * @return the bundle holding the photos: the extras the navigator nested in the arguments, or
     *         the arguments themselves.
     */
    private Bundle getPhotoArguments() {
        Bundle args = getArguments();
        Bundle extras = args != null ? args.getBundle("com.pelnenix.extraData") : null;
        if (extras != null) {
            extras.setClassLoader(Asset.class.getClassLoader());
            return extras;
        }
        return args;
    }

    /**
     * @return every photo to show: the organizer photos, then the users' photos. When neither list
     *         was given, the tapped photo alone.
     */
    protected List<Asset> getDetailImages() {
        List<Asset> images = new ArrayList<Asset>();
        Bundle args = getPhotoArguments();
        if (args != null) {
            addAssets(images, args.getParcelableArrayList("allPhotos"));
            addAssets(images, args.getParcelableArrayList("userPhotos"));
        }
        if (images.isEmpty()) {
            Asset current = getCurrentImage();
            if (current != null) {
                images.add(current);
            } else if (getTableName() != null && getOid() != null) {
                // The images kept with the event for the entity, as its detail shows them.
                images.addAll(DetailLayoutBuilder.findImageAssets(getTableName(), getOid()));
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
