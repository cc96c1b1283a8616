/*
 * A support-library Toolbar that, when inflated from XML with attributes, reads foreground and
 * background entries from its CCToolbar styleable into two fields, and recolors itself on request
 * by handing the given colors and activity to MenuStyleHelper.colorizeToolbar.
 */
package com.pelnenix.view.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;

import com.pelnenix.bearing.R;

public class CCToolbar extends Toolbar {
    private int foregroundColor;
    private int backgroundColor;

    public CCToolbar(Context context) {
        super(context);
    }

    /**
     * Only this constructor calls init, so toolbars built in code or with a style attribute keep
     * both color fields at zero.
     */
    public CCToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public CCToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void init(AttributeSet attrs){
        if (!isInEditMode()) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CCToolbar);
            // Styleable indexes: 1 = foreground, 0 = background
            foregroundColor = a.getResourceId(1, getResources().getColor(com.pelnenix.appDgLV2WgRoq.R.color.nav_bar_text));
            backgroundColor = a.getResourceId(0, getResources().getColor(com.pelnenix.appDgLV2WgRoq.R.color.nav_bar_background));
            // Recycling hands the TypedArray back for reuse, so it must not be read after this
            // line.
            a.recycle();
        }
    }

    public void updateTheme(Activity activity, int fgColor, int bgColor) {
        MenuStyleHelper.colorizeToolbar(this, fgColor, bgColor, activity);
    }
}
