package com.pelnenix.bearing.client.eventguide.controller.theme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * Base fragment that calls updateTheme whenever a theme-updated local broadcast arrives while it
 * is started.
 */
public abstract class ThemeUpdateableFragment extends Fragment {

    private BroadcastReceiver receiver;

    @Override
    public void onStart() {
        super.onStart();
        // Registered on every start and unregistered in onStop, so theme changes broadcast while
        // stopped are not delivered.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.pelnenix.themeUpdated".equals(intent.getAction())) {
                    updateTheme();
                }
            }
        };
        IntentFilter filter = new IntentFilter("com.pelnenix.themeUpdated");
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(receiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (receiver != null) {
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(receiver);
            receiver = null;
        }
    }

    protected abstract void updateTheme();
}
