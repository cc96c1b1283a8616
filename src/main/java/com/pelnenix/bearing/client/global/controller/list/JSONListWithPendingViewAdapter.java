package com.pelnenix.bearing.client.global.controller.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.bearing.client.global.controller.list.binder.ImageBinder;
import com.pelnenix.bearing.client.global.model.list.Model;

import org.json.JSONArray;

/**
 * Same pending-row scheme as AListWithPendingViewAdapter, but built on JSONListAdapter so ordinary
 * rows get the JSON binding. The count grows by one while the model is missing, loading, needing a
 * reload or has more, and that last position is typed ITEM_VIEW_TYPE_IGNORE, holds no item and is
 * disabled.
 */
public class JSONListWithPendingViewAdapter extends JSONListAdapter {

    private int pendingResource = R.layout.list_item_loading;

    public JSONListWithPendingViewAdapter(Context context, Model<JSONArray> model, int layoutResource,
                                          String[] fromKeys, int[] toResources, ImageBinder imageBinder) throws RuntimeException {
        super(context, model, layoutResource, fromKeys, toResources, imageBinder);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only the extra position gets the loading layout, inflated fresh each time instead of
        // reusing convertView; every other position falls through to the JSON row binding.
        return (getItemViewType(position) == -1 && (isLoading() || hasMore()) ? getPendingView(parent) : super.getView(position, convertView, parent));
    }

    private View getPendingView(ViewGroup parent) {
        Context context = parent.getContext();
        View view = null;
        if (context != null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(pendingResource, parent, false);
        }
        return view;
    }

    @Override
    public Object getItem(int position) {
        // super.getCount is the model's own count, so with 10 items position 10 is the pending row
        // and yields null.
        return position >= super.getCount() ? null : super.getItem(position);
    }

    @Override
    public boolean isEnabled(int position) {
        return position >= super.getCount() ? false : super.isEnabled(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        // False because the pending row is disabled, which tells the list to ask isEnabled for
        // each position.
        return false;
    }

    @Override
    public int getItemViewType(int position) {
        return (!isLoading() && !hasMore() || position != super.getCount() ? super.getItemViewType(position) : AdapterView.ITEM_VIEW_TYPE_IGNORE);
    }

    @Override
    public int getViewTypeCount() {
        // One extra type is reported for the pending row on top of the inherited count.
        return super.getViewTypeCount() + 1;
    }

    private boolean hasMore() {
        Model<?> model = getModel();
        return model != null && model.hasMore();
    }

    private boolean isLoading() {
        Model<?> model = getModel();
        return model == null || model.getState() == Model.ModelState.loading || model.getState() == Model.ModelState.needsReload;
    }

    @Override
    public int getCount() {
        return (!isLoading() && !hasMore() ? super.getCount() : super.getCount() + 1);
    }
}
