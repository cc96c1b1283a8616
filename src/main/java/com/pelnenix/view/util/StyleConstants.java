/*
 * Assigns consecutive int keys to theme style slots; StyleManager stores and reads its style
 * SparseArrays by these keys.
 */
package com.pelnenix.view.util;

public abstract class StyleConstants {
    //Theme values
    //Indexing
    private static int INDEX = 0;
    /**
     * Static initializers run in declaration order, so BACKGROUND is 0, HINT_COLOR 1 and so on up
     * to TINT_COLOR at 15; inserting or reordering a field shifts every key after it.
     */
    public static final int BACKGROUND = INDEX++;
    public static final int HINT_COLOR = INDEX++;
    public static final int TEXT_COLOR = INDEX++;
    public static final int LINK_COLOR = INDEX++;
    public static final int DIVIDER_COLOR = INDEX++;
    public static final int IMAGE_KEY = INDEX++;
    public static final int STATE_SELECTED = INDEX++;
    public static final int STATE_UNSELECTED = INDEX++;
    public static final int DRAWABLE_BACKGROUND = INDEX++;
    public static final int DRAWABLE_PROGRESS = INDEX++;
    public static final int DRAWABLE_LEFT = INDEX++;
    public static final int DRAWABLE_TOP = INDEX++;
    public static final int DRAWABLE_RIGHT = INDEX++;
    public static final int DRAWABLE_BOTTOM = INDEX++;
    public static final int DRAWABLE_AVERAGE_PROGRESS = INDEX++;
    public static final int TINT_COLOR = INDEX++;
}
