package com.pelnenix.bearing.client.eventguide.sync.themesync;

import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.JSONHelper;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Compares the "images" objects of the stored and the new theme, key by key, and reports the
 * differences to its callback: an image whose entry is new or changed is enqueued (after the old
 * entry is removed), an image that no longer exists is removed. Entries that are not JSON objects
 * are ignored.
 */
public class ThemeImageUpdater {

    private static final String TAG = ThemeImageUpdater.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SYNC;

    private ThemeImageUpdaterCallback callback;

    public void setCallback(ThemeImageUpdaterCallback callback) {
        this.callback = callback;
    }

    /**
     * A null side counts as a theme without images.
     *
     * @return true when any image was added, changed or removed
     */
    public boolean compareAndUpdate(JSONObject oldImages, JSONObject newImages) {
        boolean changed = false;

        if (newImages != null) {
            Iterator<?> newKeys = newImages.keys();
            while (newKeys.hasNext()) {
                String key = (String) newKeys.next();
                JSONObject newBlob = newImages.optJSONObject(key);
                if (newBlob == null) {
                    continue;
                }
                JSONObject oldBlob = oldImages == null ? null : oldImages.optJSONObject(key);
                if (oldBlob == null || !JSONHelper.jsonEquals(oldBlob, newBlob)) {
                    if (DEBUG) {
                        CCLogger.log(TAG, "compareAndUpdate", "image changed: " + key);
                    }
                    if (oldBlob != null) {
                        removeImage(oldBlob);
                    }
                    enqueueImage(newBlob);
                    changed = true;
                }
            }
        }

        if (oldImages != null) {
            Iterator<?> oldKeys = oldImages.keys();
            while (oldKeys.hasNext()) {
                String key = (String) oldKeys.next();
                JSONObject oldBlob = oldImages.optJSONObject(key);
                if (oldBlob != null && (newImages == null || newImages.optJSONObject(key) == null)) {
                    if (DEBUG) {
                        CCLogger.log(TAG, "compareAndUpdate", "image removed: " + key);
                    }
                    removeImage(oldBlob);
                    changed = true;
                }
            }
        }

        return changed;
    }

    private void enqueueImage(JSONObject blob) {
        if (callback != null) {
            callback.enqueueImage(blob);
        }
    }

    private void removeImage(JSONObject blob) {
        if (callback != null) {
            callback.removeImage(blob);
        }
    }
}
