package com.pelnenix.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A RecyclerView that shows an empty view in its place while its adapter has no items. The empty
 * view mode picks which message shows: when the empty view is a ViewGroup with several children,
 * only the child at the mode's index is visible (for example 0 for "nothing here", 1 for "nothing
 * matches the filter").
 */
public class EmptyRecyclerView extends RecyclerView {
    private View emptyView;
    private int emptyViewMode = 0;

    private final AdapterDataObserver observer = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyView();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyView();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyView();
        }
    };

    public EmptyRecyclerView(Context context) {
        super(context);
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        Adapter oldAdapter = getAdapter();
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(observer);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer);
        }
        updateEmptyView();
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        updateEmptyView();
    }

    public void setEmptyViewMode(int mode) {
        this.emptyViewMode = mode;
        updateEmptyView();
    }

    private void updateEmptyView() {
        if (emptyView == null) {
            return;
        }
        Adapter adapter = getAdapter();
        boolean empty = adapter == null || adapter.getItemCount() == 0;
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        setVisibility(empty ? View.GONE : View.VISIBLE);

        if (emptyView instanceof ViewGroup && ((ViewGroup) emptyView).getChildCount() > 1) {
            ViewGroup messages = (ViewGroup) emptyView;
            for (int i = 0; i < messages.getChildCount(); i++) {
                messages.getChildAt(i).setVisibility(i == emptyViewMode ? View.VISIBLE : View.GONE);
            }
        }
    }
}
