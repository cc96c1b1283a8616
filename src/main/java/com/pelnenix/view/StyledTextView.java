/*
 * The XML constructors turn the view's styleable attributes into a map of StyleConstants keys to
 * colour ids through StyleManager.initializeStyle. refreshThemeValues applies that map:
 * StyleManager sets the background, and each text, link or hint colour id stored in the map is
 * resolved with getResources().getColor. It runs once after inflation and again whenever the theme
 * is reapplied.
 */
package com.pelnenix.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;

/**
 * TextView whose text, link, hint and background colours come from theme values.
 */
public class StyledTextView extends TextView implements IThemeable {

    /**
     * Maps StyleConstants keys to colour resource ids; empty for views made in code.
     */
    protected SparseArray<Integer> styleValues = new SparseArray<Integer>();

    /**
     * Views built in code keep the empty map, so refreshThemeValues finds no colour ids to apply.
     */
    public StyledTextView(Context context) {
        super(context);
    }

    public StyledTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initStyle(context, attrs);
    }

    public StyledTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initStyle(context, attrs);
    }

    /**
     * Each styleable index is mapped to the key its colour is stored under: background, text, link
     * and hint.
     */
    private void initStyle(Context context, AttributeSet attrs) {
        SparseArray<Integer> styleAttrsLookup = new SparseArray<Integer>();
        styleAttrsLookup.put(R.styleable.StyledTextView_background, StyleConstants.BACKGROUND);
        styleAttrsLookup.put(R.styleable.StyledTextView_textColor, StyleConstants.TEXT_COLOR);
        styleAttrsLookup.put(R.styleable.StyledTextView_linkColor, StyleConstants.LINK_COLOR);
        styleAttrsLookup.put(R.styleable.StyledTextView_hintColor, StyleConstants.HINT_COLOR);

        // The returned map replaces the empty one set at declaration.
        styleValues = StyleManager.initializeStyle(getContext(), context.obtainStyledAttributes(attrs, R.styleable.StyledTextView), this, styleAttrsLookup);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Colours are applied only after inflation, so an inflated view shows the themed colours
        // from the start.
        refreshThemeValues();
    }

    @Override
    public void refreshThemeValues() {
        // The null check covers initializeStyle returning no map; edit mode skips theming
        // altogether.
        if (!isInEditMode() && styleValues != null) {
            StyleManager.refreshBackgroundForView(this, styleValues);

            Integer textColor = styleValues.get(StyleConstants.TEXT_COLOR);
            // Each colour is set only when its key is present; e.g. a map holding only TEXT_COLOR
            // leaves the link and hint colours at their defaults.
            if (textColor != null) {
                // The deprecated getColor(int) resolves the id to a single ARGB value, so the text
                // colour becomes one colour for every state.
                setTextColor(getResources().getColor(textColor));
            }
            Integer linkColor = styleValues.get(StyleConstants.LINK_COLOR);
            if (linkColor != null) {
                setLinkTextColor(getResources().getColor(linkColor));
            }
            Integer hintColor = styleValues.get(StyleConstants.HINT_COLOR);
            if (hintColor != null) {
                setHintTextColor(getResources().getColor(hintColor));
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void setThemedImage(Drawable image) {
        // This is the same API 16 split as StyledLinearLayout: setBackground there, the deprecated
        // setBackgroundDrawable below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(image);
        } else {
            setBackgroundDrawable(image);
        }
    }

    @Override
    public Drawable getThemedImage() {
        // This returns the background, the same drawable setThemedImage sets.
        return getBackground();
    }
}
