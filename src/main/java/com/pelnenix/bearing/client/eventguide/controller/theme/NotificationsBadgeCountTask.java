/*
 * Holds the fragment only weakly, so a running task does not keep a closed fragment alive. Both
 * steps return early once the fragment has been collected.
 */
package com.pelnenix.bearing.client.eventguide.controller.theme;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Reads the fragment's notifications count off the main thread and shows it in the fragment's
 * badge; an empty or zero count hides the badge.
 */
class NotificationsBadgeCountTask extends AsyncTask<Void, Void, String> {

    private final WeakReference<ThemeUpdateableTabbedFragment> fragmentRef;

    NotificationsBadgeCountTask(ThemeUpdateableTabbedFragment fragment) {
        fragmentRef = new WeakReference<ThemeUpdateableTabbedFragment>(fragment);
    }

    @Override
    protected String doInBackground(Void... params) {
        ThemeUpdateableTabbedFragment fragment = fragmentRef.get();
        // getNotificationsCount runs on the background thread. A collected fragment yields null,
        // which onPostExecute then treats as having no count.
        return fragment != null ? fragment.getNotificationsCount() : null;
    }

    @Override
    protected void onPostExecute(String count) {
        ThemeUpdateableTabbedFragment fragment = fragmentRef.get();
        // A null count view is skipped as well.
        if (fragment == null || fragment.notificationsCountView == null) {
            return;
        }
        // For example, "0" and "" hide the badge, while "3" shows it with that text.
        if (TextUtils.isEmpty(count) || "0".equals(count)) {
            fragment.notificationsCountView.setVisibility(View.GONE);
        } else {
            fragment.notificationsCountView.setText(count);
            fragment.notificationsCountView.setVisibility(View.VISIBLE);
        }
    }
}
