/*
 * Builds a sectioned list of the event's notifications. loadWithMore fetches unread and read
 * notifications from EventNotificationsHandler on a background thread, sorts them by received-at
 * text, newest first, and wraps each in a ListItem with its day header. setEntries then flattens
 * the rows into one list, inserting a header string whenever the header changes, and keeps the
 * unread ones for getUnreadItems. Saved rows given to the constructor go through the same
 * flattening with no unread items and mark the model loaded without a fetch.
 */
package com.pelnenix.bearing.client.eventguide.model.list;

import android.os.AsyncTask;

import com.pelnenix.bearing.client.global.model.list.ISectionedModel;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.model.EventNotification;
import com.pelnenix.bearing.client.notifications.EventNotificationsHandler;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The event's notifications and reminders, newest first, in one section per day. Section headers
 * are String entries, rows are {@link ListItem}s holding an {@link EventNotification}.
 */
public class EventNotificationsModel<T> extends Model<T> implements ISectionedModel {
    private static final String TAG = EventNotificationsModel.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_NOTIFICATION_LIST;

    /**
     * Queried twice per load, once for each notification state.
     */
    private final EventNotificationsHandler handler = new EventNotificationsHandler();

    /** Headers (String) and rows (ListItem) in display order. */
    private final List<Object> entries = new ArrayList<Object>();
    /** The unread notifications of the last load. */
    private final List<EventNotification> unreadItems = new ArrayList<EventNotification>();

    /**
     * @param savedData rows from an earlier load to show without loading, or null
     */
    public EventNotificationsModel(List<ListItem<EventNotification>> savedData) {
        if (savedData != null) {
            setEntries(savedData, new ArrayList<EventNotification>());
            setState(ModelState.loaded);
        }
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int index) {
        // Out-of-range positions give null instead of throwing.
        return (index >= 0 && index < entries.size()) ? entries.get(index) : null;
    }

    @Override
    public String getHeaderStringForPosition(int position) {
        Object item = getItem(position);
        // Rows give null, so callers can tell headers from rows by this.
        return item instanceof String ? (String) item : null;
    }

    @Override
    public boolean isEmpty() {
        // Headers alone leave the list empty; it takes at least one ListItem.
        for (Object entry : entries) {
            if (entry instanceof ListItem) {
                return false;
            }
        }
        return true;
    }

    /**
     * Everything is loaded at once, so there is never a next page.
     */
    @Override
    public boolean hasMore() {
        return false;
    }

    /**
     * @return the notifications that were unread when the list was last loaded.
     */
    public List<EventNotification> getUnreadItems() {
        // Returns a copy, so callers cannot change the model's list.
        return new ArrayList<EventNotification>(unreadItems);
    }

    @Override
    public void loadWithMore(boolean loadMore) {
        // A call during a load is ignored, so two loads never overlap.
        if (isLoading()) {
            return;
        }
        didStartLoad();

        new AsyncTask<Void, Void, Object[]>() {
            @Override
            protected Object[] doInBackground(Void... params) {
                List<EventNotification> unread = handler.listNotifications(EventNotification.NotificationState.unread);
                List<EventNotification> read = handler.listNotifications(EventNotification.NotificationState.read);
                // Unread first, then read; the sort below decides the final order.
                List<EventNotification> all = new ArrayList<EventNotification>(unread);
                all.addAll(read);
                Collections.sort(all, new Comparator<EventNotification>() {
                    @Override
                    public int compare(EventNotification a, EventNotification b) {
                        // Received-at values are compared as text and reversed, so newest comes
                        // first when they share a fixed-width date format; a missing value becomes
                        // "" and sorts last.
                        String left = a.getReceivedAt() != null ? a.getReceivedAt() : "";
                        String right = b.getReceivedAt() != null ? b.getReceivedAt() : "";
                        return right.compareTo(left);
                    }
                });

                List<ListItem<EventNotification>> rows = new ArrayList<ListItem<EventNotification>>();
                for (EventNotification notification : all) {
                    // The header text is built here, off the main thread.
                    rows.add(new ListItem<EventNotification>(notification, headerFor(notification)));
                }
                return new Object[]{rows, unread};
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void onPostExecute(Object[] result) {
                // entries and unreadItems change only on the main thread, and before
                // didFinishLoad.
                setEntries((List<ListItem<EventNotification>>) result[0], (List<EventNotification>) result[1]);
                if (DEBUG) CCLogger.log(TAG, "loadWithMore", String.format("loaded %s entries, %s unread", entries.size(), unreadItems.size()));
                didFinishLoad();
            }
        }.execute();
    }

    private void setEntries(List<ListItem<EventNotification>> rows, List<EventNotification> unread) {
        entries.clear();
        String currentHeader = null;
        for (ListItem<EventNotification> row : rows) {
            // A null header becomes "", so rows without a date share one untitled section.
            String header = row.getSectionHeader() != null ? row.getSectionHeader() : "";
            // A header is added only when it differs from the previous row's; after the sort, rows
            // of 14, 14 and 13 July give header, row, row, header, row.
            if (!header.equals(currentHeader)) {
                entries.add(header);
                currentHeader = header;
            }
            entries.add(row);
        }
        unreadItems.clear();
        unreadItems.addAll(unread);
    }

    /**
     * The section of a notification is the day it was received, e.g. "July 14, 2015".
     */
    static String headerFor(EventNotification notification) {
        String receivedAt = notification.getReceivedAt();
        // Anything shorter than a yyyy-MM-dd prefix goes into the untitled section.
        if (receivedAt == null || receivedAt.length() < 10) {
            return "";
        }
        try {
            // The first ten characters are parsed in the US locale and formatted as a long date in
            // the device locale.
            Date day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(receivedAt.substring(0, 10));
            return DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault()).format(day);
        } catch (ParseException e) {
            // An unparseable prefix is used as the header as it stands.
            return receivedAt.substring(0, 10);
        }
    }
}
