package com.pelnenix.bearing.client.global.controller;

import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

/**
 * Base of splash screens. The splash shows initLayout() for at least getWaitTime() milliseconds,
 * counted from its first creation, and asks checkAndFinishStartupCallback() whenever it comes to
 * the foreground and whenever a wait ends. A subclass sets asyncStartIsDone once its own start-up
 * work is done, and moves on (and finishes) from checkAndFinishStartupCallback.
 */
public abstract class SplashController extends AViewController {

    /**
     * Set by the subclass once its start-up work is done.
     */
    protected boolean asyncStartIsDone;

    /**
     * True while the splash is not in the foreground (before onResume and after onPause).
     */
    protected boolean isBackground = true;

    private long splashStartTime;
    private final Handler handler = new Handler();
    private final Runnable waitCheck = new Runnable() {
        @Override
        public void run() {
            checkAndFinishStartupCallback();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The splash time keeps running across recreation.
        splashStartTime = savedInstanceState != null
                ? savedInstanceState.getLong("splashStartTime", SystemClock.elapsedRealtime())
                : SystemClock.elapsedRealtime();
        initLayout();
    }

    /**
     * The splash sets its own content in initLayout().
     */
    @Override
    protected int specifyContentViewId() {
        return -1;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isBackground = false;
        checkAndFinishStartupCallback();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isBackground = true;
        handler.removeCallbacks(waitCheck);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("splashStartTime", splashStartTime);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(waitCheck);
        super.onDestroy();
    }

    /**
     * True while the splash has been shown for less than getWaitTime().
     */
    protected boolean shouldContinueWaiting() {
        return getRemainingWaitTime() > 0;
    }

    /**
     * Calls checkAndFinishStartupCallback() again when the wait is over.
     */
    protected void startWaiting() {
        handler.removeCallbacks(waitCheck);
        handler.postDelayed(waitCheck, Math.max(0, getRemainingWaitTime()));
    }

    private long getRemainingWaitTime() {
        return getWaitTime() - (SystemClock.elapsedRealtime() - splashStartTime);
    }

    /**
     * Fades from the splash into the next screen. Call before finish().
     */
    protected void setupPendingTransition() {
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Sets the splash content.
     */
    protected abstract void initLayout();

    /**
     * Minimum time the splash is shown, in milliseconds.
     */
    protected abstract int getWaitTime();

    /**
     * Decides whether to keep waiting or to move on.
     */
    public abstract void checkAndFinishStartupCallback();
}
