/*
 * List fragment base class that calls updateTheme whenever a local broadcast with action
 * "com.pelnenix.themeUpdated" arrives while the fragment is started. onStart builds and registers
 * a fresh receiver, and onStop unregisters it, so updates arrive only between those two calls.
 * Both calls also report to ApplicationStateMonitor.
 */
package com.pelnenix.bearing.client.eventguide.controller.theme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public abstract class ThemeUpdateableListFragment extends ListFragment implements TraceFieldInterface {

    private BroadcastReceiver receiver;

    @Override
    public void onStart() {
        ApplicationStateMonitor.getInstance().activityStarted();
        super.onStart();
        initThemeUpdatedBroadcastReceiver();
    }

    @Override
    public void onStop() {
        ApplicationStateMonitor.getInstance().activityStopped();
        super.onStop();
        // Null only if onStop runs before any onStart has created a receiver.
        if (receiver != null) {
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
            localBroadcastManager.unregisterReceiver(receiver);
        }
    }

    private void initThemeUpdatedBroadcastReceiver() {

        // A new receiver replaces the field on each start, so onStop always unregisters the one
        // registered most recently.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();

                if ("com.pelnenix.themeUpdated".equals(action)) {
                    updateTheme();
                }

            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelnenix.themeUpdated");

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
        // If no manager is returned, nothing is registered, though the field still holds the
        // receiver onStop will try to unregister.
        if (localBroadcastManager != null) {
            localBroadcastManager.registerReceiver(receiver, filter);
        }

    }

    protected abstract void updateTheme();

}
