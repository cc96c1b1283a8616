package com.pelnenix.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;

/**
 * An image view that shows the image of a loadable, loaded by its bitmap handler. An image that is
 * downloaded first shows the handler's stand-in until it arrives.
 */
public class LoadableImageView extends ImageView implements IThemeable {
    private ILoadable loadable;
    private ILoadableHandler handler;

    public LoadableImageView(Context context) {
        super(context);
    }

    public LoadableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * A loadable set before the handler is loaded once the handler arrives.
     */
    public void setBitmapHandler(ILoadableHandler handler) {
        boolean first = this.handler == null;
        this.handler = handler;
        if (first && handler != null && loadable != null) {
            loadImage();
        }
    }

    public ILoadable getLoadable() {
        return loadable;
    }

    /**
     * Shows the loadable's image; null clears the view.
     */
    public void setLoadable(ILoadable loadable) {
        this.loadable = loadable;
        loadImage();
    }

    private void loadImage() {
        if (loadable == null) {
            setThemedImage(null);
        } else if (handler != null) {
            setThemedImage(handler.load(loadable, this));
        }
    }

    @Override
    public void refreshThemeValues() {
        refreshThemeValues(false);
    }

    /**
     * @param reload whether the image is loaded again, for example after its tint changed
     */
    protected void refreshThemeValues(boolean reload) {
        if (reload) {
            loadImage();
        }
    }

    @Override
    public void setThemedImage(Drawable image) {
        setImageDrawable(image);
    }

    @Override
    public Drawable getThemedImage() {
        return getDrawable();
    }
}
