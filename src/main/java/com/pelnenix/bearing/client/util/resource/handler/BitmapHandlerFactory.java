package com.pelnenix.bearing.client.util.resource.handler;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.pelnenix.bearing.client.util.cache.BitmapsCacheRetainFragment;
import com.pelnenix.bearing.client.util.cache.SharedBitmapsCacheInterface;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;

/**
 * Makes the bitmap handlers of a screen. Each kind of handler is made once and then reused, and
 * all of them share the activity's bitmap cache when it has one.
 */
public class BitmapHandlerFactory {
    private final Context context;
    private ILoadable defaultLoadable;
    private BitmapHandler bitmapHandler;
    private ListBitmapHandler listBitmapHandler;

    public BitmapHandlerFactory(Context context) {
        this.context = context;
    }

    /**
     * The drawable shown for images that are missing and have no fallback of their own, also by
     * handlers made earlier.
     */
    public void setDefaultLoadable(int resId) {
        defaultLoadable = new ResLoadable(resId);
        if (bitmapHandler != null) {
            bitmapHandler.setDefaultLoadable(defaultLoadable);
        }
        if (listBitmapHandler != null) {
            listBitmapHandler.setDefaultLoadable(defaultLoadable);
        }
    }

    public BitmapHandler getBitmapHandler() {
        if (bitmapHandler == null) {
            bitmapHandler = new BitmapHandler(context, getSharedCache());
            bitmapHandler.setDefaultLoadable(defaultLoadable);
        }
        return bitmapHandler;
    }

    public ListBitmapHandler getListBitmapHandler() {
        if (listBitmapHandler == null) {
            listBitmapHandler = new ListBitmapHandler(context, getSharedCache());
            listBitmapHandler.setDefaultLoadable(defaultLoadable);
        }
        return listBitmapHandler;
    }

    private LruCache<String, Bitmap> getSharedCache() {
        if (context instanceof SharedBitmapsCacheInterface) {
            BitmapsCacheRetainFragment fragment = ((SharedBitmapsCacheInterface) context).getSharedBitmapsCache();
            if (fragment != null) {
                return fragment.getBitmapCache();
            }
        }
        return null;
    }
}
