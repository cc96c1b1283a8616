/*
 * The constructor maps each styleable attribute index to a StyleConstants key and passes the map,
 * with the attributes, to StyleManager.initializeStyle, keeping the values it returns.
 * refreshThemeValues hands those values to StyleManager.loadTheme, first when inflation finishes
 * and again whenever the theme is reapplied. The themed image is the layout's background.
 */
package com.pelnenix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.LinearLayout;

import com.pelnenix.bearing.R;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;

/**
 * LinearLayout whose background colour and image come from theme values. A highlightable layout
 * shows the highlight colour while selected, pressed or focused.
 */
public class StyledLinearLayout extends LinearLayout implements IThemeable {

    /**
     * Maps StyleConstants keys (BACKGROUND, TEXT_COLOR, TINT_COLOR, IMAGE_KEY) to colour or
     * drawable resource ids.
     */
    protected SparseArray<Integer> styleValues;
    private boolean highlightable;

    /**
     * Only the attribute constructor exists, so the layout is built from XML, and styleValues is
     * always set here.
     */
    public StyledLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StyledLinearLayout);
        // The flag defaults to false when the attribute is missing; only getHighlightable exposes
        // it.
        highlightable = a.getBoolean(R.styleable.StyledLinearLayout_highlightable, false);

        // The keys are styleable indices into the TypedArray and the values are StyleConstants
        // keys.
        SparseArray<Integer> styleAttrsLookup = new SparseArray<Integer>();
        styleAttrsLookup.put(R.styleable.StyledLinearLayout_background, StyleConstants.BACKGROUND);
        styleAttrsLookup.put(R.styleable.StyledLinearLayout_textColor, StyleConstants.TEXT_COLOR);
        styleAttrsLookup.put(R.styleable.StyledLinearLayout_tintColor, StyleConstants.TINT_COLOR);
        styleAttrsLookup.put(R.styleable.StyledLinearLayout_imageKey, StyleConstants.IMAGE_KEY);

        // initializeStyle recycles the array
        styleValues = StyleManager.initializeStyle(getContext(), a, this, styleAttrsLookup);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The theme is applied once, after inflation, on top of the values the constructor read.
        refreshThemeValues();
    }

    public boolean getHighlightable() {
        return highlightable;
    }

    @Override
    public void refreshThemeValues() {
        // Edit mode (the layout editor's preview) skips theme loading.
        if (!isInEditMode()) {
            StyleManager.loadTheme(this, styleValues);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void setThemedImage(Drawable image) {
        // setBackground exists from API 16; older versions fall back to the deprecated
        // setBackgroundDrawable, whose warning the annotation silences.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(image);
        } else {
            setBackgroundDrawable(image);
        }
    }

    @Override
    public Drawable getThemedImage() {
        return getBackground();
    }
}
