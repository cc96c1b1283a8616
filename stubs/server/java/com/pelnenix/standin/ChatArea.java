/*
 * Part of the stand-in server for the hosts the app talks to, which can't be had here: written
 * for this project from the app's callers. See stubs/server/README.md.
 */
package com.pelnenix.standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in server (not part of the app): the chat host (cc_chat). A channel joins two people of an
 * event (user oids); its messages are {"sender_oid", "receiver_oid", "send_date" (ms), "text"}
 * from the event's chat.json; a message dated later than now (see "send_after_seconds" in the
 * README) is not sent yet and not listed.
 * <ul>
 * <li>POST api/e/&lt;oid&gt;/chat/channels {"with": messaging id, attendee oid or user oid}: the
 * channel of the user with that person, made when new (ShowMessagesTask);</li>
 * <li>GET api/e/&lt;oid&gt;/chat/subscriptions?access_token: the user's channels, each
 * {"channel", "history": [[messages], start, end]} with time tokens of ms × 10000 (MessagingService);</li>
 * <li>POST api/e/&lt;oid&gt;/chat/channels/&lt;channel&gt;/messages {"message": {...}}: a message the user
 * sends on a channel of theirs, kept and listed from then on (MessagingFragment).</li>
 * </ul>
 */
final class ChatArea implements StandInServer.Area {

    @Override
    public boolean handle(Call call, Store store) throws IOException, JSONException {
        boolean channels = call.is("api", "e", "*", "chat", "channels") && "POST".equals(call.method);
        boolean subscriptions = call.is("api", "e", "*", "chat", "subscriptions") && "GET".equals(call.method);
        boolean send = call.is("api", "e", "*", "chat", "channels", "*", "messages") && "POST".equals(call.method);
        if (!channels && !subscriptions && !send) {
            return false;
        }
        Store.EventData event = StandInServer.event(call, store, call.seg(2));
        Store.Token token = event != null ? store.authForEvent(call, event.oid) : null;
        if (token == null) {
            return true;
        }
        if (subscriptions) {
            JSONArray answer = new JSONArray();
            for (JSONObject channel : event.channels.values()) {
                if (Store.contains(channel.getJSONArray("members"), token.userOid)) {
                    answer.put(channelJson(channel));
                }
            }
            call.json(200, answer);
            return true;
        }
        if (send) {
            JSONObject channel = event.channels.get(call.seg(5));
            JSONObject body = call.json();
            JSONObject message = body != null ? body.optJSONObject("message") : null;
            if (channel == null || !Store.contains(channel.getJSONArray("members"), token.userOid)) {
                call.error(404, "not_found", "No channel " + call.seg(5) + ".");
            } else if (message == null || !token.userOid.equals(message.optString("sender_oid"))
                    || !Store.contains(channel.getJSONArray("members"), message.optString("receiver_oid"))
                    || message.optString("text").length() == 0 || !message.has("send_date")) {
                call.error(422, "invalid_message", "A message needs the sender, a receiver on the channel, a send date and a text.");
            } else {
                channel.getJSONArray("messages").put(message);
                call.json(201, message);
            }
            return true;
        }

        JSONObject body = call.json();
        String with = body != null ? body.optString("with", null) : null;
        String other = null;
        if (with != null && store.users.containsKey(with)) {
            other = with;
        } else if (with != null) {
            JSONObject attendee = store.attendee(event, with);
            if (attendee == null) {
                for (JSONObject candidate : store.attendees(event)) {
                    if (with.equals(candidate.optString("messaging_id", null))) {
                        attendee = candidate;
                    }
                }
            }
            JSONObject user = attendee != null ? store.userByIdent(attendee.optString("ident")) : null;
            other = user != null ? user.getString("oid") : null;
        }
        if (other == null) {
            call.error(404, "not_found", "No one to chat with as " + with + ".");
            return true;
        }
        if (other.equals(token.userOid)) {
            call.error(422, "own_channel", "Users do not chat with themselves.");
            return true;
        }
        String name = Store.channelName(event.oid, token.userOid, other);
        JSONObject channel = event.channels.get(name);
        boolean created = channel == null;
        if (created) {
            channel = new JSONObject();
            channel.put("channel", name);
            channel.put("members", Call.array(token.userOid, other));
            channel.put("messages", new JSONArray());
            event.channels.put(name, channel);
        }
        call.json(created ? 201 : 200, channelJson(channel));
        return true;
    }

    /** {"channel", "history": [[messages sent so far], start token, end token]}. */
    private static JSONObject channelJson(JSONObject channel) throws JSONException {
        long loadedNow = System.currentTimeMillis();
        List<JSONObject> sent = new ArrayList<JSONObject>();
        JSONArray messages = channel.getJSONArray("messages");
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            if (message.getLong("send_date") <= loadedNow) {
                sent.add(message);
            }
        }
        Collections.sort(sent, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject left, JSONObject right) {
                return Long.compare(left.optLong("send_date"), right.optLong("send_date"));
            }
        });
        JSONArray list = new JSONArray();
        for (JSONObject message : sent) {
            list.put(message);
        }
        JSONArray history = new JSONArray();
        history.put(list);
        history.put(sent.isEmpty() ? 0L : sent.get(0).getLong("send_date") * 10000L);
        history.put(sent.isEmpty() ? 0L : sent.get(sent.size() - 1).getLong("send_date") * 10000L);
        JSONObject json = new JSONObject();
        json.put("channel", channel.getString("channel"));
        json.put("history", history);
        return json;
    }
}
