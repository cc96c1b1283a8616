/*
 * Image view that can get its image in two ways. With no image key set, it uses the style
 * attribute at index 1 through StyleManager.loadTheme and applies the optional tint from index 2.
 * Once setImageKey has stored a non-null key, it asks the ResourceProxy resources for that key
 * instead. refreshThemeValues chooses the path and runs after inflation, so a key set later only
 * takes effect on the next explicit refresh.
 */
package com.pelnenix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.ImageView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.util.resource.ResourceProxy;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;

public class StyledImageView extends ImageView implements IThemeable
{
	
	/**
	 * Only applies to BitmapDrawable images, which then repeat on both axes instead of stretching.
	 */
	private boolean _tiled;
	private String _imageKey;
	/**
	 * Color resource id for the color filter; -1 means no tint.
	 */
	private int _tint;
	
	private SparseArray<Integer> _styleValues;
	
	public StyledImageView(Context context) 
	{
		super(context);
		// With no attributes, _styleValues stays null and no tint is applied.
		_tint = -1;
	}
	
	public StyledImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public StyledImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.StyledImageView);
		
		// Determine if this view is tiled
        _tiled = attributes.getBoolean(0, false);
        _tint = attributes.getResourceId(2, -1);
        
        SparseArray<Integer> styleAttrsLookup = new SparseArray<Integer>();
        styleAttrsLookup.put(1, StyleConstants.IMAGE_KEY);
        
        _styleValues = StyleManager.initializeStyle(getContext(), attributes, this, styleAttrsLookup);
        
        // Theme values are refreshed in onFinishInflate(), after an image key may have been set.
	}
	
	/**
	 * Does not refresh by itself; setting null returns the view to the style-attribute path on the
	 * next refresh.
	 */
	public void setImageKey(String imageKey)
	{
		_imageKey = imageKey;
	}
	
	public String getImageKey()
	{
		return _imageKey;
	}
	
	@Override
	public void refreshThemeValues()
	{
		if(!isInEditMode()) {
			if(useStyleAttributes()) {
				StyleManager.loadTheme(this, _styleValues);
				// The tint is only used on the style-attribute path, not for images loaded by key.
				if (_tint != -1)
					setColorFilter(getContext().getResources().getColor(_tint));
			} else {
				// An explicit image key is loaded through the resource proxy instead of the style attributes
				loadThemeWithFields();
			}
		}
	}
	
	@Override
	public void setThemedImage(Drawable image) 
	{
		// Non-bitmap drawables are set as they are, without tiling.
		if(image instanceof BitmapDrawable) {
			BitmapDrawable btDraw = (BitmapDrawable) image;
			if(_tiled)
			{
				btDraw.setTileModeX(Shader.TileMode.REPEAT);
				btDraw.setTileModeY(Shader.TileMode.REPEAT);
			}
		}	
		
		setImageDrawable(image);
	}

	@Override
	public Drawable getThemedImage() 
	{
		return getDrawable();
	}
	
    @Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		refreshThemeValues();
	}
	
	private boolean useStyleAttributes() 
	{
		return (_imageKey == null);	
	}
	
	private void loadThemeWithFields() {
		// If the resources are not a ResourceProxy, nothing is set and the current drawable
		// remains.
		if (getResources() instanceof ResourceProxy) {
			Drawable themedDrawable = ((ResourceProxy)getResources()).getDrawable(_imageKey, this);
			setImageDrawable(themedDrawable);
		}
	}
	
}
