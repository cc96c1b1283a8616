/*
 * Draws a filled circle of a set radius centred in the view, with an optional black outline.
 * Radius, stroke width and fill color resource come from XML attributes before the paints are
 * created. The fill color can later be replaced by an explicit color through setColor, which then
 * wins over the theme resource on every refreshThemeValues. The path is rebuilt on each size
 * change so the centre follows the view's dimensions.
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

/**
 * Description - Draw a circle with a given radius.
 *
 */
public class Circle extends View implements IThemeable
{
	private static final String TAG = Circle.class.getSimpleName();

	private Path path;
	private Paint fill;
    private Paint stroke;
    private float radius;
    private float strokeWidth;
    private int colorRef;
    /**
     * Integer.MIN_VALUE marks no override. Any other int, including negative ARGB colors, counts
     * as an explicit color.
     */
    private int colorOverride = Integer.MIN_VALUE;



    public Circle(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initializeColors(context, attrs);
		initializeDrawables();
    }
    @Override
	protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        canvas.drawPath(path, fill);

		if (strokeWidth > 0)
        {
            canvas.drawPath(path, stroke);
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
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The radius is truncated before doubling, so radius 5.6 with no padding gives 10, not 11.
        // The size proposed by the parent is ignored.
        int desiredWidth = (int) radius * 2 + getPaddingLeft() + getPaddingRight();
        int desiredHeight = (int) radius * 2 + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(desiredWidth, desiredHeight);
    }
    private void buildPath()
    {

        path = new Path();
	    // Circle centered in the view
        path.addCircle(getWidth() / 2f, getHeight() / 2f, radius, Path.Direction.CW);
    }
	private void initializeDrawables()
	{
        fill = new Paint();
        fill.setStyle(Paint.Style.FILL);
        fill.setAntiAlias(true);
	    if (colorRef > 0)
	        fill.setColor(getContext().getResources().getColor(colorRef));

        stroke = new Paint();
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setColor(Color.BLACK);
        stroke.setStrokeWidth(strokeWidth);
        stroke.setAntiAlias(true);
        initializeColors(null, null);
        buildPath();
	}
	@Override
	public void setThemedImage(Drawable image)
	{

    }
	@Override
	public Drawable getThemedImage()
	{
        return null;
    }
    /**
     * This will override the themed color, instead using the provided color.
     */
    public void setColor(int backgroundColor)
    {
        this.colorOverride = backgroundColor;
        // Applies the override to the fill paint immediately, through the same precedence rules a
        // theme refresh uses.
        refreshThemeValues();
    }
    /**
     * Stores the radius that onMeasure and buildPath read.
     */
    public void setRadius(int radius)
    {
        this.radius = radius;
    }
    public void setStrokeColor(int color)
    {
        stroke.setColor(color);
    }
	@Override
	public void refreshThemeValues()
	{
        // Precedence: the explicit override comes first, then the themed resource when its id is
        // positive. Otherwise the fill keeps its current color.
        if (colorOverride > Integer.MIN_VALUE)
		{
            fill.setColor(colorOverride);
		}
        else if (colorRef > 0)
		{
            fill.setColor(getResources().getColor(colorRef));
		}
    }
	public void initializeColors(Context context, AttributeSet attrs)
    {
        if (context != null && attrs != null)
        {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.Circle);
            // Index 2 is the stroke width (default 2), 0 the fill color resource (default -1,
            // meaning none) and 1 the radius (default 5).
            strokeWidth = typedArray.getDimension(2, 2);
            colorRef = typedArray.getResourceId(0, -1);
            radius = typedArray.getDimension(1, 5);
            typedArray.recycle();
        }
	}

}
