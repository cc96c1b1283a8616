package com.pelnenix.bearing.client.global.controller;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.bearing.client.global.model.list.IModel;
import com.pelnenix.util.analytics.TrackedParameterMap;

/**
 * Base of the list screens. The content is the layout from specifyContentViewId() (it must hold a
 * ListView with the id android.R.id.list), or the standard list content when that is -1. The data
 * source (the list adapter) is set up by setupDataSource from the fragment's arguments.
 * <p>
 * A plain Fragment with the list members its screens use (getListView, setListAdapter,
 * getListAdapter, onListItemClick, setEmptyText), not the support ListFragment: the guide makes its
 * screens on a worker thread (GuideActivity.navigateToLaunchItem), where the Handler that
 * ListFragment creates when constructed cannot be made.
 */
public abstract class ABaseListViewFragment extends Fragment {

    /**
     * Page view parameters of this screen for the analytics.
     */
    private final TrackedParameterMap metricsStringValues = new TrackedParameterMap();

    private ListAdapter listAdapter;
    private ListView listView;
    /** The empty text of the standard list content, shown once setEmptyText sets one. */
    private TextView standardEmptyView;

    /**
     * The layout of the screen, or -1 for the standard list content.
     */
    protected int specifyContentViewId() {
        return -1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layout = specifyContentViewId();
        if (layout != -1) {
            return inflater.inflate(layout, container, false);
        }
        FrameLayout root = new FrameLayout(inflater.getContext());
        standardEmptyView = new TextView(inflater.getContext());
        standardEmptyView.setGravity(Gravity.CENTER);
        standardEmptyView.setVisibility(View.GONE);
        root.addView(standardEmptyView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ListView list = new ListView(inflater.getContext());
        list.setId(android.R.id.list);
        list.setDrawSelectorOnTop(false);
        root.addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ensureList();
    }

    @Override
    public void onDestroyView() {
        listView = null;
        standardEmptyView = null;
        super.onDestroyView();
    }

    /**
     * Finds the content's list (the content itself or its android.R.id.list) and its empty view
     * (android.R.id.empty), and hands the list the adapter and the taps.
     */
    private void ensureList() {
        if (listView != null) {
            return;
        }
        View root = getView();
        if (root == null) {
            throw new IllegalStateException("Content view not yet created");
        }
        listView = root instanceof ListView ? (ListView) root : (ListView) root.findViewById(android.R.id.list);
        View empty = root.findViewById(android.R.id.empty);
        if (empty != null) {
            listView.setEmptyView(empty);
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onListItemClick((ListView) parent, view, position, id);
            }
        });
        if (listAdapter != null) {
            listView.setAdapter(listAdapter);
        }
    }

    public ListView getListView() {
        ensureList();
        return listView;
    }

    public void setListAdapter(ListAdapter adapter) {
        listAdapter = adapter;
        if (listView != null) {
            listView.setAdapter(adapter);
        }
    }

    public ListAdapter getListAdapter() {
        return listAdapter;
    }

    /**
     * Called when a row of the list is tapped.
     */
    public void onListItemClick(ListView l, View v, int position, long id) {
    }

    /**
     * Sets the text the standard list content shows while the list is empty.
     */
    public void setEmptyText(CharSequence text) {
        ensureList();
        standardEmptyView.setText(text);
        listView.setEmptyView(standardEmptyView);
    }

    /**
     * Sets up the data source with the fragment's arguments.
     */
    public void setupDataSourceWithParameters() {
        setupDataSource(getArguments());
    }

    /**
     * Sets the list adapter for the given parameters.
     */
    protected abstract void setupDataSource(Bundle intentExtras);

    /**
     * Called by the data source when its model finished loading empty. The list then shows its
     * empty view; screens with a no-data text set it here through setNoDataMessage.
     */
    public void setNoDataResourceForModel(IModel model) {
        if (getView() != null) {
            View empty = getView().findViewById(android.R.id.empty);
            if (empty != null) {
                getListView().setEmptyView(empty);
            }
        }
    }

    /**
     * Shows the message in the TextView with the given id, which becomes the list's empty view. A
     * null message hides it.
     */
    public void setNoDataMessage(int textViewId, String message) {
        View root = getView();
        if (root == null) {
            return;
        }
        View view = root.findViewById(textViewId);
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            if (message == null) {
                textView.setText(null);
                textView.setVisibility(View.GONE);
            } else {
                textView.setText(message);
                ListView listView = getListView();
                listView.setEmptyView(textView);
            }
        }
    }

    /**
     * Sets the title of the hosting screen.
     */
    protected void setTitle(String title) {
        if (getActivity() != null) {
            getActivity().setTitle(title);
        }
    }

    public TrackedParameterMap getMetricsStringValues() {
        return metricsStringValues;
    }
}
