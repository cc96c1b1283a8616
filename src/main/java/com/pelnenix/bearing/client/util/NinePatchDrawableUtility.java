/*
 * Recolours the holo tab nine-patch images to a given tint and combines them into a state list for
 * tab backgrounds. Each state decodes its own mutable copy of the resource, replaces three exact
 * pixel colours with shades of the tint, and wraps the result back into a nine-patch drawable.
 */
package com.pelnenix.bearing.client.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;

import com.pelnenix.bearing.R;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;

public class NinePatchDrawableUtility {

	private Resources resources;

	public NinePatchDrawableUtility(Resources resources) {
		this.resources = resources;
	}

	/**
	 * The first matching state wins, so pressed beats focused, focused beats selected, and the
	 * catch-all empty set comes last. Each call decodes and recolours four bitmaps.
	 */
	public StateListDrawable getTabStateListDrawable(int titleColor) {
		StateListDrawable lSD = new StateListDrawable();
		lSD.addState(new int[] { android.R.attr.state_pressed },
				changeTabNinePatchColor(resources,
						R.drawable.cc_tab_selected_pressed_holo, titleColor));
		lSD.addState(new int[] { android.R.attr.state_focused },
				changeTabNinePatchColor(resources,
						R.drawable.cc_tab_selected_focused_holo, titleColor));
		lSD.addState(new int[] { android.R.attr.state_selected },
				changeTabNinePatchColor(resources,
						R.drawable.cc_tab_selected_holo, titleColor));
		lSD.addState(new int[] {}, changeTabNinePatchColor(resources,
				R.drawable.cc_tab_unselected_holo, titleColor));
		return lSD;
	}

	/**
	 * Returns null below Ice Cream Sandwich. It uses the resources argument, not the field.
	 */
	public NinePatchDrawable changeTabNinePatchColor(Resources resources,
			int id, int titleColor) {

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return null;
		}
		int alpha = Color.alpha(titleColor), red = Color.red(titleColor), green = Color
				.green(titleColor), blue = Color.blue(titleColor);

		BitmapFactory.Options options = new BitmapFactory.Options();
		// The bitmap must be mutable because setPixel throws on an immutable one.
		options.inMutable = true;
		Bitmap bitmap = BitmapFactoryInstrumentation.decodeResource(resources, id, options), replaceBitmap = bitmap;

		// Colors of the holo 9 patch that get replaced by the tint color
		final int greyedHoloColor = -2122745479;
		final int pressedHoloColor = 1417247097;
		final int normalColor = -8882056;

		for (int x = 0; x < replaceBitmap.getWidth(); x++) {
			for (int y = 0; y < replaceBitmap.getHeight(); y++) {
				int currentPixel = replaceBitmap.getPixel(x, y);
				// With an opaque tint of alpha 255, greyed pixels get alpha 127 and pressed pixels
				// get 229, truncated from 127.5 and 229.5.
				if (currentPixel == greyedHoloColor) {
					replaceBitmap.setPixel(
						x, y, Color.argb((int) (alpha * .5), red, green, blue)); 
				} else if (currentPixel == pressedHoloColor) { // Pressed state
					replaceBitmap.setPixel(
						x, y, Color.argb((int) (alpha * .9), red, green, blue)); 
				} else if (currentPixel == normalColor) {// Normal state text
															// color.
					replaceBitmap.setPixel(x, y, titleColor);
				}
			}
		}
		// Reusing the decoded chunk keeps the nine-patch stretch regions, and the empty Rect means
		// no padding.
		NinePatchDrawable drawable = new NinePatchDrawable(resources,
				replaceBitmap, replaceBitmap.getNinePatchChunk(), new Rect(),
				null);
		return drawable;
	}
}
