package com.pelnenix.bearing.client.global.controller.list;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Wraps an adapter and, while more data may follow, adds a pending row after its last row. When
 * the pending row is first shown, {@link #cacheInBackground()} fetches more data (on a background
 * thread unless {@link #setRunInBackground(boolean)} turns that off) and
 * {@link #appendCachedData()} adds it on the UI thread. {@link #onDataReady()} drops the pending
 * row so that the next one fetches again.
 */
public abstract class EndlessAdapter extends AdapterWrapper {
    private static final String TAG = EndlessAdapter.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_PAGING;

    private final Context context;
    private final int pendingResource;
    private final AtomicBoolean keepOnAppending = new AtomicBoolean(true);
    private View pendingView;
    private boolean runInBackground = true;

    /**
     * @param pendingResource the layout of the pending row
     */
    public EndlessAdapter(Context context, ListAdapter wrapped, int pendingResource) {
        super(wrapped);
        this.context = context;
        this.pendingResource = pendingResource;
    }

    /**
     * Fetches more data. Runs on a background thread when running in background.
     *
     * @return whether even more data may follow
     */
    protected abstract boolean cacheInBackground() throws Exception;

    /**
     * Adds the data fetched by cacheInBackground to the wrapped adapter, on the UI thread.
     */
    protected abstract void appendCachedData();

    /**
     * Whether a pending row is shown; turning it on or off refreshes the list.
     */
    public void setAppending(boolean appending) {
        boolean changed = keepOnAppending.getAndSet(appending) != appending;
        if (changed) {
            notifyDataSetChanged();
        }
    }

    public void setRunInBackground(boolean runInBackground) {
        this.runInBackground = runInBackground;
    }

    /**
     * Drops the pending row, so the next one shown fetches again, and refreshes the list.
     */
    public void onDataReady() {
        pendingView = null;
        notifyDataSetChanged();
    }

    private boolean isPendingPosition(int position) {
        return keepOnAppending.get() && position == getWrappedAdapter().getCount();
    }

    @Override
    public int getCount() {
        return keepOnAppending.get() ? super.getCount() + 1 : super.getCount();
    }

    @Override
    public Object getItem(int position) {
        return position >= getWrappedAdapter().getCount() ? null : super.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return position >= getWrappedAdapter().getCount() ? position : super.getItemId(position);
    }

    @Override
    public int getViewTypeCount() {
        return super.getViewTypeCount() + 1;
    }

    /**
     * The pending row is never recycled as a data row.
     */
    @Override
    public int getItemViewType(int position) {
        return isPendingPosition(position) ? AdapterView.ITEM_VIEW_TYPE_IGNORE : super.getItemViewType(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return position >= getWrappedAdapter().getCount() ? false : super.isEnabled(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (!isPendingPosition(position)) {
            return super.getView(position, convertView, parent);
        }
        View pending = pendingView;
        if (pending == null) {
            pending = LayoutInflater.from(context != null ? context : parent.getContext()).inflate(pendingResource, parent, false);
            pendingView = pending;
            if (runInBackground) {
                new AppendTask().execute();
            } else {
                // a synchronous load may call onDataReady before this returns, so the row is kept
                // in a local
                setAppending(fetch());
                appendCachedData();
            }
        }
        return pending;
    }

    private boolean fetch() {
        try {
            return cacheInBackground();
        } catch (Exception e) {
            CCLogger.error(TAG, "fetch", "failed to fetch more data: " + e.getMessage(), e);
            return false;
        }
    }

    private class AppendTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            return fetch();
        }

        @Override
        protected void onPostExecute(Boolean more) {
            if (DEBUG) {
                CCLogger.log(TAG, "onPostExecute", "more=" + more);
            }
            setAppending(more);
            appendCachedData();
        }
    }
}
