package com.pelnenix.bearing.client.global.controller;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.view.EmptyRecyclerView;

import butterknife.ButterKnife;
import butterknife.InjectView;

/**
 * Base of the screens that list content-provider data in a RecyclerView. The layout from
 * getContentId() holds the list (id recycler_list), a progress indicator (id
 * progress_indicator) and may hold the list's empty view (android.R.id.empty); the list shows its
 * items in a vertical LinearLayoutManager.
 */
public abstract class RecyclerFragment extends Fragment {

    @InjectView(R.id.recycler_list)
    EmptyRecyclerView recyclerView;

    @InjectView(R.id.progress_indicator)
    View progress;

    /**
     * The content URI of the listed data.
     */
    protected abstract Uri getListUri();

    /**
     * The layout of the screen; it must hold recycler_list and progress_indicator.
     */
    protected abstract int getContentId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getContentId(), container, false);
        ButterKnife.inject(this, view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setEmptyView(view.findViewById(android.R.id.empty));
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.reset(this);
    }

    public EmptyRecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * Shows the progress indicator in place of the list while loading.
     */
    protected void setLoading(boolean loading) {
        if (progress != null) {
            progress.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
        if (recyclerView != null) {
            recyclerView.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
        }
    }
}
