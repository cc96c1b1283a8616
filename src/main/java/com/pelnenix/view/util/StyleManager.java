/*
 * Static helpers that turn styled XML attributes into a map from StyleConstants keys to resource
 * ids, then apply that map to views as backgrounds, themed images, selected/unselected state
 * drawables and rating-bar layers. initializeStyle builds the map from a TypedArray, and
 * loadTheme, refreshBackgroundForView, getImage, loadThemedStates and loadThemedRatingBar read it.
 * The drawable loaders work only when the view's Resources implement IThemedResources, which acts
 * as a proxy that builds drawables from loadables. refreshColorValues walks a view tree and queues
 * each IThemeable's refreshThemeValues. applyAlpha is a standalone color utility.
 */
package com.pelnenix.view.util;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.bearing.client.util.resource.IThemedResources;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;
import com.pelnenix.bearing.client.util.resource.processor.LayerDrawableProcessor;
import com.pelnenix.bearing.client.util.resource.processor.StateListDrawableProcessor;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.view.IThemeable;
import com.pelnenix.view.StyledLinearLayout;

public class StyleManager {
    private final boolean DEBUG = DebugConstants.DEBUG;

    private static final String TAG = StyleManager.class.getSimpleName();

    // Refresh values/strings and other styled details of the view, and recursively the viewgroup
    public static void refreshColorValues(View view) {
        // Only groups are invalidated and recursed into. Children are visited before this view's
        // own refresh is posted, so descendants' runnables are queued ahead of their parent's.
        if (view instanceof ViewGroup) {
            view.invalidate();
            int childCount = ((ViewGroup) view).getChildCount();
            for (int childIndex = 0; childIndex < childCount; childIndex++) {
                refreshColorValues(((ViewGroup) view).getChildAt(childIndex));
            }
        }

        if (view instanceof IThemeable) {
            // post defers refreshThemeValues to the view's message queue, so it runs after this
            // traversal has returned rather than inline.
            view.post(new Runnable() {
                @Override
                public void run() {
                    ((IThemeable) view).refreshThemeValues();
                }
            });
        }
    }

    /**
     * @param a This is the typed array from the parent, any styled values will be applied onto the map
     * @param view The target view
     * @return The themed array
     */
    //Apply the view AttributeSet to the styled map
    public static SparseArray<Integer> initializeStyle(Context context, TypedArray a, View view, SparseArray<Integer> fromValues) {
        // Stays null when context or array is null or in edit mode, so callers must handle a null
        // map.
        SparseArray<Integer> toMap = null;
        if (context != null && a != null &&  !view.isInEditMode()) {

            //Get the styles from attributes
            toMap = new SparseArray<Integer>();

            // fromValues maps styleable attribute indexes to StyleConstants keys, and each
            // attribute set in the array is stored under its key with the resource id it
            // references. For example, {2 -> BACKGROUND} with attribute 2 set to a color resource
            // yields {0 -> that id}. Attributes without a resource id come back as -1 and are
            // skipped.
            for (int i = 0; i < fromValues.size(); i++) {
                int resource = fromValues.keyAt(i);
                int value = a.getResourceId(resource, -1);
                if (value != -1) {
                    toMap.put(fromValues.get(resource), value);
                }
            }

            // Recycled only on this path; with a null context or in edit mode the caller still
            // owns the array.
            a.recycle();
        }
        return toMap;
    }

    public static void refreshBackgroundForView(View view, SparseArray<Integer> styleValues) {
        if(view != null && styleValues != null && !view.isInEditMode()) {
            if(styleValues.get(StyleConstants.BACKGROUND) != null) {
                // Highlightable StyledLinearLayouts get a state list so that selected, pressed and
                // focused states show the highlight color; other views get a flat color.
                if(view instanceof StyledLinearLayout && ((StyledLinearLayout)view).getHighlightable()) {
                    Drawable bg = generateHighlightStateList(styleValues.get(StyleConstants.BACKGROUND), view.getResources());
                    // setBackground exists only from API 16, so older releases use
                    // setBackgroundDrawable.
                    if(Build.VERSION.SDK_INT < 16){
                        view.setBackgroundDrawable(bg);
                    } else {
                        view.setBackground(bg);
                    }

                } else {
                    // The map holds a color resource id, which is resolved to an ARGB value here.
                    int backgroundColor = view.getResources().getColor(styleValues.get(StyleConstants.BACKGROUND));
                    //We don't want to replace the background of the view for the shape drawable
                    Drawable themeableBackground = view.getBackground();
                    if (themeableBackground != null && themeableBackground instanceof GradientDrawable) {
                        GradientDrawable gradientBackground = (GradientDrawable) themeableBackground;
                        gradientBackground.setColor(backgroundColor);
                    } else {
                        view.setBackgroundColor(backgroundColor);
                    }
                }

            }
        }
    }

    public static Drawable generateHighlightStateList(int defaultColorId, Resources res) {
        StateListDrawable toReturn = new StateListDrawable();

        // defaultColorId is a color resource id, not a color value.
        Drawable defaultState = new ColorDrawable(res.getColor(defaultColorId));

        Drawable highlightState = new ColorDrawable(res.getColor(R.color.button_highlight));
        // A StateListDrawable uses the first entry whose states match, so the state-specific
        // entries must come before the empty wildcard, or the default would always win.
        toReturn.addState(new int[]{android.R.attr.state_selected},  highlightState);
        toReturn.addState(new int[] { android.R.attr.state_pressed }, highlightState);
        toReturn.addState(new int[] { android.R.attr.state_focused }, highlightState);
        //Note that the empty array must be added - this represents the always on state
        toReturn.addState(new int[]{}, defaultState);

        return toReturn;
    }

    public static void loadTheme(View view, SparseArray<Integer> styleValues) {
        // Only ViewGroups get their background refreshed, while the themed image is set on any
        // IThemeable view whose map has IMAGE_KEY.
        if(view instanceof ViewGroup) {
            refreshBackgroundForView(view, styleValues);
        }
        if(styleValues != null && styleValues.get(StyleConstants.IMAGE_KEY) != null) {
            if(view instanceof IThemeable) {
                IThemeable themedView = ((IThemeable)view);
                themedView.setThemedImage(getImage(StyleConstants.IMAGE_KEY, view, styleValues));
            }
        }
    }

    public static Drawable getImage(int key, View view, SparseArray<Integer> styleValues) {
        Drawable toReturn = null;
        // Returns null unless the key is mapped and the view's Resources implement
        // IThemedResources.
        if(styleValues != null
                && styleValues.get(key) != null
                && view != null
                && (view.getResources() instanceof IThemedResources)) {

            IThemedResources proxy = (IThemedResources)view.getResources();
            ILoadable promise = proxy.getLoadable(styleValues.get(key));
            // When the proxy's loadable for the id exists, the drawable is built from it without a
            // view; otherwise the raw id is passed to the proxy together with the view.
            if(promise.exists()) {
                toReturn = proxy.getDrawable(promise, null);
            } else {
                toReturn = proxy.getDrawable(styleValues.get(key), view);
            }
        }
        return toReturn;
    }

    public static Drawable loadThemedStates(View view, SparseArray<Integer> styleValues) {
        Drawable toReturn = null;
        ILoadable selLoadable = null;
        ILoadable unselLoadable;
        Integer selected = null;
        Integer unselected = null;

        if(styleValues != null) {
            selected = styleValues.get(StyleConstants.STATE_SELECTED);
            unselected = styleValues.get(StyleConstants.STATE_UNSELECTED);
        }

        // Returns null when neither state id is mapped, the view is null, its Resources are not
        // IThemedResources, or the view is not IThemeable.
        if((selected != null || unselected != null)
                && view != null) {
            if(view.getResources() instanceof IThemedResources) {

                IThemedResources proxy = (IThemedResources)view.getResources();

                if(selected != null) {
                    selLoadable = proxy.getLoadable(selected);
                }

                // unselected is looked up even when it is absent. If the proxy returns no
                // loadable for a styled id, a plain resource loadable is used.
                unselLoadable = proxy.getLoadable(unselected);
                if(unselLoadable == null && unselected != null) {
                    unselLoadable = new ResLoadable(unselected);
                }


                if(view instanceof IThemeable) {
                    StateListDrawableProcessor processor = new StateListDrawableProcessor();
                    // The array holds unselected at index 0 and selected at index 1; selLoadable
                    // stays null when no selected id is mapped.
                    toReturn = proxy.getDrawable(new ILoadable[] {unselLoadable, selLoadable}, view, processor);
                }
            }
        }

        return toReturn;
    }

    public static Drawable loadThemedRatingBar(View view, SparseArray<Integer> styleValues, boolean hasRated) {
        Drawable toReturn = null;
        // Unlike the other loaders, this reads styleValues before any null check, so the map must
        // be non-null.
        Integer background = styleValues.get(StyleConstants.DRAWABLE_BACKGROUND);
        // hasRated picks the user's own progress drawable, otherwise the average one. For example,
        // hasRated false reads key 14, DRAWABLE_AVERAGE_PROGRESS.
        Integer progress = styleValues.get(hasRated ? StyleConstants.DRAWABLE_PROGRESS : StyleConstants.DRAWABLE_AVERAGE_PROGRESS);

        if((background != null || progress != null)
                && view != null) {
            if(view.getResources() instanceof IThemedResources) {
                IThemedResources proxy = (IThemedResources)view.getResources();
                // Index 0 is the background layer and index 1 the progress layer; an unmapped id
                // leaves its slot null.
                ILoadable[] loadables = new ILoadable[2];
                if(background != null) {
                    loadables[0] = proxy.getLoadable(background);
                }
                if(progress != null) {
                    loadables[1] = proxy.getLoadable(progress);
                }

                if(view instanceof IThemeable) {
                    LayerDrawableProcessor processor = new LayerDrawableProcessor();
                    toReturn = proxy.getDrawable(loadables, view, processor);
                }
            }
        }
        return toReturn;
    }

   public static int applyAlpha(int color, float transparency) {
        // Transparency is clamped to 0..1, scaled to a 0..255 alpha, and replaces the color's
        // alpha while RGB is kept. For example, 0.5 gives round(127.5) = 128, turning 0xFFFF0000
        // into 0x80FF0000.
        if (transparency > 1.0f)
        {
            transparency = 1.0f;
        }
        if (transparency < 0.0f)
        {
            transparency = 0.0f;
        }
        int alpha = Math.round((float) 255.0 * transparency);
        int red = Color.red(color);
        int blue = Color.blue(color);
        int green = Color.green(color);
        color = Color.argb(alpha, red, green, blue);
        return color;
    }
}
