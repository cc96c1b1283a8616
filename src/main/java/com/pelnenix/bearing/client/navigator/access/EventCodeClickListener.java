/*
 * Checks an event access code against the server for one event. The dialog's own click handler
 * does nothing; the owner instead calls performSubmitEventCode, which posts the code with the
 * local access token. On success it stores the returned database URL on the event, dismisses the
 * dialog and notifies the callback. Every outcome goes to the ListenerCallback, starting with
 * onStart and then onSuccess, onFailure or onConnectionError depending on the response.
 */
package com.pelnenix.bearing.client.navigator.access;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listener for the button click on the check event access dialog.  Submitting an event code
 * sends an HTTP request with the event code and reports the result to the specified callback.
 */
public class EventCodeClickListener implements DialogInterface.OnClickListener
{
	private static final String TAG = EventCodeClickListener.class.getSimpleName();
	private final Event event;
	/**
	 * Invoked without null checks from the response handler, so the constructor must receive a
	 * non-null callback.
	 */
	private ListenerCallback callback;

	public interface ListenerCallback
	{
		void onStart(EventCodeClickListener eventCodeClickListener, Event currentEvent);
		void onSuccess(EventCodeClickListener eventCodeClickListener, JSONObject response, Event currentEvent);
		void onFailure(EventCodeClickListener eventCodeClickListener, Throwable throwable, Event currentEvent);
		void onConnectionError(EventCodeClickListener eventCodeClickListener, int statusCode, Throwable throwable, Event currentEvent);

	}

	public EventCodeClickListener(Event event, ListenerCallback onCheckEventAccessCallback)
	{
		this.event = event;

		callback = onCheckEventAccessCallback;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int which)
	{
		if(DebugConstants.DEBUG){
			CCLogger.log(TAG, "onClick: do nothing.");
		}

		// The dialog is dismissed only after a successful event code check.
	}


	public void performSubmitEventCode(final DialogFragment checkEventAccessDialog, String eventCode)
	{
		// The request URL targets this listener's event by its oid.
		CompassUriBuilder uriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_CHECK_EVENT_ACCESS, event.getOid());
		final String URL = uriBuilder.toString();

		// Built before the request starts, so it carries the access token current at submit time.
		final JSONObject post = generateCheckEventAccessPost(eventCode);

		CompassHttpClient.getInstance().post(URL, post, new JsonHttpResponseHandler()
		{
			@Override
			public void onStart()
			{
				super.onStart();
				callback.onStart(EventCodeClickListener.this, event);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response)
			{
				if(DebugConstants.DEBUG) {
					CCLogger.log(TAG, "onSuccess: event code validated.  response=" + response);
				}

				// Runs before dismiss and onSuccess, so the callback sees the event already
				// carrying the new database URL; save errors are logged inside and stop neither
				// the dismiss nor the callback.
				processResultOfRequest(statusCode, response);

				// With a null dialog only the callback is notified.
				if (checkEventAccessDialog != null) {
					checkEventAccessDialog.dismiss();
				}

				callback.onSuccess(EventCodeClickListener.this, response, event);
			}

			// Handles a failure delivered with a JSON object body; it is reported through
			// onFailure, not onConnectionError.
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonResponse)
			{
				String error = String.format("failure on result for check event access. response = %s", jsonResponse);

				CCLogger.error(TAG, "onFailure", error, throwable);

				callback.onFailure(EventCodeClickListener.this, throwable, event);
			}

			// Handles a failure delivered with a string body; it is reported as a connection error
			// together with its status code.
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, String responseString)
			{
				super.onFailure(statusCode, headers, throwable, responseString);
				CCLogger.error(TAG, "onFailure", "generic failure on result check event access. content=" + responseString, throwable);

				callback.onConnectionError(EventCodeClickListener.this, statusCode, throwable, event);
			}
		});

	}

	/**
	 * If a put throws, the error is logged and the partly filled object is still returned, so the
	 * request is sent regardless.
	 */
	protected JSONObject generateCheckEventAccessPost(String code)
	{
		JSONObject toReturn = new JSONObject();
		try
		{
			toReturn.put("short_code", code);
			toReturn.put("access_token", AuthenticationHelper.getLocalAccessToken());
		}
		catch (JSONException e)
		{
			CCLogger.error(TAG, "generateInviteRequestPost:", "failed to generate invite request post", e);
		}

		return toReturn;
	}

	@SuppressLint("DefaultLocale")
	private void processResultOfRequest(final int statusCode, final JSONObject result)
	{
		// optString does not throw for a missing key, so the save below runs even when the
		// response lacks database_url.
		String databaseUrl = result.optString("database_url");
		// Any exception from setDatabaseUrl or save is logged and swallowed so the success path
		// carries on.
		try
		{
			event.setDatabaseUrl(databaseUrl);
			event.save();
		}
		catch (Exception e)
		{
			CCLogger.error(TAG, "processResultOfRequest", String.format("Error - could not save event database url." +
					" event = %s, statusCode = %s, result = %s. Error message = %s", event, statusCode, result, e.getLocalizedMessage()), e);
		}
	}
}
