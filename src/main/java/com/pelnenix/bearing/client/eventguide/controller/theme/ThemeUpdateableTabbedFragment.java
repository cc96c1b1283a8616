/*
 * Base class for tabbed screens built on a FragmentTabHost that ButterKnife injects into tabHost.
 * Once the view exists, it colors the tab widget with the hosting activity's action bar colors. It
 * then selects the tab found in the saved state or in the nested navigation extras. onDestroyView
 * clears the binding, and updateTheme skips its work whenever tabHost is null.
 * updateNotificationsBadgeCount starts a background task for this fragment, but only when the
 * layout contains a notifications badge view.
 */
package com.pelnenix.bearing.client.eventguide.controller.theme;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.util.TabManager;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

public abstract class ThemeUpdateableTabbedFragment extends ThemeUpdateableFragment {

    @InjectView(android.R.id.tabhost) protected FragmentTabHost tabHost;

    protected TextView notificationsCountView;

    private int tab = 0;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        notificationsCountView = (TextView)view.findViewById(R.id.notifications_badge_count);

        // Theming runs before the current tab is set, once the injected tabHost is available.
        updateTheme();

        // The "tab" of the saved state, else of the extras the navigator hands on (a push asks for
        // its tab there), nested under "com.pelnenix.extraData" once for each screen that passed
        // them on; defaults to the first tab (0) when there is no "tab".
        Bundle state = savedInstanceState != null ? savedInstanceState : getArguments();
        // For example, arguments of the form {extraData: {extraData: {tab: 2}}} descend twice and
        // select tab 2; with no "tab" anywhere, the loop ends at null.
        while (state != null && !state.containsKey("tab")) {
            state = state.getBundle("com.pelnenix.extraData");
        }
        if (state != null) {
            tab = state.getInt("tab");
        }
        // When no "tab" key is found, the field keeps its previous value, which starts at 0.
        tabHost.setCurrentTab(tab);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.reset(this);
    }

    @Override
    protected void updateTheme() {

        if (tabHost != null) {
            int backgroundColor;
            int textColor;
            // Requires the hosting activity to be an AViewController; the cast fails otherwise.
            backgroundColor = ((AViewController)getActivity()).getActionBarBackgroundColor();
            textColor = ((AViewController)getActivity()).getActionBarTitleColor();

            TabManager tabManager = new TabManager(backgroundColor, textColor, getResources());
            TabWidget tabWidget = tabHost.getTabWidget();
            if (tabWidget != null) {
                tabManager.theme(tabWidget);
            }

        }

    }

    protected abstract String getNotificationsCount();

    public void updateNotificationsBadgeCount() {
        // Layouts without the badge view never start the task.
        if (notificationsCountView != null) {
            AsyncTask<Void, Void, String> task = new NotificationsBadgeCountTask(this);
            Void[] params = new Void[0];
            if (!(task instanceof AsyncTask)) {
                task.execute(params);
            } else {
                AsyncTaskInstrumentation.execute((AsyncTask) task, params);
            }
        }
    }

}
