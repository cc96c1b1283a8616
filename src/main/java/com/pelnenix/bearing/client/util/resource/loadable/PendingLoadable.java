package com.pelnenix.bearing.client.util.resource.loadable;

/**
 * A loadable shown through a placeholder until its image has loaded, at the image's own size.
 */
public class PendingLoadable extends SizedLoadable {

    public PendingLoadable(ILoadable loadable, ILoadable placeholder) {
        super(loadable, placeholder, 0, 0);
    }
}
