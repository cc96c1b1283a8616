/*
 * Auto-scrolling list view themed from style attributes: background and image key (indices 1 and
 * 5), text color (0), divider color (2) and divider width (3, default 1 px). refreshThemeValues
 * runs after inflation. It hands the background to StyleManager.refreshBackgroundForView, then
 * recolors the cache hint and the divider when those keys are present. setVisibility refuses to
 * hide an empty list.
 */
package com.pelnenix.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.controller.list.AutoScrollListView;
import com.pelnenix.util.CCLogger;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;

public class StyledListView extends AutoScrollListView implements IThemeable {

	protected SparseArray<Integer> styleValues;
	/**
	 * Pixel value from getDimension, rounded when applied as the divider height; for example, 1.5
	 * becomes 2.
	 */
	protected float _dividerWidth;
	
	@SuppressLint("Recycle")
	public StyledListView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		SparseArray<Integer> styleAttrsLookup = new SparseArray<Integer>();
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StyledListView);
		
		styleAttrsLookup.put(1, StyleConstants.BACKGROUND);
		styleAttrsLookup.put(0, StyleConstants.TEXT_COLOR);
		styleAttrsLookup.put(2, StyleConstants.DIVIDER_COLOR);
		styleAttrsLookup.put(5, StyleConstants.IMAGE_KEY);
		
		_dividerWidth = a.getDimension(3, 1);
		styleValues = StyleManager.initializeStyle(getContext(), a, this, styleAttrsLookup);
		
		// Theme values are refreshed in onFinishInflate()
	}
	
	@Override
    protected void onFinishInflate() {
    	super.onFinishInflate();
    	refreshThemeValues();
    }
	
	@Override
    public void setVisibility(int visibility) 
	{
        // A request to hide an empty list is dropped, so it keeps its current visibility; all
        // other requests pass through.
        if (visibility == View.GONE && this.getCount() == 0) 
        {
            //nop
        } 
        else 
        {
            super.setVisibility(visibility);
        }
    }
	
	@Override
	public void refreshThemeValues() 
	{
		if(!isInEditMode() && styleValues != null) 
		{
			StyleManager.refreshBackgroundForView(this, styleValues);
			
			if (!isInEditMode()) {
		    	// HINT_COLOR is not in this view's lookup, so this branch runs only if
		    	// StyleManager.initializeStyle stores that key by itself.
		    	if(styleValues.get(StyleConstants.HINT_COLOR) != null) 
		    	{
		    		try	
		    		{
		    			setCacheColorHint(getContext().getResources().getColor(styleValues.get(StyleConstants.HINT_COLOR)));
		    		}
		    		catch(Exception e)
		    		{
		    			// A bad color resource is logged and skipped so the divider styling below
		    			// still runs.
		    			CCLogger.error(this.toString() + ": Encountered exception while trying to set cache color hint.  Skipping this action. " + e.toString());
		    		}
		    	}
		    	
		    	if(styleValues.get(StyleConstants.DIVIDER_COLOR) != null) 
		    	{
		    		Drawable divider = getDivider();
		    		if(divider != null)
		    		{
		    			// LightingColorFilter multiplies RGB by black (zero) and then adds the
		    			// divider color, so every divider pixel becomes exactly that color; for
		    			// example, grey 0x808080 times 0 plus 0x3366CC gives 0x3366CC.
		    			divider.setColorFilter(new LightingColorFilter(getContext().getResources().getColor(android.R.color.black) ,getContext().getResources().getColor(styleValues.get(StyleConstants.DIVIDER_COLOR))));
		    			// setDivider resets the divider height to the drawable's own intrinsic
		    			// height, so the height must be set again afterwards.
		    			setDivider(divider);
			    		setDividerHeight(Math.round(_dividerWidth));
		    		}
		    	}
			}

		}
	}

	@Override
	public void setThemedImage(Drawable image)
	{
		setBackgroundDrawable(image);
	}

	@Override
	public Drawable getThemedImage()
	{
		return getBackground();
	}
	
}
