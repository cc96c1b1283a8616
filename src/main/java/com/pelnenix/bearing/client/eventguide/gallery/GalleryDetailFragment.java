/*
 * Shows the gallery's photos full screen in a ViewPager, one page per photo. onCreate collects the
 * photo list once from the arguments, and the pager adapter reads that list for its count and
 * pages. onViewCreated starts at the saved page after recreation, otherwise at the tapped photo.
 * Every page's image view uses a bitmap handler from one factory, which is created lazily.
 */
package com.pelnenix.bearing.client.eventguide.gallery;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.view.LoadableImageView;

import java.util.List;

/**
 * Shows the gallery's photos full screen, one per page, starting at the photo that was tapped.
 */
public class GalleryDetailFragment extends BaseGalleryFragment {
    private static final String TAG = GalleryDetailFragment.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_GALLERY;
    private static final String STATE_PAGE = "page";

    private BitmapHandlerFactory bitmapHandlerFactory;
    private ViewPager pager;
    private List<Asset> images;

    /**
     * The factory is created on first use with the current activity, so this must run while the
     * fragment is attached.
     */
    ILoadableHandler getBitmapHandler() {
        if (bitmapHandlerFactory == null) {
            bitmapHandlerFactory = new BitmapHandlerFactory(getActivity());
        }
        return bitmapHandlerFactory.getBitmapHandler();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fixed for the fragment's life; the adapter count and the starting page both depend on
        // this list.
        images = getDetailImages();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pager = new ViewPager(inflater.getContext());
        pager.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return pager;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pager.setAdapter(new PhotoPagerAdapter());

        int page;
        if (savedInstanceState != null) {
            // The list is rebuilt from the same arguments on recreation, so a saved index points
            // at the same photo.
            page = savedInstanceState.getInt(STATE_PAGE);
        } else {
            // indexOf gives -1 when the tapped photo is missing or null, which falls back to 0; a
            // tapped third photo gives page 2.
            page = Math.max(0, images.indexOf(getCurrentImage()));
        }
        if (DEBUG) CCLogger.log(TAG, "onViewCreated", String.format("%s photos, showing %s", images.size(), page));
        // false jumps straight to the page without a scroll animation.
        pager.setCurrentItem(page, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pager is null if the view was never created, and then no page is saved.
        if (pager != null) {
            outState.putInt(STATE_PAGE, pager.getCurrentItem());
        }
    }

    /**
     * One full-screen image per photo.
     */
    private class PhotoPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's view is itself the key object returned by instantiateItem.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LoadableImageView imageView = new LoadableImageView(container.getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setBitmapHandler(getBitmapHandler());
            imageView.setLoadable(images.get(position).getLoadable(false));
            container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Since the key object is the view, removing it from the container frees the page.
            container.removeView((View) object);
        }
    }
}
