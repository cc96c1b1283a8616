package com.pelnenix.bearing.client.util.resource.processor;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import com.pelnenix.bearing.client.util.resource.drawable.IAsyncDrawable;
import com.pelnenix.bearing.client.util.resource.drawable.PendingLoadableState;

/**
 * Builds a state list from two images: slot 0 is the normal image and slot 1 the image shown when
 * the view is selected, pressed or focused. A missing selected image leaves only the normal one.
 */
public class StateListDrawableProcessor implements IDrawableProcessor {
    static final int UNSELECTED = 0;
    static final int SELECTED = 1;

    @Override
    public Drawable getAsyncDrawable(Bitmap[] placeholders, Resources res, PendingLoadableState state) {
        AsyncStateListDrawable drawable = new AsyncStateListDrawable(state);
        addStates(drawable, null, placeholders, res);
        return drawable;
    }

    /**
     * Null when neither image is there.
     */
    @Override
    public Drawable process(Drawable[] drawables, Bitmap[] bitmaps, Resources res) {
        StateListDrawable drawable = new StateListDrawable();
        return addStates(drawable, drawables, bitmaps, res) ? drawable : null;
    }

    /**
     * The first matching state set wins, so the catch-all normal state is added last.
     */
    private static boolean addStates(StateListDrawable target, Drawable[] drawables, Bitmap[] bitmaps, Resources res) {
        Drawable unselected = SingleDrawableProcessor.drawableForSlot(UNSELECTED, drawables, bitmaps, res);
        Drawable selected = SingleDrawableProcessor.drawableForSlot(SELECTED, drawables, bitmaps, res);
        if (selected != null) {
            target.addState(new int[]{android.R.attr.state_selected}, selected);
            target.addState(new int[]{android.R.attr.state_pressed}, selected);
            target.addState(new int[]{android.R.attr.state_focused}, selected);
        }
        if (unselected != null) {
            target.addState(new int[]{}, unselected);
        }
        return selected != null || unselected != null;
    }

    public static class AsyncStateListDrawable extends StateListDrawable implements IAsyncDrawable {
        private final PendingLoadableState state;

        public AsyncStateListDrawable(PendingLoadableState state) {
            this.state = state;
        }

        @Override
        public PendingLoadableState getPendingLoadableState() {
            return state;
        }
    }
}
