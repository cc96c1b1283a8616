package com.pelnenix.bearing.client.util.resource.handler;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.View;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.cache.BitmapsCacheRetainFragment;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.SizedLoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;
import com.pelnenix.bearing.client.util.resource.processor.SingleDrawableProcessor;
import com.pelnenix.bearing.client.util.resource.provider.ImageRequestManager;
import com.pelnenix.bearing.client.util.resource.provider.LocalLoadableProvider;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.view.util.DrawableTintingUtil;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Loads images for views: from a memory cache, from the device (files, bundled assets, drawable
 * resources), or by downloading them through {@link ImageRequestManager}. Missing images show the
 * fallback of a {@link SizedLoadable}, or else the handler's default loadable.
 */
public class BitmapHandler implements ILoadableHandler, IProviderCallback, Closeable {
    private static final String TAG = BitmapHandler.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_IMAGES;

    private final WeakReference<Context> contextRef;
    private LruCache<String, Bitmap> cache;
    /** Whether the cache belongs to this handler rather than to the activity. */
    private final boolean ownsCache;
    private final LocalLoadableProvider provider = new LocalLoadableProvider();
    private ILoadable defaultLoadable;

    /**
     * @param sharedCache the activity's cache, or null for one of this handler's own
     */
    BitmapHandler(Context context, LruCache<String, Bitmap> sharedCache) {
        contextRef = new WeakReference<Context>(context);
        ownsCache = sharedCache == null;
        cache = ownsCache ? BitmapsCacheRetainFragment.newBitmapCache() : sharedCache;
    }

    void setDefaultLoadable(ILoadable defaultLoadable) {
        this.defaultLoadable = defaultLoadable;
    }

    protected Context getContext() {
        return contextRef.get();
    }

    @Override
    public Drawable load(ILoadable loadable, View view) {
        return load(loadable, view, null);
    }

    @Override
    public Drawable load(ILoadable loadable, View view, IDrawableProcessor processor) {
        IDrawableProcessor drawableProcessor = processor != null ? processor : new SingleDrawableProcessor();
        Resources res = getResources(view);

        if (loadable == null || res == null) {
            return fallbackDrawable(loadable, drawableProcessor, res);
        }

        if (loadable.exists()) {
            Drawable drawable = localDrawable(loadable, drawableProcessor, res);
            if (drawable != null) {
                return drawable;
            }
        } else if (!TextUtils.isEmpty(loadable.getAssetUrl())) {
            ImageRequestManager manager = ImageRequestManager.getInstance();
            Context context = getContext();
            if (context != null) {
                // results reach views through a handler on this activity's UI thread
                manager.setContext(context);
            }
            if (DEBUG) {
                CCLogger.log(TAG, "load", "requesting " + loadable.getAssetUrl());
            }
            Drawable pending = manager.requestImage(loadable, view, drawableProcessor, this, view != null);
            if (pending != null) {
                return pending;
            }
        }
        return fallbackDrawable(loadable, drawableProcessor, res);
    }

    /**
     * The image of a loadable on the device, tinted when tintable, or null if it cannot be read.
     */
    private Drawable localDrawable(ILoadable loadable, IDrawableProcessor processor, Resources res) {
        Drawable drawable;
        ILoadable inner = SizedLoadable.unwrap(loadable);
        if (inner instanceof ResLoadable) {
            drawable = resourceDrawable(inner.getId(), res);
        } else {
            loadable.didStartLoad(true);
            Bitmap bitmap = getBitmap(loadable);
            if (bitmap == null) {
                loadable.didFailLoad(true);
                return null;
            }
            drawable = processor.process(null, new Bitmap[]{bitmap}, res);
            loadable.didFinishLoad(true);
        }
        if (drawable != null && loadable.isTintable()) {
            DrawableTintingUtil.tintDrawable(loadable, drawable);
        }
        return drawable;
    }

    /**
     * The decoded image of a loadable on the device, from the memory cache when it holds the
     * current version of the file.
     */
    private Bitmap getBitmap(ILoadable loadable) {
        ILoadable decodable = sizedForDecode(loadable);
        String key = cacheKey(decodable);
        LruCache<String, Bitmap> memory = cache;
        Bitmap bitmap = (memory != null && key != null) ? memory.get(key) : null;
        if (bitmap == null) {
            bitmap = provider.bitmapFromLoadable(decodable, true);
            if (bitmap != null && memory != null && key != null) {
                memory.put(key, bitmap);
            }
        } else if (DEBUG) {
            CCLogger.log(TAG, "getBitmap", "memory cache hit " + key);
        }
        return bitmap;
    }

    /**
     * The loadable as it is decoded. Handlers for particular views override this to give
     * unsized images a size.
     */
    protected ILoadable sizedForDecode(ILoadable loadable) {
        return loadable;
    }

    /**
     * Files are keyed with their modification time, so a replaced file is decoded again.
     */
    private static String cacheKey(ILoadable loadable) {
        String path = loadable.getAssetPath();
        if (path == null) {
            return null;
        }
        int width = 0;
        int height = 0;
        if (loadable instanceof SizedLoadable) {
            width = ((SizedLoadable) loadable).getWidth();
            height = ((SizedLoadable) loadable).getHeight();
        }
        long version = loadable.isBundled() ? 0 : new File(path).lastModified();
        return path + "|" + version + "|" + width + "x" + height;
    }

    /**
     * The fallback of the loadable, or the handler's default loadable.
     */
    protected ILoadable getFallback(ILoadable loadable) {
        if (loadable instanceof SizedLoadable && ((SizedLoadable) loadable).getFallback() != null) {
            return ((SizedLoadable) loadable).getFallback();
        }
        return defaultLoadable;
    }

    private Drawable fallbackDrawable(ILoadable loadable, IDrawableProcessor processor, Resources res) {
        ILoadable fallback = getFallback(loadable);
        if (fallback == null || res == null) {
            return null;
        }
        Drawable drawable;
        if (fallback instanceof ResLoadable) {
            drawable = resourceDrawable(fallback.getId(), res);
        } else {
            Bitmap bitmap = fallback.exists() ? getBitmap(fallback) : null;
            drawable = bitmap != null ? processor.process(null, new Bitmap[]{bitmap}, res) : null;
        }
        if (drawable != null && fallback.isTintable()) {
            DrawableTintingUtil.tintDrawable(fallback, drawable);
        }
        return drawable;
    }

    private static Drawable resourceDrawable(int resId, Resources res) {
        if (resId == 0) {
            return null;
        }
        try {
            return res.getDrawable(resId).mutate();
        } catch (Resources.NotFoundException e) {
            CCLogger.warn(TAG, "resourceDrawable", "no drawable for id=" + resId);
            return null;
        }
    }

    private Resources getResources(View view) {
        if (view != null) {
            return view.getResources();
        }
        Context context = getContext();
        return context != null ? context.getResources() : ApplicationDelegate.getContext().getResources();
    }

    /**
     * The fallback image of the loadable as a bitmap, at the loadable's size.
     */
    @Override
    public Bitmap getDefaultBitmap(Context context, ILoadable loadable) {
        ILoadable fallback = getFallback(loadable);
        if (fallback == null) {
            return null;
        }
        if (loadable instanceof SizedLoadable) {
            SizedLoadable sized = (SizedLoadable) loadable;
            fallback = new SizedLoadable(fallback, null, sized.getWidth(), sized.getHeight());
        }
        if (SizedLoadable.unwrap(fallback) instanceof ResLoadable) {
            return provider.bitmapFromLoadable(fallback, true);
        }
        return fallback.exists() ? getBitmap(fallback) : null;
    }

    /**
     * Drops this handler's own cache. A cache shared with the activity stays for its other
     * handlers. Later loads decode again without caching.
     */
    @Override
    public void close() throws IOException {
        if (ownsCache && cache != null) {
            cache.evictAll();
        }
        cache = null;
        contextRef.clear();
    }
}
