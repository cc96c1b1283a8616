/*
 * Decodes image files into bitmaps small enough to display and turns them upright. Each sizing
 * path first decodes only the bounds, derives an inSampleSize from them, decodes again with that
 * factor, and then applies the rotation read from the file's EXIF orientation.
 * calculateInSampleSize holds the sizing rule, using either a 2048 by 1536 default or limits from
 * the caller. getThumbnail uses a simpler divide-by-96 rule. The Uri and device-width variants
 * resolve their inputs and hand off to the path-based sizer.
 */
package com.pelnenix.bearing.client.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.Display;
import android.view.WindowManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;

import java.io.File;
import java.io.IOException;

public class BitmapTransformer {
	
	private static final String TAG = BitmapTransformer.class.getSimpleName();
	
	/**
	 * Maps the EXIF orientation tag to clockwise degrees. Only the three pure rotations are
	 * recognised, so any other value, including a mirrored orientation or a missing tag, gives 0.
	 * A read failure also gives 0 and is only logged.
	 */
	private static int getRotation(String path) {
		int rotation = 0;
		try {
			ExifInterface exif = new ExifInterface(path);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotation = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotation = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotation = 270;
					break;
			}
		} catch (IOException e) {
			CCLogger.warn(TAG, "decodeBitmap", String.format("Unable to determine rotation of image at %s", path));
		}
		return rotation;
	}
	
	
	/**
	 * Returns the same instance when rotation is 0. Otherwise it returns a new, filtered bitmap
	 * whose width and height are swapped for 90 and 270.
	 */
	public static Bitmap getRotatedBitmap(Bitmap bitmap, int rotation) {
		if (rotation != 0) {
			// use the matrix to rotate the image
			Matrix matrix = new Matrix();
			matrix.postRotate(rotation);
			// create the rotated bitmap
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		}
		return bitmap;
	}

	/**
	 * Returns null for a null or empty path. Otherwise it returns the image downsampled against
	 * the default 2048 by 1536 limits and decoded as RGB_565, which uses two bytes per pixel and
	 * drops alpha.
	 */
	public static Bitmap getSizedBitmap(String path) {
		Bitmap bitmap = null;

		if (!StringUtility.isNullOrEmpty(path)) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			if (DebugConstants.DEBUG) {
				CCLogger.log(TAG, "decodeBitmap", String.format("Path : %s", path));
			}
			// The bounds-only pass fills outWidth and outHeight without allocating pixels, and the
			// same options object is then reused for the real decode.
			BitmapFactoryInstrumentation.decodeFile(path, options);

			options.inSampleSize = calculateInSampleSize(options);
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inJustDecodeBounds = false;
			
			int rotation = BitmapTransformer.getRotation(path);
			bitmap = BitmapFactoryInstrumentation.decodeFile(path, options);
			bitmap = getRotatedBitmap(bitmap, rotation);
		}

		return bitmap;
	}

	/**
	 * Returns null when the bounds pass reports -1 for either side, which BitmapFactory does when
	 * it cannot decode the file. filePath must be non-null because new File rejects null.
	 */
	public static Bitmap getThumbnail(String filePath) {
		Bitmap retVal = null;

		File imageFile = new File(filePath);

		BitmapFactory.Options dimensionOptions = new BitmapFactory.Options();
		dimensionOptions.inJustDecodeBounds = true;
		BitmapFactoryInstrumentation.decodeFile(imageFile.getPath(), dimensionOptions);

		if (dimensionOptions.outWidth != -1 && dimensionOptions.outHeight != -1) {
			
			int dimension = (dimensionOptions.outHeight > dimensionOptions.outWidth) ? dimensionOptions.outHeight : dimensionOptions.outWidth;	
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Divides the longer side by 96, so a 3000-pixel side gives 31. BitmapFactory rounds
			// that down to the power of two 16, and treats values below 1, such as the 0 from
			// sides under 96, as 1.
			options.inSampleSize = dimension/96;
			
			int rotation = BitmapTransformer.getRotation(filePath);
			retVal = BitmapFactoryInstrumentation.decodeFile(filePath, options);
			retVal = getRotatedBitmap(retVal, rotation);
		}

		return retVal;

	}
	
	/**
	 * Scales the longer side to its limit and turns the ratios into an integer subsampling factor.
	 * For 4000 by 3000 against 2048 by 1536 the scale is 0.512 and both ratios round to 2, so the
	 * result is 2. A 1000 by 800 image gets a scale above 1 and stays at 1. The method returns 0
	 * when either dimension is not positive.
	 */
	protected static int calculateInSampleSize(
			BitmapFactory.Options options, float maxWidth, float maxHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 0;
		
		if (width > 0 && height > 0) {
			float requiredSize;
			// Only the limit for the longer side is used, and a square image uses maxHeight.
			if(width>height){
				requiredSize = maxWidth / width;
			} else {
				requiredSize = maxHeight / height;
			}
			
			inSampleSize = 1;
			
			float requiredHeight = height * requiredSize;
			float requiredWidth = width * requiredSize;
	
			if (height > requiredHeight || width > requiredWidth) {
	
				// Calculate ratios of height and width to requested height and
				// width
				final int heightRatio = Math.round((float) height
						/ requiredHeight);
				final int widthRatio = Math.round((float) width / requiredWidth);
	
				// Choose the smallest ratio as inSampleSize value, this will guarantee
				// a final image with both dimensions larger than or equal to the
				// requested height and width.
				inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
			}
			
			if( DebugConstants.DEBUG ){
				CCLogger.log(TAG, "calculateInSampleSize", String.format("option height : %d, option width : %d, scale : %s, required height : %s, required width : %s, inSampleSize : %d",
					height, width, requiredSize, requiredHeight, requiredWidth, inSampleSize ));
			}
		}

		return inSampleSize;

	}
	
	protected static int calculateInSampleSize(BitmapFactory.Options options) {
		return calculateInSampleSize(options, 2048, 1536);
	}
	
	/**
	 * Float.MAX_VALUE removes the height limit, so portrait and square images are never
	 * subsampled. A 4320 by 2000 image on a 1080-wide screen gets scale 0.25 and factor 4.
	 */
	public static Bitmap getBitmapWithFixedDeviceWidth(String path){
		WindowManager wm = (WindowManager) ApplicationDelegate.getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
	    Point size = new Point();
	    display.getSize(size);
	    
	    int deviceWidth = size.x;
		
		return BitmapTransformer.getSizedBitmap(path, deviceWidth, Float.MAX_VALUE);
	}
	
	public static Bitmap getSizedBitmap(String path, float maxWidth, float maxHeight) {
		Bitmap bitmap = null;

		if (!StringUtility.isNullOrEmpty(path)) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			if (DebugConstants.DEBUG) {
				CCLogger.log(TAG, "decodeBitmap", String.format("Path : %s", path));
			}
			BitmapFactoryInstrumentation.decodeFile(path, options);

			options.inSampleSize = calculateInSampleSize(options, maxWidth, maxHeight);
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inJustDecodeBounds = false;
			
			int rotation = BitmapTransformer.getRotation(path);
			bitmap = BitmapFactoryInstrumentation.decodeFile(path, options);
			bitmap = getRotatedBitmap(bitmap, rotation);
		}

		return bitmap;
	}
	
	/**
	 * A null or empty resolved path makes the path-based overload return null.
	 */
	public static Bitmap getSizedBitmap(Uri uri, float maxWidth, float maxHeight) {
		Context context = ApplicationDelegate.getContext();
		String path = ImageFilePath.getPath(context, uri);
		return BitmapTransformer.getSizedBitmap(path, maxWidth, maxHeight);
	}
	
}
