package com.pelnenix.bearing.net.httpclient;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.helper.WebServiceClientHelper;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/*
 * This class is the facade class for service queue.
 * Implement this class as a singleton class to make the whole application has only one queue at a time.
 *
 */
public class NetworkQueue {
	 
    private RequestQueue requestQueue;

    private static NetworkQueue mInstance;
    
    private ImageLoader imageLoader;
 
    // Protected constructor; use getInstance()
    protected NetworkQueue() {    
        // Must come first, because the ImageLoader below is built on this started queue.
        requestQueue = getRequestQueue();
 
        imageLoader = new ImageLoader(requestQueue,
                new ImageLoader.ImageCache() {
                    // In-memory cache capped at 20 bitmaps. Entries are counted, not bytes, and
                    // the least recently used one is evicted first.
                    private final LruCache<String, Bitmap> cache 
                    	= new LruCache<String, Bitmap>(20);

                    @Override
                    public Bitmap getBitmap(String url) {
                        return cache.get(url);
                    }

                    @Override
                    public void putBitmap(String url, Bitmap bitmap) {
                        cache.put(url, bitmap);
                    }
                });
    }
 
    /**
     * Returns the singleton instance, creating it if needed.
     * 
     * @return the shared NetworkQueue
     */
    public static synchronized NetworkQueue getInstance() {
        // The method is synchronized, so concurrent first calls still create only one instance.
        if (mInstance == null) {
            mInstance = new NetworkQueue();
        }
        return mInstance;
    }
 
    public RequestQueue getRequestQueue() {
        // Lazy creation lets the constructor call this. The disk cache sits in "http" under the
        // app cache dir, capped at 1024 * 1024 = 1,048,576 bytes.
        if (requestQueue == null) {
        	Context context = ApplicationDelegate.getContext();
        	
        	// TODO: set the max disk cache size to something smaller than 1MB, when we better understand how much space we'll need
        	// TODO: should DiskBasedCache be replaced by something that understands directory structure, so that we don't have every last cacheable asset in a single directory?
        	File cacheDir = new File(context.getCacheDir().getAbsolutePath() + "/http");
            Cache cache = new DiskBasedCache(cacheDir, 1024 * 1024);
            Network network = new BasicNetwork(new OkHttpStack());
            requestQueue = new RequestQueue(cache, network);
            // The queue is started here, so requests added later are dispatched without a further
            // call.
            requestQueue.start();
        }
 
        return requestQueue;
    }
 
    public static Map<String, String> insertStandardHeaders(Map<String, String> headers)
    {
        // Any empty map is replaced, because Collections.EMPTY_MAP rejects put. A non-empty map is
        // changed in place and returned.
        if (headers == null || headers.equals(Collections.EMPTY_MAP)) {
            headers = new HashMap<String, String>();
        }
        headers.put("User-Agent", WebServiceClientHelper.getInstance().userAgent());
        headers.put("PelneNix-Release", ApplicationDelegate.getContext().getString(R.string.cc_api_release));
        String udid = WebServiceClientHelper.getInstance().getDeviceUdid();
        // The Udid header is left out when no device id is known.
        if (udid != null)
        {
            headers.put("Udid", udid);
        }
        return headers;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    public static class CCJsonObjectRequest extends JsonObjectRequest
    {
        private Map<String, String> headers;
        private String contentType;

        public CCJsonObjectRequest(int method, String url, JSONObject jsonRequest,
                                   Response.Listener<JSONObject> listener, Response.ErrorListener errorListener)
        {
            super(method, url, jsonRequest, listener, errorListener);
            // One map per request. setContentType and addHeader write into the same map that
            // getHeaders returns.
            headers = NetworkQueue.insertStandardHeaders(null);
        }

        public void setContentType(String contentTypeStr)
        {
            contentType = contentTypeStr;
            headers.put("Content-Type", contentType);
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            return headers;
        }

        @Override
        public String getBodyContentType()
        {
            // Falls back to Volley's JSON content type when none was set, or when it was set
            // empty.
            return TextUtils.isEmpty(contentType) ? super.getBodyContentType() : contentType;
        }

        public void addHeader(String headerKey, String headerValue)
        {
            headers.put(headerKey, headerValue);
        }
    }
}
