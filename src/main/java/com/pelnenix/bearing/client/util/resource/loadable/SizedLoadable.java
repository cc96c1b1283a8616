package com.pelnenix.bearing.client.util.resource.loadable;

/**
 * Wraps a loadable with the size its image is decoded to and a fallback shown while the image is
 * missing or loading. The wrapped loadable may be null, in which case only the fallback is shown.
 * A width or height of 0 leaves that side unconstrained.
 */
public class SizedLoadable extends BaseLoadable {
    private final ILoadable _loadable;
    private final ILoadable _fallback;
    private final int _width;
    private final int _height;

    public SizedLoadable(ILoadable loadable, ILoadable fallback, int width, int height) {
        _loadable = loadable;
        _fallback = fallback;
        _width = width;
        _height = height;
    }

    /**
     * The wrapped loadable, possibly null.
     */
    public ILoadable getLoadable() {
        return _loadable;
    }

    /**
     * The loadable shown in place of the image, possibly null.
     */
    public ILoadable getFallback() {
        return _fallback;
    }

    /**
     * The loadable inside any SizedLoadable wrappers, possibly null.
     */
    public static ILoadable unwrap(ILoadable loadable) {
        ILoadable inner = loadable;
        while (inner instanceof SizedLoadable) {
            inner = ((SizedLoadable) inner).getLoadable();
        }
        return inner;
    }

    public int getWidth() {
        return _width;
    }

    public int getHeight() {
        return _height;
    }

    @Override
    public int getId() {
        if (_loadable != null) {
            return _loadable.getId();
        }
        return _fallback != null ? _fallback.getId() : 0;
    }

    @Override
    public String getAssetPath() {
        return _loadable != null ? _loadable.getAssetPath() : null;
    }

    @Override
    public String getAssetUrl() {
        return _loadable != null ? _loadable.getAssetUrl() : null;
    }

    @Override
    public boolean exists() {
        return _loadable != null && _loadable.exists();
    }

    @Override
    public boolean isIcon() {
        return _loadable != null && _loadable.isIcon();
    }

    @Override
    public boolean isBundled() {
        return _loadable != null && _loadable.isBundled();
    }

    @Override
    public boolean isTintable() {
        return _loadable != null && _loadable.isTintable();
    }

    /**
     * The tint lives on the wrapped loadable, so both report the same colour.
     */
    @Override
    public int getThemedTintColor() {
        return _loadable != null ? _loadable.getThemedTintColor() : super.getThemedTintColor();
    }

    @Override
    public void setThemedTintColor(int color) {
        if (_loadable != null) {
            _loadable.setThemedTintColor(color);
        } else {
            super.setThemedTintColor(color);
        }
    }

    @Override
    public void invalidate() {
        if (_loadable != null) {
            _loadable.invalidate();
        }
    }

    @Override
    public void didStartLoad(boolean isCache) {
        if (_loadable != null) {
            _loadable.didStartLoad(isCache);
        }
    }

    @Override
    public void didFinishLoad(boolean isCache) {
        if (_loadable != null) {
            _loadable.didFinishLoad(isCache);
        }
    }

    @Override
    public void didFailLoad(boolean isCache) {
        if (_loadable != null) {
            _loadable.didFailLoad(isCache);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        SizedLoadable other = (SizedLoadable) o;
        return _width == other._width && _height == other._height
                && (_loadable == null ? other._loadable == null : _loadable.equals(other._loadable))
                && (_fallback == null ? other._fallback == null : _fallback.equals(other._fallback));
    }

    @Override
    public int hashCode() {
        return _loadable != null ? _loadable.hashCode() : (_fallback != null ? _fallback.hashCode() : 0);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{loadable=" + _loadable + ", fallback=" + _fallback + ", size=" + _width + "x" + _height + "}";
    }
}
