/*
 * List fragment that gives tablets a one-pixel top padding, starts data-source setup once the view
 * exists, and finds the fragment tagged "access_handler".
 */
package com.pelnenix.bearing.client.global.controller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.navigator.access.AccessHandler;

public abstract class ListViewFragment extends ABaseListViewFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);


        // tablets get a one pixel top padding
        if(ApplicationDelegate.isTablet()) {
            // Phones keep the padding set by the base class.
            rootView.setPadding(0,1,0,0);
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedState) {
        super.onViewCreated(view, savedState);

        // Runs after the base class has finished setting up the view.
        setupDataSourceWithParameters();
    }

    protected AccessHandler getAccessHandler() {
        // Returns null when no fragment with that tag has been added.
        return  (AccessHandler) getFragmentManager().findFragmentByTag("access_handler");
    }
}
