/*
 * Relative layout themed from style attributes: alpha (index 0), tiling flag (2), and background,
 * image key and tint color (1, 4, 3). Alpha is applied during construction; the rest go into
 * styleValues through StyleManager.initializeStyle. refreshThemeValues hands that map to
 * StyleManager.loadTheme after inflation. setThemedImage tiles a bitmap background, tints it when
 * the resources say the image key can be tinted, and installs it as the background.
 */
package com.pelnenix.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.RelativeLayout;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.util.resource.ResourceProxy;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;

public class StyledRelativeLayout extends RelativeLayout implements IThemeable
{
    /**
     * Only affects BitmapDrawable backgrounds, which then repeat on both axes.
     */
    protected boolean tiled;
    protected SparseArray<Integer> styleValues;

    public StyledRelativeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initStyleAttributes(attrs, context);
    }

    public StyledRelativeLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initStyleAttributes(attrs, context);
    }

    protected void initStyleAttributes(AttributeSet attrs, Context context)
    {
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.StyledRelativeLayout);

        if (attributes != null)
        {
            // Determine if this view is tiled
            tiled = attributes.getBoolean(2, false);

            SparseArray<Integer> styleAttrsLookup = new SparseArray<Integer>();
            styleAttrsLookup.put(1, StyleConstants.BACKGROUND);
            styleAttrsLookup.put(4, StyleConstants.IMAGE_KEY);
            styleAttrsLookup.put(3, StyleConstants.TINT_COLOR);

            // Applied at construction; an absent attribute gives 1.0, fully opaque.
            initAlpha(attributes);

            styleValues = StyleManager.initializeStyle(getContext(), attributes, this, styleAttrsLookup);
        }
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        refreshThemeValues();
    }

    private void initAlpha(TypedArray attributes)
    {
        float alpha = attributes.getFloat(0, 1.0f);
        setAlpha(alpha);
    }

    /**
     * Reads no attributes, so styleValues stays null and tiled stays false.
     */
    public StyledRelativeLayout(Context context)
    {
        super(context);
    }

    @Override
    public void refreshThemeValues()
    {
        if (!isInEditMode())
        {
            StyleManager.loadTheme(this, styleValues);
        }
    }

    @TargetApi(16)
    @Override
    public void setThemedImage(Drawable image)
    {
        // With no background the layout can skip its own drawing; a non-null image turns drawing
        // back on.
        setWillNotDraw(image == null);

        if (image instanceof BitmapDrawable)
        {
            BitmapDrawable btDraw = (BitmapDrawable)image;
            if (tiled)
            {
                btDraw.setTileModeX(Shader.TileMode.REPEAT);
                btDraw.setTileModeY(Shader.TileMode.REPEAT);
            }
        }

        tintDrawable(image);

        // setBackground() is only available from API 16; older versions use setBackgroundDrawable().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            setBackground(image);
        }
        else
        {
            setBackgroundDrawable(image);
        }
    }

    private void tintDrawable(Drawable image)
    {
        // The tint is applied only when there is an image and both an image key and a tint color
        // were configured.
        if (image != null && styleValues.get(StyleConstants.IMAGE_KEY) != null && styleValues.get(StyleConstants.TINT_COLOR) != null)
        {
            int colorResId = styleValues.get(StyleConstants.TINT_COLOR);
            Resources resources = getResources();
            if (resources != null && (resources instanceof ResourceProxy))
            {
            	// The ResourceProxy decides per image key whether tinting applies; ordinary
            	// resources never tint.
            	boolean tintable = ((ResourceProxy)resources).isTintableForImageKey(styleValues.get(StyleConstants.IMAGE_KEY));
            	if (tintable)
            	{
            		int color = resources.getColor(colorResId);
            		// Zero is fully transparent; multiplying by it would blank the image, so it is
            		// treated as no tint.
            		if (color != 0)
            		{
            			// MULTIPLY scales each channel by the tint: white pixels take the tint
            			// color and black pixels stay black.
            			image.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            		}
            	}
            }
        }
    }

    @Override
    public Drawable getThemedImage()
    {
        return getBackground();
    }
}
