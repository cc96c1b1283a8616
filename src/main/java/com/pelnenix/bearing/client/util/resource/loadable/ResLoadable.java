package com.pelnenix.bearing.client.util.resource.loadable;

/**
 * A drawable resource of the application. It has no file and no URL and always exists.
 */
public class ResLoadable extends BaseLoadable {
    private final int _resId;

    public ResLoadable(int resId) {
        _resId = resId;
    }

    @Override
    public int getId() {
        return _resId;
    }

    @Override
    public String getAssetPath() {
        return null;
    }

    @Override
    public String getAssetUrl() {
        return null;
    }

    @Override
    public boolean exists() {
        return _resId != 0;
    }

    @Override
    public boolean isIcon() {
        return false;
    }

    @Override
    public boolean isBundled() {
        return true;
    }

    /**
     * A resource drawable is tinted once a tint colour has been set on it.
     */
    @Override
    public boolean isTintable() {
        return getThemedTintColor() != 0;
    }

    @Override
    public void invalidate() {
        // a packaged resource has no local copy to remove
    }

    @Override
    public void didStartLoad(boolean isCache) {
    }

    @Override
    public void didFinishLoad(boolean isCache) {
    }

    @Override
    public void didFailLoad(boolean isCache) {
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResLoadable && ((ResLoadable) o)._resId == _resId
                && ((ResLoadable) o).getThemedTintColor() == getThemedTintColor();
    }

    @Override
    public int hashCode() {
        return _resId;
    }

    @Override
    public String toString() {
        return "ResLoadable{id=" + _resId + "}";
    }
}
