package com.pelnenix.bearing.client.util.resource.loadable;

/**
 * Pixel sizes of themed images for a display density bucket.
 */
public class LoadableDisplayMetrics {
    /** Launch icon edge in dp on phones. */
    static final int ICON_DP_PHONE = 48;
    /** Launch icon edge in dp on tablets. */
    static final int ICON_DP_TABLET = 72;
    /** The density at which one dp is one pixel. */
    static final int BASELINE_DPI = 160;

    /**
     * The edge of a square launch icon in pixels, e.g. 48 dp at 320 dpi gives 96.
     *
     * @param tablet whether the device is a tablet
     * @param bucket the dpi of the density bucket (BucketUtil.DisplayBucket.value())
     */
    public static int iconDimension(boolean tablet, int bucket) {
        int dp = tablet ? ICON_DP_TABLET : ICON_DP_PHONE;
        return Math.round(dp * bucket / (float) BASELINE_DPI);
    }
}
