package com.pelnenix.bearing.net.httpclient;

import android.content.Context;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.helper.WebServiceClientHelper;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.global.service.HubError.HubErrorCode;
import com.pelnenix.net.response.Result;
import com.pelnenix.net.response.ResultException;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps a loopj asynchronous client and a blocking CompassSyncHttpClient. Both carry the same
 * default headers. Async calls report through a handler or an HttpClientResultCallback. Blocking
 * calls return a CompassHttpResult, or null when this instance has no synchronous client.
 */
public class CompassHttpClient {

	private final static String TAG = CompassHttpClient.class.getSimpleName();
	private final static boolean DEBUG = DebugConstants.DEBUG_NETWORK;

	private final AsyncHttpClient asyncHttpClient;
	private final CompassSyncHttpClient syncHttpClient;

	private static CompassHttpClient instance = null;

	// singleton
	private CompassHttpClient() {
		asyncHttpClient = initClient(new AsyncHttpClient());
		// The cast holds because initClient returns the same object it was given.
		syncHttpClient = (CompassSyncHttpClient) initClient(new CompassSyncHttpClient());
	}
	
	/**
	 * Creates a client that sends only the given headers and has no
	 * synchronous client. Otherwise, caller should use the getInstance method.
	 * 
	 * @param headers - headers to be sent in the transaction. Can be null.
	 */
	public CompassHttpClient(Header[] headers) {
		// initClient is not applied here, so none of the default headers are sent. Every
		// synchronous method on this instance returns null.
		asyncHttpClient = new AsyncHttpClient();
		syncHttpClient = null;
		if (headers != null) {
			for(Header header : headers) {
				asyncHttpClient.addHeader(header.getName(), header.getValue());
			}
		}
	}

	// instance method
	public static CompassHttpClient getInstance() {
		// Built lazily on first call. The second check inside the lock stops two racing threads
		// from each building a client.
		if (instance == null) {
			synchronized (CompassHttpClient.class) {
				if (instance == null) {
					instance = new CompassHttpClient();
				}
			}
		}
		return instance;
	}
	
	public static void reinitialize() {
		// The next getInstance builds new clients, which picks up the current user agent, Udid,
		// release and locale headers. Requests already started on the old instance are not
		// cancelled here.
		instance = null;
	}
	
	protected AsyncHttpClient getAsyncHttpClient() {
		return asyncHttpClient;
	}

	/**
	 * Headers are fixed when the client is built. A later locale or device id change needs
	 * reinitialize to take effect.
	 */
	private AsyncHttpClient initClient(AsyncHttpClient client) {
		client.setUserAgent(WebServiceClientHelper.getInstance().userAgent());
		client.addHeader("Udid", WebServiceClientHelper.getInstance().getDeviceUdid());
		client.addHeader("Accept", "application/json");
		client.addHeader("Content-Type", "application/json");
		client.addHeader("Cache-Control", "no-cache");
		client.addHeader("PelneNix-Release", ApplicationDelegate.getContext().getString(R.string.cc_api_release));
		Locale defaultLocale = Locale.getDefault();
		if(defaultLocale != null) {
			String defaultLocaleString = defaultLocale.toString();
			if(defaultLocaleString != null) {
				// Java locale strings use underscores and Accept-Language uses hyphens, so en_US
				// is sent as en-US.
				defaultLocaleString = defaultLocaleString.replaceAll("_", "-");
				client.addHeader("Accept-Language", defaultLocaleString);
			}
		}
		return client;
	}

	/**
	 * Returns null for null data, or if UTF-8 is unsupported. The request then goes out with no
	 * body.
	 */
	HttpEntity dataToEntity(JSONObject postData) {
		StringEntity entity = null;
		try {
			if (postData != null) {
				entity = new StringEntity(JSONObjectInstrumentation.toString(postData), "UTF-8");
			}
		} catch (UnsupportedEncodingException ex) {
			CCLogger.error(TAG, "dataToEntity", String.format("Error [postData=%s]. Error message = %s", postData, ex.getLocalizedMessage()), ex);
		}

		return entity;
	}

	/**
	 * Make a blocking GET request
	 * 
	 * @param url
	 * @return HttpResult or null if there is a failure (check the async client log for the error)
	 */
	public CompassHttpResult synchronousGet(String url) {
		CompassHttpResult res = null;
		if (DEBUG) {
			CCLogger.log(TAG, "synchronousGet", url);
		}
		if (syncHttpClient == null) {
			CCLogger.warn(TAG, "synchronousGet", "synchronous client not initialized");
		} else {
			res = syncHttpClient.getWithResult(url, null);
		}
		return res;
	}
	
	/**
	 * Make a blocking PUT request
	 *
	 * @param url
	 * @return HttpResult or null if there is a failure (check the async client log for the error)
	 */
	public CompassHttpResult synchronousPut(String url, JSONObject data) {
		HttpEntity entity = dataToEntity(data);
		CompassHttpResult result;
		if (syncHttpClient == null) {
			CCLogger.warn(TAG, "synchronousPut", "synchronous client not initialized");
			result = null;
		} else {
			result = syncHttpClient.putWithResult(url, entity);
		}
		return result;
	}

	/**
	 * Make blocking POST request without any callback.
	 *
	 * @param url
	 * @return the request result, or null if the synchronous client is not initialized.
	 */
	public CompassHttpResult synchronousPost(String url, JSONObject data) {
		HttpEntity entity = dataToEntity(data);
		CompassHttpResult result;
		if (syncHttpClient == null) {
			CCLogger.warn(TAG, "synchronousPost", "synchronous client not initialized");
			result = null;
		} else {
			result = syncHttpClient.postWithResult(url, entity);
		}

		return result;
	}

	/**
	 * Make blocking DELETE request without any callback.
	 *
	 * @param url
	 * @return the request result, or null if the synchronous client is not initialized.
	 */
	public CompassHttpResult synchronousDelete(String url, JSONObject data) {
		HttpEntity entity = dataToEntity(data);
		CompassHttpResult result;
		if (syncHttpClient == null) {
			CCLogger.warn(TAG, "synchronousDelete", "synchronous client not initialized");
			result = null;
		} else {
			result = syncHttpClient.deleteWithResult(url, entity);
		}
		return result;
	}

	public void get(String url, AsyncHttpResponseHandler handler) {
		try {
			asyncHttpClient.get(url, handler);
		} catch (Exception ex) {
			CCLogger.error(TAG, "get", String.format("Error making HTTP GET request. url = %s, handler = %s. Error message = %s", url, handler, ex.getLocalizedMessage()), ex);
			// A failure while starting the request reaches the handler as a failure with no body,
			// like a network error would.
			handler.onFailure(ex, null);
		}
	}

	public void get(String url, Header[] headers, AsyncHttpResponseHandler handler) {
		try {
			// As in the other overloads, a failure to start here reaches the handler as a failure
			// with no body.
			asyncHttpClient.get(null, url, headers, null, handler);
		} catch (Exception ex) {
			CCLogger.error(TAG, "get", String.format("Error making HTTP GET request. url = %s, callback = %s. Error message = %s", url, handler, ex.getLocalizedMessage()), ex);
			handler.onFailure(ex, null);
		}
	}

	public void get(String url, HttpClientResultCallback callback) {
		try {
			asyncHttpClient.get(url, new CompassHttpResponseHandler(callback, url));
		} catch (Exception ex) {
			CCLogger.error(TAG, "get", String.format("Error making HTTP GET request. url = %s, callback = %s. Error message = %s", url, callback, ex.getLocalizedMessage()), ex);
			// ex is never null here, so parseError(ex) always yields a HubError with a code.
			callback.didFinishWithError(parseError(ex));
		}
	}

	public void post(String url, AsyncHttpResponseHandler handler) {
		try {
			asyncHttpClient.post(url, handler);
		} catch (Exception ex) {
			CCLogger.error(TAG, "post", String.format("Error url = %s, handler = %s. Error message = %s", url, handler, ex.getLocalizedMessage()), ex);
			handler.onFailure(ex, null);
		}
	}

	public void post(String url, HttpClientResultCallback callback) {
		try {
			asyncHttpClient.post(url, new CompassHttpResponseHandler(callback, url));
		} catch (Exception ex) {
			CCLogger.error(TAG, "post", String.format("Error url = %s, callback = %s. Error message = %s", url, callback, ex.getLocalizedMessage()), ex);
			callback.didFinishWithError(parseError(ex));
		}
	}

	public void post(String url, JSONObject postData, AsyncHttpResponseHandler handler) {
		// There is no try/catch here, so an exception while starting the request goes to the
		// caller instead of the handler.
		asyncHttpClient.post(null, url, dataToEntity(postData), "application/json", handler);
	}

	public void post(String url, JSONObject postData, HttpClientResultCallback callback) {
		try {
			asyncHttpClient.post(null, url, dataToEntity(postData), "application/json",
					new CompassHttpResponseHandler(callback, url));
		} catch (Exception ex) {
			CCLogger.error(TAG, "post", String.format("Error url = %s, postData = %s, callback = %s. Error message = %s", url, postData, callback, ex.getLocalizedMessage()), ex);
			callback.didFinishWithError(parseError(ex));
		}
	}

	public void put(String url, JSONObject putData, HttpClientResultCallback callback) {
		try {
			asyncHttpClient.put(null, url, dataToEntity(putData), "application/json",
					new CompassHttpResponseHandler(callback, url));
		} catch (Exception ex) {
			CCLogger.error(TAG, "put", String.format("Error url = %s, putData = %s, callback = %s. Error message = %s", url, putData, callback, ex.getLocalizedMessage()), ex);
			callback.didFinishWithError(parseError(ex));
		}
	}

	public void delete(String url, AsyncHttpResponseHandler handler) {
		if (DEBUG) CCLogger.log(TAG, "delete: url=" + url);
		try {
			asyncHttpClient.delete(url, handler);
		} catch (Exception ex) {
			CCLogger.error(TAG, "delete", String.format("Error url = %s, handler = %s. Error message = %s", url, handler, ex.getLocalizedMessage()), ex);
			handler.onFailure(ex, null);
		}
	}

	public void delete(String url, HttpClientResultCallback callback) {
		if (DEBUG) CCLogger.log(TAG, "delete: url=" + url);
		try {
			asyncHttpClient.delete(url, new CompassHttpResponseHandler(callback, url));
		} catch (Exception ex) {
			CCLogger.error(TAG, "delete", String.format("Error url = %s, callback = %s. Error message = %s", url, callback, ex.getLocalizedMessage()), ex);
			callback.didFinishWithError(parseError(ex));
		}
	}

	/*
	 * Sets the flag to disable/enable automatic redirects of request.
	 */
	private void handleRedirects(boolean doHandle) {
		// This changes the params of the shared underlying client. It affects every request on
		// this client, not only the upload.
		HttpClientParams.setRedirecting(asyncHttpClient.getHttpClient().getParams(), doHandle);
	}

	/**
	 * Executes an HTTP POST request suitable for uploading a file to S3 by specifying the perform URL
	 * as passed in from the Hub
	 *
	 * NOTE:  S3 returns a HTTP 303 send other response code.  As a result, we need to handle the redirect
	 * at the time of processing that request.  Call to disable and then re-enable redirects
	 * is the result of this.
	 *
	 * @param url url to perform file upload
	 * @param params Multi-part content for HTTP POST request
	 * @param callback callback to perform once this request completes/fails
	 */
	public void uploadFile(String url, RequestParams params, final HttpClientResultCallback callback) {
		// Redirects stay off until the upload's success or failure callback turns them back on.
		// This lets the 303 from S3 reach onFailure instead of being followed.
		handleRedirects(false);
		try {
			asyncHttpClient.post(url, params, new AsyncHttpResponseHandler() {
				@Override
				public void onStart() {
					if(callback != null) {
						callback.didStartRequest();
					}
				}

				@Override
				public void onSuccess(String content) {
					// The loopj overloads all funnel into the three-argument form. Status 0 and
					// null headers stand for "unknown".
					onSuccess(0, null, content);
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, String content) {
					handleRedirects(true);

					if(callback != null) {
						callback.didFinishRequest(statusCode, headers , content);
					}
				}

				@Override
				public void onSuccess(int statusCode, String content) {
					onSuccess(statusCode, null, content);
				}

				@Override
				public void onFailure(Throwable error) {
					// Any nonzero status takes the "S3 error" message branch below. That branch
					// reads the error's own message rather than its cause.
					onFailure(1, null, error, null);
				}

				@Override
				public void onFailure(Throwable error, String content) {
					onFailure(1, null, error, content);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable error, String content) {
					handleRedirects(true);
					//HTTP 303 is returned when performing an S3 upload and is treated as success
					if (statusCode == HttpStatus.SC_SEE_OTHER) {
						// This ends in onSuccess(0, null, content), so for a 303 the callback sees
						// status 0 and no headers.
						onSuccess(content);
					}
					else {
						HubError hubError = new HubError();
						hubError.setHeaders(headers);
						hubError.setStatusCode(HubError.HubErrorCode.GENERIC_EXCEPTION);

						// Status 0 means no HTTP response arrived. The message then falls back to
						// the error's cause, and stays unset if there is none.
						if (statusCode != 0) {
							hubError.setHubErrorMessage(String.format("S3 error : %s, message : %s", content, error.getLocalizedMessage()));
						}
						else if (error != null && error.getCause() != null) {
							hubError.setHubErrorMessage(error.getCause().getMessage());
						}

						if (callback != null) {
							callback.didFinishWithError(hubError);
						}
					}
				}
			});
		} catch (Exception ex) {
			CCLogger.error(TAG, "uploadFile", String.format("Error making multipart HTTP post request. url = %s, callback = %s. Error message = %s", url, callback, ex.getLocalizedMessage()), ex);
			handleRedirects(true);
			if (callback != null) {
				callback.didFinishWithError(parseError(ex));
			}
		}
	}

	/**
	 * Determine if the error is 304 (if modified since) as this cannot be parsed
	 * properly as it contains no message.
	 * @param httpStatusCode the reported status code from the failure
	 * @return HubError the error package
	 */
	public static HubError parseErrorNotModified(int httpStatusCode) {
		HubError hubError = new HubError();
		if(HttpStatus.SC_NOT_MODIFIED == httpStatusCode) {
			hubError.setStatusCode(HubErrorCode.NOT_MODIFIED);
		} else {
			hubError.setStatusCode(HubErrorCode.GENERIC_EXCEPTION);
		}
		// A 304 has no body, so the message is empty rather than parsed.
		hubError.setHubErrorMessage("");
		return hubError;
	}

	/**
	 * Requires a non-null error, because parseError(Throwable) returns null for null. The code
	 * comes from the throwable type, and the raw response becomes the message.
	 */
	public static HubError parseError(String response, Throwable error) {
		if(DEBUG) {
			CCLogger.warn(TAG, "parseError", String.format("Error [response=%s, error=%s]. Error message = %s", response, error, (error != null ? error.getLocalizedMessage() : null)));
		}
		HubError toReturn = parseError(error);
		toReturn.setHubErrorMessage(response);
		return toReturn;
	}

	public static HubError parseError(int httpStatusCode, String response, Throwable error) {
		if (DEBUG) {
			String message = "No error code to be set";

			if(httpStatusCode >= HttpStatus.SC_MULTIPLE_CHOICES) {
				message = String.format("error message = %s", response);
			}

			CCLogger.log(TAG, "parseError", String.format("hub response code : %s, %s", httpStatusCode, message));
		}

		HubError toReturn = null;

		//Only status codes 300 to 600, 200 and 0 are parsed into an error

		if(!((httpStatusCode >= HttpStatus.SC_MULTIPLE_CHOICES && httpStatusCode <= 600) || httpStatusCode == HttpStatus.SC_OK || httpStatusCode == 0)) {
			// Any other status, such as 201 or 100, returns null, so callers can receive a null
			// HubError.
			return toReturn;
		}

		Result res = null;
        Exception parseException = null;
        try {
            // A body that does not parse leaves res null. It is then reported by the else branch
            // below as GENERIC_EXCEPTION.
            res = Result.fromContent(response, "application/json");
        } catch (ResultException ex) {
            parseException = ex;
        } catch (IllegalArgumentException ila) {
            parseException = ila;
        } finally {
            if (parseException != null) {
                CCLogger.error(TAG, "parseError", String.format("Failed to parse result from content. text= %s. Error message= %s", response, parseException.getLocalizedMessage()), parseException);
            }
        }

		toReturn = new HubError();

		//assuming that we were able to parse a JSON object from the response...
		if (res != null) {
			// This cast requires the body to be a top-level JSON object.
			JSONObject responseObject = (JSONObject) res.getObject();

			try {
				switch (httpStatusCode) {

					case HttpStatus.SC_UNAUTHORIZED:
						// A 401 also logs the user out locally before the error is returned.
						AuthenticationHelper.cleanupLogout();
						toReturn.setStatusCode(HubError.HubErrorCode.UNAUTHORIZED_REQUEST);
						break;

					case HttpStatus.SC_NOT_FOUND:
						toReturn.setStatusCode(HubError.HubErrorCode.ITEM_NOT_FOUND);
						break;

					case HttpStatus.SC_UNPROCESSABLE_ENTITY:
						toReturn.setStatusCode(HubError.HubErrorCode.ERROR_PROCESSING_ITEM);
						break;

					default:
						toReturn.setStatusCode(HubError.HubErrorCode.GENERIC_EXCEPTION);
						break;
				}

				String message = responseObject.optString("message", null);

				if (message == null) {
					message = responseObject.getString("error");
				}
				toReturn.setHubErrorMessage(message);

				if (DEBUG) {
					CCLogger.log(TAG, "parseError", String.format("hub error message = %s", message));
				}
			} catch (JSONException e) {
				// The status code is already set by this point, so the HubError is still returned,
				// just without a message.
				CCLogger.error(TAG, "parseError", "exception in parsing hub error" + e.getMessage(), e);
			}
		}
		else {
			toReturn.setStatusCode(HubError.HubErrorCode.GENERIC_EXCEPTION);
			toReturn.setHubErrorMessage(String.format("un-processable json result.  message=%s: throwable=%s", response, error != null ? error.getLocalizedMessage() : null));
		}
		return toReturn;
	}

	/**
	 * Constructs a new HubError based on the Throwable passed in
	 * @param error the throwable
	 * @return HubError with the corresponding error code set
	 */
	private static HubError parseError(Throwable error) {
		// Returns null for a null error. The order of the checks does not change the result: the
		// first three are all IOException subclasses and map to CONNECT_EXCEPTION like any other
		// IOException.
		HubError hubError = null;

		if(error != null) {
			hubError = new HubError();

			if(error instanceof UnknownHostException) {
				hubError.setStatusCode(HubErrorCode.CONNECT_EXCEPTION);
			}
			else if(error instanceof SocketException) {
				hubError.setStatusCode(HubErrorCode.CONNECT_EXCEPTION);
			}
			else if(error instanceof SocketTimeoutException) {
				hubError.setStatusCode(HubErrorCode.CONNECT_EXCEPTION);
			}
			else if(error instanceof IOException) {
				hubError.setStatusCode(HubErrorCode.CONNECT_EXCEPTION);
			}
			else {
				hubError.setStatusCode(HubErrorCode.GENERIC_EXCEPTION);
			}
		}
		return hubError;
	}

	/**
	 * Cancel any pending requests associated with the specified Context
	 * @param context the context to kill
	 */
	public static void cancelAllRequestsInContext(Context context) {
		if(context != null) {
			// This goes through getInstance, so it only reaches requests made on the shared
			// client, never on clients built with the public constructor. true lets requests
			// already running be interrupted.
			CompassHttpClient.getInstance().getAsyncHttpClient().cancelRequests(context, true);
		}
	}

}
