/*
 * Describes an image asset by a local relative path and a remote URL, each passed through
 * BucketUtil.parseBucketFlag when set. Bundled assets report the relative path unchanged, while
 * non-bundled ones resolve it through FilesystemUtil.getFullLocalPathFor. Instances come from a
 * path, a path plus URL (marked non-bundled), or a JSON object with "path", "uri" and optional
 * "tintable" keys. The load callbacks do nothing here and exist for subclasses.
 */
package com.pelnenix.bearing.client.util.resource.loadable;

import com.pelnenix.bearing.client.util.file.FilesystemUtil;
import com.pelnenix.bearing.client.util.resource.BucketUtil;
import com.pelnenix.util.CCLogger;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class ThemedLoadable extends BaseLoadable {
    private static final String TAG = ThemedLoadable.class.getSimpleName();
    String _relPath;
    String _remotePath;
    private int _id;
    /**
     * Starts true, so the single-path constructor treats the path as bundled until
     * setBundled(false) is called.
     */
    private boolean _isBundled = true;
    private boolean isTintable = false;

    public ThemedLoadable(String path) {
        setAssetPath(path);
    }

    public ThemedLoadable(String assetPath, String uri) {
        setAssetPath(assetPath);
        setAssetUrl(uri);
        setBundled(false);
    }

    public ThemedLoadable(JSONObject drawableKey) {
        if (drawableKey != null) {
            // getString throws on a missing "path" or "uri", and the catch only logs it. A path
            // read before the failure is kept, and tintable stays false because optBoolean runs
            // last.
            try {
                setAssetPath(drawableKey.getString("path"));
                setAssetUrl(drawableKey.getString("uri"));
                isTintable = drawableKey.optBoolean("tintable", false);
            } catch (JSONException e) {
                CCLogger.warn(TAG, String.format("There was a problem parsing the JSON = %s - %s", drawableKey, e.getMessage()));
            }
        }
        // Set even when drawableKey is null or parsing failed, so a JSON-built instance is never
        // bundled.
        _isBundled = false;
    }

    public void setId(int id) {
        _id = id;
    }

    @Override
    public int getId() {
        return _id;
    }

    @Override
    public String getAssetUrl() {
        return _remotePath;
    }

    void setAssetUrl(String path) {
        _remotePath = BucketUtil.parseBucketFlag(path);
    }

    public void setBundled(boolean isBundled) {
        _isBundled = isBundled;
    }

    @Override
    public String getAssetPath() {

        // For a non-bundled asset the relative path becomes a full local path, so callers and
        // equals() compare resolved locations.
        return isBundled() ? _relPath : FilesystemUtil.getFullLocalPathFor(_relPath);
    }

    void setAssetPath(String path) {
        _relPath = BucketUtil.parseBucketFlag(path);
    }

    @Override
    public boolean exists() {
        // A null relative path never exists. A bundled asset counts as existing whatever the file
        // check returns.
        return _relPath != null && (new File(getAssetPath()).exists() || isBundled());
    }

    @Override
    public boolean isIcon() {
        return false;
    }


    @Override
    public void didStartLoad(boolean isCache) {
        // override as necessary
    }

    @Override
    public void didFinishLoad(boolean isCache) {
        // override as necessary

    }

    @Override
    public void didFailLoad(boolean isCache) {
        // override as necessary
    }

    @Override
    public boolean equals(Object o) {
        boolean isEqual;
        if (o instanceof ThemedLoadable) {
            ThemedLoadable l = (ThemedLoadable) o;

            // Asset URLs may both be null and still match. Tint flag and tint color must also
            // agree.
            isEqual = (l.getAssetPath().equals(getAssetPath()) && (l.getAssetUrl() == null ? getAssetUrl() == null : l.getAssetUrl().equals(getAssetUrl())) && (l.isTintable == isTintable()) && (l.getThemedTintColor() == getThemedTintColor()));
        } else {
            isEqual = super.equals(o);
        }
        return isEqual;
    }

    @Override
    public boolean isBundled() {
        return _isBundled;
    }

    @Override
    public boolean isTintable() {
        return isTintable;
    }
}
