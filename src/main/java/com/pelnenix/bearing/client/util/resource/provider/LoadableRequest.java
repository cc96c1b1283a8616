package com.pelnenix.bearing.client.util.resource.provider;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;

/**
 * A queued download: the loadable, the processor for the result, and whether the downloaded file
 * is to be decoded into a bitmap or only stored.
 */
public class LoadableRequest {
    private final ILoadable loadable;
    private final IDrawableProcessor processor;
    private boolean inflateBitmap = true;

    public LoadableRequest(ILoadable loadable, IDrawableProcessor processor) {
        this.loadable = loadable;
        this.processor = processor;
    }

    public ILoadable getLoadable() {
        return loadable;
    }

    public IDrawableProcessor getProcessor() {
        return processor;
    }

    public boolean isInflateBitmap() {
        return inflateBitmap;
    }

    public void setInflateBitmap(boolean inflateBitmap) {
        this.inflateBitmap = inflateBitmap;
    }

    @Override
    public String toString() {
        return "LoadableRequest{loadable=" + loadable + ", inflateBitmap=" + inflateBitmap + "}";
    }
}
