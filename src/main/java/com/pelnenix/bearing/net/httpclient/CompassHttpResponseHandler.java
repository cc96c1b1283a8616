package com.pelnenix.bearing.net.httpclient;

import com.pelnenix.bearing.client.global.service.HubError;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapts loopj JSON callbacks to an HttpClientResultCallback. Every delegate call is skipped when
 * the callback is null.
 */
public class CompassHttpResponseHandler extends JsonHttpResponseHandler {
	
	private HttpClientResultCallback _delegate;
	private HttpResultParser _parser;

	public CompassHttpResponseHandler(HttpClientResultCallback callback, String url) {
		super();
		_delegate = callback;
	}
	
	public HttpClientResultCallback getDelegate() {
		return _delegate;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if(getDelegate() != null)
			getDelegate().didStartRequest();
	}
	
	@Override
	public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		if(getDelegate() != null)
			getDelegate().didFinishRequest(statusCode, headers , response);
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, JSONArray response)	{
		if(getDelegate() != null)
			getDelegate().didFinishRequest(statusCode, headers , response);
	}
	
	// called for parsed responses that are neither a JSONObject nor a JSONArray
	public void onSuccess(int statusCode, Header[] headers, Object response) {
		if(getDelegate() != null)
			getDelegate().didFinishRequest(statusCode, headers , response);
	}
	
	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable e, JSONArray jsonResponse) {
		// The parsed JSON is turned back into text so the three-argument onFailure can run it
		// through parseError.
		onFailure(statusCode, (!(jsonResponse instanceof JSONArray) ? jsonResponse.toString() : JSONArrayInstrumentation.toString((JSONArray) jsonResponse)), e);
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject jsonResponse) {
		onFailure(statusCode, (!(jsonResponse instanceof JSONObject) ? jsonResponse.toString() : JSONObjectInstrumentation.toString((JSONObject) jsonResponse)), e);
	}

	@Override
	public void onFailure(Throwable error, String content) {
		// No HTTP status reaches this overload, so the code comes from the throwable type alone.
		HubError toReturn = CompassHttpClient.parseError(content, error);
		if(getDelegate() != null) {
			getDelegate().didFinishWithError(toReturn);
		}
	}

	public void onFailure(int statusCode, String responseBody, Throwable throwable) {
		HubError toReturn = CompassHttpClient.parseError(statusCode, responseBody, throwable);
		if (getDelegate() != null) {
			getDelegate().didFinishWithError(toReturn);
		}
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable e) {
		HubError toReturn = null;

		// A 304 has no body to parse, so it gets a NOT_MODIFIED error instead of a parsed one.
		if(HttpStatus.SC_NOT_MODIFIED == statusCode) {
			toReturn =  CompassHttpClient.parseErrorNotModified(statusCode);
		}
		else {
			toReturn =  CompassHttpClient.parseError(statusCode, responseBody, e);
		}

		if(getDelegate() != null) {
			getDelegate().didFinishWithError(toReturn);
		}
	}
	
	// loopj 1.4.4 parses on a thread of its own and calls no parse or dispatch hook with the
	// status: its text callback runs the two below instead. A 204 gives an empty object, as before.
	@Override
	public void onSuccess(int statusCode, Header[] headers, String responseBody) {
		try {
			handleSuccessJsonMessage(statusCode, headers, statusCode == HttpStatus.SC_NO_CONTENT ? new JSONObject() : parseResponse(statusCode, headers, responseBody));
		} catch (JSONException e) {
			onFailure(statusCode, headers, responseBody, e);
		}
	}

	public Object parseResponse(int statusCode, Header[] headers, String responseBody) throws JSONException {
		// by default we parse response as json and create an object
		Object toReturn = super.parseResponse(responseBody);
		// if a parser is set we then convert to proper objects
		if(_parser != null) {
			// Whatever the parser returns replaces the JSON value. handleSuccessJsonMessage then
			// routes it by type.
			toReturn = _parser.parseResponse(statusCode, headers, toReturn);
		}
		return toReturn;
	}
	
	// passes results that are not JSON objects or arrays to the generic callback
	protected void handleSuccessJsonMessage(int statusCode, Header[] headers, Object jsonResponse) {
		if(jsonResponse instanceof JSONObject)
			onSuccess(statusCode, headers, (JSONObject) jsonResponse);
		else if(jsonResponse instanceof JSONArray)
			onSuccess(statusCode, headers, (JSONArray) jsonResponse);
		else {
			// This also receives values that _parser turned into other types.
			onSuccess(statusCode, headers, jsonResponse);
		}
	}
	
}
