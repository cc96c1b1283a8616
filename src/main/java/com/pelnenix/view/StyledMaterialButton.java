/*
 * AppCompat button styled by tint rather than by a background image. Attribute 0 supplies the
 * background color and attribute 1 the text color. The background becomes a color state list whose
 * pressed state uses a darkened shade. The constructor skips all styling in the layout editor,
 * leaving styleValues null. The refresh runs both at construction and after inflation.
 */
package com.pelnenix.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.util.SparseArray;

import com.pelnenix.bearing.R;
import com.pelnenix.util.RGBColor;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;

public class StyledMaterialButton extends AppCompatButton implements IThemeable
{

    protected SparseArray<Integer> styleValues;

    public StyledMaterialButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        // In the layout editor no style map is built, so every later refresh does nothing.
        if (!isInEditMode())
        {
            SparseArray<Integer> styleAttrsLookup = new SparseArray<Integer>();

            styleAttrsLookup.put(0, StyleConstants.BACKGROUND);
            styleAttrsLookup.put(1, StyleConstants.TEXT_COLOR);

            styleValues = StyleManager.initializeStyle(getContext(), context.obtainStyledAttributes(attrs,
                    R.styleable.StyledMaterialButton), this, styleAttrsLookup);

            refreshThemeValues();
        }
    }
    
    @Override
    protected void onFinishInflate()
    {

        super.onFinishInflate();
        refreshThemeValues();
    }

    @Override
    public void refreshThemeValues()
    {

        if (!isInEditMode() && (styleValues != null))
        {
            if(styleValues.get(StyleConstants.BACKGROUND) != null)
            {
                // The map entry is a color resource id; it is resolved here to an ARGB value.
                int colorNormal = getResources().getColor(styleValues.get(StyleConstants.BACKGROUND));
                int colorDarker = RGBColor.darken(colorNormal);
                
                // ColorStateList uses the first row that matches, and the empty row matches
                // everything, so the pressed row must come first; a pressed-and-focused button
                // gets colorDarker.
                ColorStateList stateList = new ColorStateList(
                        new int[][] 
                                {
                                    new int[] { android.R.attr.state_pressed},
                                    new int[] { android.R.attr.state_focused},
                                    new int[] { }
                                }, 
                        
                        new int[] 
                                {
                                    colorDarker,
                                    colorNormal,
                                    colorNormal
                                }
                        );
                
                // Set the custom color state list
                setSupportBackgroundTintList(stateList);
                
            }
            
            if (styleValues.get(StyleConstants.TEXT_COLOR) != null)
                setTextColor(getResources().getColor(styleValues.get(StyleConstants.TEXT_COLOR)));

        }
    }

    /**
     * Left empty because the look comes from the tint list above, not from a drawable.
     */
    @Override
    public void setThemedImage(Drawable image)
    {

        //no image
    }

    @Override
    public Drawable getThemedImage()
    {
        //no image
        return null;
    }

}
