package com.pelnenix.bearing.client.util.resource;

import com.pelnenix.bearing.client.ApplicationDelegate;

import java.util.Locale;

/**
 * Display density buckets for themed images. Asset URLs and paths may hold the placeholder
 * {@link #BUCKET_FLAG}, which is replaced by the device's bucket name, e.g.
 * "https://host/icons/{bucket}/maps.png" becomes "https://host/icons/xhdpi/maps.png" on a 320 dpi
 * screen. Local copies are kept under a folder named after the bucket.
 */
public class BucketUtil {

    /** The placeholder for the density bucket name in asset URLs and paths. */
    public static final String BUCKET_FLAG = "{bucket}";

    public enum DisplayBucket {
        LDPI(120), MDPI(160), HDPI(240), XHDPI(320), XXHDPI(480), XXXHDPI(640);

        private final int dpi;

        DisplayBucket(int dpi) {
            this.dpi = dpi;
        }

        /**
         * The dpi of the bucket.
         */
        public int value() {
            return dpi;
        }

        /**
         * The smallest bucket at or above the given density, so images are scaled down rather than
         * up; densities above the largest bucket get the largest. For example, 213 gives HDPI and
         * 400 gives XXHDPI.
         */
        public static DisplayBucket valueOf(int densityDpi) {
            for (DisplayBucket bucket : values()) {
                if (densityDpi <= bucket.dpi) {
                    return bucket;
                }
            }
            return XXXHDPI;
        }
    }

    /**
     * The bucket of the device's screen.
     */
    public static DisplayBucket getDeviceBucket() {
        return DisplayBucket.valueOf(ApplicationDelegate.getContext().getResources().getDisplayMetrics().densityDpi);
    }

    /**
     * The lower-case name of the device's bucket, e.g. "xhdpi".
     */
    static String getDeviceBucketName() {
        return getDeviceBucket().toString().toLowerCase(Locale.ENGLISH);
    }

    /**
     * Replaces every bucket placeholder with the device's bucket name. Null gives null, and text
     * without the placeholder comes back unchanged.
     */
    public static String parseBucketFlag(String urlOrPath) {
        if (urlOrPath == null || !urlOrPath.contains(BUCKET_FLAG)) {
            return urlOrPath;
        }
        return urlOrPath.replace(BUCKET_FLAG, getDeviceBucketName());
    }

    /**
     * Puts a relative path under the folder of the device's bucket, unless it is already there.
     * For example, "thumbnails/a.png" becomes "xhdpi/thumbnails/a.png" on a 320 dpi screen. Null
     * and empty paths come back unchanged.
     */
    public static String addBucketPrefixIfNeeded(String relativePath) {
        if (relativePath == null || relativePath.length() == 0) {
            return relativePath;
        }
        String path = parseBucketFlag(relativePath);
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        String prefix = getDeviceBucketName() + "/";
        return path.startsWith(prefix) ? path : prefix + path;
    }
}
