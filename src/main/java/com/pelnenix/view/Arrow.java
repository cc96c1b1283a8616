/*
 * Draws a filled triangular arrow pointing left, right or up, with an optional black outline. The
 * constructor first reads direction, stroke width, fill color resource and length from XML
 * attributes, and only then builds the paints, because the stroke paint takes its width from the
 * value just read. The triangle path is first built when the view has no size yet, and is rebuilt
 * in onSizeChanged once real dimensions are known. onDraw only paints the stored path.
 */
package com.pelnenix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.pelnenix.bearing.R;
import com.pelnenix.util.CCLogger;

import org.apache.commons.lang3.StringUtils;

public class Arrow extends View implements IThemeable
{
	/**
	 * Outline width in pixels. It also insets the triangle horizontally on each side, and a value
	 * of zero or less skips drawing the outline.
	 */
	private float              _strokeWidth;
	private float               _length;
	private Path                _path;
	private Paint               _fill;
	private Paint               _stroke;
	private Direction           _direction       = Direction.LEFT;
	private int                 _backgroundColor;
	public enum Direction
	{
		LEFT,
		RIGHT,
		UP
	}
	public Arrow(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initializeColors(context, attrs);
		initialize();
	}
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		canvas.drawPath(_path, _fill);
		
		if (this._strokeWidth > 0)
		{
			canvas.drawPath(_path, _stroke);
		}
	}
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		buildPath();
		
	}	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Overrides whatever the parent proposed, so the view is always a square of _length plus
		// padding; e.g. length 5 with 2px padding on every side gives 9 by 9.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);	   
		setMeasuredDimension((int) _length + getPaddingLeft() + getPaddingRight(), (int) _length + getPaddingBottom() + getPaddingTop());
	}	
	private void buildPath()
	{
		// Horizontal edges are inset by the stroke width, e.g. width 20, no padding and stroke 2
		// give left 2 and right 18. Top and bottom are only padded.
		int left = (int) Math.floor(getPaddingLeft() + this._strokeWidth);
		int top = getPaddingTop();
		int right = (int) Math.floor(getWidth() - getPaddingRight() - this._strokeWidth);
		int bottom = getHeight() - getPaddingBottom();
		
		_path = new Path();
		switch (this._direction)
		{
		case LEFT:
				// The tip sits at the left edge, vertically centred, and the base is the
				// full-height right edge.
				_path.moveTo(left, getHeight() / 2f);
				_path.lineTo(right, top);
				_path.lineTo(right, bottom);
				_path.lineTo(left, getHeight() / 2f);
			break;
		case RIGHT:
				_path.moveTo(right, getHeight() / 2f);
				_path.lineTo(left, top);
				_path.lineTo(left, bottom);
				_path.lineTo(right, getHeight() / 2f);
			break;
		case UP:
				_path.moveTo(getWidth() / 2f, top);
				_path.lineTo(right, bottom);
				_path.lineTo(left, bottom);
				_path.lineTo(getWidth() / 2f, top);
			break;
		default:
			CCLogger.warn("Arrow: arrow direction in invalid state.  path could not be drawn.");
			break;
		}
	}
	private void initialize()
	{
		this._fill = new Paint();
		this._fill.setStyle(Paint.Style.FILL);
		
		// Resource id 0, or the -1 default from initializeColors, leaves the paint's default
		// color. Edit-mode previews skip the resource lookup.
		if (!this.isInEditMode() && this._backgroundColor > 0)
			this._fill.setColor(this.getContext().getResources().getColor(this._backgroundColor));
		
		
		this._fill.setAntiAlias(true);
		this._stroke = new Paint();
		this._stroke.setStyle(Paint.Style.STROKE);	
		this._stroke.setColor(Color.BLACK);
		this._stroke.setStrokeWidth(this._strokeWidth);
		this._stroke.setAntiAlias(true);
		
		buildPath();
	}
	@Override
	public void setThemedImage(Drawable image )
	{
	}
	@Override
	public Drawable getThemedImage()
	{
		return null;
	}
	@Override
	public void refreshThemeValues()
	{
		// Only a positive resource id is resolved again, so a theme change picks up the color that
		// resource now holds.
		if (this._backgroundColor > 0)
		{
			int newColor = this.getContext().getResources().getColor(this._backgroundColor);
			
			if(this._fill.getColor() != newColor)
				this._fill.setColor(newColor);
		}		
	}
	public void initializeColors(Context context, AttributeSet attrs)
	{
		if(context != null && attrs != null)
		{
			TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.Arrow);
			
			// Index 3 holds the direction text, matched case-insensitively. Any other value,
			// including null, keeps the LEFT default.
			String direction = typedArray.getString(3);
			
			if(StringUtils.equalsIgnoreCase(direction, "left"))
				_direction = Direction.LEFT;
			
			if(StringUtils.equalsIgnoreCase(direction, "right"))
				_direction = Direction.RIGHT;
			
			if(StringUtils.equalsIgnoreCase(direction, "up"))
				_direction = Direction.UP;
					
			
			this._strokeWidth = typedArray.getDimension(2, 2);
			this._backgroundColor  = typedArray.getResourceId(0, -1);
			this._length  = typedArray.getDimension(1, 5);
			typedArray.recycle();
		}
	}

}
