package com.pelnenix.util;

import android.graphics.Color;

/**
 * Colour helpers over ARGB ints.
 */
public abstract class RGBColor {

    private static final String TAG = RGBColor.class.getSimpleName();

    /** Share of each channel kept by darken. */
    private static final float DARKEN_FACTOR = 0.8f;

    /**
     * Reads "#RRGGBB" or "#AARRGGBB", with or without the '#'. Six digits give an opaque colour.
     * Null or anything else gives Color.TRANSPARENT.
     */
    public static int colorFromString(String colorString) {
        if (colorString != null) {
            String hex = colorString.trim();
            if (hex.startsWith("#")) {
                hex = hex.substring(1);
            }
            try {
                if (hex.length() == 6) {
                    return (int) (0xFF000000L | Long.parseLong(hex, 16));
                } else if (hex.length() == 8) {
                    return (int) Long.parseLong(hex, 16);
                }
            } catch (NumberFormatException e) {
                // falls through to the warning below
            }
        }
        CCLogger.warn(TAG, "colorFromString", "not a colour: " + colorString);
        return Color.TRANSPARENT;
    }

    /**
     * The same colour with red, green and blue scaled down by a fifth; alpha is kept.
     */
    public static int darken(int color) {
        return Color.argb(Color.alpha(color),
                (int) (Color.red(color) * DARKEN_FACTOR),
                (int) (Color.green(color) * DARKEN_FACTOR),
                (int) (Color.blue(color) * DARKEN_FACTOR));
    }
}
