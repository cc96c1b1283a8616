/*
 * Fetches the user photo gallery for one activity over HTTP and passes the outcome to every
 * registered watcher. Callers register watchers with addWatcher before calling fetchPhotosFor,
 * because only the watchers in the list when the response arrives are notified. A successful
 * response goes through parsePhotos, which turns each entry of the "photos" array into an Asset
 * via jsonToAsset. An invalid oid, a transport error or a parse failure each end in
 * notifyWatchersOfError instead.
 */
package com.pelnenix.bearing.client.eventguide.detail.net;

import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.date.DateUtility;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Use this class to fetch photos for the given Activity OID. The OID must be set, then all watcher(s) will be
 * notified upon successful download of photos. Alternatively, all watcher(s) will notified upon error. It is the
 * responsibility of the subscriber to handle each callback.
 */
public class ActivityUserPhotosFetcher {

    private static final String TAG = ActivityUserPhotosFetcher.class.getSimpleName();

    // we must notify all watchers
    private List<UserPhotosWatcher> watchers;

    public ActivityUserPhotosFetcher() {
        super();
        watchers = new ArrayList<>();
    }

    /**
     * Add a photo watcher to the list. It will be notified after either successful photo download or error.
     *
     * @param watcher photo watcher to be notified
     */
    public void addWatcher(UserPhotosWatcher watcher) {
        // Membership is tested with equals, so a watcher already present is not added again and
        // gets one callback per fetch.
        if (!watchers.contains(watcher)) {
            watchers.add(watcher);
        }
    }

    /**
     * Remove the given param from the list of watcher(s).
     *
     * @param watcher watcher to remove, by checking object equality.
     * @return true iff the given param was removed from the list
     */
    public boolean removeWatcher(UserPhotosWatcher watcher) {
        return watchers.remove(watcher);
    }

    public void fetchPhotosFor(String activityOid) {
        if (DebugConstants.DEBUG) {
            CCLogger.log(TAG, "fetchPhotosFor", String.format("Fetching photos for %s", activityOid));
        }

        // A null or empty oid is reported to watchers at once, on the calling thread, and no
        // request is sent.
        if (StringUtility.isNullOrEmpty(activityOid)) {
            notifyWatchersOfError("Failed to fetch photos - invalid activity oid");
        } else {

            // Each call sends its own request, so overlapping fetches each notify all watchers
            // registered at the time their response arrives.
            CompassHttpClient.getInstance().get(getUrlForOid(activityOid), new HttpClientResultCallback() {
                @Override
                public void didStartRequest() {
                }

                @Override
                public void didFinishWithError(HubError hubError) {
                    CCLogger.error(TAG, "fetchPhotosFor", String.format("Failed to fetch photos, hubError : %s", hubError.getHubErrorMessage()));
                    notifyWatchersOfError(hubError.getHubErrorMessage());
                }

                @Override
                public void didFinishRequest(int statusCode, Header[] headers, Object result) {
                    // Every completed request is handed to parsePhotos whatever its status code,
                    // and parsePhotos decides success or failure from the shape of result.
                    parsePhotos(result);
                }
            });
        }
    }

    private void notifyWatchers(List<Asset> photos) {
        // Watchers are called in registration order while iterating the live list, so a watcher
        // must not be added or removed from inside one of these callbacks.
        for (UserPhotosWatcher watcher : watchers) {
            watcher.photosFinishedDownloading(photos);
        }
    }

    private void notifyWatchersOfError(String errorMessage) {
        for (UserPhotosWatcher watcher : watchers) {
            watcher.photosFinishedDownloadingWithError(errorMessage);
        }
    }

    private void parsePhotos(Object result) {
        try {
            if (DebugConstants.DEBUG) {
                CCLogger.log(TAG, "parsePhotos", String.format("Parsing photos for result = %s", result));
            }
            // A null result or any body that is not a JSON object, such as a bare array, takes the
            // else branch and is reported as an error.
            if (result instanceof JSONObject) {
                JSONObject json = (JSONObject) result;
                // getJSONArray throws if "photos" is missing, while an empty array yields an empty
                // list that is still delivered as a success.
                JSONArray jsonArray = json.getJSONArray("photos");
                List<Asset> photos = new ArrayList<>(jsonArray.length());
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject photo = jsonArray.getJSONObject(i);
                    // One malformed photo throws out of the loop, so watchers get a single error
                    // and none of the photos parsed before it.
                    Asset asset = jsonToAsset(photo);
                    photos.add(asset);
                }
                notifyWatchers(photos);
            } else {
                String error = String.format("Unexpected result = %s", result);
                CCLogger.error(TAG, "parsePhotos", error);
                notifyWatchersOfError(error);
            }
        } catch (JSONException jsonException) {
            String error = String.format("Unable to parse photos for result = %s", result);
            CCLogger.error(TAG, "parsePhotos", error, jsonException);
            notifyWatchersOfError(error);
        }
    }

    /**
     * The oid is appended as a path segment to the gallery endpoint, and the builder then adds the
     * access token.
     */
    private String getUrlForOid(String activityOid) {
        CompassUriBuilder compassUriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_GALLERY_URL);
        compassUriBuilder.appendPath(activityOid);
        compassUriBuilder.appendAccessToken();
        return compassUriBuilder.build().toString();
    }

    /**
     * Every field is read with getString, which throws JSONException when a key is absent, and the
     * asset type is always set to "IMAGE_USER" instead of being read from the JSON.
     */
    private Asset jsonToAsset(JSONObject photo) throws JSONException {
        Asset asset = new Asset();
        asset.setOid(photo.getString("oid"));
        asset.setAssetType("IMAGE_USER");
        asset.setAssetUrl(photo.getString("asset_url"));
        asset.setAssetPath(photo.getString("asset_path"));
        asset.setThumbnailUrl(photo.getString("asset_thumb_url"));
        asset.setThumbnailPath(photo.getString("asset_thumb_path"));
        asset.setCaption(photo.getString("caption"));
        asset.setEntityRecordOid(photo.getString("entity_oid"));
        asset.setEntityTableName(photo.getString("entity_type"));
        asset.setCreatedAt(DateUtility.stringToDate(photo.getString("created_at")));
        asset.setUpdatedAt(DateUtility.stringToDate(photo.getString("updated_at")));
        return asset;
    }
}
