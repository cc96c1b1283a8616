/*
 * Finds the attendee behind the detail fragment's builder off the main thread, asks the messaging
 * host for the channel shared with them, then on the main thread either shows a toast or opens the
 * inbox on that channel. The recipient is written in doInBackground and read again in
 * onPostExecute, so both steps address the same person.
 */
package com.pelnenix.bearing.client.eventguide.detail;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingChannel;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens the chat with the attendee shown on the detail: asks the chat host for the channel shared
 * with that attendee (POST .../chat/channels, {"with": messaging id}) and opens it in the inbox
 * (nx://inbox?channel=...&with=...).
 */
class ShowMessagesTask extends AsyncTask<Void, Void, MessagingChannel> {

    private final MessagesClickListener listener;
    /** The attendee's messaging id (else oid): the other party of the conversation. */
    private String recipient;

    ShowMessagesTask(MessagesClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected MessagingChannel doInBackground(Void... params) {
        DetailFragment fragment = listener.fragment;
        SyncObject object = fragment.builder != null ? fragment.builder.getModelObject() : null;
        // Reset first, so any model object that is not an attendee leaves it null, ends the task
        // early and leads to the toast.
        recipient = null;
        if (object instanceof Attendee) {
            Attendee attendee = (Attendee) object;
            // A null or empty messaging id falls back to the oid.
            recipient = !TextUtils.isEmpty(attendee.getMessagingId()) ? attendee.getMessagingId() : attendee.getOid();
        }
        if (recipient == null) {
            return null;
        }

        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_MESSAGING_CHANNELS);
        JSONObject body = new JSONObject();
        try {
            body.put("with", recipient);
            body.put("access_token", AuthenticationHelper.getLocalAccessToken());
        } catch (JSONException e) {
            // A body that can't be built ends like a missing channel: null, then the toast.
            return null;
        }
        CompassHttpResult result = CompassHttpClient.getInstance().synchronousPost(builder.toString(), body);
        // A null result, a reported error, a missing payload or a payload that is not a JSON
        // object all count as failure.
        if (result == null || result.getError() != null || result.getResult() == null
                || !(result.getResult().getObject() instanceof JSONObject)) {
            CCLogger.warn(DetailFragment.TAG, "ShowMessagesTask", "could not open a channel with " + recipient);
            return null;
        }
        return new MessagingChannel((JSONObject) result.getResult().getObject());
    }

    @Override
    protected void onPostExecute(MessagingChannel channel) {
        DetailFragment fragment = listener.fragment;
        // The fragment may have lost its activity while the request ran; then nothing is shown.
        if (fragment.getActivity() == null) {
            return;
        }
        // Without a name the channel can't be put in the inbox URL, so the user gets the toast
        // instead.
        if (channel == null || channel.getName() == null) {
            Toast.makeText(fragment.getActivity(), R.string.messaging_channel_unavailable, Toast.LENGTH_SHORT).show();
            return;
        }
        CompassUriBuilder inbox = new CompassUriBuilder("nx://inbox");
        inbox.appendQueryParameter("channel", channel.getName());
        // The recipient set in doInBackground identifies the other party for the inbox.
        inbox.appendQueryParameter("with", recipient);
        Navigator.getInstance().openUrl(inbox.toString(), fragment.getActivity());
    }
}
