/*
 * Inflates a tabbed layout and adds three tabs in order: the activity feed, the same feed fragment
 * with "feedType" 1, and the notifications list. It also keeps the unread notifications badge
 * current. The badge is refreshed once on each start and after that by an observer registered with
 * Notification between onStart and onStop.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.bearing.client.eventguide.controller.theme.ThemeUpdateableTabbedFragment;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Notification;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.util.db.EventContentProvider;

import java.util.Observable;
import java.util.Observer;

/**
 * The event compass (nx://eventCompass): the activity feed, the whole social wall and the event's
 * notifications (tab 2) in tabs, with the count of unread notifications over the last. The argument
 * "tab" chooses the tab it opens on.
 */
public class EventCompassFragment extends ThemeUpdateableTabbedFragment implements Navigator.NxUrlDefined {

    /** Shows the new count whenever notifications are read or arrive. */
    private final Observer notificationsObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            updateNotificationsBadgeCount();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_event_compass, container, false);
        // Binds the annotated view fields of this fragment before the tab host is set up below.
        ButterKnife.inject(this, view);
        // Tab fragments go into the child fragment manager and are shown in the
        // android.R.id.tabcontent container.
        tabHost.setup(getActivity(), getChildFragmentManager(), android.R.id.tabcontent);
        Bundle unfiltered = new Bundle();
        // Only the second tab gets this bundle; the first tab gets none, so its fragment falls
        // back to feedType 0.
        unfiltered.putInt("feedType", 1);
        addTab("activityFeed", com.pelnenix.bearing.R.string.event_compass_activity_feed_tab, ActivityFeedFragment.class, null);
        addTab("socialWall", com.pelnenix.bearing.R.string.event_compass_social_wall_tab, ActivityFeedFragment.class, unfiltered);
        addTab("notifications", com.pelnenix.bearing.R.string.cc_event_notifications, EventNotificationsFragment.class, null);
        return view;
    }

    private void addTab(String tag, int title, Class<?> fragmentClass, Bundle arguments) {
        tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(getString(title)), fragmentClass, arguments);
    }

    @Override
    public void onStart() {
        super.onStart();
        Notification.registerStateChangeObserver(notificationsObserver);
        // Refreshed at once, because changes made while the screen was stopped were not observed.
        updateNotificationsBadgeCount();
    }

    @Override
    public void onStop() {
        super.onStop();
        Notification.unregisterStateChangeObserver(notificationsObserver);
    }

    @Override
    protected String getNotificationsCount() {
        // The unread count as text; for example, 3 unread notifications give "3".
        return String.valueOf(Notification.NotificationState.UNREAD.getCount());
    }

    @Override
    public Uri getNxUrl() {
        // The nx URL of this screen, resolved for the active event.
        return EventContentProvider.urlToUri("nx://eventCompass", ActiveEventHelper.getActiveEvent(this));
    }
}
