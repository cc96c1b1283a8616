/*
 * Android button whose background drawable and text color come from style attributes. Each
 * attribute-set constructor maps attribute indices 0–2 to the selected-state, unselected-state and
 * text-color keys, then hands the typed array to StyleManager.initializeStyle and keeps the
 * returned map in styleValues. refreshThemeValues reads that map to load the state drawables and
 * the text color. It runs at the end of the three-argument constructor and again once inflation
 * finishes.
 */
package com.pelnenix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.Button;

import com.pelnenix.bearing.R;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;

public class StyledButton extends Button implements IThemeable
{
	/**
	 * Keyed by StyleConstants keys; the TEXT_COLOR entry is passed to Resources.getColor, so it
	 * holds a color resource id.
	 */
	protected SparseArray<Integer> styleValues;

	
	public StyledButton(Context context) {
		super(context);
		// An empty map means refreshThemeValues finds no TEXT_COLOR entry and leaves the text
		// color alone.
		styleValues = new SparseArray<Integer>();
	}
	
	public StyledButton(Context context, AttributeSet attrs){
		this(context, attrs, 0);
		SparseArray<Integer> stylelookup = new SparseArray<Integer>();
		stylelookup.put(1, StyleConstants.STATE_UNSELECTED);
		stylelookup.put(0, StyleConstants.STATE_SELECTED);
		stylelookup.put(2, StyleConstants.TEXT_COLOR);
		
		styleValues = StyleManager.initializeStyle(getContext() ,
				context.obtainStyledAttributes(attrs, R.styleable.StyledButton),this, stylelookup);

	}
	
	@Override
    protected void onFinishInflate() {
    	super.onFinishInflate();
    	refreshThemeValues();
    }
	
	
	public StyledButton(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		
		SparseArray<Integer> styleAttrsLookup = new SparseArray<Integer>();
		styleAttrsLookup.put(1, StyleConstants.STATE_UNSELECTED);
		styleAttrsLookup.put(0, StyleConstants.STATE_SELECTED);
		styleAttrsLookup.put(2, StyleConstants.TEXT_COLOR);
		
		TypedArray attrsArray = context.obtainStyledAttributes(attrs, R.styleable.StyledButton);
		styleValues = StyleManager.initializeStyle(getContext(), attrsArray, this, styleAttrsLookup);
		
		refreshThemeValues();
	}

	@Override
	public void refreshThemeValues() {
		
		// Skipped in the layout editor preview, where the themed resources are not loaded.
		if(!isInEditMode())
		{
			setThemedImage(StyleManager.loadThemedStates(this, styleValues));
			
			// The text color is only overridden when a TEXT_COLOR entry exists; otherwise the
			// inherited color stays.
			if(styleValues != null && styleValues.get(StyleConstants.TEXT_COLOR) != null)
			{
				setTextColor(getContext().getResources()
						.getColor(styleValues.get(StyleConstants.TEXT_COLOR)));
			}
		}
	}
	
	@Override
	public void setThemedImage(Drawable image)
	{
        // Changing the background resets the padding, so keep the current values
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();
	    // Only API 17 and later take setBackground; API 16 and below fall back to
	    // setBackgroundDrawable.
	    if (Build.VERSION.SDK_INT > 16)
			setBackground(image);
	    else
	    	setBackgroundDrawable(image);
		setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
	}
	
	@Override
	public Drawable getThemedImage(){
		return getBackground();
	}

}
