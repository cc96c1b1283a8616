package com.pelnenix.bearing.client.util.resource.loadable;

import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.io.File;

/**
 * Common part of the loadables: the themed tint colour, deleting the local copy, and a hash code
 * that agrees with the path and URL based equals() of the subclasses.
 */
public abstract class BaseLoadable implements ILoadable {
    private static final String TAG = BaseLoadable.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_IMAGES;

    private int _themedTintColor = 0;

    @Override
    public int getThemedTintColor() {
        return _themedTintColor;
    }

    @Override
    public void setThemedTintColor(int color) {
        _themedTintColor = color;
    }

    /**
     * Bundled assets are part of the package and are never deleted.
     */
    @Override
    public void invalidate() {
        String path = getAssetPath();
        if (!isBundled() && path != null) {
            File file = new File(path);
            if (file.exists() && !file.delete()) {
                CCLogger.warn(TAG, "invalidate", "failed to delete " + path);
            } else if (DEBUG) {
                CCLogger.log(TAG, "invalidate", "removed " + path);
            }
        }
    }

    /**
     * Equal loadables share their path and URL, so the hash is built from those two.
     */
    @Override
    public int hashCode() {
        String path = getAssetPath();
        String url = getAssetUrl();
        return 31 * (path != null ? path.hashCode() : 0) + (url != null ? url.hashCode() : 0);
    }
}
