/*
 * Loads the user's schedule items for one day on a background thread. It flattens them into a list
 * in which each hour opens with a data-less header entry, followed by that hour's items.
 * loadWithMore starts a load unless one is already running, and the main-thread callback swaps the
 * new entries in before reporting the finish. Everything loads at once, so there is never a
 * further page.
 */
package com.pelnenix.bearing.client.eventguide.model.list;

import android.os.AsyncTask;

import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.global.model.list.ISectionedModel;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.model.ScheduleItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's schedule items of one day (the query, "yyyy-MM-dd"), in one section per starting
 * hour. Every entry is a {@link ListItem}: a section starts with an entry that has no data, and
 * each entry's section header is the hour, e.g. "09:00".
 */
public class HourlyScheduleItemModel extends Model<List<ListItem<ScheduleItem>>> implements ISectionedModel {

    private final String query;
    /**
     * Header and item entries in display order; replaced whole on each finished load.
     */
    private final List<ListItem<ScheduleItem>> entries = new ArrayList<ListItem<ScheduleItem>>();

    /**
     * @param query the day to list, as "yyyy-MM-dd"; null or empty lists every day
     */
    public HourlyScheduleItemModel(String query) {
        this.query = query;
    }

    public String getQuery() {
        return query;
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public ListItem<ScheduleItem> getItem(int index) {
        // An out-of-range position gives null, which getHeaderStringForPosition passes on as a
        // null header.
        return (index >= 0 && index < entries.size()) ? entries.get(index) : null;
    }

    @Override
    public String getHeaderStringForPosition(int position) {
        ListItem<ScheduleItem> item = getItem(position);
        return item != null ? item.getSectionHeader() : null;
    }

    @Override
    public boolean isEmpty() {
        return entries.isEmpty();
    }

    @Override
    public boolean hasMore() {
        return false;
    }

    @Override
    public void loadWithMore(boolean loadMore) {
        // A call made while a load runs is dropped. loadMore is not read, since there is no
        // further page.
        if (isLoading()) {
            return;
        }
        didStartLoad();
        new AsyncTask<Void, Void, List<ListItem<ScheduleItem>>>() {
            @Override
            protected List<ListItem<ScheduleItem>> doInBackground(Void... params) {
                return buildEntries(new MyScheduleHandler().getMySchedule(query));
            }

            @Override
            protected void onPostExecute(List<ListItem<ScheduleItem>> result) {
                // The entries change only here, on the main thread, before didFinishLoad tells the
                // delegates.
                entries.clear();
                entries.addAll(result);
                didFinishLoad();
            }
        }.execute();
    }

    /**
     * Compares each item's hour with the previous one, so items must arrive sorted by start for
     * one header per hour. For example, starts 09:15, 09:45 and 10:05 give [09:00 header, item,
     * item, 10:00 header, item].
     */
    static List<ListItem<ScheduleItem>> buildEntries(List<ScheduleItem> items) {
        List<ListItem<ScheduleItem>> result = new ArrayList<ListItem<ScheduleItem>>();
        String currentHour = null;
        for (ScheduleItem item : items) {
            String hour = hourOf(item.getAsString("start_datetime"));
            if (!hour.equals(currentHour)) {
                result.add(new ListItem<ScheduleItem>(null, hour));
                currentHour = hour;
            }
            result.add(new ListItem<ScheduleItem>(item, hour));
        }
        return result;
    }

    /**
     * "2015-07-14 09:45:00.000" gives "09:00".
     */
    static String hourOf(String startDatetime) {
        // A null start, or one too short to hold the hour, gives an empty string, so such items
        // fall under an empty header.
        if (startDatetime == null || startDatetime.length() < 13) {
            return "";
        }
        return startDatetime.substring(11, 13) + ":00";
    }
}
