package com.pelnenix.bearing.client.util.resource.drawable;

import android.view.View;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;

import java.lang.ref.WeakReference;

/**
 * What an {@link IAsyncDrawable} waits for: the loadable, the view that shows it (held weakly),
 * and the processor that turns the loaded bitmap into the final drawable.
 */
public class PendingLoadableState {
    public ILoadable loadable;
    public WeakReference<View> viewRef;
    public IDrawableProcessor processor;

    @Override
    public String toString() {
        return "PendingLoadableState{loadable=" + loadable + "}";
    }
}
