package com.pelnenix.bearing.client.util.cache;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.LruCache;

import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

/**
 * A headless fragment kept across configuration changes that holds a memory cache of decoded
 * bitmaps, so a rotated activity does not decode its images again. The cache takes up to an
 * eighth of the heap.
 */
public class BitmapsCacheRetainFragment extends Fragment {
    private static final String TAG = BitmapsCacheRetainFragment.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_IMAGES;

    private final LruCache<String, Bitmap> bitmapCache = newBitmapCache();

    /**
     * The fragment added under tag, or a new one added now. Each tag (event) has its own cache.
     *
     * @param owner the activity asking for the cache
     */
    public static BitmapsCacheRetainFragment findOrCreateRetainFragment(FragmentManager fm, String tag, SharedBitmapsCacheInterface owner) {
        BitmapsCacheRetainFragment fragment = (BitmapsCacheRetainFragment) fm.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = new BitmapsCacheRetainFragment();
            // state loss only means the empty cache is not restored, so it is allowed
            fm.beginTransaction().add(fragment, tag).commitAllowingStateLoss();
            if (DEBUG) {
                CCLogger.log(TAG, "findOrCreateRetainFragment", String.format("created cache tag=%s, owner=%s", tag, owner));
            }
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    public LruCache<String, Bitmap> getBitmapCache() {
        return bitmapCache;
    }

    /**
     * A cache sized to an eighth of the heap, counting bitmaps by their bytes in KB.
     */
    public static LruCache<String, Bitmap> newBitmapCache() {
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        return new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }
}
