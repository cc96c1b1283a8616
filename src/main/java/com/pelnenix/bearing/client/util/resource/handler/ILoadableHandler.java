package com.pelnenix.bearing.client.util.resource.handler;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;

/**
 * Loads the images of loadables for views.
 */
public interface ILoadableHandler {

    /**
     * See {@link #load(ILoadable, View, IDrawableProcessor)} with the single image processor.
     */
    Drawable load(ILoadable loadable, View view);

    /**
     * Returns the drawable to show for the loadable now. An image on the device is returned
     * directly. An image still to be downloaded is requested; with a view, a stand-in showing the
     * fallback is returned and the view gets the image when it arrives. Without an image the
     * fallback is returned, or null.
     *
     * @param processor builds the drawable from the image; null means a single image
     */
    Drawable load(ILoadable loadable, View view, IDrawableProcessor processor);
}
