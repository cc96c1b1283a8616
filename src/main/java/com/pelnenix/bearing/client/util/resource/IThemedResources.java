package com.pelnenix.bearing.client.util.resource;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;

/**
 * Resources that serve the images of the selected event's theme in place of the packaged
 * drawables. A themed image that is not yet on the device is downloaded; until it arrives the
 * packaged drawable is shown.
 */
public interface IThemedResources {

    /**
     * The loadable of the themed image that replaces the drawable resource resId, or a loadable of
     * the resource itself when the theme has no image for it. Null gives null.
     */
    ILoadable getLoadable(Integer resId);

    /**
     * The drawable for a loadable. With a view, an image still to be downloaded is set on the view
     * once it arrives, and the returned drawable stands in for it until then.
     */
    Drawable getDrawable(ILoadable loadable, View view);

    /**
     * The themed drawable for the drawable resource resId, see {@link #getDrawable(ILoadable, View)}.
     */
    Drawable getDrawable(int resId, View view);

    /**
     * One drawable built by the processor from several loadables, each resolved from its local
     * copy or, while that is missing, from its packaged drawable. Null entries stay empty.
     */
    Drawable getDrawable(ILoadable[] loadables, View view, IDrawableProcessor processor);
}
