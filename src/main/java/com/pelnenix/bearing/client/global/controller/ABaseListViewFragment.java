package com.pelnenix.bearing.client.global.controller;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.bearing.client.global.model.list.IModel;
import com.pelnenix.util.analytics.TrackedParameterMap;

/**
 * Base of the list screens. The content is the layout from specifyContentViewId() (it must hold a
 * ListView with the id android.R.id.list), or the standard list content when that is -1. The data
 * source (the list adapter) is set up by setupDataSource from the fragment's arguments.
 */
public abstract class ABaseListViewFragment extends ListFragment {

    /**
     * Page view parameters of this screen for the analytics.
     */
    private final TrackedParameterMap metricsStringValues = new TrackedParameterMap();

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
        return super.onCreateView(inflater, container, savedInstanceState);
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
