/*
 * Shows an AttendeeListModel in a sectioned list, optionally filtered by a search query.
 * setupDataSource runs with the screen's extras: it closes any earlier model, creates a new one
 * with the query, wraps the row adapter in a sectioned adapter with headers and starts the first
 * load. While the screen is started, a content observer on the active event's attendees URI
 * reloads that model, and each start logs a list page view. The model is closed on destroy.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.eventguide.attendees.model.AttendeeListModel;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.global.controller.ListViewFragment;
import com.pelnenix.bearing.client.global.controller.list.JSONListAdapter;
import com.pelnenix.bearing.client.global.controller.list.SectionedListDataSourceAdapter;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterType;

import org.json.JSONObject;

/**
 * The attendee directory (nx://attendees), in sections, or the attendees matching the "search"
 * argument. The list reloads when the attendees change, e.g. while the directory syncs. A tap
 * opens the attendee's detail.
 */
public class AttendeeListFragment extends ListViewFragment {
    private static final String TAG = AttendeeListFragment.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_ATTENDEE_LIST;

    private AttendeeListModel model;
    /**
     * Created once and reused across setupDataSource calls, so every adapter gets the same list
     * bitmap handler with the default avatar.
     */
    private BitmapHandlerFactory bitmapHandlerFactory;
    private ContentObserver attendeesObserver;

    /**
     * Views of one attendee row.
     */
    static class AttendeeViewHolder extends JSONListAdapter.ViewHolder {
        AttendeeViewHolder() {
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedState) {
        super.onViewCreated(view, savedState);
        setEmptyText(getString(com.pelnenix.bearing.R.string.attendee_list_no_data));
    }

    @Override
    protected void setupDataSource(Bundle intentExtras) {
        if (bitmapHandlerFactory == null) {
            bitmapHandlerFactory = new BitmapHandlerFactory(getActivity());
            bitmapHandlerFactory.setDefaultLoadable(com.pelnenix.bearing.R.drawable.default_avatar);
        }
        // A second setup replaces the model, so the old one is closed first rather than left open.
        if (model != null) {
            model.close();
        }
        model = new AttendeeListModel();
        // The query is null when there are no extras or no "search" key.
        model.setQuery(intentExtras != null ? intentExtras.getString("search") : null);

        AttendeeListAdapter adapter = new AttendeeListAdapter(getActivity(), bitmapHandlerFactory.getListBitmapHandler());
        adapter.setDelegate(this);
        SectionedListDataSourceAdapter sectionedAdapter = new SectionedListDataSourceAdapter(getActivity(), adapter, model,
                R.layout.list_header, R.id.list_header_title);
        sectionedAdapter.setNotifyDataSetChanged(true);
        setListAdapter(sectionedAdapter);

        // Starts the load with the more flag off, as the observer's reloads also do.
        model.loadWithMore(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        Event event = ActiveEventHelper.getActiveEvent(this);
        if (event != null) {
            // The directory syncs in the background; reload whenever the attendees change.
            attendeesObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    // A change can arrive before setupDataSource has created a model, hence the
                    // null check.
                    if (model != null) {
                        model.loadWithMore(false);
                    }
                }
            };
            Uri uri = EventContentProvider.buildEntityUri(event, "attendees").build();
            // true: descendant URIs count too, so a change to any attendee below this URI triggers
            // a reload.
            getActivity().getContentResolver().registerContentObserver(uri, true, attendeesObserver);
        }
        // Logged on each start, so coming back to the screen records another page view.
        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED, TrackedParameterType.VIEW_TYPE_LIST,
                "attendees", getArguments(), getMetricsStringValues());
    }

    @Override
    public void onStop() {
        super.onStop();
        if (attendeesObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(attendeesObserver);
            attendeesObserver = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (model != null) {
            model.close();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Object item = getListAdapter().getItem(position);
        // Only JSON rows carry an attendee; any other item the sectioned adapter returns is
        // ignored.
        if (item instanceof JSONObject) {
            // optString with a null default means a row without an oid opens the detail with a
            // null oid.
            String oid = ((JSONObject) item).optString("oid", null);
            if (DEBUG) CCLogger.log(TAG, "onListItemClick", "attendee oid = " + oid);
            Navigator.getInstance().showAttendeeDetail(getActivity(), oid);
        }
    }
}
