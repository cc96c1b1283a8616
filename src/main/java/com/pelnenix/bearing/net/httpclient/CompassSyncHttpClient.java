package com.pelnenix.bearing.net.httpclient;

import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.net.response.Result;
import com.pelnenix.net.response.ResultException;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.ErrorTracker;
import com.pelnenix.util.StringUtility;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

/**
 * Extends SyncHttpClient and attempts to parse the error response with each 'call'.
 * Also adds some method which return the result, so the parent result doesn't have to be responsible.
 *
 *
 */
public class CompassSyncHttpClient extends SyncHttpClient {

    private static final String TAG = CompassSyncHttpClient.class.getSimpleName();
    
	HubError _error;
	public HubError getError() {
		return _error;
	}

	// loopj 1.4.4's SyncHttpClient returns no body and keeps no status or headers: this handler
	// captures them for each call below, and hands a failure to onRequestFailed. The request has
	// run by the time the call returns, so the fields hold its answer then; the calls are
	// synchronized, as the app's threads share this client (CompassHttpClient.getInstance()).
	private int _responseCode;
	private Header[] _headers;
	private String _content;
	private final AsyncHttpResponseHandler _responseHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, String content) {
			_responseCode = statusCode;
			_headers = headers;
			_content = content;
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable error, String content) {
			_responseCode = statusCode;
			_headers = headers;
			_content = onRequestFailed(error, content);
		}
	};

	public int getResponseCode() {
		return _responseCode;
	}

	public Header[] getHeaders() {
		return _headers;
	}

	public void setHeaders(Header[] headers) {
		_headers = headers;
	}
	
	/**
	 * Must run before every request. _error is only set in onRequestFailed, so without this a
	 * previous call's error would be attached to the next result.
	 */
	public void clear(){
		_error = null;
		setHeaders((Header[]) null);
		_responseCode = 0;
		_content = null;
	}

	/**
	 * Runs on a failed request. It keeps the parsed error, with the response headers, for
	 * resultFromContent to attach, and returns the content unchanged.
	 */
	public String onRequestFailed(Throwable error, String content) {
		_error = CompassHttpClient.parseError(getResponseCode(), content, error);
		if (_error != null) {
			_error.setHeaders(getHeaders());
		}
		return content;
	}

    /**
     * Null or empty content gives a null Result. A parse failure is swallowed and only reported
     * when the status is 500. In both cases the returned object still carries the status, the
     * error and the headers.
     */
    private CompassHttpResult resultFromContent(int responseCode, String content){
        Result result = null;
        try{
            if(!StringUtility.isNullOrEmpty(content)){
                result = Result.fromContent(content, "application/json");
            } else{
                result = null;
            }
        } catch(ResultException ex){
            if (responseCode == 500){
                ErrorTracker.logSilentException(CompassSyncHttpClient.class, ex);    
            }
        }
        HubError error = getError();
        CompassHttpResult returnResult = new CompassHttpResult(result, responseCode, error, getHeaders());
        return returnResult;
    }

	public synchronized CompassHttpResult putWithResult(String url, HttpEntity entity) {
		clear();
		super.put(null, url, entity, "application/json", _responseHandler);
		String content = _content;
	    return resultFromContent(getResponseCode(), content);
	}
    public synchronized CompassHttpResult postWithResult(String url, HttpEntity entity) {
    	clear();
    	super.post(null, url, entity, "application/json", _responseHandler);
    	String content = _content;
    	return resultFromContent(getResponseCode(), content);
    }
    public synchronized CompassHttpResult getWithResult(String url, HttpEntity entity) {
    	clear();
    	CompassHttpResult result = null;
    	try {
	    	super.get(url, _responseHandler);
	    	String content = _content;
	    	result = resultFromContent(getResponseCode(), content);
    	} catch (IllegalStateException e) {
    		HubError error = new HubError();
    		error.setHubErrorMessage(e.getMessage());
    		result = new CompassHttpResult(null, error);
    	}
    	
    	if(result != null && result.getError() != null){
    		CCLogger.error(TAG, "getWithResult", String.format("Error occurred sending request to url = %s, error = %s, ", url, result.getError()));
    	}
    	
    	return result;
    }
    public synchronized CompassHttpResult deleteWithResult(String url, HttpEntity entity) {
    	clear();
    	super.delete(url, _responseHandler);
    	String content = _content;
    	return resultFromContent(getResponseCode(), content);
    }
	
}
