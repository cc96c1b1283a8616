package com.pelnenix.bearing.client.eventguide.messaging;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingChannel;
import com.pelnenix.bearing.client.global.controller.ListViewFragment;
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.CCLogger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user's conversations in the event (nx://inbox): the chat host's channels of the user, one row
 * each (InboxModel: the last message, newest first) with the other attendee and the number of
 * messages received since the user last had the conversation open (its history cached by
 * MessageHistory). A row opens the conversation, nx://inbox?channel=...&with=... (MessagingFragment).
 */
public class InboxFragment extends ListViewFragment {

    private static final String TAG = InboxFragment.class.getSimpleName();

    /** Unread messages by channel. */
    private final Map<String, Integer> unread = new HashMap<String, Integer>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_card_list, container, false);
    }

    @Override
    protected void setupDataSource(Bundle intentExtras) {
        setTitle(getString(com.pelnenix.bearing.R.string.cc_messages));
        InboxAdapter adapter = new InboxAdapter();
        adapter.setDelegate(this);
        setListAdapter(adapter);
    }

    /** Loads the conversations each time the inbox shows, so it is current after a conversation. */
    @Override
    public void onStart() {
        super.onStart();
        new LoadTask().execute();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Message message = (Message) l.getAdapter().getItem(position);
        CompassUriBuilder conversation = new CompassUriBuilder("nx://inbox");
        conversation.appendQueryParameter("channel", message.getChannel());
        conversation.appendQueryParameter("with", message.getOtherOid(User.getInstance().getOid()));
        Navigator.getInstance().openUrl(conversation.toString(), getActivity());
    }

    /**
     * The user's channels from the chat host (GET chat/subscriptions), or null when they cannot be
     * had.
     */
    static JSONArray fetchChannels() {
        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_MESSAGING_SUBSCRIPTIONS);
        builder.appendAccessToken();
        CompassHttpResult result = CompassHttpClient.getInstance().synchronousGet(builder.toString());
        if (result == null || result.getError() != null || result.getResult() == null
                || !(result.getResult().getObject() instanceof JSONArray)) {
            CCLogger.warn(TAG, "fetchChannels", "could not fetch the chat channels");
            return null;
        }
        return (JSONArray) result.getResult().getObject();
    }

    /**
     * Messages received in the history that the cached history (what the user has seen) lacks.
     */
    private static int unreadCount(MessageHistory history, String otherOid, String myOid) {
        Integer received = history.getReceivedMessagesCount(myOid);
        Integer seen = null;
        MessageHistory cached = new MessageHistory(history.getChannel());
        try {
            if (cached.read(otherOid)) {
                seen = cached.getReceivedMessagesCount(myOid);
            }
        } catch (Exception e) {
            CCLogger.warn(TAG, "unreadCount", "Unable to read the cached history - " + e.getMessage());
        }
        return (received == null ? 0 : received) - (seen == null ? 0 : seen);
    }

    private class LoadTask extends AsyncTask<Void, Void, InboxModel> {
        private final Map<String, Integer> counts = new HashMap<String, Integer>();

        @Override
        protected InboxModel doInBackground(Void... params) {
            JSONArray channels = fetchChannels();
            if (channels == null) {
                return null;
            }
            String myOid = User.getInstance().getOid();
            InboxModel model = new InboxModel();
            for (int i = 0; i < channels.length(); i++) {
                JSONObject channelJson = channels.optJSONObject(i);
                if (channelJson == null) {
                    continue;
                }
                MessagingChannel channel = new MessagingChannel(channelJson);
                MessageHistory last = channel.getHistory().getTruncatedHistory();
                if (last != null) {
                    model.addHistory(last);
                    String otherOid = last.getMessages().get(0).getOtherOid(myOid);
                    counts.put(channel.getName(), unreadCount(channel.getHistory(), otherOid, myOid));
                }
            }
            model.loadWithMore(false);
            return model;
        }

        @Override
        protected void onPostExecute(InboxModel model) {
            if (getView() == null || getListAdapter() == null) {
                return;
            }
            if (model != null) {
                unread.clear();
                unread.putAll(counts);
                ((InboxAdapter) getListAdapter()).setModel(model);
            }
            if (model == null || model.isEmpty()) {
                setNoDataMessage(android.R.id.empty, getString(com.pelnenix.bearing.R.string.inbox_no_messages));
            }
        }
    }

    private class InboxAdapter extends ADataSourceAdapter {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_inbox, parent, false);
            }
            Message message = (Message) getItem(position);
            String otherOid = message.getOtherOid(User.getInstance().getOid());
            Attendee attendee = ((InboxModel) getModel()).getAttendeeForOid(otherOid);
            ((TextView) convertView.findViewById(R.id.list_item_title)).setText(attendee != null ? attendee.displayName() : otherOid);
            ((TextView) convertView.findViewById(R.id.list_item_subtitle)).setText(message.getText());
            Integer count = unread.get(message.getChannel());
            TextView badge = (TextView) convertView.findViewById(R.id.notifications_badge_count);
            badge.setText(String.valueOf(count));
            badge.setVisibility(count != null && count > 0 ? View.VISIBLE : View.GONE);
            return convertView;
        }
    }
}
