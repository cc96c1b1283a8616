package com.pelnenix.bearing.client.util.resource.drawable;

/**
 * A drawable that stands in for an image still being loaded. It remembers which loadable it
 * waits for, so the loaded image can replace it on the right view.
 */
public interface IAsyncDrawable {

    PendingLoadableState getPendingLoadableState();
}
