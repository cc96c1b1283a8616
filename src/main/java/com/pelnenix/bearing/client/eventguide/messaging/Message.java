package com.pelnenix.bearing.client.eventguide.messaging;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One chat message of a channel, kept as the JSON object of the channel history:
 * {"sender_oid", "receiver_oid", "send_date" (milliseconds since the epoch), "text"} and, once the
 * user has seen it, "read". toString gives that JSON text.
 */
public class Message {

    static final String SENDER_OID = "sender_oid";
    static final String RECEIVER_OID = "receiver_oid";
    static final String SEND_DATE = "send_date";
    static final String TEXT = "text";
    static final String READ = "read";

    private final String channel;
    private final JSONObject json;

    public Message(String channel, JSONObject json) {
        this.channel = channel;
        this.json = json == null ? new JSONObject() : json;
    }

    public String getChannel() {
        return channel;
    }

    String getSenderOid() {
        return json.optString(SENDER_OID, null);
    }

    public String getReceiverOid() {
        return json.optString(RECEIVER_OID, null);
    }

    String getText() {
        return json.optString(TEXT, null);
    }

    /**
     * @throws JSONException when the message has no numeric send date
     */
    public long getSendDate() throws JSONException {
        return json.getLong(SEND_DATE);
    }

    public void setRead(boolean read) throws JSONException {
        json.put(READ, read);
    }

    /**
     * The other party of the conversation seen from myOid: the receiver when myOid sent the
     * message, the sender when myOid received it, otherwise null.
     */
    public String getOtherOid(String myOid) {
        String otherOid = null;
        if (myOid != null) {
            if (myOid.equals(getSenderOid())) {
                otherOid = getReceiverOid();
            } else if (myOid.equals(getReceiverOid())) {
                otherOid = getSenderOid();
            }
        }
        return otherOid;
    }

    /**
     * Equal when sender, receiver, send date and text match; the read flag is ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Message)) {
            return false;
        }
        Message other = (Message) o;
        return same(getSenderOid(), other.getSenderOid())
                && same(getReceiverOid(), other.getReceiverOid())
                && json.optLong(SEND_DATE) == other.json.optLong(SEND_DATE)
                && same(getText(), other.getText());
    }

    @Override
    public int hashCode() {
        int result = getSenderOid() != null ? getSenderOid().hashCode() : 0;
        result = 31 * result + (getReceiverOid() != null ? getReceiverOid().hashCode() : 0);
        long sendDate = json.optLong(SEND_DATE);
        result = 31 * result + (int) (sendDate ^ (sendDate >>> 32));
        result = 31 * result + (getText() != null ? getText().hashCode() : 0);
        return result;
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public String toString() {
        return json.toString();
    }

    /**
     * Newest message first; messages without a send date go last.
     */
    public static class SendDateComparator implements Comparator<Message> {

        @Override
        public int compare(Message lhs, Message rhs) {
            long left = lhs.json.optLong(SEND_DATE, Long.MIN_VALUE);
            long right = rhs.json.optLong(SEND_DATE, Long.MIN_VALUE);
            return left < right ? 1 : (left == right ? 0 : -1);
        }
    }
}
