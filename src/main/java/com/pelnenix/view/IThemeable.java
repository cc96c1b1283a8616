package com.pelnenix.view;

import android.graphics.drawable.Drawable;

/**
 * A view whose colours and image come from the theme. refreshThemeValues() applies the current
 * theme again; the themed image is the drawable that shows the view's themed picture (its image,
 * background or progress drawable, depending on the view).
 */
public interface IThemeable {

    void refreshThemeValues();

    void setThemedImage(Drawable image);

    Drawable getThemedImage();
}
