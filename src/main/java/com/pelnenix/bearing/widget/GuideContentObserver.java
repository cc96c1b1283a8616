/*
 * Refreshes the guide activity's banner whenever observed content changes. GuideActivity builds it
 * with a null handler, so onChange may arrive off the UI thread; each change starts an AsyncTask
 * whose background step posts the refresh to the UI thread, where a null bannerFragment is
 * skipped.
 */
package com.pelnenix.bearing.widget;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;

/**
 * content observer subclass for the GuideActivity
 */
class GuideContentObserver extends ContentObserver {


    final GuideActivity activity;

    GuideContentObserver(GuideActivity activity, Handler handler) {
        super(handler);
        this.activity = activity;
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange, uri);

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Refresh the banner on the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (activity.bannerFragment != null) {
                            activity.bannerFragment.refresh();
                        }
                    }
                });

                return null;
            }
        };
        task.execute();
    }
}
