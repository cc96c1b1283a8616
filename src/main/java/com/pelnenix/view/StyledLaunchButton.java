package com.pelnenix.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.util.resource.IThemedResources;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;

/**
 * A button of the launch grid: the launch item's icon above its name. The launch item is kept as
 * the tag, so a click listener can navigate to it. The icon is loaded by the bitmap handler, or
 * through the themed resources when there is none.
 */
public class StyledLaunchButton extends Button implements IThemeable {
    private LaunchItem launchItem;
    private ILoadableHandler handler;

    public StyledLaunchButton(Context context) {
        super(context);
    }

    public StyledLaunchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StyledLaunchButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setBitmapHandler(ILoadableHandler handler) {
        this.handler = handler;
        if (launchItem != null) {
            loadIcon();
        }
    }

    public void setLaunchItem(LaunchItem launchItem) {
        this.launchItem = launchItem;
        setTag(launchItem);
        if (launchItem != null) {
            String name = launchItem.getDisplayName() != null ? launchItem.getDisplayName() : launchItem.getName();
            setText(name);
            setContentDescription(name);
        } else {
            setText(null);
        }
        loadIcon();
    }

    /**
     * The loadable is built again each time, so it picks up the current icon tint.
     */
    private void loadIcon() {
        ILoadable loadable = launchItem != null ? launchItem.getLoadable(getResources()) : null;
        Drawable icon = null;
        if (loadable != null) {
            if (handler != null) {
                icon = handler.load(loadable, this);
            } else if (getResources() instanceof IThemedResources) {
                icon = ((IThemedResources) getResources()).getDrawable(loadable, this);
            }
        }
        setThemedImage(icon);
    }

    @Override
    public void refreshThemeValues() {
        if (!isInEditMode() && launchItem != null) {
            loadIcon();
        }
    }

    /**
     * The image is the icon above the text.
     */
    @Override
    public void setThemedImage(Drawable image) {
        setCompoundDrawablesWithIntrinsicBounds(null, image, null, null);
    }

    @Override
    public Drawable getThemedImage() {
        return getCompoundDrawables()[1];
    }
}
