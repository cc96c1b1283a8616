package com.pelnenix.bearing.client.util.resource.handler;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.resource.BucketUtil;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.LoadableDisplayMetrics;
import com.pelnenix.bearing.client.util.resource.loadable.SizedLoadable;

/**
 * A bitmap handler for list rows. Icons without a size of their own are decoded at icon size, so
 * long lists do not keep full-size images in memory.
 */
public class ListBitmapHandler extends BitmapHandler {

    ListBitmapHandler(Context context, LruCache<String, Bitmap> sharedCache) {
        super(context, sharedCache);
    }

    @Override
    protected ILoadable sizedForDecode(ILoadable loadable) {
        if (loadable.isIcon() && !(loadable instanceof SizedLoadable)) {
            int bucket = BucketUtil.getDeviceBucket().value();
            int size = LoadableDisplayMetrics.iconDimension(ApplicationDelegate.isTablet(), bucket);
            return new SizedLoadable(loadable, null, size, size);
        }
        return loadable;
    }
}
