/*
 * Downloads the current event's theme JSON and, when its images or colors differ from the stored
 * theme, saves the new JSON, refreshes the cached copy and broadcasts a local theme-updated
 * intent. sync queues one asynchronous GET. Its success listener runs updateThemes, which hands
 * the old and new image sections to a ThemeImageUpdater that can call back into enqueueImage and
 * removeImage, then compares the color sections key by key. Both listeners, and the case with no
 * URL, send the done message to the caller's Messenger. A shared AtomicBoolean is checked before
 * the request is queued and again when the response arrives.
 */
package com.pelnenix.bearing.client.eventguide.sync.themesync;

import android.content.Intent;
import android.os.Messenger;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncTaskHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Theme;
import com.pelnenix.bearing.client.util.resource.ResourceProxy;
import com.pelnenix.bearing.client.util.resource.loadable.ThemedLoadable;
import com.pelnenix.bearing.client.util.resource.provider.ImageRequestManager;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.JSONHelper;
import com.google.common.net.MediaType;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class ThemeSync implements ISyncTask, ThemeImageUpdaterCallback {

    private static final String TAG = ThemeSync.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SYNC;

    /**
     * Diffs the old and new image sections; it is given this object as its callback, so image
     * downloads and removals it decides on come back through enqueueImage and removeImage.
     */
    private ThemeImageUpdater comparator;
    /**
     * Supplied by the caller and possibly shared with other sync tasks; interrupt() sets it, and
     * nothing in this class sets it back to false, so after that every checkInterrupt call throws.
     */
    private AtomicBoolean interrupt;

    public ThemeSync(AtomicBoolean interrupt) {
        this.interrupt = interrupt;
        comparator = new ThemeImageUpdater();
        comparator.setCallback(this);
    }

    @Override
    public void sync(Messenger messenger) throws InterruptedException {
        getThemeFromServer(messenger);
    }

    @Override
    public void sync() throws InterruptedException {
        // Passes a null Messenger, so the done message is sent with no reply target.
        sync(null);
    }

    @Override
    public void interrupt() {
        interrupt.set(true);
    }

    @Override
    public void enqueueImage(final JSONObject blob) {
        if (DEBUG) {
            CCLogger.log(TAG, "enqueueImage", !(blob instanceof JSONObject) ? blob.toString() : JSONObjectInstrumentation.toString((JSONObject) blob));
        }
        // An image is downloaded only when no local copy exists yet, so a changed image that is
        // already on the device is not fetched again here.
        ThemedLoadable loadable = new ThemedLoadable(blob);

        // don't re-download no matter what!
        if (!loadable.exists()) {
            ImageRequestManager.getInstance().requestImage(loadable);
        }
    }

    @Override
    public void removeImage(final JSONObject blob) {
        if (DEBUG) {
            CCLogger.log(TAG, "removeImage", !(blob instanceof JSONObject) ? blob.toString() : JSONObjectInstrumentation.toString((JSONObject) blob));
        }

        // A blob with no boolean "custom" key makes getBoolean throw, and the image is then
        // treated as not custom and left in place.
        boolean isCustom = false;
        try {
            isCustom = blob.getBoolean("custom");
        } catch (JSONException ex) {
            CCLogger.warn(TAG, "removeImage: failed to detect if icon is custom.  assuming not.  json=" + blob);
        }

        // Only custom images are invalidated; for any other image, nothing is done locally.
        if (isCustom) {
            ThemedLoadable loadable = new ThemedLoadable(blob);
            loadable.invalidate();
        }
    }

    /**
     * Turns the shared flag into an InterruptedException so callers can leave at fixed
     * checkpoints.
     */
    public void checkInterrupt() throws InterruptedException {
        if (interrupt.get()) {
            throw new InterruptedException();
        }
    }

    /**
     * The request is asynchronous, so the done message is sent from the success or error listener,
     * not from here. If the theme URL builds to an empty string (no event selected), nothing is
     * queued and the done message is sent at once.
     */
    private void getThemeFromServer(final Messenger replyTo) throws InterruptedException {
        CompassUriBuilder compassUriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_THEME);
        if (!TextUtils.isEmpty(compassUriBuilder.toString())) {
            // If the flag is already set, this throws out of sync before any request is queued,
            // and no done message is sent for this run.
            checkInterrupt();

            NetworkQueue.CCJsonObjectRequest response = new NetworkQueue.CCJsonObjectRequest(Request.Method.GET,
                    compassUriBuilder.toString(),
                    null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            try {
                                // An interrupt that arrives while the request is in flight skips
                                // updateThemes; the catch below swallows it so the done message is
                                // still sent.
                                checkInterrupt();

                                if (DEBUG) {
                                    long startUpdate = System.nanoTime();
                                    CCLogger.verbose(TAG, "onResponse: ", "update themes start " + startUpdate);
                                    updateThemes(response);
                                    long endUpdate = System.nanoTime();
                                    // toSeconds truncates, so an update that takes 1,800,000,000
                                    // ns is logged as 1 second and anything under a second is
                                    // logged as 0.
                                    CCLogger.verbose(TAG, "onResponse", String.format("theme update finished. %s seconds", TimeUnit.NANOSECONDS.toSeconds(endUpdate - startUpdate)));

                                } else {
                                    updateThemes(response);
                                }
                            } catch (InterruptedException ex) {
                                // Intentionally unhandled
                            }

                            // Reached whether or not the update ran, so the caller always hears
                            // back once a response arrives.
                            SyncTaskHelper.sendDoneMessage(ThemeSync.this, replyTo);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            // Volley leaves networkResponse null when no HTTP response came back,
                            // so there is no status code to log in that case.
                            if (volleyError.networkResponse == null) {
                                CCLogger.error(TAG, "onErrorResponse:", "encountered error requesting theme data from server. message=" + volleyError.getMessage());
                            } else {
                                CCLogger.error(TAG, "onErrorResponse:", "encountered error requesting theme data from server. message=" + volleyError.getMessage() + " statusCode=" + volleyError.networkResponse.statusCode);
                            }

                            SyncTaskHelper.sendDoneMessage(ThemeSync.this, replyTo);
                        }
                    });

            response.setContentType(MediaType.JSON_UTF_8.toString());
            // withoutParameters drops the charset parameter, so Accept carries the bare JSON type,
            // while the content type above keeps the UTF-8 charset.
            response.addHeader("Accept", MediaType.JSON_UTF_8.withoutParameters().toString());

            NetworkQueue.getInstance().addToRequestQueue(response);
        } else {
            SyncTaskHelper.sendDoneMessage(this, replyTo);
        }
    }

    /**
     * The image comparison always runs first, and it may queue downloads or invalidations through
     * the callbacks; colors are compared only when the images report no change, because of the
     * short-circuit OR.
     */
    private void updateThemes(JSONObject newThemeJson) {
        JSONObject oldTheme = Theme.getThemeAsJson();
        boolean requiredUpdate = false;

        // theme images
        requiredUpdate = comparator.compareAndUpdate(getAllThemedImages(oldTheme), getAllThemedImages(newThemeJson));

        // theme colors
        requiredUpdate = requiredUpdate || didThemeColorsChange(getAllThemedColors(oldTheme), getAllThemedColors(newThemeJson));

        // The new JSON is saved before the cached copy is refreshed and before listeners are told,
        // and nothing is done when neither images nor colors changed.
        if (requiredUpdate) {
            saveTheme(newThemeJson);
            Theme.refreshCachedThemeJson();
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(new Intent("com.pelnenix.themeUpdated"));
        }
    }

    private void saveTheme(JSONObject newTheme) {
        Theme eventTheme = Theme.getEventTheme();
        eventTheme.setColThemeJson(!(newTheme instanceof JSONObject) ? newTheme.toString() : JSONObjectInstrumentation.toString((JSONObject) newTheme));
        try {
            // A failed save is only logged, so updateThemes still refreshes the cache and sends
            // the broadcast afterwards.
            eventTheme.save();
        } catch (Exception ex) {
            CCLogger.error(TAG, "saveTheme", "failed to save new theme!");
        }
    }

    /**
     * Returns theme.images, or null when the input is null or either key is missing or is not an
     * object. The error log uses the ResourceProxy class and method name as its tag.
     */
    public static JSONObject getAllThemedImages(final JSONObject themeJson) {
        JSONObject assetJSON = null;

        if (themeJson != null) {
            try {
                assetJSON = themeJson.getJSONObject("theme")
                        .getJSONObject("images");
            } catch (JSONException e) {
                CCLogger.error(ResourceProxy.class, "getDrawableAssetJsonForKey", String.format("failed to parse.  %s", e));
            }
        }

        return assetJSON;
    }

    /**
     * Same lookup as getAllThemedImages, but for theme.colors. It returns null in the same cases.
     */
    public static JSONObject getAllThemedColors(final JSONObject themeJson) {
        JSONObject colorJSON = null;

        if (themeJson != null) {
            try {
                colorJSON = themeJson.getJSONObject("theme")
                        .getJSONObject("colors");
            } catch (JSONException e) {
                CCLogger.error(ResourceProxy.class, "getColorJsonForKey", String.format("failed to parse.  %s", e));
            }
        }

        return colorJSON;
    }

    /**
     * Checks if an individual json blob has changed.
     *
     * @return false if both are null or both are populated and equal, true otherwise
     */
    protected boolean didJSONChange(final JSONObject currJson, final JSONObject newJson) {
        // Starts as true so that two populated objects that jsonEquals rejects fall through as
        // changed.
        boolean didChange = true;

        if (currJson == null && newJson == null) {
            // nothing to change
            didChange = false;
        } else if (currJson == null || newJson == null) {
            // differ on if they're populated
            didChange = true;
        } else if (JSONHelper.jsonEquals(currJson, newJson)) {
            // both populated and means the same thing
            didChange = false;
        }
        return didChange;
    }

    /**
     * Checks if the theme colors have changed. If either color set is null,
     * the colors are assumed to have changed since they either got added or
     * removed.
     *
     * @return true if any color entry differs
     */
    protected boolean didThemeColorsChange(final JSONObject currentColorJson, final JSONObject newColorJson) {

        // This also returns true when both sets are null, unlike didJSONChange, so a theme with no
        // colors on either side is still saved on every sync.
        if (currentColorJson == null || newColorJson == null) {
            // a missing color set counts as a change
            return true;
        }

        // Keys from both sides are merged so that a color added or removed on either side is
        // visited. Example: old {primary:{..}} and new {primary:{..}, accent:{..}} give {primary,
        // accent}, and accent compares null with an object, which counts as a change.
        Set<String> jsonKeys = new HashSet<String>();
        Iterator<?> oldRoot = currentColorJson.keys();
        Iterator<?> newRoot = newColorJson.keys();

        while (oldRoot.hasNext()) {
            jsonKeys.add((String) oldRoot.next());
        }

        while (newRoot.hasNext()) {
            jsonKeys.add((String) newRoot.next());
        }

        for (String key : jsonKeys) {
            // optJSONObject yields null for a missing key or a non-object value, so a key holding
            // plain values on both sides counts as unchanged.
            if (didJSONChange(currentColorJson.optJSONObject(key), newColorJson.optJSONObject(key))) {
                return true;
            }
        }

        return false;
    }
}
