package com.pelnenix.bearing.client.util.resource.loadable;

/**
 * An image that can be loaded: a local path (a file under the asset directory, or a bundled asset)
 * and the remote URL it is downloaded from. The load callbacks tell the loadable how a load went;
 * isCache is true when the image came from the local copy rather than a download.
 */
public interface ILoadable {

    /**
     * A resource id tied to the image, such as the drawable it falls back to, or 0.
     */
    int getId();

    /**
     * The local path of the image, or null if it has none.
     */
    String getAssetPath();

    /**
     * The URL the image is downloaded from, or null if it has none.
     */
    String getAssetUrl();

    /**
     * Whether the image can be loaded without a download.
     */
    boolean exists();

    boolean isIcon();

    /**
     * Whether the path names an asset shipped inside the application package.
     */
    boolean isBundled();

    boolean isTintable();

    /**
     * The colour the image is tinted with when it is tintable; 0 means no tint.
     */
    int getThemedTintColor();

    void setThemedTintColor(int color);

    /**
     * Deletes the local copy, so the next load downloads the image again.
     */
    void invalidate();

    void didStartLoad(boolean isCache);

    void didFinishLoad(boolean isCache);

    void didFailLoad(boolean isCache);
}
