package com.pelnenix.bearing.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.bearing.AppRunner;
import com.pelnenix.bearing.FreshAppRunner;
import com.pelnenix.bearing.client.eventguide.messaging.InboxFragment;
import com.pelnenix.bearing.client.eventguide.messaging.MessageHistory;
import com.pelnenix.bearing.client.eventguide.messaging.MessagingFragment;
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
import java.util.Arrays;

/** Messages between attendees: the inbox, a conversation and the detail's Message button. */
@RunWith(FreshAppRunner.class)
public class MessagingTest {
    private AppRunner runner;

    @Before
    public void setUp() {
        StandInServer.resetShared();
        start();
    }

    /** Starts the app from the launcher; the event directory with its account drawer. */
    private void start() {
        runner = new AppRunner();
        runner.launch();
        assertTrue(runner.runUntil(() -> runner.eventRow("DevCon 2027") >= 0, 20000));
    }

    private Fragment center() {
        return ((FragmentActivity) runner.current()).getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The chat host and the path, as AppRunner.getFromStandIn and standInUrl take them. */
    private String chatHost(String path) {
        return runner.app().getString(com.pelnenix.bearing.R.string.cc_chat) + "/api/e/devcon-2027/chat/" + path;
    }

    /** Ada's and Grace's channel as the stand-in lists it to Grace. */
    private String graceChannel() throws Exception {
        return new JSONArray(AppRunner.getFromStandIn(chatHost("subscriptions?access_token=grace-token"))).getJSONObject(0).toString();
    }

    @Test
    public void inboxShowsUnreadCountsAndASentMessageIsKeptByTheStandInAndShownAfterARestart() throws Exception {
        runner.signInFromTheDrawer("ada@example.com", "analytical-engine");
        runner.openEvent("DevCon 2027");
        Navigator.getInstance().openUrl("nx://inbox", runner.current());
        // Grace's conversation: its last message, and the one message to Ada she has not seen yet
        assertTrue(runner.texts().toString(), runner.runUntil(() -> runner.texts().containsAll(Arrays.asList("Grace Hopper", "Yes, front row.", "1")), 20000));
        ListView inbox = ((InboxFragment) center()).getListView();
        inbox.performItemClick(null, 0, 0);
        assertTrue(runner.runUntil(() -> center() instanceof MessagingFragment
                && runner.texts().containsAll(Arrays.asList("See you at the keynote?", "Yes, front row.")), 10000));

        EditText field = center().getView().findViewById(R.id.message_text);
        field.setText("Count me in.");
        center().getView().findViewById(R.id.message_send).performClick();
        assertTrue(runner.runUntil(() -> field.length() == 0 && runner.texts().contains("Count me in."), 10000));
        // the conversation as the user has seen it, kept encrypted on the device, holds the sent message too
        MessageHistory seen = new MessageHistory("chat-devcon-2027-user-ada-user-grace");
        assertTrue(seen.read("user-grace"));
        assertEquals(3, seen.getMessages().size());
        assertTrue(graceChannel(), graceChannel().matches(".*\\{\"sender_oid\":\"user-ada\",\"receiver_oid\":\"user-grace\",\"send_date\":\\d+,\"text\":\"Count me in.\"}.*"));

        // the app starts again: the inbox leads with the sent message, nothing unread; the conversation holds it
        start();
        runner.openEvent("DevCon 2027");
        Navigator.getInstance().openUrl("nx://inbox", runner.current());
        assertTrue(runner.runUntil(() -> runner.texts().containsAll(Arrays.asList("Grace Hopper", "Count me in.")), 20000));
        assertEquals(View.GONE, ((InboxFragment) center()).getListView().getChildAt(0).findViewById(R.id.notifications_badge_count).getVisibility());
        ((InboxFragment) center()).getListView().performItemClick(null, 0, 0);
        assertTrue(runner.runUntil(() -> center() instanceof MessagingFragment
                && runner.texts().containsAll(Arrays.asList("See you at the keynote?", "Yes, front row.", "Count me in.")), 10000));
    }

    @Test
    public void messageOnAnAttendeeDetailOpensTheirConversationOrSaysMessagingIsUnavailable() throws Exception {
        runner.signInFromTheDrawer("ada@example.com", "analytical-engine");
        runner.openEvent("DevCon 2027");
        // Linus is no user of the chat host: no channel
        Navigator.getInstance().openUrl(NavigatorUrl.detailUrlWithTableNameAndOid("attendees", "devcon-attendee-linus"), runner.current());
        assertTrue(runner.runUntil(() -> runner.texts().contains("Linus Torvalds"), 20000));
        runner.tap("Message");
        assertTrue(runner.runUntil(() -> "Messaging is not available right now.".equals(ShadowToast.getTextOfLatestToast()), 10000));

        Navigator.getInstance().openUrl(NavigatorUrl.detailUrlWithTableNameAndOid("attendees", "devcon-attendee-grace"), runner.current());
        assertTrue(runner.runUntil(() -> runner.texts().contains("Grace Hopper"), 10000));
        runner.tap("Message");
        assertTrue(runner.runUntil(() -> center() instanceof MessagingFragment && runner.texts().contains("See you at the keynote?"), 10000));
    }

    @Test
    public void aMessageToTheUserRaisesANotificationThatOpensTheInbox() throws Exception {
        runner.signInFromTheDrawer("ada@example.com", "analytical-engine");
        runner.openEvent("DevCon 2027");
        runner.runFor(500); // the guide's messaging service takes the start on its own thread

        // Grace writes from her device; Ada's app hears of it when she comes back to it
        graceWrites("Row 3, left.");
        runner.leaveAndReturn();
        NotificationManager tray = (NotificationManager) runner.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(runner.runUntil(() -> messageNotification(tray) != null, 10000));
        Notification shown = messageNotification(tray);
        assertEquals("Row 3, left.", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, shown.number);

        shown.contentIntent.send();
        assertTrue(runner.runUntil(() -> center() instanceof InboxFragment && runner.texts().containsAll(Arrays.asList("Grace Hopper", "2", "Row 3, left.")), 10000));
    }

    private Notification messageNotification(NotificationManager tray) {
        for (Notification n : shadowOf(tray).getAllNotifications()) {
            if (runner.app().getString(com.pelnenix.bearing.R.string.cc_messages).equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT)))) return n;
        }
        return null;
    }

    /** Grace sends Ada a message from her device. */
    private void graceWrites(String text) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(AppRunner.standInUrl(chatHost("channels/chat-devcon-2027-user-ada-user-grace/messages"))).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(new JSONObject().put("access_token", "grace-token").put("message", new JSONObject().put("sender_oid", "user-grace")
                    .put("receiver_oid", "user-ada").put("send_date", System.currentTimeMillis()).put("text", text)).toString().getBytes("UTF-8"));
        }
        assertEquals(201, c.getResponseCode());
    }

    @Test
    public void theInboxLoadsAgainEachTimeItShows() throws Exception {
        runner.signInFromTheDrawer("ada@example.com", "analytical-engine");
        runner.openEvent("DevCon 2027");
        runner.tap("Messages");
        assertTrue(runner.runUntil(() -> runner.texts().containsAll(Arrays.asList("Grace Hopper", "Yes, front row.")), 20000));
        ((InboxFragment) center()).getListView().performItemClick(null, 0, 0);
        assertTrue(runner.runUntil(() -> center() instanceof MessagingFragment && runner.texts().contains("Yes, front row."), 10000));
        EditText field = center().getView().findViewById(R.id.message_text);
        field.setText("Count me in.");
        center().getView().findViewById(R.id.message_send).performClick();
        assertTrue(runner.runUntil(() -> field.length() == 0, 10000));

        // back in the inbox, the row leads with the sent message
        runner.current().onBackPressed();
        assertTrue(runner.runUntil(() -> center() instanceof InboxFragment && runner.texts().contains("Count me in."), 10000));
        // Grace answers while the user is away from the app; back in it, the inbox shows her answer
        graceWrites("Great, see you.");
        runner.leaveAndReturn();
        assertTrue(runner.runUntil(() -> runner.texts().contains("Great, see you."), 10000));
    }
}
