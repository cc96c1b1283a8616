package com.pelnenix.bearing.client.global.controller.list.binder;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;

/**
 * Tells a list adapter which image view of a row shows the row's image, and makes the loadable
 * for a row. This base makes list loadables from image URLs, stored in the app's or the event's
 * thumbnail folder; subclasses read the URL or key from their own kind of row.
 */
public class ImageBinder {
    private final int boundResId;
    private final DBContext.DBContextType dbContextType;

    /**
     * Images of the selected event.
     */
    public ImageBinder(int boundResId) {
        this(boundResId, DBContext.DBContextType.EVENT);
    }

    /**
     * @param boundResId the id of the row's image view, or -1 for rows without one
     */
    public ImageBinder(int boundResId, DBContext.DBContextType dbContextType) {
        this.boundResId = boundResId;
        this.dbContextType = dbContextType;
    }

    public int getBoundResource() {
        return boundResId;
    }

    /**
     * Whether rows carry keys this binder reads loadables from; the base reads none.
     */
    public boolean hasLoadableKeys() {
        return false;
    }

    /**
     * A loadable for an image URL, or null for anything else.
     */
    public ILoadable getLoadable(Object in) {
        if (in instanceof String && ((String) in).length() > 0) {
            return new ListLoadable((String) in, dbContextType);
        }
        return null;
    }
}
