/*
 * Extends Resources so that colour and drawable lookups return the selected event's theme wherever
 * the theme has an entry. Each lookup turns a resource id into its entry name and reads the theme
 * JSON again through getThemeSection, so the proxy caches no theme values. Image lookups turn ids
 * or names into loadables: a ThemedLoadable for a theme entry, a ResLoadable otherwise.
 * getDrawable then decodes a local copy, starts a download through ImageRequestManager, or shows
 * the packaged drawable. Until setRealResources is called, unthemed values come from this object's
 * own superclass lookups.
 */
package com.pelnenix.bearing.client.util.resource;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.resource.handler.IProviderCallback;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.SizedLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ThemedLoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;
import com.pelnenix.bearing.client.util.resource.processor.SingleDrawableProcessor;
import com.pelnenix.bearing.client.util.resource.provider.ImageRequestManager;
import com.pelnenix.bearing.client.util.resource.provider.LocalLoadableProvider;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.RGBColor;
import com.pelnenix.view.util.DrawableTintingUtil;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * The resources of an activity, themed by the selected event. The event's theme (see
 * {@link com.pelnenix.bearing.client.model.Theme#getThemeAsJson()}) has the form
 * <pre>{"theme": {"images": {name: {"path": ..., "uri": ..., "tintable": bool}},
 *                 "colors": {name: {"color": "#AARRGGBB"}}}}</pre>
 * where name is the entry name of the drawable or colour resource it replaces. In the event scope
 * colours and images come from the theme where it has them; everything else, and everything in the
 * app scope, comes from the packaged resources.
 */
public class ResourceProxy extends Resources implements IThemedResources {
    private static final String TAG = ResourceProxy.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_RESOURCES;

    /**
     * Weak, so this proxy alone does not keep the context reachable; once it is collected,
     * getDrawableId gives 0 and the request manager gets no context from here.
     */
    private final WeakReference<Context> contextRef;
    /**
     * Only EVENT turns theming on; any other value sends every colour and image to the packaged
     * resources.
     */
    private final DBContext.DBContextType dbContextType;
    /**
     * Decodes local copies of themed images, and in PackagedImageCallback the packaged drawables
     * at a view's size.
     */
    private final LocalLoadableProvider provider = new LocalLoadableProvider();
    /**
     * Null until setRealResources is called; while null, colours and drawables come from the
     * superclass on the assets passed to the constructor.
     */
    private Resources realResources;

    @SuppressWarnings("deprecation")
    public ResourceProxy(AssetManager assets, DisplayMetrics metrics, Configuration config, Context context, DBContext.DBContextType dbContextType) {
        super(assets, metrics, config);
        this.contextRef = new WeakReference<Context>(context);
        this.dbContextType = dbContextType;
    }

    /**
     * The packaged resources that unthemed values come from.
     */
    public void setRealResources(Resources realResources) {
        this.realResources = realResources;
    }

    private boolean isThemed() {
        return dbContextType == DBContext.DBContextType.EVENT;
    }

    // ---------------------------------------------------------------------------------------------
    // theme lookups
    // ---------------------------------------------------------------------------------------------

    /**
     * The theme's image entry {path, uri, tintable} for key, or null when the selected event's
     * theme has none.
     */
    public static JSONObject getThemedImageJsonForKey(String key) {
        return getThemeSection("images", key);
    }

    /**
     * Walks theme, then section, then key with opt lookups, so a missing theme, section or key at
     * any level gives null instead of throwing. For example, section "colors" with key "accent"
     * reads {"theme":{"colors":{"accent":{...}}}}.
     */
    private static JSONObject getThemeSection(String section, String key) {
        // A null key arrives when getEntryName could not name the resource.
        if (key == null) {
            return null;
        }
        // the model Theme is named in full, as Resources.Theme hides the simple name here
        JSONObject themeJson = com.pelnenix.bearing.client.model.Theme.getThemeAsJson();
        JSONObject theme = themeJson != null ? themeJson.optJSONObject("theme") : null;
        JSONObject entries = theme != null ? theme.optJSONObject(section) : null;
        return entries != null ? entries.optJSONObject(key) : null;
    }

    /**
     * Null when resId is not a resource of these assets, which the theme lookups then treat as
     * having no entry.
     */
    private String getEntryName(int resId) {
        try {
            return getResourceEntryName(resId);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    private JSONObject getThemedImageJsonForResource(Integer resId) {
        // Outside the event scope no image is themed, even when the theme has an entry for the
        // name.
        return (resId != null && isThemed()) ? getThemedImageJsonForKey(getEntryName(resId)) : null;
    }

    /**
     * Whether the theme marks the image that replaces the drawable resource resId as tintable.
     */
    public boolean isTintableForImageKey(Integer resId) {
        JSONObject json = getThemedImageJsonForResource(resId);
        // A missing entry and a missing flag both mean not tintable.
        return json != null && json.optBoolean("tintable", false);
    }

    // ---------------------------------------------------------------------------------------------
    // colours
    // ---------------------------------------------------------------------------------------------

    @SuppressWarnings("deprecation")
    @Override
    public int getColor(int id) throws NotFoundException {
        // Goes through the two-argument overload with no Resources.Theme, so both overloads give
        // the same colour.
        return getColor(id, null);
    }

    @Override
    public int getColor(int id, Resources.Theme theme) throws NotFoundException {
        if (isThemed()) {
            JSONObject json = getThemeSection("colors", getEntryName(id));
            String color = json != null ? json.optString("color", null) : null;
            // The theme wins only with a non-empty "color" string; an empty or absent one falls
            // through to the packaged colour.
            if (!TextUtils.isEmpty(color)) {
                return RGBColor.colorFromString(color);
            }
        }
        // The theme argument reaches only the packaged lookup; themed colours ignore it.
        return realResources != null ? realResources.getColor(id, theme) : super.getColor(id, theme);
    }

    // ---------------------------------------------------------------------------------------------
    // images
    // ---------------------------------------------------------------------------------------------

    @Override
    public ILoadable getLoadable(Integer resId) {
        if (resId == null) {
            return null;
        }
        JSONObject json = getThemedImageJsonForResource(resId);
        if (json != null) {
            ThemedLoadable loadable = new ThemedLoadable(json);
            // The packaged id is kept so getDrawable can show the packaged drawable while the
            // themed image is missing.
            loadable.setId(resId);
            return loadable;
        }
        // Returned even for an id that has no drawable; resourceDrawable then gives null for it.
        return new ResLoadable(resId);
    }

    /**
     * The themed image named key, else the drawable resource named key, else null.
     */
    public ILoadable getLoadable(String key) {
        if (key == null) {
            return null;
        }
        int resId = getDrawableId(key);
        JSONObject json = isThemed() ? getThemedImageJsonForKey(key) : null;
        if (json != null) {
            ThemedLoadable loadable = new ThemedLoadable(json);
            loadable.setId(resId);
            return loadable;
        }
        return resId != 0 ? new ResLoadable(resId) : null;
    }

    private int getDrawableId(String name) {
        Context context = contextRef.get();
        // getIdentifier gives 0 when no drawable has this name.
        return context != null ? getIdentifier(name, "drawable", context.getPackageName()) : 0;
    }

    /**
     * The drawable for the themed image named key, see {@link #getDrawable(ILoadable, View)}.
     */
    public Drawable getDrawable(String key, View view) {
        return getDrawable(getLoadable(key), view);
    }

    @Override
    public Drawable getDrawable(int resId, View view) {
        return getDrawable(getLoadable(resId), view);
    }

    @Override
    public Drawable getDrawable(ILoadable loadable, View view) {
        if (loadable == null) {
            return null;
        }
        // Packaged drawables are returned at once, with no decode or download.
        if (loadable instanceof ResLoadable) {
            return resourceDrawable(loadable);
        }

        // A themed image already on the device is decoded now; if decoding gives null, the
        // packaged drawable at the end is returned.
        if (loadable.exists()) {
            Bitmap bitmap = provider.bitmapFromLoadable(loadable, true);
            if (bitmap != null) {
                Drawable drawable = new BitmapDrawable(this, bitmap);
                if (loadable.isTintable()) {
                    DrawableTintingUtil.tintDrawable(loadable, drawable);
                }
                return drawable;
            }
        } else if (!TextUtils.isEmpty(loadable.getAssetUrl())) {
            ImageRequestManager manager = ImageRequestManager.getInstance();
            if (view != null) {
                Context context = contextRef.get();
                if (context != null) {
                    // With a collected context the manager is not given one here.
                    manager.setContext(context);
                }
                if (DEBUG) {
                    CCLogger.log(TAG, "getDrawable", "requesting for view " + loadable.getAssetUrl());
                }
                // until the image arrives the view shows the packaged drawable
                return manager.requestImage(loadable, view, new SingleDrawableProcessor(), new PackagedImageCallback(view), true);
            }
            // With no view, processor or callback, this call only starts the download, and the
            // packaged drawable below is returned now.
            manager.requestImage(loadable, null, null, null, false);
        }
        // Also reached when a local copy fails to decode or there is no asset URL; a loadable with
        // id 0 gives null.
        return loadable.getId() != 0 ? resourceDrawable(new ResLoadable(loadable.getId())) : null;
    }

    @Override
    public Drawable getDrawable(ILoadable[] loadables, View view, IDrawableProcessor processor) {
        if (loadables == null || processor == null) {
            return null;
        }
        // Same length as loadables, so a null entry leaves null at its index.
        Drawable[] drawables = new Drawable[loadables.length];
        for (int i = 0; i < loadables.length; i++) {
            // each image is resolved now; one still to be downloaded shows its packaged drawable
            drawables[i] = getDrawable(loadables[i], null);
        }
        // The processor gets only drawables, no bitmaps, with this proxy as the resources.
        return processor.process(drawables, null, this);
    }

    private Drawable resourceDrawable(ILoadable loadable) {
        // Id 0 means there is no packaged drawable to show.
        if (loadable.getId() == 0) {
            return null;
        }
        Drawable drawable;
        try {
            Resources res = realResources != null ? realResources : this;
            // mutate lets tinting change only this drawable, not others that share its constant
            // state.
            drawable = res.getDrawable(loadable.getId()).mutate();
        } catch (Resources.NotFoundException e) {
            CCLogger.warn(TAG, "resourceDrawable", "no drawable for id=" + loadable.getId());
            return null;
        }
        if (loadable.isTintable()) {
            DrawableTintingUtil.tintDrawable(loadable, drawable);
        }
        return drawable;
    }

    /**
     * Shows the packaged drawable a themed image replaces while the image downloads, at the size
     * of the view.
     */
    private class PackagedImageCallback implements IProviderCallback {
        /**
         * Weak, so a pending download does not keep the view reachable.
         */
        private final WeakReference<View> viewRef;

        PackagedImageCallback(View view) {
            viewRef = new WeakReference<View>(view);
        }

        @Override
        public Bitmap getDefaultBitmap(Context context, ILoadable loadable) {
            // Without a packaged id there is nothing to show while the image downloads.
            if (loadable == null || loadable.getId() == 0) {
                return null;
            }
            View view = viewRef.get();
            // A view not yet laid out or already collected passes 0 for both sizes.
            int width = view != null ? view.getWidth() : 0;
            int height = view != null ? view.getHeight() : 0;
            return provider.bitmapFromLoadable(new SizedLoadable(new ResLoadable(loadable.getId()), null, width, height), true);
        }
    }
}
