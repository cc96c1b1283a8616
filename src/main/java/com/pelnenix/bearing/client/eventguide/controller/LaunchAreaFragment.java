/*
 * Builds a scroll view holding a three-column GridLayout and fills it from a
 * LaunchButtonDataSource, one inflated view per item, laid out row by row. While the screen is
 * started, a content observer on the active event's launch-items URI clears the data source and
 * rebuilds the grid. On resume the grid fades in if the static backstackPopped flag is set, and
 * the flag is then reset. onDestroyView drops the grid reference, which makes buildButtons do
 * nothing until a new view exists.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.GridLayout;
import android.widget.ScrollView;

import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LaunchButtonDataSource;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

/**
 * The phone home screen of an event: a grid of the event's launch buttons. A tap is handled by the
 * hosting activity. The grid is rebuilt when the launch items change, and fades in when the screen
 * comes back after other pages were popped off it.
 */
public class LaunchAreaFragment extends Fragment implements Navigator.NxUrlDefined {
    private static final String TAG = LaunchAreaFragment.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_LAUNCH_AREA;

    private static final int COLUMNS = 3;
    /**
     * The fade-in lasts 0.3 seconds.
     */
    private static final long FADE_IN_MILLIS = 300;

    /**
     * Set when the drawer opens a page over the launch area, so the launch area animates in when
     * it is shown again. Going home through the drawer clears it to skip the animation.
     */
    public static boolean backstackPopped = false;

    private GridLayout grid;
    private LaunchButtonDataSource dataSource;
    private BitmapHandlerFactory bitmapHandlerFactory;
    private ContentObserver launchItemsObserver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scrollView = new ScrollView(inflater.getContext());
        // Fill viewport lets a short grid still stretch to the full screen height.
        scrollView.setFillViewport(true);
        grid = new GridLayout(inflater.getContext());
        grid.setColumnCount(COLUMNS);
        scrollView.addView(grid, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return scrollView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bitmapHandlerFactory = new BitmapHandlerFactory(getActivity());
        // The data source is made anew with each view and inflates buttons with the factory's
        // bitmap handler.
        dataSource = new LaunchButtonDataSource(getActivity(), bitmapHandlerFactory.getBitmapHandler());
        buildButtons();
    }

    @Override
    public void onStart() {
        super.onStart();
        Event event = ActiveEventHelper.getActiveEvent(this);
        if (event != null) {
            // The handler runs on the main looper, so the grid is rebuilt on the UI thread.
            launchItemsObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    if (dataSource != null) {
                        // Resets the data source, then rebuilds the whole grid from it.
                        dataSource.clear();
                        buildButtons();
                    }
                }
            };
            getActivity().getContentResolver().registerContentObserver(
                    EventContentProvider.buildEntityUri(event, "launch-items").build(), true, launchItemsObserver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (backstackPopped && grid != null) {
            Animation fadeIn = new AlphaAnimation(0f, 1f);
            fadeIn.setDuration(FADE_IN_MILLIS);
            grid.startAnimation(fadeIn);
        }
        // Reset on every resume, so the fade plays at most once each time the flag is set; without
        // a grid, the flag is cleared without animating.
        backstackPopped = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        if (launchItemsObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(launchItemsObserver);
            launchItemsObserver = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // buildButtons checks this field, so a rebuild after the view is gone does nothing.
        grid = null;
    }

    @Override
    public Uri getNxUrl() {
        return EventContentProvider.getEventGuideHomeUri(ActiveEventHelper.getActiveEvent(this)).build();
    }

    private void buildButtons() {
        if (grid == null) {
            return;
        }
        grid.removeAllViews();
        int count = dataSource.getCount();
        for (int i = 0; i < count; i++) {
            // A null view takes no cell, but its cell stays empty, because positions come from the
            // item index i.
            View button = dataSource.inflateItem(i, grid);
            if (button != null) {
                GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                // Index to cell: for example, item 7 goes to column 7 % 3 = 1 and row 7 / 3 = 2.
                params.columnSpec = GridLayout.spec(i % COLUMNS);
                params.rowSpec = GridLayout.spec(i / COLUMNS);
                grid.addView(button, params);
            }
        }
        if (DEBUG) CCLogger.log(TAG, "buildButtons", count + " launch buttons");
    }
}
