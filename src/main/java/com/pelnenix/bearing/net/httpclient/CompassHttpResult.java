/*
 * Holds one HTTP call's outcome: the parsed Result, a HubError if there is one, the status code
 * and the headers. CompassSyncHttpClient builds one for each request.
 */
package com.pelnenix.bearing.net.httpclient;

import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.net.response.Result;

import org.apache.http.Header;

public class CompassHttpResult {

	
	Result _result;
	public Result getResult() {
		return _result;
	}
	HubError _error;
	public HubError getError() {
		return _error;
	}
	private int _statusCode;
	public int getStatusCode() {
		return _statusCode;
	}
	public CompassHttpResult(Result result, int statusCode, HubError error, Header[] headers) {
		this(result, error);
		_statusCode = statusCode;
		_headers = headers;
	}
	/**
	 * Used on its own when no response arrived, so the status code stays 0 and the headers stay
	 * null.
	 */
	public CompassHttpResult(Result result, HubError hubError) {
		_result = result;
		_error = hubError;
	}
	
	private Header[] _headers;
	public Header[] getHeaders(){
		return _headers;
	}
	
}
