package com.pelnenix.bearing.client.util.resource;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import com.pelnenix.view.IThemeable;

/**
 * Reads and sets the drawable that stands for a view's image: the themed image of an IThemeable,
 * the drawable of an ImageView, or else the background.
 */
public class ThemeableHelper {

    public static Drawable getPendingDrawable(View view) {
        Drawable drawable = null;
        if (view instanceof IThemeable) {
            drawable = ((IThemeable) view).getThemedImage();
        } else if (view instanceof ImageView) {
            drawable = ((ImageView) view).getDrawable();
        } else if (view != null) {
            drawable = view.getBackground();
        }
        return drawable;
    }

    @SuppressWarnings("deprecation")
    public static void setPendingDrawable(View view, Drawable drawable) {
        if (view instanceof IThemeable) {
            ((IThemeable) view).setThemedImage(drawable);
        } else if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(drawable);
        } else if (view != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                view.setBackground(drawable);
            } else {
                view.setBackgroundDrawable(drawable);
            }
        }
    }
}
