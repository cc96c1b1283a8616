package com.pelnenix.bearing.net.queue;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient;
import com.pelnenix.bearing.client.eventguide.sync.upsync.UpSyncHelper;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.IUpSyncable;
import com.pelnenix.bearing.client.model.Rating;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.model.sync.DeletedItem;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.Date;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;

public class CompassHubHandler {

	private static final String TAG = CompassHubHandler.class.getSimpleName();
	
	private static final boolean DEBUG = DebugConstants.DEBUG_HUB_HANDLER;
	
	/**
	 * Gives "access_token=" followed by the local token, appended as-is.
	 */
	String getAccessTokenForPost(){
		StringBuilder sb = new StringBuilder();
		sb.append("access_token")
		.append("=")
		.append(AuthenticationHelper.getLocalAccessToken());
        String accessTokenParameter = sb.toString();
        return accessTokenParameter;
	}

	/**
	 * Always adds "?", so href is expected to carry no query string yet.
	 */
	private String appendAccessToken(String href) {
    	return href + "?" + getAccessTokenForPost();
    }

    /**
     * Initiates a new HTTP DELETE request, and stores it for later execution as a queued item
     * @param href the url of the item to delete
     * @param item the item being deleted
     * @return true if the http request was made, false if the request was queued instead
     */
    public boolean doDelete(String href, SyncObject item) {
    	return doDelete(href, item, null);
    }

    /**
     * Initiates a new HTTP DELETE request, and stores it for later execution as a queued item
     * @param href the url of the item to delete
     * @param item the item being deleted
     * @param callback the callback that will be utilized when the request finishes. Can be null.
     * @return true if the http request was made, false if the request was queued instead
     */
	public boolean doDelete(String href, SyncObject item, HttpClientResultCallback callback) {
		
		//Save deleted item so that it is not re-pulled from the Hub 
		DeletedItem deletedItem = new DeletedItem();
		// The DeletedItem is recorded before the online check, so it exists even when the request
		// is only queued.
		deletedItem.setEntityRecordOid(item.getOid());
		deletedItem.setEntityTableName(EntityMetadata.tableNameForClass(item.getClass()));
		
		// A failed save is logged and the delete still goes ahead.
		try {
			deletedItem.save();
		} catch (Exception e) {
			CCLogger.error(TAG, "doDelete", String.format("Error saving deleted item [deletedItem=%s]. Error message = %s", deletedItem, e.getLocalizedMessage()), e);
		}

    	QueuedShareItem queueItem = new QueuedShareItem(QueuedShareItem.Method.DELETE, href, item );
    	
    	// When offline, unauthenticated or blocked, handleLater has already reported the error to
    	// callback and queued the item, and nothing is sent now.
    	if(handleLater(callback, queueItem))
    		return false;
    	HubResultCallback hubcallback = new HubResultCallback(callback, queueItem);
    	
    	// The token is added only to the live request. The queued item keeps the bare href.
    	href = appendAccessToken(href);
    	
    	if(DEBUG) CCLogger.log(TAG, "doDelete", String.format("delete with url=%s", href));

		CompassHttpClient.getInstance().delete(href, hubcallback); //All other api calls need ?access_token=foo

		return true;
	}

    /**
     * Unlike the other overload, being offline only reports an error. Nothing is recorded or
     * queued, no token is appended, and callback is used directly without HubResultCallback.
     */
    public boolean doDelete(String href, HttpClientResultCallback callback) {
        if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
            HubError error = new HubError();
            error.setStatusCode(HubError.HubErrorCode.DEVICE_OFFLINE);
            if (callback != null) {
                callback.didFinishWithError(error);
            }
            return false;
        }

        if(DEBUG) CCLogger.log(TAG, "doDelete", String.format("delete with url=%s", href));
        CompassHttpClient.getInstance().delete(href, callback); //All other api calls need ?access_token=foo
        return true;
    }
    
    /**
     * Do a HTTP Update.
     * @param url the url to update
     * @param item the item whose data is sent to the server
     * @return true if the http request was made, false if the request was queued instead
     */
    public boolean doUpdate(String url, SyncObject item) {
		return doUpdate(url, item, null);
	}
    
    /**
     * Do a HTTP Update. 
     * @param url
     * @param syncObj
     * @param callback
     * @return true if the http request was made, false if the request was queued instead
     */
	public boolean doUpdate(String url, SyncObject syncObj, HttpClientResultCallback callback) {
		
		JSONObject data = null;
		// Items that are not IUpSyncable are sent with null data.
		if(syncObj instanceof IUpSyncable){
			data = UpSyncHelper.getParamsForSyncObject((IUpSyncable) syncObj, true);
		}
		
		QueuedShareItem queuedShareItem = new QueuedShareItem(QueuedShareItem.Method.PUT, url, syncObj);
		if(handleLater(callback, queuedShareItem))
    		return false;
		
		HubResultCallback hubcallback = new HubResultCallback(callback, queuedShareItem);

		CompassHttpClient.getInstance().put(url, data, hubcallback);
		
		return true;
	}

    /**
     * Wrapper which stores the HubResultCallback for later execution
     * @param url the url to post to
     * @param item the item whose data is sent to the server
     * @return true if the http request was made, false if the request was queued instead
     */
	public boolean doCreate(String url, SyncObject item) {
		return doCreate(url, item, null);
	}
    
	/**
	 * Wrapper which stores the HubResultCallback for later execution
     * @param callback asynchronous handler that will be returned to as soon as the request finishes
     * @param item the item whose data is sent to the server
     * @return true if the http request was made, false if the request was queued instead
	 */
	public boolean doCreate(String url, SyncObject item, HttpClientResultCallback callback) {
		
		JSONObject data = null;
		if(item instanceof IUpSyncable){
			data = UpSyncHelper.getParamsForSyncObject((IUpSyncable) item, true);
		}
		
		QueuedShareItem queueItem = new QueuedShareItem(QueuedShareItem.Method.POST, url, item );
		if(handleLater(callback, queueItem))
    		return false;
		
		HubResultCallback hubcallback = new HubResultCallback(callback, queueItem);
	
		if(DEBUG) CCLogger.log(TAG, String.format("doCreate: post with url=%s postData=%s", url, data));
		CompassHttpClient.getInstance().post(url, data, hubcallback);
		
		return true;
	}

	/**
	 * overloaded signature to take in JSONObject data instead of SyncObject. 
	 * @param callback
	 * @param data
	 * @return
	 */
	public boolean doCreate(String url, JSONObject data, HttpClientResultCallback callback) {
		// This overload skips handleLater: no offline check, no queueing, and it always returns
		// true. The token goes in an Access-Token header on a new client instead of the shared
		// instance.
		Header[] headers = new Header[]{ new BasicHeader("Access-Token", AuthenticationHelper.getLocalAccessToken()) };
		CompassHttpClient httpClient = new CompassHttpClient(headers);
		httpClient.post(url, data, callback);
		
		return true;
	}


	/**
	 * Forwards every event to the caller's callback first. It then stamps the local item on
	 * success, or re-queues it on failure.
	 */
	private class HubResultCallback implements HttpClientResultCallback  
	{
		private final HttpClientResultCallback delegate;
		private final QueuedShareItem queueItem;
    
		public HubResultCallback(HttpClientResultCallback callbackImpl, QueuedShareItem queuedShareItem)
		{
			delegate = callbackImpl;
			queueItem = queuedShareItem;
		}
	
		@Override
		public void didStartRequest() {

			if(DEBUG) CCLogger.log(TAG, "didStartRequest: started request for queue item=" +queueItem);
			
			if (delegate != null) {
				delegate.didStartRequest();
			} 
		}
		
		@Override
		public void didFinishRequest(int statusCode, Header[] headers, Object result) {
			if (delegate != null) {
				delegate.didFinishRequest(statusCode, headers, result);
			} 
			
			if(DEBUG) CCLogger.log(TAG, String.format("didFinishRequest: statusCode=%s result=%s", statusCode, result));
			
			// DELETE is skipped. For the other methods the item is reloaded by oid, so it may be
			// null, and updateSyncDate tolerates that.
			if(!QueuedShareItem.Method.DELETE.equals(queueItem.getMethod())) {
				// Update the lastSync date and updateBy on the item
				SyncObject itemRef = queueItem.getItem();
				
				if (itemRef instanceof IUpSyncable) {
					IUpSyncable upItem = (IUpSyncable)itemRef;
					upItem.onSyncSuccess(result);
				}
				
				updateSyncDate(itemRef);
			}
		}

		@Override
		public void didFinishWithError(HubError status) {
            if (delegate != null) {
				delegate.didFinishWithError(status);
			} 
			
			// ITEM_NOT_FOUND is not retried. Every other error, including a null status, enqueues
			// the same item again.
			if (status == null || HubError.HubErrorCode.ITEM_NOT_FOUND != status.getStatusCode()) {
				CCLogger.warn(TAG, String.format("didFinishWithError: hub call failed with error %s.  adding to upsync queue.", status != null ? status.getHubErrorMessage() : "null"));
                //retry later
				SynchronizationClient.getInstance().enqueueUpsyncItem(queueItem);
			}
		}
		
		/**
		 * Marks the item as updated by "C" at the current time and ignores any failure.
		 */
		private void updateSyncDate(SyncObject itemRef)  {
			if (itemRef != null) {
				try {
					itemRef.setUpdatedBy("C");
					itemRef.setLastSync(new Date());
					itemRef.update();
					
				} catch (Exception e) {
					//If item is unavailable to update lastSync, there is no reason to stop the queue processor
				}
			}
		}
	}
	
	/**
	 * decides if a tasks needs to be handled by the QueueItemProcessor.
	 * @param queueItem This is a HubQueue item to handle
	 * @return true if the item needs to be handled by the QueueItemProcessor.
	 */
	protected boolean handleLater(HttpClientResultCallback callback, QueuedShareItem queueItem) {
		//if offline, unauthenticated or blocked, add to worker queue
    	boolean networkAvailable = NetworkAvailabilityCheck.isNetworkAvailable();
    	boolean isAuthenticated = AuthenticationHelper.isAuthenticated();
    	boolean isBlocked = blockedFromSyncForType(queueItem);

        boolean handleLater = !networkAvailable || !isAuthenticated || isBlocked;

    	if (handleLater) {
    		
    		HubError error = new HubError();
    		if (!networkAvailable) {
    			error.setStatusCode(HubError.HubErrorCode.DEVICE_OFFLINE);
    		} else if (!isAuthenticated) {
    			error.setStatusCode(HubError.HubErrorCode.UNAUTHORIZED_REQUEST);
    		} else {
                error.setStatusCode(HubError.HubErrorCode.ERROR_PROCESSING_ITEM);
                error.setHubErrorMessage("Blocked from sync for this type of action.");
            }

			if (callback != null) {
				callback.didFinishWithError(error);	
			}
			
			SynchronizationClient.getInstance().enqueueUpsyncItem(queueItem);
    	}
    	
    	return handleLater;
    }

    /**
     * decides who's blocked from what!
     * @param queueItem This is a HubQueue item to handle
     * @return true if the user is blocked from saving the item
     */
    private boolean blockedFromSyncForType(QueuedShareItem queueItem) {

        // Only Rating items are blocked, and only when the user is blocked from the selected
        // event.
        boolean isBlocked = User.getInstance().isBlockedFromEvent(Event.getSelectedEventOid());
        if (!isBlocked) {
            return false;
        } else {
            if (queueItem.getItem() instanceof Rating) {
                return true;
            }
            //for now we just restrict from rating an item.
            return false;
        }

    }
}
