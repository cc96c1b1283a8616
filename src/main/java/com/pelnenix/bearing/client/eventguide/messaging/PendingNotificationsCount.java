package com.pelnenix.bearing.client.eventguide.messaging;

/**
 * Number of chat messages that arrived since the user last looked, shown on the message
 * notification. Cleared when the event directory becomes visible.
 */
public class PendingNotificationsCount {

    private static final PendingNotificationsCount instance = new PendingNotificationsCount();

    private int count;

    private PendingNotificationsCount() {
    }

    public static PendingNotificationsCount getInstance() {
        return instance;
    }

    public synchronized void clear() {
        count = 0;
    }

    /**
     * @return the count after adding
     */
    synchronized int add(int messages) {
        count += messages;
        return count;
    }

}
