package com.pelnenix.bearing.client.util.cache;

/**
 * Implemented by activities that share one bitmap cache among their image handlers.
 */
public interface SharedBitmapsCacheInterface {

    /**
     * The retained fragment holding the cache, or null when there is none (e.g. while finishing).
     */
    BitmapsCacheRetainFragment getSharedBitmapsCache();
}
