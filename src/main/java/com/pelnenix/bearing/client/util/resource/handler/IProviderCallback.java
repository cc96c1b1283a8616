package com.pelnenix.bearing.client.util.resource.handler;

import android.content.Context;
import android.graphics.Bitmap;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;

/**
 * Supplies the image shown while a loadable downloads.
 */
public interface IProviderCallback {

    /**
     * The placeholder bitmap for the loadable, or null for none.
     */
    Bitmap getDefaultBitmap(Context context, ILoadable loadable);
}
