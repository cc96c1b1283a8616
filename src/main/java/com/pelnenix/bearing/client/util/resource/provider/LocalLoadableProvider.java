package com.pelnenix.bearing.client.util.resource.provider;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.file.FilesystemUtil;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.SizedLoadable;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.io.File;

/**
 * Decodes the images of loadables that are on the device: files under the asset directory, assets
 * bundled in the package, and drawable resources.
 */
public class LocalLoadableProvider {
    private static final String TAG = LocalLoadableProvider.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_PROVIDER;

    /**
     * Decodes the loadable's image, or returns null when it is not on the device or cannot be
     * decoded. With constrained set, the image is sampled down and scaled to fit the size of a
     * SizedLoadable, or the screen when no size is given; otherwise it is decoded at full size.
     */
    public Bitmap bitmapFromLoadable(ILoadable loadable, boolean constrained) {
        if (loadable == null) {
            return null;
        }

        int maxWidth = 0;
        int maxHeight = 0;
        if (constrained) {
            if (loadable instanceof SizedLoadable) {
                maxWidth = ((SizedLoadable) loadable).getWidth();
                maxHeight = ((SizedLoadable) loadable).getHeight();
            }
            if (maxWidth <= 0 && maxHeight <= 0) {
                DisplayMetrics metrics = ApplicationDelegate.getContext().getResources().getDisplayMetrics();
                maxWidth = metrics.widthPixels;
                maxHeight = metrics.heightPixels;
            }
        }

        ILoadable source = SizedLoadable.unwrap(loadable);
        if (source == null) {
            return null;
        }
        if (source instanceof ResLoadable) {
            return bitmapFromResource(source.getId(), maxWidth, maxHeight);
        }

        String path = source.getAssetPath();
        if (path == null) {
            return null;
        }

        Bitmap bitmap;
        if (source.isBundled()) {
            byte[] data = FilesystemUtil.readDataFromBundle(path);
            bitmap = data != null ? decodeBytes(data, maxWidth, maxHeight) : null;
        } else {
            bitmap = new File(path).exists() ? decodeFile(path, maxWidth, maxHeight) : null;
        }

        if (bitmap == null) {
            CCLogger.warn(TAG, "bitmapFromLoadable", "no image for path=" + path);
        } else if (DEBUG) {
            CCLogger.log(TAG, "bitmapFromLoadable", String.format("path=%s, size=%dx%d", path, bitmap.getWidth(), bitmap.getHeight()));
        }
        return bitmap;
    }

    /**
     * Draws a drawable resource into a bitmap, so shapes and vectors work as well as images. A
     * drawable without its own size takes the given size; with neither there is no bitmap.
     */
    Bitmap bitmapFromResource(int resId, int maxWidth, int maxHeight) {
        if (resId == 0) {
            return null;
        }
        Resources res = ApplicationDelegate.getContext().getResources();
        Drawable drawable;
        try {
            drawable = res.getDrawable(resId);
        } catch (Resources.NotFoundException e) {
            CCLogger.warn(TAG, "bitmapFromResource", "no drawable for id=" + resId);
            return null;
        }
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return fit(((BitmapDrawable) drawable).getBitmap(), maxWidth, maxHeight);
        }

        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        if (width <= 0 || height <= 0) {
            width = maxWidth;
            height = maxHeight;
        }
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return fit(bitmap, maxWidth, maxHeight);
    }

    private Bitmap decodeFile(String path, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = sampleSize(options, maxWidth, maxHeight);
        options.inJustDecodeBounds = false;
        return fit(BitmapFactory.decodeFile(path, options), maxWidth, maxHeight);
    }

    private Bitmap decodeBytes(byte[] data, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = sampleSize(options, maxWidth, maxHeight);
        options.inJustDecodeBounds = false;
        return fit(BitmapFactory.decodeByteArray(data, 0, data.length, options), maxWidth, maxHeight);
    }

    /**
     * The largest power of two that keeps the image at least as large as the box, e.g. 2000x1000
     * into 500x500 gives 2 (1000x500).
     */
    static int sampleSize(BitmapFactory.Options bounds, int maxWidth, int maxHeight) {
        int sample = 1;
        if (bounds.outWidth > 0 && bounds.outHeight > 0 && (maxWidth > 0 || maxHeight > 0)) {
            while (fitsAfterHalving(bounds.outWidth, maxWidth, sample) && fitsAfterHalving(bounds.outHeight, maxHeight, sample)) {
                sample *= 2;
            }
        }
        return sample;
    }

    private static boolean fitsAfterHalving(int size, int max, int sample) {
        return max <= 0 || size / (sample * 2) >= max;
    }

    /**
     * Scales the bitmap down, keeping its proportions, until it fits the box; a bitmap that
     * already fits, or a box with no size, leaves it as it is.
     */
    static Bitmap fit(Bitmap bitmap, int maxWidth, int maxHeight) {
        if (bitmap == null || (maxWidth <= 0 && maxHeight <= 0)) {
            return bitmap;
        }
        float scaleX = maxWidth > 0 ? maxWidth / (float) bitmap.getWidth() : Float.MAX_VALUE;
        float scaleY = maxHeight > 0 ? maxHeight / (float) bitmap.getHeight() : Float.MAX_VALUE;
        float scale = Math.min(scaleX, scaleY);
        if (scale >= 1f) {
            return bitmap;
        }
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
