/*
 * Measures itself as a square whose side is the width offered by the parent, whatever height was
 * proposed. For example, a width spec of 300 yields 300 by 300.
 */
package com.pelnenix.view;

import android.content.Context;
import android.util.AttributeSet;

public class FlatRectangularLoadableImageView extends LoadableImageView
{
	public FlatRectangularLoadableImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public FlatRectangularLoadableImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);		
	}

	public FlatRectangularLoadableImageView(Context context)
	{
		super(context);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The height spec is rebuilt from the width size. Only its size is used afterwards, so the
		// AT_MOST mode does not change the result.
		int heightMode = MeasureSpec.AT_MOST;
		int heightSize = MeasureSpec.getSize(widthMeasureSpec);

		heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, heightMode);

		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
	}

}
