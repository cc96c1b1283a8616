/*
 * Drains the UpsyncCache queue one item at a time, sending each queued local change with a
 * blocking POST, PUT or DELETE and updating the local record when the call succeeds. sync runs
 * only for a user with profile info and only when no other drain is running on this helper. Items
 * that fail with a retryable error go back into the cache and end the current pass; most other
 * failures are dropped. The sync date stamped onto successful objects is taken when the helper is
 * built.
 */
package com.pelnenix.bearing.client.eventguide.sync.upsync;

import android.os.Messenger;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncTaskHelper;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.bearing.client.model.IUpSyncable;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.bearing.net.queue.QueuedShareItem;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Flushes all local changes and submits them to the server.
 */
public class UpSyncHelper implements ISyncTask {

    private static final String TAG = UpSyncHelper.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SYNC;
    /**
     * Set with compareAndSet so that a second sync call on this helper skips draining while one is
     * already in progress.
     */
    private final AtomicBoolean busy;
    private final UpsyncCache cache;
    private final AtomicBoolean interrupt;
    /**
     * Set in the constructor, so every item synced by this helper gets the same timestamp, not the
     * time of its own request.
     */
    private Date lastUpSync;
    /**
     * Set by processQueueItem when an item is put back in the queue, and cleared at the start of
     * each sync.
     */
    private boolean abandonSync;

    public UpSyncHelper(AtomicBoolean interrupt, UpsyncCache cache) {
        busy = new AtomicBoolean();
        this.interrupt = interrupt;
        this.cache = cache;
        resetLastUpSyncDate();
    }

    /**
     * Sends the item's own syncable JSON. When the request is authenticated, access_token is added
     * to it, and an empty object is created first if the item has nothing to send.
     */
    public static JSONObject getParamsForSyncObject(IUpSyncable item, boolean isAuthenticatedRequest) {
        JSONObject toReturn = item.getSyncable();

        if (isAuthenticatedRequest) {
            if (toReturn == null) {
                toReturn = new JSONObject();
            }

            // A JSONException here is ignored, and the body is then sent without a token.
            try {
                toReturn.put("access_token", AuthenticationHelper.getLocalAccessToken());
            } catch (JSONException jsonEx) {
            }
        }
        return toReturn;
    }

    @Override
    public void sync() throws InterruptedException {
        sync(null);
    }

    @Override
    public void sync(final Messenger replyTo) throws InterruptedException {
        abandonSync = false;

        if (User.getInstance().hasProfileInfo()) {
            // When another drain already holds the flag, this call sends only the done message.
            if (busy.compareAndSet(false, true)) {
                try {
                    // Each pass removes the head item through poll before processing it, so an
                    // item that is not re-enqueued leaves the queue whatever the result.
                    while (cache.peek() != null) {
                        poll();

                        // A re-enqueued item can become the head again at once, so without this
                        // break the loop could keep retrying it, for example while the device is
                        // offline.
                        if (abandonSync) {
                            break;
                        }

                        // An interrupt propagates out after the finally clears busy, so the done
                        // message below is not sent in that case.
                        checkInterrupt();
                    }
                } finally {
                    busy.set(false);
                }
            }
        } else {
            if (DEBUG) {
                CCLogger.log(TAG, "sync: no authenticated user.  skipping upsync.");
            }
        }

        // send message if the sender requests it
        SyncTaskHelper.sendDoneMessage(this, replyTo);
    }

    @Override
    public void interrupt() {
        interrupt.set(true);
    }

    public void checkInterrupt() throws InterruptedException {
        if (interrupt.get()) {
            throw new InterruptedException();
        }
    }

    /**
     * cache.poll removes the head item and saves the shortened queue before the item is sent.
     */
    boolean poll() {
        return processQueueItem(cache.poll());
    }

    private boolean processQueueItem(final QueuedShareItem queueItem) {
        CompassHttpResult httpResult = null;
        boolean processSuccess = false;

        if (queueItem != null) {
            Object upSyncItem;
            QueuedShareItem.Method method = queueItem.getMethod();

            // Feed items are reloaded from their table by oid so the current row is sent; all
            // other items use the object stored in the queue entry.
            if ("feed_items".equals(queueItem.getTableName()) || "unfiltered_feed_items".equals(queueItem.getTableName())) {
                upSyncItem = FeedItem.findFirstByOid(queueItem.getOid(), queueItem.getTableName());
            } else {
                upSyncItem = queueItem.getItem();
            }

            // When the feed item no longer exists, nothing is sent and the already polled entry is
            // lost.
            if (upSyncItem != null) {
                JSONObject postData = null;

                // Items that are not IUpSyncable are sent with a null body.
                if (upSyncItem instanceof IUpSyncable) {
                    postData = getParamsForSyncObject((IUpSyncable) upSyncItem, true);
                }

                switch (method) {
                    case POST:
                        httpResult = CompassHttpClient.getInstance().synchronousPost(queueItem.getUrl(), postData);
                        break;
                    case PUT:
                        httpResult = CompassHttpClient.getInstance().synchronousPut(queueItem.getUrl(), postData);
                        break;
                    case DELETE:
                        // DELETE carries no body, so the token goes in the query string.
                        String deleteUrl = appendAccessToken(queueItem.getUrl());
                        httpResult = CompassHttpClient.getInstance().synchronousDelete(deleteUrl, null);

                        // object was deleted from server, remove it locally
                        if (httpResult.getError() == null) {
                            if (upSyncItem instanceof SyncObject) {
                                SyncObject syncObject = (SyncObject) upSyncItem;
                                syncObject.delete();
                            }
                            // Clearing the reference keeps the success branch from saving the
                            // object that was just deleted.
                            upSyncItem = null;
                        }
                        break;
                    // With no result, nothing more happens for an unknown method, and the entry
                    // stays dropped.
                    default:
                        CCLogger.warn(TAG, "processQueueItem: un-processable method for upsync. method=" + method);
                }

                if (httpResult != null) {
                    if (httpResult.getError() != null) {
                        String logMessage = String.format("upsync failed with hubError=%s queueItem=%s", httpResult.getError().getHubErrorMessage(), queueItem.toString());
                        CCLogger.error(TAG, "processQueueItem", logMessage);

                        // Offline and unauthorized errors put the item back and stop this pass;
                        // any other error drops it, except for the invitee case below.
                        if (processFailureResult(httpResult.getError())) {
                            // re-added to the upsync queue
                            cache.enqueue(queueItem);
                            abandonSync = true;

                        } else if (httpResult.getError().getStatusCode() == HubError.HubErrorCode.ITEM_NOT_FOUND) {
                            // confirm it was not deleted and should not be re-enqueued
                            if (upSyncItem instanceof ScheduleItemInvitee && SyncObject.findFirstByOid(ScheduleItem.class, ((ScheduleItemInvitee) upSyncItem).getScheduleItemOID()) != null) {
                                // An invitee whose schedule item still exists locally gets a fresh
                                // update date; the cache orders items by that date, so the invitee
                                // moves behind older entries before it is retried.
                                queueItem.setUpdateDateToCurrentDate();
                                cache.enqueue(queueItem);
                                abandonSync = true;
                            }
                        }

                    } else {
                        // Feed items get lastUpSync as their update date. Other SyncObjects get it
                        // as their last sync date, followed by onSyncSuccess when they are
                        // IUpSyncable.
                        processSuccess = true;
                        // set update date as a way to guarantee retrieving the update from the server on next download
                        if (upSyncItem instanceof FeedItem) {
                            ((FeedItem) upSyncItem).setUpdatedAt(lastUpSync);
                            ((FeedItem) upSyncItem).save(queueItem.getTableName());
                        } else if (upSyncItem instanceof SyncObject) {
                            resetLastUpSyncDate((SyncObject) upSyncItem);

                            if (upSyncItem instanceof IUpSyncable) {
                                ((IUpSyncable) upSyncItem).onSyncSuccess(httpResult);
                            }
                        }
                    }
                }
            }
        }
        return processSuccess;
    }

    /**
     * Example: "/items/5" becomes "/items/5?access_token=" followed by the local token.
     */
    private String appendAccessToken(final String uri) {
        return uri + "?" + getAccessTokenForPost();
    }

    private String getAccessTokenForPost() {
        StringBuilder sb = new StringBuilder();
        sb.append("access_token").append("=").append(AuthenticationHelper.getLocalAccessToken());
        return sb.toString();
    }

    /**
     * Processes failure result from sending an upsync item up to the server.
     *
     * @return true if the failure should be remedied (retried)
     */
    boolean processFailureResult(HubError hubError) {
        boolean shouldRemedy = false;
        HubError.HubErrorCode errorCode = hubError.getStatusCode();

        // Only DEVICE_OFFLINE and UNAUTHORIZED_REQUEST count as retryable; every other code
        // returns false.
        switch (errorCode) {
            case DEVICE_OFFLINE:
            case UNAUTHORIZED_REQUEST:
                shouldRemedy = true;
                break;
        }
        return shouldRemedy;
    }

    protected void resetLastUpSyncDate() {
        lastUpSync = new Date();
    }

    /**
     * A null object is ignored. The stored date is the one taken at construction, not the current
     * time.
     */
    protected void resetLastUpSyncDate(SyncObject object) {
        if (object != null) {
            object.setLastSync(lastUpSync);
            object.update();
        }
    }

}
