package com.pelnenix.bearing.client.eventguide.sync.themesync;

import org.json.JSONObject;

/**
 * Told by ThemeImageUpdater which theme images to fetch and which to drop. Each blob is one
 * image entry of the theme's "images" object ("path", "uri", and optionally "tintable", "custom").
 */
public interface ThemeImageUpdaterCallback {

    /**
     * The image is new or changed and should be downloaded.
     */
    void enqueueImage(JSONObject blob);

    /**
     * The image was removed or replaced and its local copy is stale.
     */
    void removeImage(JSONObject blob);
}
