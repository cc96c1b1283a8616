/*
 * Wraps another RecyclerView adapter and inserts section header rows among its items.
 * initWithCursor walks a cursor on a background AsyncTask, asks the subclass's generateTitle for
 * each row's title, and records a header whenever the title changes. The result is a
 * SectionParcelable whose tracker the binding methods consult to tell headers from base items for
 * each position. Header rows use view type 0 and are bound here; every other type is shifted up by
 * one and handed to the base adapter. A state value, set from LoaderStates constants, tracks
 * loading and cancellation and is saved into the parcel for restoring.
 */
package com.pelnenix.bearing.client.view;

import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.bearing.client.eventguide.schedule.LoaderStates;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

public abstract class SimpleSectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    static final String TAG = SimpleSectionedRecyclerViewAdapter.class.getSimpleName();

    private RecyclerView.Adapter<RecyclerView.ViewHolder> baseAdapter;

    /**
     * The constructor and onRestoreInstanceState replace a null parcel with an empty one.
     */
    SectionParcelable sectionParcelable;
    AsyncTask<Void, Void, SectionParcelable> task;

    /**
     * False while the base adapter has no items; in that case getItemCount falls back to the base
     * count and a finished load is not applied.
     */
    private boolean valid = true;
    /**
     * Volatile because doInBackground writes it on a worker thread while the main thread reads it.
     */
    private volatile int state = 0;

    public SimpleSectionedRecyclerViewAdapter(RecyclerView.Adapter<RecyclerView.ViewHolder> baseAdapter, SectionParcelable sectionParcelable) {
        super();
        this.sectionParcelable = sectionParcelable;
        if(this.sectionParcelable == null) {
            this.sectionParcelable = new SectionParcelable();
        }
        this.baseAdapter = baseAdapter;

        // Any full change in the base adapter recomputes validity and refreshes this adapter as
        // well.
        this.baseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                valid = SimpleSectionedRecyclerViewAdapter.this.baseAdapter.getItemCount() > 0;
                notifyDataSetChanged();
            }
        });
    }

    public abstract String generateTitle(Cursor cursor, String columnToSectionBy);

    /**
     * Each call replaces task with a new one, so cancel affects only the latest.
     */
    public void initWithCursor(final Cursor c, final String columnToSectionBy) {
        task = new AsyncTask<Void, Void, SectionParcelable>() {

            @Override
            protected void onPreExecute() {
                setState(LoaderStates.LOADING);
            }

            @Override
            protected SectionParcelable doInBackground(Void... params) {
                SectionParcelable sectionParcelable = new SectionParcelable();

                // Every row is sectioned, from the first, wherever the cursor sits.
                if (c == null) {
                    CCLogger.warn(TAG, "doInBackground: ", "unable to create view, cursor is invalid");

                    setState(LoaderStates.DATA_ERROR);
                    return sectionParcelable;
                }

                // i counts adapter positions, headers included: titles A, A, B give header 0 "A",
                // items 1 and 2, header 3 "B" and item 4.
                int i = 0;
                String prevTitle = null;
                c.moveToPosition(-1);
                while (c.moveToNext()) {
                    // generateTitle runs twice when the title changes, so it must return the same
                    // value for the same row.
                    if ((prevTitle == null) || !prevTitle.equals(generateTitle(c, columnToSectionBy))) {
                        prevTitle = generateTitle(c, columnToSectionBy);
                        sectionParcelable.addSection(i++, prevTitle);
                    }
                    sectionParcelable.addItem(i++);
                }

                setState(LoaderStates.ASYNC_DONE);

                return sectionParcelable;
            }

            @Override
            protected void onPostExecute(SectionParcelable section) {
                // A cancelled task discards its result.
                if (isCancelled()) {
                    return;
                }

                // make sure we aren't in a bad state before we finish
                if (valid && c != null) {
                    setSectionParcelable(section);
                    setState(LoaderStates.LOADED);
                    notifyDataSetChanged();
                }
            }
        };

        // The task is started with an empty parameter array through AsyncTaskInstrumentation.
        AsyncTask<Void, Void, SectionParcelable> asyncTask = task;
        Void[] params = new Void[0];
        if (!(asyncTask instanceof AsyncTask)) {
            asyncTask.execute(params);
        } else {
            AsyncTaskInstrumentation.execute((AsyncTask) asyncTask, params);
        }
    }

    /**
     * Acts only in states that LoaderStates.isCancellable accepts; cancel(true) may interrupt
     * doInBackground, and onPostExecute then does nothing.
     */
    public void cancel() {
        if ( ! LoaderStates.isCancellable(state) ) {
            CCLogger.warn(TAG, "cancel: ",  "called to cancel but was not loading");
            return;
        }

        if (task != null) {
            task.cancel(true);
            setState(3);
        }
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setSectionParcelable(SectionParcelable sectionParcelable) {
        this.sectionParcelable = sectionParcelable;
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int typeView) {
        RecyclerView.ViewHolder holder;

        // View type 0 is the header, and base types are shifted up by one, so base view types must
        // be non-negative or they would land on 0.
        if (typeView == 0) {
            View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_header_nue, parent, false);
            holder = new SectionViewHolder(layout);
        } else {
            holder = baseAdapter.onCreateViewHolder(parent, typeView - 1);
        }
        return holder;
    }

    public void onBindViewHolder(RecyclerView.ViewHolder sectionViewHolder, int position) {
        // Headers look up their title in sections by the tracker value; item positions are
        // translated through the tracker before the base adapter binds them.
        if (isSectionHeaderPosition(position)) {
            ((SectionViewHolder)sectionViewHolder).title.setText(sectionParcelable.sections.get(sectionParcelable.tracker.get(position)));
        }
        else {
            baseAdapter.onBindViewHolder(sectionViewHolder, sectionParcelable.tracker.get(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // With an empty tracker, as before any load, view types pass straight through from the
        // base adapter.
        return sectionParcelable.tracker.isEmpty() ?
                baseAdapter.getItemViewType(position) :
                isSectionHeaderPosition(position) ?
                        0 :
                        baseAdapter.getItemViewType(sectionParcelable.tracker.get(position)) + 1; // offset caused by section view
    }

    public boolean isSectionHeaderPosition(int position) {
        return ! sectionParcelable.tracker.isEmpty()
                && sectionParcelable.tracker.isHeader(position);
    }

    @Override
    public long getItemId(int position) {
        return sectionParcelable.tracker.isEmpty() ? position : sectionParcelable.tracker.get(position);
    }

    @Override
    public int getItemCount() {
        // While valid, counts headers plus items from the tracker; otherwise reports the base
        // adapter's count.
        return (valid ? sectionParcelable.tracker.size() : baseAdapter.getItemCount());
    }

    /**
     * @return null if the adapter was cancelled, else it returns the
     *         SectionParcelable that items can be restored from
     */
    public SectionParcelable onSaveInstanceState() {
        // 3 is the state that cancel sets.
        if (state == 3) {
            return null;
        } else {
            if (sectionParcelable != null) {
                // Stores the current state in the parcel so onRestoreInstanceState can bring it
                // back.
                sectionParcelable.setState(state);
            }
            return sectionParcelable;
        }
    }

    public void onRestoreInstanceState(SectionParcelable parcel) {
        sectionParcelable = parcel;
        // A null parcel gives an empty layout and leaves state unchanged.
        if (sectionParcelable == null) {
            sectionParcelable = new SectionParcelable();
        } else {
            state = sectionParcelable.getState();
            notifyDataSetChanged();
        }
    }

    /**
     * Holder for header rows; ButterKnife binds title from the inflated list_header_nue layout.
     */
    public static class SectionViewHolder extends RecyclerView.ViewHolder {
        @InjectView(R.id.list_header_title)
        public TextView title;

        public SectionViewHolder(View itemView) {
            super(itemView);
            ButterKnife.inject(this, itemView);
        }
    }

    public int getState() {
        return state;
    }
}
