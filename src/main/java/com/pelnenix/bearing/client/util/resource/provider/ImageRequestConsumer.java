/*
 * Runs on a worker looper and turns each incoming ImageMessage into a LoadableRequest on a FIFO
 * queue. Requests are downloaded one at a time with CompassHttpClient into a ".tmp" file beside
 * the asset path, which is then copied to the asset path. runningTasks caps concurrent downloads,
 * and activeDownloads records started ones so requestInQueue can suppress duplicates. Outcomes go
 * to callbackHandler as a ResultMessage on success or a RequestStatus "fail", and each completion
 * path calls next() again to drain the queue.
 */
package com.pelnenix.bearing.client.util.resource.provider;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.ErrorTracker;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

class ImageRequestConsumer extends Handler
{
    private static final String TAG = ImageRequestConsumer.class.getSimpleName();
    private final boolean DEBUG = DebugConstants.DEBUG_PROVIDER;
    /**
     * With USING_LIMIT true and a pool of 1, next() starts nothing while one download is still
     * counted as running.
     */
    private final int RUNNING_POOL_COUNT = 1;
    private final boolean USING_LIMIT = true;
    /**
     * Incremented just before the HTTP get is issued, and decremented in onSuccess and onFailure.
     */
    private AtomicInteger runningTasks = new AtomicInteger();
    /**
     * Tests membership with the loadable's equals/hashCode, unlike the queue scan in
     * requestInQueue, which compares by identity.
     */
    private final Set<ILoadable> activeDownloads = new HashSet<ILoadable>();

    /**
     * Created without a capacity, so there is no practical size limit.
     */
    private final BlockingQueue<LoadableRequest> queue = new LinkedBlockingQueue<LoadableRequest>();
    /**
     * Null until setCallbackHandler runs, and result and fail messages are simply not sent while
     * it is null.
     */
    private Handler callbackHandler;

    public ImageRequestConsumer(Looper looper)
    {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg)
    {
        super.handleMessage(msg);

        // Casts msg.obj directly, so every message sent to this handler must carry an
        // ImageMessage.
        final ImageMessage obj = (ImageMessage) msg.obj;
        enqueueRequest(obj.loadable, obj.processor, obj.inflateBitmap);
    }

    protected void enqueueRequest(final ILoadable loadable, IDrawableProcessor processor, boolean inflateBitmap)
    {
        final LoadableRequest request = new LoadableRequest(loadable, processor);
        request.setInflateBitmap(inflateBitmap);

        if (!queue.add(request))
        {
            CCLogger.error(TAG, "enqueueRequest: failed to enqueue request for some reason.");
            if (loadable != null)
            {
                loadable.didFinishLoad(false);
            }
        }
        if (DEBUG)
        {
            CCLogger.log(TAG, "enqueueRequest: queue size now " + queue.size());
        }
        // Every enqueue tries to start work, so an idle worker picks up the new request at once.
        next();
    }

    protected boolean requestInQueue(ILoadable loadable)
    {
        boolean inQueue = false;

        if (activeDownloads.contains(loadable))
        {
            inQueue = true;
        }
        for (LoadableRequest request : queue)
        {
            // Identity check: a different but equal loadable instance still waiting in the queue
            // is not detected here.
            if (request.getLoadable() == loadable)
            {
                inQueue = true;
                break;
            }
        }
        if (DEBUG)
        {
            CCLogger.log(TAG, "requestInQueue: " + inQueue);
        }

        return inQueue;
    }

    private void next()
    {
        int running = runningTasks.get();
        if (DEBUG)
        {
            CCLogger.verbose(TAG, "next: ", "count=" + running + " pool=" + RUNNING_POOL_COUNT);
        }

        if(USING_LIMIT)
        {
            if (running >= RUNNING_POOL_COUNT)
            {
                return;
            }
        }

        final LoadableRequest request;
        try
        {
            // Checked first so take() never blocks the looper thread on an empty queue.
            if(queue.isEmpty())
            {
                return;
            }
            request = queue.take();
        } catch (InterruptedException e)
        {
            CCLogger.warn(TAG, "next", "queue interrupted!");
            return;
        }

        final ILoadable loadable = request.getLoadable();

        // A request with a null loadable is dropped with no callback, and the remaining queue
        // waits for the next enqueue or completion.
        if (loadable != null)
        {
            // An asset path like ".../thumbnails/a.png" downloads into ".../thumbnails/a.png.tmp".
            final String temp = getTempPathForFile(loadable.getAssetPath());

            final File localFile = new File(temp);

            // A bare file name has no parent directory, so it fails here instead of downloading.
            if (localFile.getParentFile() != null)
            {
                localFile.getParentFile().mkdirs();
            } else
            {
                CCLogger.error(TAG, "next", String.format("failed to get local file. File will not be dowloaded. loadable=%s, temp=%s", loadable, temp));
                sendRequestFailToUi(request);
                // Moves on to the next queued request. runningTasks was never incremented, so no
                // slot needs releasing.
                next();
                return;
            }

            try
            {
                // A false result means the temp file already exists. It is reused and the download
                // still proceeds.
                if (localFile.createNewFile())
                {
                    if (DEBUG)
                    {
                        CCLogger.log(TAG, "next", "file created file=" + localFile);
                    }
                }
            } catch (IOException e)
            {
                CCLogger.error(TAG, "next", "failed to create temp file.  File will not be downloaded. loadable=" + loadable);
                // Reported to the loadable directly on this thread and also through callbackHandler.
                loadable.didFinishLoad(false);
                sendRequestFailToUi(request);
                clear(request);
                next();
                return;
            }

            final String assetUrl = loadable.getAssetUrl();
            // Counted before the get call, so any next() reached during the request sees the slot
            // taken.
            runningTasks.incrementAndGet();
            CompassHttpClient.getInstance().get(assetUrl, new FileAsyncHttpResponseHandler(localFile)
            {

                @Override
                public void onStart()
                {
                    super.onStart();
                    // The loadable counts as active only from onStart. Between take() and onStart,
                    // requestInQueue reports false for it.
                    activeDownloads.add(request.getLoadable());
                }

                @Override
                public void onSuccess(File file)
                {
                    if (DEBUG)
                    {
                        CCLogger.log(TAG, "next", "FileAsyncHttpResponseHandler.onSuccess: file=" + file);
                    }

                    // Checks the final asset location, not the temp file that was just downloaded.
                    File loadableFile = new File(loadable.getAssetPath());
                    boolean alreadyExists = loadableFile.exists();

                    if (DEBUG)
                    {
                        if (alreadyExists)
                        {
                            CCLogger.log(TAG, "onSuccess: file already exists in output");
                        }
                    }
                    try
                    {
                        // An asset file already at the output counts as success without copying. A
                        // failed copy or IOException sends a failure message to the UI.
                        if (alreadyExists || FileManager.copy(temp, loadable.getAssetPath()))
                        {
                            sendSuccessMessageToUi(request);
                        } else {
                            if (DEBUG)
                            {
                                CCLogger.warn(TAG, "next", "FileAsyncHttpResponseHandler.onSuccess: error occurred copying file");
                            }
                            sendRequestFailToUi(request);
                        }
                    } catch (IOException e)
                    {
                        if (DEBUG)
                        {
                            CCLogger.warn(TAG, "next", "FileAsyncHttpResponseHandler.onSuccess: error occurred copying file - " + e.getMessage());
                        }
                        sendRequestFailToUi(request);
                    }
                    // The temp file is removed whether the copy succeeded or not.
                    if (file.delete())
                    {
                        if (DEBUG)
                        {
                            CCLogger.log(TAG, "next", "FileAsyncHttpResponseHandler.onSuccess: file removed file=" + file);
                        }
                    } else
                    {
                        CCLogger.warn(TAG, "onSuccess: failed to remove file=" + file);
                    }
                    // Order matters: release the active entry and the running slot before next(),
                    // or the limit check would block the following request.
                    clear(request);
                    runningTasks.decrementAndGet();
                    next();
                }

                @Override
                public void onFailure(Throwable e)
                {
                    String responseBody = null;
                    File fileResponse = localFile;
                    // Only a "Forbidden" message is also sent to ErrorTracker. Connection failures
                    // log their cause, and other errors log the full throwable.
                    if ("Forbidden".equals(e.getMessage()) )
                    {
                        CCLogger.error(TAG, "next", String.format("FileAsyncHttpResponseHandler.onFailure: Error [e=%s, responseBody=%s, assetUrl = %s]. Error message = %s]", e,responseBody,assetUrl,e.getLocalizedMessage()));
                        ErrorTracker.logSilentException(ImageRequestConsumer.class, e);
                    }
                    else if (e instanceof ConnectException)
                    {
                        CCLogger.error(TAG, "next", String.format("FileAsyncHttpResponseHandler.onFailure: Error [e=%s, responseBody=%s, assetUrl = %s]. Error cause = %s]", e,responseBody,assetUrl,e.getCause()));
                    } else {
                        CCLogger.error(TAG, "next", String.format("FileAsyncHttpResponseHandler.onFailure: Error [e=%s, responseBody=%s, assetUrl = %s]. Error message = %s]", e,responseBody,assetUrl,e.getLocalizedMessage()), e);
                    }
                    // Removes the partial temp file. The delete result is ignored.
                    fileResponse.delete();
                    runningTasks.decrementAndGet();
                    sendRequestFailToUi(request);
                    clear(request);
                    next();
                }

            });
        }
    }

    private void sendSuccessMessageToUi(LoadableRequest request)
    {
        final ResultMessage result = new ResultMessage();

        // The bitmap is decoded here on the worker thread, so the UI-side handler only has to
        // process and assign it.
        if(request.isInflateBitmap())
        {
            result.bitmap = new LocalLoadableProvider().bitmapFromLoadable(request.getLoadable(),true);
        } else {
            // the caller does not want the bitmap (ie. they just want the file).
            // flag as not expected
            result.bitmapExpected = false;
        }
        result.request = request;
        Message success = Message.obtain();
        success.obj = result;
        if (callbackHandler != null)
        {
            callbackHandler.sendMessage(success);
        }
    }

    private void sendRequestFailToUi(LoadableRequest request)
    {
        final RequestStatus requestStatus = new RequestStatus();
        requestStatus.request = request;
        // The receiving manager maps the "fail" status to the loadable's didFailLoad.
        requestStatus.status = "fail";
        Message success = Message.obtain();
        success.obj = requestStatus;
        if (callbackHandler != null)
        {
            callbackHandler.sendMessage(success);
        }
    }

    private String getTempPathForFile(String localFilePath)
    {
        return localFilePath + ".tmp";
    }

    public boolean clear(LoadableRequest loadableRequest)
    {
        // Returns whether the loadable was in the active set. It was absent if onStart never ran.
        return activeDownloads.remove(loadableRequest.getLoadable());
    }

    public void setCallbackHandler(Handler callbackHandler)
    {
        // Must be set before any request finishes, or its result message is silently not sent.
        this.callbackHandler = callbackHandler;
    }
}
