package com.pelnenix.bearing.client;

import android.app.Activity;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * An AsyncTask started from an Activity; it holds the Activity weakly, so a finished Activity is
 * not kept alive by a running task.
 */
public abstract class CustomAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    private final WeakReference<Activity> activityReference;

    public CustomAsyncTask(Activity activity) {
        activityReference = new WeakReference<Activity>(activity);
    }

    /**
     * @return the Activity, or null once it was collected.
     */
    protected Activity getActivity() {
        return activityReference.get();
    }
}
