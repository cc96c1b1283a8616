package com.pelnenix.bearing.client.util.resource.processor;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.pelnenix.bearing.client.util.resource.drawable.IAsyncDrawable;
import com.pelnenix.bearing.client.util.resource.drawable.PendingLoadableState;

/**
 * Turns a single image (slot 0) into a drawable.
 */
public class SingleDrawableProcessor implements IDrawableProcessor {

    @Override
    public Drawable getAsyncDrawable(Bitmap[] placeholders, Resources res, PendingLoadableState state) {
        Bitmap placeholder = (placeholders != null && placeholders.length > 0) ? placeholders[0] : null;
        return new AsyncBitmapDrawable(res, placeholder, state);
    }

    @Override
    public Drawable process(Drawable[] drawables, Bitmap[] bitmaps, Resources res) {
        return drawableForSlot(0, drawables, bitmaps, res);
    }

    /**
     * Slot i as a drawable: drawables[i] when set, otherwise a BitmapDrawable of bitmaps[i], or
     * null when neither is there.
     */
    static Drawable drawableForSlot(int i, Drawable[] drawables, Bitmap[] bitmaps, Resources res) {
        if (drawables != null && i < drawables.length && drawables[i] != null) {
            return drawables[i];
        }
        if (bitmaps != null && i < bitmaps.length && bitmaps[i] != null) {
            return new BitmapDrawable(res, bitmaps[i]);
        }
        return null;
    }

    /**
     * Shows the placeholder bitmap (or nothing) while the image loads.
     */
    public static class AsyncBitmapDrawable extends BitmapDrawable implements IAsyncDrawable {
        private final PendingLoadableState state;

        public AsyncBitmapDrawable(Resources res, Bitmap placeholder, PendingLoadableState state) {
            super(res, placeholder);
            this.state = state;
        }

        @Override
        public PendingLoadableState getPendingLoadableState() {
            return state;
        }
    }
}
