/*
 * Shows the gallery as grids of thumbnails. onCreate splits the base class's detail images into
 * user-submitted ones and organizer ones. onViewCreated fills one GridLayout per group and hides
 * the user section when it has no images. Every thumbnail is registered with one shared
 * FullScreenImageLoader, and a tap opens that asset full screen. The column count of each grid
 * comes from the screen width and the thumbnail size. The split must run before the grids are
 * filled, and the loader must exist before initializeGrid runs.
 */
package com.pelnenix.bearing.client.eventguide.gallery;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;

import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.view.LoadableImageView;

import java.util.ArrayList;
import java.util.List;

public class GalleryGridFragment extends BaseGalleryFragment {
    private static final String TAG = GalleryGridFragment.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_DETAIL;
    /**
     * Filled only by splitUserImages; each asset goes to exactly one of the two lists.
     */
    private final ArrayList<Asset> userImages = new ArrayList<Asset>();
    private final ArrayList<Asset> organizerImages = new ArrayList<Asset>();
    private BitmapHandlerFactory bitmapHandlerFactory;
    private FullScreenImageLoader loader;

    /**
     * The factory is created on first use and then reused, so every thumbnail gets its handler
     * from the same factory.
     */
    public ILoadableHandler getBitmapHandler() {
        if (bitmapHandlerFactory == null) {
            bitmapHandlerFactory = new BitmapHandlerFactory(getActivity());
        }
        return bitmapHandlerFactory.getBitmapHandler();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before onViewCreated, which reads both lists to build the grids.
        splitUserImages();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_gallery_full, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Created before either grid is built because initializeGrid adds each asset to it.
        // Organizer images are added first, then user images, and the loader's list keeps that
        // order.
        loader = new FullScreenImageLoader(getActivity(), getTableName(), getOid());

        ViewGroup gallery = (ViewGroup) view.findViewById(R.id.cc_event_guide_detail_photos);
        initializeGrid((GridLayout) gallery, organizerImages);

        // With no user images, both the user section header and the user grid are hidden, so no
        // empty grid is shown.
        if (userImages.isEmpty()) {
            getView().findViewById(R.id.cc_event_guide_detail_photos_section_header_event).setVisibility(View.GONE);
            getView().findViewById(R.id.cc_event_guide_detail_photos_user).setVisibility(View.GONE);
        } else {
            ViewGroup userGallery = (ViewGroup) view.findViewById(R.id.cc_event_guide_detail_photos_user);
            initializeGrid((GridLayout) userGallery, userImages);
        }
    }

    private void splitUserImages() {
        final List<Asset> images = getDetailImages();
        for (final Asset asset : images) {
            // Calling equals on the literal means an asset with a null type is filed as an
            // organizer image instead of throwing.
            if ("IMAGE_USER".equals(asset.getAssetType())) {
                userImages.add(asset);
            } else {
                organizerImages.add(asset);
            }
        }
    }

    /**
     * Computes how many thumbnails fit across; the local named rows is used as the column count.
     * Example: width 1080 px, thumbnail 96 px plus 2 × 8 px padding = 112 px gives 1080 / 112 = 9
     * columns. On a tablet 1600 px first becomes 960, which gives 8.
     */
    private void sizeThumbnailsToScreenWidth(GridLayout gallery) {
        if (gallery != null) {
            DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();
            int width = dm.widthPixels;

            if (ApplicationDelegate.isTablet()) {
                width = (int) (width * 0.6f);
            }

            Resources res = getActivity().getResources();

            int thumbSize = res.getDimensionPixelSize(R.dimen.icon_size_standard_with_whitespace);
            thumbSize += res.getDimensionPixelSize(R.dimen.padding_standard) * 2;

            int rows = width / thumbSize;

            if (DEBUG) {
                CCLogger.log(TAG, String.format("sizeThumbnailsToScreenWidth: found %s rows", rows));
            }

            gallery.setColumnCount(rows);
        }
    }

    /**
     * ratio is the thumbnail edge in pixels and is requested as both width and height. Each view
     * carries its asset as the view tag, and the click listener reads that tag, so every thumbnail
     * opens its own asset. The column count is set after all views have been added.
     */
    private void initializeGrid(GridLayout grid, ArrayList<Asset> images) {
        int ratio = getResources().getDimensionPixelSize(R.dimen.icon_size_standard_with_whitespace);

        for (final Asset asset : images) {
            ILoadable thumbLoadable = asset.getThumbnailLoadable(ratio, ratio);

            LoadableImageView thumbView = (LoadableImageView) LayoutInflater.from(getActivity()).inflate(R.layout.view_gallery_thumb, grid, false);
            thumbView.setBitmapHandler(getBitmapHandler());
            thumbView.setLoadable(thumbLoadable);
            thumbView.setTag(asset);
            grid.addView(thumbView);

            // Registers the asset so the full-screen view can page through every thumbnail shown
            // in either grid.
            loader.addAsset(asset);

            thumbView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Asset asset = (Asset) view.getTag();

                    loader.show(asset);
                }
            });
        }

        sizeThumbnailsToScreenWidth(grid);
    }
}
