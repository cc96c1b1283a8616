package com.pelnenix.bearing.client.view.util;

import android.graphics.Color;

/**
 * Holds the background colour of a themed panel and the colour of the icons and labels on it, and
 * passes both to a listener once they are set.
 */
public class ColorSetter {

    /** The background used when the theme gives none. */
    public static final int COLOR_DARK = Color.rgb(0x33, 0x33, 0x33);

    public interface OnColorsChangedListener {
        void onColorsChanged(int backgroundColor, int iconLabelColor);
    }

    private int backgroundColor = COLOR_DARK;
    private int iconLabelColor = Color.WHITE;
    private OnColorsChangedListener listener;

    public void setListener(OnColorsChangedListener listener) {
        this.listener = listener;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setIconLabelColor(int iconLabelColor) {
        this.iconLabelColor = iconLabelColor;
    }

    /**
     * Sends the current colours to the listener, if one is set.
     */
    public void notifyListener() {
        if (listener != null) {
            listener.onColorsChanged(backgroundColor, iconLabelColor);
        }
    }
}
