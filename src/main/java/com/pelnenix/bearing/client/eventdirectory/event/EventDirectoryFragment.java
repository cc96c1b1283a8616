/*
 * Lists the events stored in the app database and keeps that list current from three sources. The
 * first is a content observer on the events URI. The second is the DownloadReceiver, which relays
 * EventDownloadHelper's broadcasts. The third is a background refresh from the hub. Both listeners
 * are created in onStart and removed in onStop, so rows change only while the fragment is started.
 * Download broadcasts fill two in-memory collections keyed by event oid, and getView reads them
 * together with the stored downloaded flag and the EventCache queue to choose each row's state.
 * Database work runs in AsyncTasks, and their results reach the adapter on the main thread.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventdirectory.event.cache.EventCache;
import com.pelnenix.bearing.client.eventdirectory.event.download.DownloadReceiver;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadHelper;
import com.pelnenix.bearing.client.eventdirectory.view.DownloadProgressBar;
import com.pelnenix.bearing.client.eventguide.dialog.SimpleAlertDialogBuilder;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.util.db.AppContentProvider;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The event directory: the events of the app database, current ones first, then upcoming, then
 * past (preview events too for users who may preview them). Whenever it becomes visible it also
 * asks the hub for the app's events (GET client/v3/apps/&lt;app oid&gt;/events, answered with
 * {"events": [...]}) and stores them. Tapping a downloaded event opens it; tapping another one
 * downloads it through the EventDownloadHelper (tag "download_manager"), whose progress the row
 * shows. A long press on a downloaded event offers to remove it from the device.
 */
public class EventDirectoryFragment extends ListFragment implements DownloadReceiver.DownloadReceiverDelegate {
    private static final String TAG = EventDirectoryFragment.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_EVENT_DIRECTORY;

    /**
     * Created once in onActivityCreated. The receiver and observer are created again on each
     * onStart and kept here so that onStop unregisters those same instances.
     */
    private EventAdapter adapter;
    private DownloadReceiver downloadReceiver;
    private ContentObserver eventsObserver;

    /**
     * Download progress (0..100) of the events being downloaded, by oid.
     */
    private final Map<String, Integer> downloadProgress = new HashMap<String, Integer>();
    /**
     * Oids whose last download broadcast an error. They are held only in memory and cleared for an
     * oid when that event is tapped again.
     */
    private final Set<String> failedDownloads = new HashSet<String>();

    public EventDirectoryFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts empty; loadEvents fills it once the first read finishes.
        adapter = new EventAdapter(getActivity());
        setListAdapter(adapter);
        setEmptyText(getString(com.pelnenix.bearing.R.string.event_directory_no_events));
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Event event = adapter.getItem(position);
                // Returning false leaves the long press unconsumed, so nothing is offered for
                // events that are not downloaded.
                if (event == null || !event.isDownloaded()) {
                    return false;
                }
                confirmRemove(event);
                return true;
            }
        });
    }

    /**
     * Asks whether to remove the downloaded event; if so, removes it in the background (the
     * events observer then shows it as not downloaded).
     */
    private void confirmRemove(final Event event) {
        new AlertDialog.Builder(getActivity())
                .setTitle(event.getName())
                .setMessage(com.pelnenix.bearing.R.string.event_directory_remove_message)
                .setPositiveButton(com.pelnenix.bearing.R.string.event_directory_remove, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Removal deletes files and touches the database, so it runs off the main
                        // thread.
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                EventDownloadHelper.removeEvent(event);
                                return null;
                            }
                        }.execute();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public void onStart() {
        super.onStart();
        Context context = getActivity();

        // Filters for download type "event", the type EventDownloadHelper broadcasts under.
        downloadReceiver = new DownloadReceiver(this, EventDownloadHelper.DOWNLOAD_TYPE);
        LocalBroadcastManager.getInstance(context).registerReceiver(downloadReceiver, downloadReceiver.getIntentFilter());

        eventsObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                loadEvents();
            }
        };
        // With notifyForDescendants set to true, a change to any URI below the events URI also
        // reloads the list.
        context.getContentResolver().registerContentObserver(AppContentProvider.getEventsUri(), true, eventsObserver);

        // Stored events are shown at once. The hub refresh, when there is a network, shows its
        // result through its own onPostExecute.
        loadEvents();
        if (NetworkAvailabilityCheck.isNetworkAvailable()) {
            new RefreshEventsTask().execute();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Context context = getActivity();
        // Each start registers a new pair of listeners, so skipping this would leave an extra
        // receiver and observer behind after every start and stop cycle.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(downloadReceiver);
        context.getContentResolver().unregisterContentObserver(eventsObserver);
    }

    /**
     * Reads the events from the app database in the background and shows them.
     */
    void loadEvents() {
        // Several tasks can run at once, for example from the observer and a finished download.
        // Each one replaces the whole list, so the last to finish decides what is shown.
        new AsyncTask<Void, Void, List<Event>>() {
            @Override
            protected List<Event> doInBackground(Void... params) {
                // Read at each load, so a change in the user's preview permission shows up on the
                // next reload.
                boolean includePreview = User.getInstance().canPreviewEvents();
                List<Event> events = new ArrayList<Event>();
                // Concatenating the three queries gives current, then upcoming, then past events,
                // and keeps each query's own order within its group.
                events.addAll(Event.getCurrentEvents(null, includePreview));
                events.addAll(Event.getFutureEvents(null, includePreview));
                events.addAll(Event.getPastEvents(null, includePreview));
                return events;
            }

            @Override
            protected void onPostExecute(List<Event> events) {
                // The task can finish after the fragment is detached, and then the result is
                // dropped.
                if (isAdded() && adapter != null) {
                    // This stops clear and addAll from each redrawing the list. ArrayAdapter's
                    // notifyDataSetChanged turns notify-on-change back on, so the list redraws
                    // once.
                    adapter.setNotifyOnChange(false);
                    adapter.clear();
                    adapter.addAll(events);
                    adapter.notifyDataSetChanged();
                }
            }
        }.execute();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Event event = adapter.getItem(position);
        if (event == null) {
            return;
        }
        // Check order matters. A downloaded event opens even offline, and only events that are not
        // downloaded need the network.
        if (event.isDownloaded()) {
            // When no intent comes back, the tap does nothing.
            Intent intent = Navigator.getInstance().launchEventGuide(getActivity(), event.getOid());
            if (intent != null) {
                startActivity(intent);
            }
        } else if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
            SimpleAlertDialogBuilder.showCheckConnectivityDialog(getActivity());
        } else if (Boolean.TRUE.equals(event.isInviteOnly()) && StringUtility.isNullOrEmpty(event.getDatabaseUrl())) {
            // The hub gives out the database of an invite-only event only for its access code.
            EventCodeDialog.newInstance(event).show(getFragmentManager(), "event_code");
        } else {
            // The download manager is looked up by tag each time. If it is missing, the tap only
            // logs a warning.
            Fragment helper = getFragmentManager().findFragmentByTag("download_manager");
            if (helper instanceof EventDownloadHelper) {
                // Clears the failed mark first, so after the redraw the row can show "queued"
                // (from the EventCache) instead of "failed".
                failedDownloads.remove(event.getOid());
                ((EventDownloadHelper) helper).downloadEvent(event);
                adapter.notifyDataSetChanged();
            } else {
                CCLogger.warn(TAG, "onListItemClick", "no download manager");
            }
        }
    }

    //==========================================================================
    // Downloads
    //==========================================================================

    @Override
    public void onDownloadStart(JSONObject jsonObject) throws JSONException {
        // A progress entry, even at 0, makes getView show the bar instead of any status text.
        downloadProgress.put(jsonObject.getString("oid"), 0);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDownloadUpdate(JSONObject jsonObject, int progressInt) throws JSONException {
        // The helper reports 0 to 90 while the file downloads, then 90 after the download and 100
        // after installation.
        downloadProgress.put(jsonObject.getString("oid"), progressInt);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDownloadError(JSONObject jsonObject, String error) throws JSONException {
        String oid = jsonObject.getString("oid");
        downloadProgress.remove(oid);
        // Because getView tests isDownloaded before this set, a failure is shown only for events
        // that are not downloaded.
        failedDownloads.add(oid);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDownloadComplete(JSONObject jsonObject) throws JSONException {
        // The broadcast does not set the downloaded state; it comes from rereading the stored
        // events.
        downloadProgress.remove(jsonObject.getString("oid"));
        loadEvents();
    }

    //==========================================================================
    // The events of the hub
    //==========================================================================

    /**
     * Stores the app's events as the hub lists them; events downloaded here stay downloaded.
     */
    private class RefreshEventsTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_SCOPED_URL);
            // Asks for all timeframes, so past events are stored too.
            builder.appendQueryParameter("timeframe", "all");
            // The access token is added only for authenticated users, and preview=1 only alongside
            // the token for users who may preview.
            if (AuthenticationHelper.isAuthenticated()) {
                builder.appendAccessToken();
                if (User.getInstance().canPreviewEvents()) {
                    builder.appendQueryParameter("preview", "1");
                }
            }

            CompassHttpResult result = CompassHttpClient.getInstance().synchronousGet(builder.toString());
            // On any failure, false keeps onPostExecute from reloading, and the stored events stay
            // as they were.
            if (result == null || result.getError() != null || result.getResult() == null) {
                CCLogger.warn(TAG, "refreshEvents", "could not fetch the events: " + (result != null ? result.getError() : null));
                return false;
            }

            Object body = result.getResult().getObject();
            // Accepts either a bare array or an object holding "events"; any other body gives null
            // and no update.
            JSONArray events = body instanceof JSONArray ? (JSONArray) body
                    : body instanceof JSONObject ? ((JSONObject) body).optJSONArray("events") : null;
            if (events == null) {
                return false;
            }

            for (int i = 0; i < events.length(); i++) {
                // optJSONObject yields null for entries that are not objects.
                JSONObject json = events.optJSONObject(i);
                Event event = Event.fromJSON(json);
                // The oid is the key used to find the stored copy, so entries without one are
                // skipped.
                if (event == null || StringUtility.isNullOrEmpty(event.getOid())) {
                    continue;
                }
                // The hub's copy does not carry the device's downloaded state. Copying it from the
                // stored row keeps a downloaded event from showing as not downloaded after a
                // refresh.
                Event stored = SyncObject.findFirstByOid(Event.class, event.getOid());
                event.setIsDownloaded(stored != null && stored.isDownloaded());
                event.setUpdatedBy("S");
                event.save();
            }
            // The count includes entries that were skipped.
            if (DEBUG) CCLogger.log(TAG, "refreshEvents", events.length() + " events");
            return true;
        }

        @Override
        protected void onPostExecute(Boolean refreshed) {
            // A reload happens only when the refresh succeeded and the fragment is still added.
            if (refreshed && isAdded()) {
                loadEvents();
            }
        }
    }

    //==========================================================================
    // Rows
    //==========================================================================

    private class EventAdapter extends ArrayAdapter<Event> {
        /**
         * One instance is shared by all rows. details resets its time zone for each event before
         * formatting.
         */
        private final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);

        EventAdapter(Context context) {
            // The list's backing list starts empty and is filled through clear and addAll in
            // loadEvents.
            super(context, R.layout.list_item_event_directory, R.id.event_directory_name, new ArrayList<Event>());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycles convertView when one is given, so each view below must be fully reset for
            // the new event.
            View row = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.list_item_event_directory, parent, false);
            Event event = getItem(position);

            ((TextView) row.findViewById(R.id.event_directory_name)).setText(event.getName());
            ((TextView) row.findViewById(R.id.event_directory_details)).setText(details(event));

            TextView status = (TextView) row.findViewById(R.id.event_directory_status);
            DownloadProgressBar progressBar = (DownloadProgressBar) row.findViewById(R.id.event_directory_progress);
            progressBar.setOid(event.getOid());
            Integer progress = downloadProgress.get(event.getOid());
            String statusText = null;
            // Priority runs progress, then downloaded, then failed, then queued. A row that is
            // downloading shows only the bar, and statusText stays null.
            if (progress != null) {
                progressBar.setProgress(progress);
            } else if (event.isDownloaded()) {
                statusText = getString(com.pelnenix.bearing.R.string.event_directory_downloaded);
            } else if (failedDownloads.contains(event.getOid())) {
                statusText = getString(com.pelnenix.bearing.R.string.event_directory_download_failed);
            } else if (EventCache.getInstance().isQueued(event.getOid())) {
                statusText = getString(com.pelnenix.bearing.R.string.event_directory_queued);
            }
            // Both visibilities are set on every call. Otherwise a recycled row could keep another
            // event's bar or status.
            progressBar.setVisibility(progress != null ? View.VISIBLE : View.GONE);
            status.setText(statusText);
            status.setVisibility(statusText != null ? View.VISIBLE : View.GONE);
            return row;
        }

        /**
         * "venue, locality - start date - end date", with the parts the event has.
         */
        private String details(Event event) {
            StringBuilder text = new StringBuilder();
            append(text, event.getVenue(), ", ");
            append(text, event.getLocality(), ", ");
            // Without a time zone no dates are shown, only venue and locality.
            if (event.getTimeZone() == null) {
                return text.toString();
            }
            dateFormat.setTimeZone(TimeZone.getTimeZone(event.getTimeZone()));
            Date start = event.getStartDate();
            Date end = event.getEndDate();
            if (start != null) {
                // The start date follows the place with an en dash, or stands alone when there is
                // no venue or locality.
                append(text, dateFormat.format(start), " \u2013 ");
                // Dates are compared as formatted strings, so an end on the same calendar day in
                // the event's zone shows only the start date.
                if (end != null && !dateFormat.format(end).equals(dateFormat.format(start))) {
                    text.append(" \u2013 ").append(dateFormat.format(end));
                }
            }
            return text.toString();
        }

        /**
         * Skips null or empty parts and puts the separator only between parts. For example, an
         * empty venue and locality "Town" give "Town" with no leading comma.
         */
        private void append(StringBuilder text, String part, String separator) {
            if (!StringUtility.isNullOrEmpty(part)) {
                if (text.length() > 0) {
                    text.append(separator);
                }
                text.append(part);
            }
        }
    }
}
