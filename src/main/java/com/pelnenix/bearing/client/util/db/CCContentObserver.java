package com.pelnenix.bearing.client.util.db;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;

/**
 * Registers a ContentObserver, supplied with its Context by the wrapper, for one URI at a time.
 */
public class CCContentObserver {

    /**
     * Supplies the observer to register and the Context whose ContentResolver it is registered
     * with.
     */
    public interface ContentObserverWrapper {
        ContentObserver getContentObserver();

        Context getContext();
    }

    private final ContentObserverWrapper wrapper;
    private boolean registered;

    public CCContentObserver(ContentObserverWrapper wrapper) {
        this.wrapper = wrapper;
    }

    /**
     * Registers the observer for the URI (and its descendants when asked); an earlier
     * registration is removed first.
     */
    public void registerSelf(Uri uri, boolean notifyForDescendants) {
        unregisterSelf();
        wrapper.getContext().getContentResolver().registerContentObserver(uri, notifyForDescendants, wrapper.getContentObserver());
        registered = true;
    }

    public void unregisterSelf() {
        if (registered) {
            wrapper.getContext().getContentResolver().unregisterContentObserver(wrapper.getContentObserver());
            registered = false;
        }
    }
}
