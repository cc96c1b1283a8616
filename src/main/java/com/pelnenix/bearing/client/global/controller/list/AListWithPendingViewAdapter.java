/*
 * Adds one extra pending row after the model's rows whenever the model is missing, loading,
 * needing a reload or has more to fetch. getCount, getItemViewType, getItem and isEnabled all
 * treat the position equal to the model's own count as that row, so it is typed
 * ITEM_VIEW_TYPE_IGNORE, has no item and cannot be clicked. getView inflates the loading layout
 * for it and returns null for every other position.
 */
package com.pelnenix.bearing.client.global.controller.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.bearing.client.global.model.list.Model;

/**
 * A data source adapter that appends a pending (loading) row while the model is loading or has more data.
 */
public abstract class AListWithPendingViewAdapter extends ADataSourceAdapter {

    private int pendingResource = R.layout.list_item_loading;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return (getItemViewType(position) == -1 && (isLoading() || hasMore()) ? getPendingView(parent) : null);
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
        return position >= super.getCount() ? null : super.getItem(position);
    }

    @Override
    public boolean isEnabled(int position) {
        return position >= super.getCount() ? false : super.isEnabled(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public int getItemViewType(int position) {
        // For a model of 10 items that has more, position 10 gets ITEM_VIEW_TYPE_IGNORE (-1) and
        // positions 0 to 9 keep the inherited type.
        return (!isLoading()  && !hasMore() || position != super.getCount() ? super.getItemViewType(position) : AdapterView.ITEM_VIEW_TYPE_IGNORE);
    }

    @Override
    public int getViewTypeCount() {
        return super.getViewTypeCount() + 1;
    }

    private boolean hasMore() {
        Model<?> model = getModel();
        return model != null && model.hasMore();
    }

    protected boolean isLoading() {
        Model<?> model = getModel();
        // A null model counts as loading, so getCount then reports one row, which is the pending
        // row.
        return model == null || model.getState() == Model.ModelState.loading || model.getState() == Model.ModelState.needsReload;
    }

    @Override
    public int getCount() {
        return (!isLoading() && !hasMore() ? super.getCount() : super.getCount() + 1);
    }
}
