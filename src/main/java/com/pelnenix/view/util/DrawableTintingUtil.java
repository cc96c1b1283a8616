package com.pelnenix.view.util;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;

/**
 * Colours the image of a tintable loadable with its themed tint colour.
 */
public class DrawableTintingUtil {

    /**
     * The drawable is mutated first, so drawables sharing its state (for example other copies of
     * the same resource) keep their colours. The image keeps its shape and transparency and takes
     * the tint colour. A tint colour of 0 means no tint.
     */
    public static void tintDrawable(ILoadable loadable, Drawable drawable) {
        if (loadable == null || drawable == null) {
            return;
        }
        int color = loadable.getThemedTintColor();
        if (color != 0) {
            drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
}
