package com.pelnenix.bearing.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.bearing.AppRunner;
import com.pelnenix.bearing.FreshAppRunner;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventdirectory.controller.MyAccountFragment;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.messaging.InboxFragment;
import com.pelnenix.bearing.client.eventguide.messaging.MessageHistory;
import com.pelnenix.bearing.client.eventguide.messaging.MessagingFragment;
import com.pelnenix.bearing.client.global.controller.AuthenticationWebViewController;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.navigator.NavigatorUrl;
import com.pelnenix.standin.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

/** Messages between attendees (issue 13): the inbox, a conversation and the detail's Message button. */
@RunWith(FreshAppRunner.class)
public class MessagingTest {
    private AppRunner runner;
    private final List<Activity> created = new ArrayList<>();

    @Before
    public void setUp() {
        StandInServer.resetShared();
        start();
    }

    /** Starts the app from the launcher; the event directory with its account drawer. */
    private void start() {
        runner = new AppRunner();
        created.clear();
        runner.app().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) { created.add(a); }
            public void onActivityStarted(Activity a) { }
            public void onActivityResumed(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { }
        });
        runner.launch();
        assertTrue(runner.runUntil(() -> directory() != null && directory().getAdapter() != null && row("DevCon 2027") >= 0, 20000));
    }

    private FragmentActivity directoryScreen() {
        return (FragmentActivity) created.get(0);
    }

    private ListView directory() {
        ListFragment f = (ListFragment) directoryScreen().getSupportFragmentManager().findFragmentByTag("centerFragment");
        return f == null || f.getView() == null ? null : f.getListView();
    }

    private int row(String name) {
        ListView list = directory();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((Event) list.getAdapter().getItem(i)).getName())) return i;
        }
        return -1;
    }

    /** Signs in as Ada from the account drawer (the stand-in's web form), as AccountTest does. */
    private void signIn() throws Exception {
        ListView drawer = ((MyAccountFragment) directoryScreen().getSupportFragmentManager().findFragmentById(R.id.my_account_drawer)).getListView();
        String login = runner.app().getString(com.pelnenix.bearing.R.string.cc_event_planner_login);
        for (int i = 0; i < drawer.getCount(); i++) {
            if (login.equals(String.valueOf(drawer.getAdapter().getView(i, null, drawer).getContentDescription()))) {
                drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, i);
            }
        }
        assertTrue(runner.runUntil(() -> runner.current() instanceof AuthenticationWebViewController, 10000));
        Activity web = runner.current();
        WebView webView = (WebView) web.findViewById(R.id.external_web_page);
        HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("email=ada%40example.com&password=" + URLEncoder.encode("analytical-engine", "UTF-8")).getBytes("UTF-8"));
        }
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, c.getHeaderField("Location")));
        shadowOf(created.get(created.size() - 2)).receiveResult(web.getIntent(), shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        assertTrue(runner.runUntil(AuthenticationHelper::isAuthenticated, 10000));
    }

    /** Opens DevCon 2027 from the directory (downloading it first when needed) and waits for its attendees. */
    private void openDevCon() {
        if (!((Event) directory().getAdapter().getItem(row("DevCon 2027"))).isDownloaded()) {
            directory().performItemClick(null, row("DevCon 2027"), 0);
            assertTrue(runner.runUntil(() -> ((Event) directory().getAdapter().getItem(row("DevCon 2027"))).isDownloaded(), 20000));
        }
        directory().performItemClick(null, row("DevCon 2027"), 0);
        assertTrue(runner.runUntil(() -> runner.current() instanceof EventGuideController, 20000));
    }

    private Fragment center() {
        return ((FragmentActivity) runner.current()).getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private List<String> texts() {
        return AppRunner.screenTexts(runner.current());
    }

    private String chatHost(String path) {
        return System.getProperty("bearing.server") + "/" + runner.app().getString(com.pelnenix.bearing.R.string.cc_chat) + "/api/e/devcon-2027/chat/" + path;
    }

    /** Ada's and Grace's channel as the stand-in lists it to Grace. */
    private String graceChannel() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(chatHost("subscriptions?access_token=grace-token")).openConnection();
        return new JSONArray(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next()).getJSONObject(0).toString();
    }

    @Test
    public void inboxShowsUnreadCountsAndASentMessageIsKeptByTheStandInAndShownAfterARestart() throws Exception {
        signIn();
        openDevCon();
        Navigator.getInstance().openUrl("nx://inbox", runner.current());
        // Grace's conversation: its last message, and the one message to Ada she has not seen yet
        assertTrue(texts().toString(), runner.runUntil(() -> texts().containsAll(Arrays.asList("Grace Hopper", "Yes, front row.", "1")), 20000));
        ListView inbox = ((InboxFragment) center()).getListView();
        inbox.performItemClick(null, 0, 0);
        assertTrue(runner.runUntil(() -> center() instanceof MessagingFragment
                && texts().containsAll(Arrays.asList("See you at the keynote?", "Yes, front row.")), 10000));

        EditText field = center().getView().findViewById(R.id.message_text);
        field.setText("Count me in.");
        center().getView().findViewById(R.id.message_send).performClick();
        assertTrue(runner.runUntil(() -> field.length() == 0 && texts().contains("Count me in."), 10000));
        // the conversation as the user has seen it, kept encrypted on the device, holds the sent message too
        MessageHistory seen = new MessageHistory("chat-devcon-2027-user-ada-user-grace");
        assertTrue(seen.read("user-grace"));
        assertEquals(3, seen.getMessages().size());
        assertTrue(graceChannel(), graceChannel().matches(".*\\{\"sender_oid\":\"user-ada\",\"receiver_oid\":\"user-grace\",\"send_date\":\\d+,\"text\":\"Count me in.\"}.*"));

        // the app starts again: the inbox leads with the sent message, nothing unread; the conversation holds it
        start();
        openDevCon();
        Navigator.getInstance().openUrl("nx://inbox", runner.current());
        assertTrue(runner.runUntil(() -> texts().containsAll(Arrays.asList("Grace Hopper", "Count me in.")), 20000));
        assertEquals(View.GONE, ((InboxFragment) center()).getListView().getChildAt(0).findViewById(R.id.notifications_badge_count).getVisibility());
        ((InboxFragment) center()).getListView().performItemClick(null, 0, 0);
        assertTrue(runner.runUntil(() -> center() instanceof MessagingFragment
                && texts().containsAll(Arrays.asList("See you at the keynote?", "Yes, front row.", "Count me in.")), 10000));
    }

    @Test
    public void messageOnAnAttendeeDetailOpensTheirConversationOrSaysMessagingIsUnavailable() throws Exception {
        signIn();
        openDevCon();
        // Linus is no user of the chat host: no channel
        Navigator.getInstance().openUrl(NavigatorUrl.detailUrlWithTableNameAndOid("attendees", "devcon-attendee-linus"), runner.current());
        assertTrue(runner.runUntil(() -> texts().contains("Linus Torvalds"), 20000));
        tap("Message");
        assertTrue(runner.runUntil(() -> "Messaging is not available right now.".equals(ShadowToast.getTextOfLatestToast()), 10000));

        Navigator.getInstance().openUrl(NavigatorUrl.detailUrlWithTableNameAndOid("attendees", "devcon-attendee-grace"), runner.current());
        assertTrue(runner.runUntil(() -> texts().contains("Grace Hopper"), 10000));
        tap("Message");
        assertTrue(runner.runUntil(() -> center() instanceof MessagingFragment && texts().contains("See you at the keynote?"), 10000));
    }

    @Test
    public void aMessageToTheUserRaisesANotificationThatOpensTheInbox() throws Exception {
        signIn();
        openDevCon();
        runner.runFor(500); // the guide's messaging service takes the start on its own thread

        // Grace writes from her device; Ada's app hears of it when she comes back to it
        HttpURLConnection c = (HttpURLConnection) new URL(chatHost("channels/chat-devcon-2027-user-ada-user-grace/messages")).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(new JSONObject().put("access_token", "grace-token").put("message", new JSONObject().put("sender_oid", "user-grace")
                    .put("receiver_oid", "user-ada").put("send_date", System.currentTimeMillis()).put("text", "Row 3, left.")).toString().getBytes("UTF-8"));
        }
        assertEquals(201, c.getResponseCode());
        runner.leaveAndReturn();
        NotificationManager tray = (NotificationManager) runner.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(runner.runUntil(() -> messageNotification(tray) != null, 10000));
        Notification shown = messageNotification(tray);
        assertEquals("Row 3, left.", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, shown.number);

        shown.contentIntent.send();
        assertTrue(runner.runUntil(() -> center() instanceof InboxFragment && texts().containsAll(Arrays.asList("Grace Hopper", "2", "Row 3, left.")), 10000));
    }

    private Notification messageNotification(NotificationManager tray) {
        for (Notification n : shadowOf(tray).getAllNotifications()) {
            if (runner.app().getString(com.pelnenix.bearing.R.string.cc_messages).equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT)))) return n;
        }
        return null;
    }

    private void tap(String text) {
        View view = find(center().getView(), text);
        assertTrue(text + " not in " + texts(), view != null);
        view.performClick();
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found.isClickable() || !view.isClickable() ? found : view;
        }
        return null;
    }
}
