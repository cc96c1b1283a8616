/*
 * Turns up to three image slots into a LayerDrawable for progress-style views. Both public methods
 * gather layers and their ids through collectLayers, which takes each slot from
 * SingleDrawableProcessor.drawableForSlot, and then tag the built drawable with setIds;
 * getAsyncDrawable uses only the placeholder bitmaps and keeps the pending state on its result.
 */
package com.pelnenix.bearing.client.util.resource.processor;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import com.pelnenix.bearing.client.util.resource.drawable.IAsyncDrawable;
import com.pelnenix.bearing.client.util.resource.drawable.PendingLoadableState;

import java.util.ArrayList;
import java.util.List;

/**
 * Stacks images into layers, as progress bars and rating bars use them: slot 0 becomes the
 * layer with id android.R.id.background, slot 1 android.R.id.progress and slot 2
 * android.R.id.secondaryProgress. Empty slots get no layer.
 */
public class LayerDrawableProcessor implements IDrawableProcessor {
    /**
     * Indexed by slot; a slot past the third has no id here and is never made a layer.
     */
    static final int[] LAYER_IDS = {android.R.id.background, android.R.id.progress, android.R.id.secondaryProgress};

    @Override
    public Drawable getAsyncDrawable(Bitmap[] placeholders, Resources res, PendingLoadableState state) {
        List<Drawable> layers = new ArrayList<Drawable>();
        List<Integer> ids = new ArrayList<Integer>();
        collectLayers(null, placeholders, res, layers, ids);
        // Unlike process, this builds a drawable even when no placeholder is there, so the pending
        // state is always carried by the returned drawable.
        AsyncLayerDrawable drawable = new AsyncLayerDrawable(layers.toArray(new Drawable[layers.size()]), state);
        setIds(drawable, ids);
        return drawable;
    }

    /**
     * Null when every slot is empty.
     */
    @Override
    public Drawable process(Drawable[] drawables, Bitmap[] bitmaps, Resources res) {
        List<Drawable> layers = new ArrayList<Drawable>();
        List<Integer> ids = new ArrayList<Integer>();
        collectLayers(drawables, bitmaps, res, layers, ids);
        if (layers.isEmpty()) {
            return null;
        }
        LayerDrawable drawable = new LayerDrawable(layers.toArray(new Drawable[layers.size()]));
        setIds(drawable, ids);
        return drawable;
    }

    private static void collectLayers(Drawable[] drawables, Bitmap[] bitmaps, Resources res, List<Drawable> layers, List<Integer> ids) {
        // The longer of the two arrays sets the slot count, capped by LAYER_IDS; e.g. five bitmaps
        // and no drawables give three slots.
        int slots = Math.max(drawables != null ? drawables.length : 0, bitmaps != null ? bitmaps.length : 0);
        for (int i = 0; i < slots && i < LAYER_IDS.length; i++) {
            Drawable layer = SingleDrawableProcessor.drawableForSlot(i, drawables, bitmaps, res);
            if (layer != null) {
                layers.add(layer);
                // Layers and ids are appended together, so each id stays paired with its layer
                // when an empty slot is skipped.
                ids.add(LAYER_IDS[i]);
            }
        }
    }

    private static void setIds(LayerDrawable drawable, List<Integer> ids) {
        for (int i = 0; i < ids.size(); i++) {
            // The first argument is the layer index, not the slot: with slot 0 empty and slots 1
            // and 2 set, layer 0 gets progress and layer 1 secondaryProgress.
            drawable.setId(i, ids.get(i));
        }
    }

    public static class AsyncLayerDrawable extends LayerDrawable implements IAsyncDrawable {
        private final PendingLoadableState state;

        public AsyncLayerDrawable(Drawable[] layers, PendingLoadableState state) {
            super(layers);
            this.state = state;
        }

        @Override
        public PendingLoadableState getPendingLoadableState() {
            return state;
        }
    }
}
