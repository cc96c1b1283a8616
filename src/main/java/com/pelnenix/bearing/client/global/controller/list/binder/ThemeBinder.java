/*
 * Binds an image whose source is chosen per item: the item's JSON value under the themed key is
 * passed to a resource proxy, which turns it into a loadable. The proxy is held weakly, and the
 * image id and context type are passed to ImageBinder.
 */
package com.pelnenix.bearing.client.global.controller.list.binder;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.resource.ResourceProxy;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class ThemeBinder extends ImageBinder {
    private String _themedKey;
    /**
     * Weak, so once the proxy is collected every getLoadable call returns null.
     */
    private WeakReference<ResourceProxy> _proxyRef;

    public ThemeBinder(int boundResId, String themedImageKey, DBContext.DBContextType dbcontextType, ResourceProxy proxy) {
        super(boundResId, dbcontextType);
        _themedKey = themedImageKey;
        _proxyRef = new WeakReference<ResourceProxy>(proxy);
    }

    public String getThemedKey() {
        return _themedKey;
    }

    protected ResourceProxy getProxy() {
        return _proxyRef != null ? _proxyRef.get() : null;
    }

    public boolean hasLoadableKeys() {
        return _themedKey != null;
    }

    public ILoadable getLoadable(Object in) {
        ResourceProxy proxy = getProxy();

        return getLoadable(proxy, in);
    }

    private ILoadable getLoadable(ResourceProxy proxy, Object in) {

        ILoadable loadable = null;
        if (proxy != null && in instanceof JSONObject) {
            JSONObject item = (JSONObject) in;

            try {
                // A loadable is built only for a JSON object holding the key; a missing key,
                // non-object input or JSONException gives null. For example, item {"icon":"a"}
                // with key icon asks the proxy for "a".
                loadable = item.has(getThemedKey()) ? proxy.getLoadable(item.getString(getThemedKey())) : null;
            } catch (JSONException e) {
            }
        }
        return loadable;
    }
}
