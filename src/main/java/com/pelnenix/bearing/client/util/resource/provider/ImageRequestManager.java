package com.pelnenix.bearing.client.util.resource.provider;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.View;

import com.pelnenix.bearing.client.util.resource.ThemeableHelper;
import com.pelnenix.bearing.client.util.resource.drawable.IAsyncDrawable;
import com.pelnenix.bearing.client.util.resource.drawable.PendingLoadableState;
import com.pelnenix.bearing.client.util.resource.handler.IProviderCallback;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ThemedLoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;
import com.pelnenix.bearing.client.util.resource.processor.SingleDrawableProcessor;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.view.util.DrawableTintingUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Singleton that feeds requests to an ImageRequestConsumer on its own HandlerThread. It tracks
 * views waiting for images and applies the results through a handler created on the UI thread.
 */
public class ImageRequestManager implements Handler.Callback {

    private static ImageRequestManager instance;
    private static final String TAG = ImageRequestManager.class.getSimpleName();
    private final boolean DEBUG = DebugConstants.DEBUG_PROVIDER;
    /**
     * Weak keys, so a waiting view does not stay alive only because of this map.
     */
    private final WeakHashMap<View, String> loadingViews = new WeakHashMap<View, String>();
    private final HandlerThread thread;
    private final ImageRequestConsumer worker;
    private WeakReference<Context> context;

    private ImageRequestManager() {

        // Started once with the singleton, and never stopped by this class.
        thread = new HandlerThread("ImageRequestManager", 1);
        thread.start();
        worker = new ImageRequestConsumer(thread.getLooper());

    }

    /**
     * Only an Activity context installs the callback handler. The Handler is built inside
     * runOnUiThread so it binds to the main looper. Until this runs, the consumer drops results.
     */
    private void initCallbackHandler() {
        final Context context = getContext();
        if (context != null && context instanceof Activity) {
            Activity activity = (Activity) context;
            final ImageRequestManager manager = this;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final Handler handler = new Handler(manager);
                    worker.setCallbackHandler(handler);
                }
            });
        }
    }

    public static ImageRequestManager getInstance() {
        // Double-checked so the lock is taken only while no instance exists.
        if (instance == null) {
            synchronized (ImageRequestManager.class) {
                if (instance == null) {
                    instance = new ImageRequestManager();
                }
            }
        }
        return instance;
    }

    private Context getContext() {
        return context != null ? context.get() : null;
    }

    /**
     * Held weakly. It must be an Activity for results to reach views, and each call replaces the
     * callback handler.
     */
    public void setContext(Context context) {
        this.context = new WeakReference<Context>(context);
        initCallbackHandler();
    }

    /**
     * Call to force download an image to the local cache without async displaying an image to a {@link android.view.View} instance.
     * This occurs on a worker thread internally.
     *
     * @param loadable
     *         - the loadable to download
     */
    public void requestImage(ThemedLoadable loadable) {
        this.requestImage(loadable, null, null, null, false);
    }

    /**
     * Call this method to schedule an image download based on an {@link com.pelnenix.bearing.client.util.resource.loadable.ILoadable} instance.
     *
     * @param loadable
     *         - this should typically be a {@link com.pelnenix.bearing.client.util.resource.loadable.ThemedLoadable} or {@link com.pelnenix.bearing.client.util.resource.loadable.ListLoadable} instance, but is open to all.
     * @param imageView
     *         - the view that will load the downloaded image. This may be null.
     * @param drawableProcessor
     *         - the drawable processor to use on the resulting downloaded image. {@code SingleDrawableProcessor} is used
     *         on the downloaded image if none is bound; it must be non-null when a view is given.
     * @param callback
     *         - the callback to use when associating a default image associated to a given call
     * @return - the pending drawable for the view, or null if no view was given
     */
    public Drawable requestImage(final ILoadable loadable, final View imageView, final IDrawableProcessor drawableProcessor, IProviderCallback callback) {
        return this.requestImage(loadable, imageView, drawableProcessor, callback, true);
    }

    /**
     * Call this method to schedule an image download based on an {@link com.pelnenix.bearing.client.util.resource.loadable.ILoadable} instance.
     *
     * @param loadable
     *         - this should typically be a {@link com.pelnenix.bearing.client.util.resource.loadable.ThemedLoadable} or {@link com.pelnenix.bearing.client.util.resource.loadable.ListLoadable} instance, but is open to all.
     * @param imageView
     *         - the view that will load the downloaded image. This may be null.
     * @param drawableProcessor
     *         - the drawable processor to use on the resulting downloaded image. {@code SingleDrawableProcessor} is used
     *         on the downloaded image if none is bound; it must be non-null when a view is given.
     * @param callback
     *         - the callback to use when associating a default image associated to a given call
     * @param bitmapRequired (does the user need the bitmap instance to be generated, or only to cache the resource)
     * @return - the pending drawable for the view, or null if no view was given
     */
    public Drawable requestImage(final ILoadable loadable, final View imageView, final IDrawableProcessor drawableProcessor, IProviderCallback callback, boolean bitmapRequired) {

        // add to the handler to run on thread if not already in queue
        if (!worker.requestInQueue(loadable)) {
            // Skipped when the loadable is already queued or downloading, but a view still gets
            // its pending drawable below.
            Message message = Message.obtain();
            ImageMessage msg = new ImageMessage();
            msg.loadable = loadable;
            msg.processor = drawableProcessor;
            msg.inflateBitmap = bitmapRequired;
            message.obj = msg;
            worker.sendMessage(message);
        }

        Drawable result = null;
        if (imageView != null) {
            // A view already waiting on this same loadable instance keeps its current drawable.
            result = (Drawable) getMatchingAsyncDrawable(loadable, imageView);
            if (result == null) {
                PendingLoadableState state = new PendingLoadableState();
                state.loadable = loadable;
                state.viewRef = new WeakReference<View>(imageView);
                state.processor = drawableProcessor;

                // With no callback, the placeholder array holds a null bitmap.
                Bitmap defaultBitmap = callback != null ? callback.getDefaultBitmap(getContext(), loadable) : null;
                // drawableProcessor is dereferenced here, so it must be non-null whenever a view
                // is given.
                result = drawableProcessor.getAsyncDrawable(new Bitmap[]{defaultBitmap}, imageView.getResources(), state);

                // Registers the view for matching in onPostRequest.
                loadingViews.put(imageView, loadable.getAssetUrl());
            }
        }
        return result;
    }

    public IAsyncDrawable getMatchingAsyncDrawable(ILoadable loadable, View ownerView) {
        //find the drawable that might already by assigned
        final Drawable pendingDrawable = ThemeableHelper.getPendingDrawable(ownerView);
        final IAsyncDrawable asyncDrawable = pendingDrawable instanceof IAsyncDrawable ? (IAsyncDrawable) pendingDrawable : null;

        if (asyncDrawable != null && asyncDrawable.getPendingLoadableState() != null) {
            final ILoadable loadingLoadable = asyncDrawable.getPendingLoadableState().loadable;
            // Identity match, not equals().
            if (loadingLoadable == loadable) {
                return asyncDrawable;
            }
        }

        // No matching drawable is attached to the view.
        return null;
    }

    @Override
    public boolean handleMessage(Message message) {

        boolean handled = true;

        final Object body = message.obj;
        if (body instanceof ResultMessage) {
            ResultMessage res = (ResultMessage) body;
            onPostRequest(res);
        } else if (body instanceof RequestStatus) {
            onRequestStatus((RequestStatus) body);
        } else {
            handled = false;
        }
        return handled;
    }


    /**
     * Status strings other than "start" and "fail" are ignored.
     */
    private void onRequestStatus(RequestStatus obj) {
        LoadableRequest request = obj.request;
        final ILoadable loadable = request.getLoadable();
        if (obj.status.equals("start")) {
            loadable.didStartLoad(false);
        } else if (obj.status.equals("fail")) {
            loadable.didFailLoad(false);
        }
    }

    /**
     * Runs on the UI thread.
     */
    private void onPostRequest(ResultMessage obj) {
        // post request completion

        final Context ctx = getContext();
        final Bitmap bitmap = obj.bitmap;
        final LoadableRequest request = obj.request;

        // Without a context there are no resources to build the drawable, so the result is
        // dropped.
        if (ctx == null) {
            // the application has a null context.  cannot process further.
            return;
        }

        if (bitmap == null) {
            // Warns only when a bitmap was requested; a file-only download ends here quietly.
            if(obj.bitmapExpected) {
                CCLogger.warn(TAG, "onPostRequest: image not at expected location.  cannot load image.");
            }
            return;
        }

        // we get the processor to process on the bitmap
        IDrawableProcessor processor = null;
        if (request.getProcessor() == null) {
            CCLogger.warn(TAG, "onPostRequest: no processor bound to request.  will use default.  loadable=" + request.getLoadable());
            processor = new SingleDrawableProcessor();
        } else {
            processor = request.getProcessor();
        }

        // now we process the bitmap
        Drawable drawable = processor.process(null, new Bitmap[]{bitmap}, ctx.getResources());

        // set the drawable on the view
        ArrayList<View> removeLater = new ArrayList<View>();

        if (DEBUG) {
            CCLogger.log(TAG, "onPostRequest: image ready.  loadable=" + request.getLoadable());
        }
        Set<View> views = loadingViews.keySet();
        // Views match by asset URL, not instance, so every view waiting on the same URL gets this
        // result. didFinishLoad runs once per matching view.
        for (View v : views) {
            IAsyncDrawable pendingDrawable = RemoteLoadableProvider.getPendingDrawable(v);
            if(pendingDrawable != null){
                PendingLoadableState state = pendingDrawable.getPendingLoadableState();
                if(state != null && state.loadable.getAssetUrl().equals(request.getLoadable().getAssetUrl())) {
                    Drawable viewDrawable = removeLater.isEmpty() ? drawable : processor.process(null, new Bitmap[]{bitmap}, ctx.getResources());
                    if(state.loadable.isTintable()) {
                        // Each matching view gets its own drawable instance, tinted only for that view.
                        DrawableTintingUtil.tintDrawable(state.loadable, viewDrawable);
                    }
                    ThemeableHelper.setPendingDrawable(v, viewDrawable);
                    request.getLoadable().didFinishLoad(false);
                    // Removal is deferred because changing the map while iterating its key set
                    // would throw.
                    removeLater.add(v);

                    if (DEBUG) {
                        CCLogger.log(TAG, "onPostRequest", String.format("setting drawable to url= %s", state.loadable.getAssetUrl()));
                    }

                }
            }

        }

        if (DEBUG) {
            CCLogger.log(TAG, String.format("onPostRequest: removing %d views.", removeLater.size()));
        }

        // Views that did not match stay registered for a later result.
        for (View view : removeLater) {
            loadingViews.remove(view);
        }

    }


}
