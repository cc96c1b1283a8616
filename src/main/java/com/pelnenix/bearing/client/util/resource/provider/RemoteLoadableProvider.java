package com.pelnenix.bearing.client.util.resource.provider;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.pelnenix.bearing.client.util.resource.ThemeableHelper;
import com.pelnenix.bearing.client.util.resource.drawable.IAsyncDrawable;

/**
 * Looks up the downloads views are waiting for.
 */
public class RemoteLoadableProvider {

    /**
     * The stand-in drawable a view shows while its image downloads, or null when the view shows
     * something else.
     */
    public static IAsyncDrawable getPendingDrawable(View view) {
        Drawable drawable = ThemeableHelper.getPendingDrawable(view);
        return drawable instanceof IAsyncDrawable ? (IAsyncDrawable) drawable : null;
    }
}
