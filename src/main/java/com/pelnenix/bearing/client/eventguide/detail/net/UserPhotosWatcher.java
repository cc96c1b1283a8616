package com.pelnenix.bearing.client.eventguide.detail.net;

import com.pelnenix.bearing.client.model.Asset;

import java.util.List;

/**
 * This delegate is notified with the result of a user photos fetch. Implement this 
 * interface to become a watcher of ActivityUserPhotosFetcher.
 *
 * @see ActivityUserPhotosFetcher
 */
public interface UserPhotosWatcher
{
    /**
     * Callback to be notified upon successful photo download - photos may be processed by the delegate.
     *
     * @param photos photos for a specific activity oid
     */
    void photosFinishedDownloading(List<Asset> photos);

    /**
     * Callback to be notified upon photo download failure.
     *
     * @param errorMessage human readable error message
     */
    void photosFinishedDownloadingWithError(String errorMessage);
}
