package com.pelnenix.bearing.client.util.resource.provider;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;

/**
 * A request handed from ImageRequestManager to the consumer thread.
 */
public class ImageMessage {
    public ILoadable loadable;
    public IDrawableProcessor processor;
    /** Whether the downloaded file is decoded into a bitmap for the UI. */
    public boolean inflateBitmap;
}
