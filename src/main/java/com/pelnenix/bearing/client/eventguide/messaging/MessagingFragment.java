/*
 * Shows one chat conversation and lets the user add to it. setupDataSource reads the channel and
 * the other party from the extras, attaches a MessagesAdapter over the shared MessagingModel,
 * wires the send button and starts LoadTask. LoadTask fills the model off the main thread with the
 * host's copy of the channel, caching it, and falls back to the cached or an empty history. send
 * builds a Message from the text field and hands it to SendTask, which posts it and, only on
 * success, clears the field, adds the message to the model and rewrites the cache. Until LoadTask
 * has set a history, send ignores the button.
 */
package com.pelnenix.bearing.client.eventguide.messaging;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingChannel;
import com.pelnenix.bearing.client.global.controller.ListViewFragment;
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.CCLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One conversation (nx://inbox?channel=&lt;channel&gt;&amp;with=&lt;the other user's oid&gt;): the channel's
 * history from the chat host (MessagingModel), cached as the history the user has seen; what the
 * user writes is sent on the channel (POST chat/channels/&lt;channel&gt;/messages) and added to it.
 * Without the chat host the cached history shows.
 */
public class MessagingFragment extends ListViewFragment {

    private static final String TAG = MessagingFragment.class.getSimpleName();

    /**
     * The history shown by the list; it stays null until LoadTask delivers, and send uses that
     * null as the sign that loading has not finished.
     */
    private final MessagingModel model = new MessagingModel();
    /**
     * Read once from the extras; it names the history for the host lookup, the cache and the POST
     * path, and LoadTask calls equals on it, so the extras must carry it.
     */
    private String channel;
    /**
     * The receiver of every message sent from here, and the key the cached history is read and
     * written under.
     */
    private String otherOid;

    @Override
    protected int specifyContentViewId() {
        return R.layout.view_messaging;
    }

    @Override
    protected void setupDataSource(Bundle intentExtras) {
        channel = intentExtras.getString("channel");
        otherOid = intentExtras.getString("with");
        setTitle(getString(com.pelnenix.bearing.R.string.cc_messages));
        MessagesAdapter adapter = new MessagesAdapter();
        adapter.setModel(model);
        adapter.setDelegate(this);
        setListAdapter(adapter);
        // Uses getView, so this runs only once the fragment's view exists; the listener is set
        // before loading, but send does nothing until the history arrives.
        getView().findViewById(R.id.message_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        // As an inner class, LoadTask keeps a reference to this fragment while it runs in the
        // background.
        new LoadTask().execute();
    }

    private void send() {
        EditText field = (EditText) getView().findViewById(R.id.message_text);
        // Trimmed, so a field holding only spaces counts as empty, and "  hi " is sent as "hi".
        String text = field.getText().toString().trim();
        // Without a history there is nothing to add a sent message to, so sending waits for
        // LoadTask.
        if (text.length() == 0 || model.getHistory() == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            // The message carries the four fields Message.equals compares, so it can be matched
            // against the host's copy of the same message.
            json.put(Message.SENDER_OID, User.getInstance().getOid());
            json.put(Message.RECEIVER_OID, otherOid);
            // The send date comes from the device clock at the moment of sending, before the POST.
            json.put(Message.SEND_DATE, System.currentTimeMillis());
            json.put(Message.TEXT, text);
        } catch (JSONException e) {
            // If the JSON cannot be built, nothing is sent and the field keeps its text.
            return;
        }
        new SendTask(new Message(channel, json)).execute();
    }

    /**
     * A failed cache write is only logged, so it never stops a load or a send; the list on screen
     * is unaffected.
     */
    private void writeHistory(MessageHistory history) {
        try {
            history.write(otherOid);
        } catch (Exception e) {
            CCLogger.warn(TAG, "writeHistory", "Unable to cache the history of " + channel + " - " + e.getMessage());
        }
    }

    private class LoadTask extends AsyncTask<Void, Void, MessageHistory> {
        @Override
        protected MessageHistory doInBackground(Void... params) {
            // Runs on the background thread; the host's list is scanned for the entry whose
            // channel name matches, and the host's history wins over the cache and overwrites it.
            JSONArray channels = InboxFragment.fetchChannels();
            for (int i = 0; channels != null && i < channels.length(); i++) {
                JSONObject channelJson = channels.optJSONObject(i);
                if (channelJson != null && channel.equals(channelJson.optString("channel"))) {
                    MessageHistory history = new MessagingChannel(channelJson).getHistory();
                    writeHistory(history);
                    return history;
                }
            }
            // Reached when the host gave no list or did not list this channel; the cached copy is
            // used only when read reports success.
            MessageHistory cached = new MessageHistory(channel);
            try {
                if (cached.read(otherOid)) {
                    return cached;
                }
            } catch (Exception e) {
                CCLogger.warn(TAG, "LoadTask", "Unable to read the cached history of " + channel + " - " + e.getMessage());
            }
            // Falls back to an empty history, so the model still gets a history and send is no
            // longer blocked.
            return MessageHistory.emptyHistory(channel);
        }

        @Override
        protected void onPostExecute(MessageHistory history) {
            // onPostExecute runs on the main thread, so the model is only changed there.
            model.setHistory(history);
            // false: a fresh load, not a next page.
            model.loadWithMore(false);
            if (getListAdapter() != null) {
                ((MessagesAdapter) getListAdapter()).notifyDataSetChanged();
            }
        }
    }

    private class SendTask extends AsyncTask<Void, Void, Boolean> {
        private final Message message;

        SendTask(Message message) {
            this.message = message;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_MESSAGING_CHANNELS);
            // The path is the messaging channels base URL followed by the channel name and the
            // messages segment.
            builder.appendPath(channel).appendPath("messages");
            JSONObject body = new JSONObject();
            try {
                // The access token travels in the JSON body together with the message.
                body.put("access_token", AuthenticationHelper.getLocalAccessToken());
                // The message is copied by parsing its JSON text, so the body holds a separate
                // object.
                body.put("message", new JSONObject(message.toString()));
            } catch (JSONException e) {
                return false;
            }
            CompassHttpResult result = CompassHttpClient.getInstance().synchronousPost(builder.toString(), body);
            // Success means a result came back without an error; a null result counts as a
            // failure.
            return result != null && result.getError() == null;
        }

        @Override
        protected void onPostExecute(Boolean sent) {
            // The view can be gone by the time the POST returns; then nothing is updated, not even
            // the model or the cache.
            if (getView() == null) {
                return;
            }
            // On failure the text stays in the field, so the user can send it again.
            if (!sent) {
                Toast.makeText(getActivity(), com.pelnenix.bearing.R.string.messaging_channel_unavailable, Toast.LENGTH_SHORT).show();
                return;
            }
            ((EditText) getView().findViewById(R.id.message_text)).setText("");
            // The list is refreshed and the cache rewritten only when add reports that the message
            // was added.
            if (model.add(message)) {
                ((MessagesAdapter) getListAdapter()).notifyDataSetChanged();
                writeHistory(model.getHistory());
            }
        }
    }

    private class MessagesAdapter extends ADataSourceAdapter {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_message, parent, false);
            }
            Message message = (Message) getItem(position);
            // Each row is the inflated item view itself, cast to a TextView, and convertView is
            // reused when the list passes one in.
            TextView text = (TextView) convertView;
            text.setText(message.getText());
            // Messages sent by the signed-in user are aligned right and all others left; with no
            // signed-in oid, every row is aligned left.
            boolean mine = User.getInstance().getOid() != null && User.getInstance().getOid().equals(message.getSenderOid());
            text.setGravity(mine ? Gravity.RIGHT : Gravity.LEFT);
            return convertView;
        }
    }
}
