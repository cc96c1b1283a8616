/*
 * Shows a full-screen list built from an EventExtrasModel and wrapped in a sectioned adapter that
 * adds headers. onCreate makes the model for the active event, restoring its data from saved state
 * if present. onCreateView wires the adapters to the list, and onViewCreated loads the model and
 * at once marks the load finished. onSaveInstanceState writes the model's JSON array back as a
 * string. The static showSolidBackground flag, shared with other screens, is read and cleared in
 * onResume. A row tap passes the row's nxurl, plus a LaunchItem when the row has an oid, to the
 * drawer navigation.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.bearing.client.eventguide.eventextras.EventExtrasModel;
import com.pelnenix.bearing.client.eventguide.eventextras.EventExtrasTabletAdapter;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.global.controller.list.SectionedListDataSourceAdapter;
import com.pelnenix.bearing.client.global.controller.list.binder.ImageBinder;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.navigator.DrawerNavigationHelper;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The tablet home screen of an event: the Event Guide launch items and the Event Extras in one
 * sectioned list. A tap opens the row's url the way the side menu does.
 */
public class TabletSplashFragment extends Fragment implements Navigator.NxUrlDefined, AdapterView.OnItemClickListener {
    private static final String TAG = TabletSplashFragment.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_EVENT_EXTRAS;
    /**
     * Bundle key under which the model's JSON array is stored as a string.
     */
    private static final String STATE_MODEL_DATA = "modelData";

    /**
     * Set when the drawer opens a page over this screen; the screen then shows a plain background
     * instead of the event's artwork behind the list when it is shown again.
     */
    public static boolean showSolidBackground = false;

    /**
     * FROM and TO pair up by index: each row's "title" value goes into the list item title view.
     */
    private static final String[] FROM = {"title"};
    private static final int[] TO = {R.id.list_item_title};

    private EventExtrasModel model;
    private View root;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JSONArray savedData = null;
        // A saved string that does not parse is logged, and the model then starts with null data,
        // as it does on a first start.
        if (savedInstanceState != null && savedInstanceState.getString(STATE_MODEL_DATA) != null) {
            try {
                savedData = new JSONArray(savedInstanceState.getString(STATE_MODEL_DATA));
            } catch (JSONException e) {
                CCLogger.warn(TAG, "onCreate", "could not restore the list: " + e.getMessage());
            }
        }
        // savedData is null on a first start, when nothing was saved, or after a parse failure.
        model = new EventExtrasModel(getActivity(), true, savedData);
        model.setEvent(ActiveEventHelper.getActiveEvent(getActivity()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        ListView listView = new ListView(inflater.getContext());
        // Giving the list the standard list id lets the platform save and restore its view state,
        // which views without an id do not get.
        listView.setId(android.R.id.list);
        listView.setOnItemClickListener(this);

        EventExtrasTabletAdapter adapter = new EventExtrasTabletAdapter(getActivity(), model, FROM, TO,
                new ImageBinder(R.id.list_item_async_image));
        SectionedListDataSourceAdapter sectionedAdapter = new SectionedListDataSourceAdapter(getActivity(), adapter, model,
                R.layout.list_header, R.id.list_header_title);
        sectionedAdapter.setNotifyDataSetChanged(true);
        listView.setAdapter(sectionedAdapter);

        frame.addView(listView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // root is kept only so onResume can set the background. onDestroyView clears it so the
        // dead view is not held.
        root = frame;
        return frame;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        model.loadWithMore(false);
        // The list is built synchronously, so it can be shown at once.
        model.didFinishLoad();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (root != null) {
            // When the flag is set the background uses the nav_bar_background color; otherwise it
            // is transparent and whatever lies behind the list shows through.
            if (showSolidBackground) {
                root.setBackgroundColor(getResources().getColor(R.color.nav_bar_background));
            } else {
                root.setBackgroundColor(Color.TRANSPARENT);
            }
        }
        // The flag is cleared on every resume, so the solid background applies to one return only
        // and must be set again before the next one.
        showSolidBackground = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only non-null data is saved. onCreate reads it back with new JSONArray and logs it if
        // that fails.
        if (model != null && model.getData() != null) {
            outState.putString(STATE_MODEL_DATA, model.getData().toString());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        root = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        if (item instanceof JSONObject) {
            JSONObject row = (JSONObject) item;
            // Items that are not JSONObjects are ignored, and a row without "nxurl" yields null,
            // so its tap does nothing.
            String url = row.optString("nxurl", null);
            // For a row with an oid, the model's LaunchItem for that oid goes along to the drawer
            // helper; other rows pass null.
            LaunchItem launchItem = row.has("oid") ? model.getLaunchItem(row.optString("oid")) : null;
            if (DEBUG) CCLogger.log(TAG, "onItemClick", "opening " + url);
            if (url != null) {
                DrawerNavigationHelper.open(url, getActivity(), launchItem);
            }
        }
    }

    @Override
    public Uri getNxUrl() {
        // This screen's url is the Event Guide home uri of the active event.
        return EventContentProvider.getEventGuideHomeUri(ActiveEventHelper.getActiveEvent(this)).build();
    }
}
