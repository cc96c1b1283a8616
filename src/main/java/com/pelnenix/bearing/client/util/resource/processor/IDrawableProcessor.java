package com.pelnenix.bearing.client.util.resource.processor;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.pelnenix.bearing.client.util.resource.drawable.PendingLoadableState;

/**
 * Builds a drawable from loaded images. Slot i of the result comes from drawables[i] when that is
 * set, otherwise from bitmaps[i]; a slot with neither stays empty.
 */
public interface IDrawableProcessor {

    /**
     * A stand-in drawable showing the placeholder bitmaps while the image in state loads. The
     * result implements {@link com.pelnenix.bearing.client.util.resource.drawable.IAsyncDrawable}.
     */
    Drawable getAsyncDrawable(Bitmap[] placeholders, Resources res, PendingLoadableState state);

    /**
     * The final drawable. drawables may be null when every slot comes from a bitmap.
     */
    Drawable process(Drawable[] drawables, Bitmap[] bitmaps, Resources res);
}
