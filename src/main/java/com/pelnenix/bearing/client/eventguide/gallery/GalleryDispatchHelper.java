/*
 * Routes the gallery to its grid or detail screen. When started, it reads the "galleryMode"
 * argument and replaces the container with a GalleryGridFragment or a GalleryDetailFragment that
 * gets the same arguments. It pops the top back-stack entry before adding its own, so the new
 * screen takes that entry's place. Start and stop are also reported to the application state
 * monitor.
 */
package com.pelnenix.bearing.client.eventguide.gallery;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.util.ErrorTracker;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;

@Instrumented
public class GalleryDispatchHelper extends Fragment implements TraceFieldInterface {
    /**
     * Used whenever GalleryMode.fromString gives null, for example when the "galleryMode" argument
     * is missing.
     */
    public static final GalleryMode DEFAULT_MODE = GalleryMode.DETAIL;
    public Trace _nr_trace;

    @Override
    public void _nr_setTrace(Trace trace) {
        this._nr_trace = trace;
    }

    @Override
    public void onStart() {
        // Start is reported before super.onStart, and onStop reports the stop after super.onStop.
        ApplicationStateMonitor.getInstance().activityStarted();
        super.onStart();
        // The fragment must have been given arguments, because getString is called on them without
        // a null check.
        Bundle args = getArguments();
        GalleryMode mode = GalleryMode.fromString(args.getString("galleryMode"));
        navigateWithoutBackstack(getFragmentManager(), args, mode);
    }

    protected static void navigateWithoutBackstack(FragmentManager fm, Bundle args, GalleryMode mode) {
        // popBackStack is asynchronous, but it is queued before the commit below, so the pop runs
        // first and the routed fragment replaces the popped entry instead of stacking on top of
        // it.
        fm.popBackStack();
        if (mode == null) {
            mode = DEFAULT_MODE;
        }
        FragmentTransaction ft = fm.beginTransaction();

        Fragment targetFragment;

        // Only GRID selects the grid. Any other mode, including the DETAIL default, opens the
        // detail screen.
        if (GalleryMode.GRID == mode) {
            targetFragment = new GalleryGridFragment();
        } else {
            targetFragment = new GalleryDetailFragment();
        }

        // The same Bundle object is passed on, so the target sees the "galleryMode" key and every
        // other key this fragment received.
        targetFragment.setArguments(args);

        ft.replace(R.id.container, targetFragment, "centerFragment");
        // The back-stack entry is named after the mode, for example "GRID".
        ft.addToBackStack(String.valueOf(mode));
        ft.commit();

        ErrorTracker.leaveBreadcrumb("GalleryDispatchHelper routed to " + mode);
    }

    @Override
    public void onStop() {
        super.onStop();
        ApplicationStateMonitor.getInstance().activityStopped();
    }
}
