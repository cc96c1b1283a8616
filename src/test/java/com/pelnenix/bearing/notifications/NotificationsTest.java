/*
 * Robolectric tests drive the launched app through push opt-in, event download and removal, the
 * notifications inbox, push delivery into the system tray and the notes list, checking both
 * on-screen texts and what the StandInServer holds. Each test starts from a reset shared
 * StandInServer and a freshly launched AppRunner created in setUp. Server helpers talk plain HTTP:
 * subscribed returns the status code for the device's subscription to an event (the tests expect
 * 200 while subscribed and 404 once removed), and aggregate returns a user's synced items as raw
 * text. rows and positions read the inbox adapter and skip entries that are not ListItem
 * instances.
 */
package com.pelnenix.bearing.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;

import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.bearing.AppRunner;
import com.pelnenix.bearing.FreshAppRunner;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.controller.EventNotificationsFragment;
import com.pelnenix.bearing.client.eventguide.model.list.ListItem;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventNotification;
import com.pelnenix.bearing.client.model.Notification;
import com.pelnenix.bearing.client.model.Reminder;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.navigator.NavigatorUrl;
import com.pelnenix.standin.StandInServer;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Notifications, reminders, push and notes, from the event directory on. */
@SuppressWarnings("unchecked")
@RunWith(FreshAppRunner.class)
public class NotificationsTest {
    /**
     * Rebuilt in setUp for every test, so no screen state carries over between tests.
     */
    private AppRunner runner;

    @Before
    public void setUp() {
        // Resetting the shared server first keeps subscriptions, notifications and notes written
        // by an earlier test out of this one's assertions.
        StandInServer.resetShared();
        runner = new AppRunner();
        runner.launch();
    }

    @Test
    public void optInRegistersADownloadedEventAndItsRemovalOfflineUnregistersLater() {
        // optInAndDownloadDevCon already waits until the server holds the subscription; this line
        // also requires the app to have stored the same channel id under its "apid" setting.
        String channel = optInAndDownloadDevCon();
        assertTrue(runner.runUntil(() -> channel.equals(AppSetting.settingValueForName("apid")), 10000));

        // Removed offline, the event stays subscribed until the network is back.
        assertTrue(runner.runUntil(() -> downloaded("devcon-2027"), 20000));
        // With the network off, the removal below can only change local state, which the 200 check
        // depends on.
        runner.setNetwork(false);
        ListView list = runner.eventList();
        // The event's row index is passed as the clicked position; the positive button of the
        // dialog that follows confirms the removal.
        list.getOnItemLongClickListener().onItemLongClick(list, null, runner.eventRow("DevCon 2027"), 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(runner.runUntil(() -> !downloaded("devcon-2027"), 20000));
        // Running a little longer after the local removal gives any unsubscribe call time to go
        // out, so the 200 that follows shows that none was sent while offline.
        runner.runFor(500);
        assertEquals(200, subscribed(channel, "devcon-2027"));
        runner.setNetwork(true);
        // The connectivity broadcast is what lets the app notice the network is back; only after
        // it does the server answer 404 for the subscription.
        runner.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(runner.runUntil(() -> subscribed(channel, "devcon-2027") == 404, 20000));
    }

    @Test
    public void inboxListsTheStandInsNotificationsWithRemindersMarksThemReadAndDeletesAReminder() {
        runner.openEvent("DevCon 2027");
        Navigator.getInstance().openUrl(NavigatorUrl.detailUrlWithTableNameAndOid("activities", "devcon-activity-panel"), runner.current());
        assertTrue(runner.runUntil(() -> runner.texts().contains("Remind me"), 10000));
        // Tapping "Remind me" creates a Reminder for the panel session, which the inbox later
        // lists as a "reminders" row.
        runner.tap("Remind me");
        Navigator.getInstance().openUrl("nx://notifications", runner.current());
        assertTrue(runner.texts().toString(), runner.runUntil(() -> runner.texts().contains("The workshop moved to Lab 2."), 20000));
        EventNotificationsFragment inbox = (EventNotificationsFragment) ((FragmentActivity) runner.current())
                .getSupportFragmentManager().findFragmentById(R.id.container);
        // Order is checked: the reminder row comes first, then the two notifications from the
        // server.
        assertEquals(Arrays.asList("reminders", "notifications", "notifications"), rows(inbox));
        // Opening the inbox is expected to leave two entries counted as READ and the reminder's
        // own state set to "read".
        assertEquals(2, Notification.NotificationState.READ.getCount());
        assertEquals("read", SyncObject.findFirstByCriteria(Reminder.class, "entity_record_oid = ?", new String[]{"devcon-activity-panel"}).getNotificationState());

        ListView list = inbox.getListView();
        // The reminder's index in rows is mapped through positions to its adapter position,
        // because the adapter can hold entries that rows skips.
        int reminder = rows(inbox).indexOf("reminders");
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(reminder), positions(inbox).get(reminder), 0);
        // The delete action is searched for across the whole window, not only inside the list.
        AppRunner.click(find(runner.current().getWindow().getDecorView(), R.id.action_delete));
        assertTrue(runner.runUntil(() -> rows(inbox).equals(Arrays.asList("notifications", "notifications")), 10000));
        // Deleting from the inbox must remove the Reminder record itself, not just its row.
        assertEquals(0, SyncObject.getCount(Reminder.class));
    }

    @Test
    public void aPushShowsInTheTrayAndItsTapOpensItsSessionInItsEvent() throws Exception {
        String channel = optInAndDownloadDevCon();

        // The push service sends what the event center holds for the device.
        JSONObject held = new JSONArray(AppRunner.getFromStandIn("events.example.com/notifications?device_token=" + channel + "&resource_oid=devcon-2027")).getJSONObject(1).getJSONObject("notification");
        Bundle push = new Bundle();
        push.putString(PushMessage.EXTRA_ALERT, held.getString("message"));
        push.putString("oid", held.getString("oid"));
        // event_oid lets the app tie the push to its event; the sub-text asserted below is that
        // event's name.
        push.putString("event_oid", "devcon-2027");
        // The nx key carries the link; the next test leaves it out to reach the compass instead.
        push.putString("nx", held.getString("nx_url"));
        UAirship.shared().getPushManager().deliverPush(push);
        // Running briefly lets the push manager post the notification before the tray is read.
        runner.runFor(200);
        NotificationManager tray = (NotificationManager) runner.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(tray).size());
        android.app.Notification shown = shadowOf(tray).getAllNotifications().get(0);
        assertEquals("The workshop moved to Lab 2.", shown.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
        assertEquals("DevCon 2027", shown.extras.getCharSequence(android.app.Notification.EXTRA_SUB_TEXT).toString());

        // Sending the content intent acts as the user's tap on the tray entry.
        shown.contentIntent.send();
        // The guide must show the session's title and its room "W1", and the selected event must
        // become the push's event.
        assertTrue(runner.runUntil(() -> runner.current() instanceof EventGuideController && runner.texts().containsAll(Arrays.asList("Offline-first Apps", "W1")), 20000));
        assertEquals("devcon-2027", Event.getSelectedEventOid());
    }

    @Test
    public void aPushWithoutALinkOpensTheCompassOnItsNotificationsTab() throws Exception {
        // The channel is not needed here, since this push is built by hand without an nx link.
        optInAndDownloadDevCon();
        Bundle push = new Bundle();
        push.putString(PushMessage.EXTRA_ALERT, "The workshop moved to Lab 2.");
        push.putString("oid", "devcon-notification-room");
        push.putString("event_oid", "devcon-2027");
        UAirship.shared().getPushManager().deliverPush(push);
        runner.runFor(200);
        NotificationManager tray = (NotificationManager) runner.app().getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(tray).getAllNotifications().get(0).contentIntent.send();
        assertTrue(runner.runUntil(() -> runner.current() instanceof EventGuideController
                && runner.texts().contains("Welcome to DevCon 2027! Badges are at the north entrance."), 20000));
        Fragment compass = ((FragmentActivity) runner.current()).getSupportFragmentManager().findFragmentById(R.id.container);
        // Index 2 of the compass's TabHost is expected to be the notifications tab when the push
        // has no link.
        assertEquals(2, ((TabHost) compass.getView()).getCurrentTab());
    }

    @Test
    public void theUsersNotesFromTheStandInAreListedOneOpensItsSessionAndADeletedOneIsGoneThereToo() throws Exception {
        // Waiting for the event row first ensures the directory has loaded before signing in.
        assertTrue(runner.runUntil(() -> runner.eventRow("DevCon 2027") >= 0, 20000));
        AppRunner.signIn("ada-token");
        runner.openEvent("DevCon 2027");
        // Both CompassItem records must be synced before the notes list is opened, or the list may
        // come up short.
        assertTrue(runner.runUntil(() -> SyncObject.getCount(CompassItem.class) == 2, 20000));
        // The list name is URL-encoded, with "%20" for the space.
        Navigator.getInstance().openUrl("nx://notes?listName=My%20notes", runner.current());
        assertTrue(runner.runUntil(() -> runner.texts().containsAll(Arrays.asList("Ask about sync conflicts.", "Offline-first Apps", "Opening Keynote")), 10000));

        // A note row shows its session's title; clicking it opens that session, whose room text
        // "W1" is awaited before going back.
        runner.find("Offline-first Apps").performClick();
        assertTrue(runner.runUntil(() -> runner.texts().contains("W1"), 10000));
        runner.current().onBackPressed();
        assertTrue(runner.runUntil(() -> runner.texts().contains("Ask about sync conflicts."), 10000));

        // After the long-click a short run is needed before the delete action is visible for find.
        runner.find("Ask about sync conflicts.").performLongClick();
        runner.runFor(200);
        AppRunner.click(find(runner.current().getWindow().getDecorView(), R.id.action_delete));
        // The other note must remain, so only the selected note is removed.
        assertTrue(runner.runUntil(() -> !runner.texts().contains("Ask about sync conflicts.") && runner.texts().contains("Slides online after the talk."), 10000));
        // The server aggregate must still name the remaining note by oid and no longer contain the
        // deleted text, showing the delete was synced.
        assertTrue(runner.runUntil(() -> aggregate().contains("\"entity_oid\":\"ada-note-workshop\""), 10000));
        assertFalse(aggregate().contains("Ask about sync conflicts."));
    }

    /** The entity tables of the inbox rows, top to bottom. */
    private static List<String> rows(EventNotificationsFragment inbox) {
        List<String> rows = new ArrayList<>();
        for (int position : positions(inbox)) {
            // The cast relies on positions returning only ListItem entries, each wrapping an
            // EventNotification whose table name is, for example, "reminders" or "notifications".
            rows.add(((ListItem<EventNotification>) inbox.getListAdapter().getItem(position)).getData().getEntityTableName());
        }
        return rows;
    }

    /**
     * Collects adapter positions whose items are ListItem instances; the n-th entry of rows comes
     * from the n-th position here, which is how a rows index becomes a list position.
     */
    private static List<Integer> positions(EventNotificationsFragment inbox) {
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < inbox.getListAdapter().getCount(); i++) {
            if (inbox.getListAdapter().getItem(i) instanceof ListItem) positions.add(i);
        }
        return positions;
    }

    /** Says yes to push in the directory and downloads DevCon 2027; the push channel, once the stand-in holds the subscription. */
    private String optInAndDownloadDevCon() {
        // The latest dialog must be the push opt-in AlertDialog and the event row must exist; its
        // positive button then opts in.
        assertTrue(runner.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && runner.eventRow("DevCon 2027") >= 0, 20000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runner.tapEvent("DevCon 2027");
        // The channel id is read after opt-in and the event tap, then the server is polled with it
        // until the subscription answers 200.
        String channel = UAirship.shared().getPushManager().getChannelId();
        assertTrue(runner.runUntil(() -> subscribed(channel, "devcon-2027") == 200, 20000));
        return channel;
    }

    /**
     * Depth-first search, the view itself before its children in order; returns the first view
     * with the id that is itself VISIBLE, or null. Ancestors' visibility is not checked.
     */
    private static View find(View view, int id) {
        if (view.getId() == id && view.getVisibility() == View.VISIBLE) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), id);
            if (found != null) return found;
        }
        return null;
    }

    /** Ada's items as the stand-in keeps them. */
    private static String aggregate() {
        // Returned as raw text, so callers search it with contains rather than parsing it.
        return AppRunner.getFromStandIn("hub.example.com/client/v3/user/event/devcon-2027/aggregate?access_token=ada-token");
    }

    /**
     * False both when no Event exists for the oid and when it exists but is not downloaded.
     */
    private static boolean downloaded(String oid) {
        Event event = SyncObject.findFirstByOid(Event.class, oid);
        return event != null && event.isDownloaded();
    }

    private static int subscribed(String token, String event) {
        try {
            // Only the status code is used; the response body is never read.
            HttpURLConnection c = (HttpURLConnection) new URL(AppRunner.standInUrl("events.example.com/notifications?device_token=" + token + "&resource_oid=" + event)).openConnection();
            return c.getResponseCode();
        } catch (java.io.IOException e) {
            // The IOException is rethrown unchecked so the helper can be called inside runUntil
            // lambdas.
            throw new IllegalStateException(e);
        }
    }
}
