/*
 * Forwards each list-adapter call to one ListAdapter given at construction, and passes that
 * adapter's change and invalidation notices on as its own, so a list bound to the wrapper redraws
 * when the wrapped data changes. EndlessAdapter builds on it: it overrides the count, item,
 * view-type and enabled methods to add a pending row, and uses getWrappedAdapter() to read the
 * real count.
 */
package com.pelnenix.bearing.client.global.controller.list;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * An adapter that passes everything to the adapter it wraps. Subclasses change what they need;
 * changes of the wrapped adapter are passed on to this adapter's observers.
 */
public class AdapterWrapper extends BaseAdapter {
    private final ListAdapter wrapped;

    public AdapterWrapper(ListAdapter wrapped) {
        this.wrapped = wrapped;
        // The relay is registered once, here, so it is in place before any list observes the
        // wrapper; a null wrapped adapter fails at this call with a NullPointerException.
        wrapped.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    /**
     * Subclasses whose getCount and similar methods no longer match the wrapped adapter read its
     * real values through this.
     */
    protected ListAdapter getWrappedAdapter() {
        return wrapped;
    }

    @Override
    public int getCount() {
        return wrapped.getCount();
    }

    @Override
    public Object getItem(int position) {
        return wrapped.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return wrapped.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return wrapped.hasStableIds();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return wrapped.getView(position, convertView, parent);
    }

    @Override
    public int getViewTypeCount() {
        return wrapped.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        return wrapped.getItemViewType(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return wrapped.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return wrapped.isEnabled(position);
    }
}
