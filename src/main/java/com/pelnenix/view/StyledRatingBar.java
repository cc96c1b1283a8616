/*
 * Rating bar whose star drawable comes from StyleManager.loadThemedRatingBar. The drawable and the
 * step size both depend on whether the user has rated: step size is attribute 3 (default 1) once
 * rated, attribute 4 (default 0.5) otherwise. setThemedImage rebuilds the drawable with
 * tileifyHack so each star bitmap repeats along the bar instead of stretching. It also records the
 * first bitmap, which onMeasure then uses to size the view.
 */
package com.pelnenix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.widget.RatingBar;

import com.pelnenix.bearing.R;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;

public class StyledRatingBar extends RatingBar implements IThemeable
{
	protected SparseArray<Integer> styleValues;
	
	/**
	 * Chooses both the step size and the drawable set passed to StyleManager.
	 */
	protected boolean _hasRated = false;

	protected float _stepSize = 1;

	protected float _stepSizeAveraged = 0.5f;

    /**
     * Assigned only while still null, so a later theme with a different bitmap size is still
     * measured by the first bitmap.
     */
    private Bitmap _sampleTile = null;

	public StyledRatingBar(Context context, AttributeSet attrs, int defStyleAttr) 
	{
		super(context, attrs, defStyleAttr);

        SparseArray<Integer> styleAttrsLookup = new SparseArray<Integer>();

        styleAttrsLookup.put(1, StyleConstants.DRAWABLE_BACKGROUND);
		styleAttrsLookup.put(2, StyleConstants.DRAWABLE_PROGRESS);
		styleAttrsLookup.put(0, StyleConstants.DRAWABLE_AVERAGE_PROGRESS);

		styleValues = StyleManager.initializeStyle(getContext(),
                context.obtainStyledAttributes(attrs, R.styleable.StyledRatingBar), this, styleAttrsLookup);

        // Second typed array, used only for the two step sizes and recycled afterwards.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StyledRatingBar);

        _stepSize = a.getFloat(3, 1);

        _stepSizeAveraged = a.getFloat(4, 0.5f);

        a.recycle();

        // _hasRated is still false here, so the bar always starts with the averaged step size.
        setStepSize(_hasRated ? _stepSize : _stepSizeAveraged);
	}

	public void setHasRated(boolean hasRated)
	{
	    setHasRated(hasRated, true);
	}

	public void setHasRated(boolean hasRated, boolean refreshTheme)
	{
	    // Passing the current value changes nothing and triggers no refresh.
	    if(hasRated != _hasRated)
	    {
	        _hasRated = hasRated;

	        if(_hasRated)
	        {
	            setStepSize(_stepSize);
	        } else {
	            setStepSize(_stepSizeAveraged);
	        }
	        
	        // Passing false lets a caller change the state now and refresh the drawable later.
	        if (refreshTheme) {
	        	refreshThemeValues();
	        }
	    }
	}
	
	public boolean hasRated()
	{
		return _hasRated;
	}
	
	public StyledRatingBar (Context context) {
	    this(context, null);
	}
	
	public StyledRatingBar (Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	@Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        refreshThemeValues();
    }
    
	@Override
	public void refreshThemeValues() 
	{
		if(!isInEditMode())
		{
			Drawable themedImage = StyleManager.loadThemedRatingBar(this, styleValues, _hasRated); 
			
			// A null result keeps the current progress drawable.
			if(themedImage != null)
			{
			    setThemedImage(themedImage);
			}
		}
	}

	@Override
	public void setThemedImage(Drawable image)
	{
	    // The top level is not clipped; clipping is decided per layer inside tileifyHack.
	    Drawable tiledDrawable = tileifyHack(image, false);
        setProgressDrawable(tiledDrawable);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec,
            int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // With a 24-pixel-wide tile and 5 stars, the wanted width is 120, resolved against the
        // width spec; the height is always the tile height.
        if (_sampleTile != null) {
            // The width of the bitmap must be multiplied by the number 
            // of stars to get the width of the view.
            int width = _sampleTile.getWidth() * getNumStars();
            setMeasuredDimension(resolveSize(width, widthMeasureSpec), _sampleTile.getHeight());
        }
    }
	
	// Replaces bitmap layers with shapes using a repeating bitmap shader, so the stars are tiled
	// instead of stretched; progress layers are clipped horizontally.
    private Drawable tileifyHack(Drawable drawable, boolean clip) 
	{
	    Drawable result = null;
	    if (drawable instanceof LayerDrawable) 
		{
	        LayerDrawable layers = (LayerDrawable)drawable;
	        Drawable[] outDrawables = new Drawable[layers.getNumberOfLayers()];
	        for (int i=0; i<layers.getNumberOfLayers(); i++) 
			{
	            int id = layers.getId(i);
	            // Only the progress and secondary-progress layers are clipped, so the background
	            // layer shows the full row of empty stars while the filled stars are cut to the
	            // rating.
	            outDrawables[i] = tileifyHack(layers.getDrawable(i), (id == android.R.id.progress || id == android.R.id.secondaryProgress));
	        }
	        LayerDrawable layerDrawable = new LayerDrawable(outDrawables);
	        result = layerDrawable;
	        // The rebuilt LayerDrawable starts without ids; copying them lets the progress bar
	        // find its progress layers by id.
	        for (int i=0; i<layers.getNumberOfLayers(); i++) 
			{
	            layerDrawable.setId(i, layers.getId(i));
	        }
	    } 
		else if (drawable instanceof BitmapDrawable) 
		{
	        final Bitmap tileBitmap = ((BitmapDrawable) drawable).getBitmap();   
		    if (_sampleTile == null) {
		    	_sampleTile = tileBitmap;
		    }
		    ShapeDrawable shapeDrawable = new ShapeDrawable(new RectShape());
		    Drawable shape = shapeDrawable;
		    // Repeats horizontally so each star appears side by side, and clamps vertically
		    // because the bar is exactly one tile tall.
		    BitmapShader bitmapShader = new BitmapShader(tileBitmap, Shader.TileMode.REPEAT, Shader.TileMode.CLAMP);
		    shapeDrawable.getPaint().setShader(bitmapShader);
		    // The ClipDrawable reveals its shape from the left according to the level the progress
		    // bar sets.
		    result = clip ? new ClipDrawable(shape, Gravity.LEFT, ClipDrawable.HORIZONTAL) : shape;
	    }
	    else
	    {
	        // Drawables of other types are returned unchanged.
	        result = drawable;
	    }
	    return result;
	}

	@Override
	public Drawable getThemedImage() 
	{
		return getProgressDrawable();
	}
}
