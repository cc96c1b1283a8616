package com.pelnenix.bearing.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Menu;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.pelnenix.bearing.AppRunner;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.detail.DetailFragment;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.navigator.NavigatorUrl;
import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.bearing.client.eventguide.helper.RatingManager;
import com.pelnenix.bearing.client.model.Bookmark;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.Reminder;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.standin.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.pelnenix.bearing.FreshAppRunner;

import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Session and entity detail, bookmarks, ratings and reminders, from the event directory
 * through the event guide to the detail screens.
 */
@RunWith(FreshAppRunner.class)
public class DetailTest {
    /**
     * Made new for each test in setUp, and launched before any helper uses its current activity.
     */
    private AppRunner runner;

    @Before
    public void setUp() {
        StandInServer.resetShared();
        runner = new AppRunner();
        runner.launch();
    }

    /** Opens the detail the way a list row does, and waits until it shows its title. */
    private View openDetail(String table, String oid, String title) {
        // If the title never shows, the assertion message prints every visible text, which shows
        // what the screen held instead.
        Navigator.getInstance().openUrl(NavigatorUrl.detailUrlWithTableNameAndOid(table, oid), runner.current());
        assertTrue(runner.texts().toString(), runner.runUntil(() -> runner.texts().contains(title), 10000));
        return detail().getView();
    }

    /**
     * Returns null when the container holds no fragment or a different one; the tests rely on that
     * null to know a detail was left (schedule, notes list). The cast assumes the current activity
     * is a FragmentActivity.
     */
    private DetailFragment detail() {
        Fragment f = ((FragmentActivity) runner.current()).getSupportFragmentManager()
                .findFragmentById(R.id.container);
        return f instanceof DetailFragment ? (DetailFragment) f : null;
    }

    @Test
    public void sessionDetailShowsSpeakersLocationAndOpensThem() {
        runner.openEvent("Sample Conference");
        // Every listed text must be on screen at once: code, room, description, speaker name and
        // title, and track.
        openDetail("activities", "sample-activity-opening", "Opening Keynote");
        for (String shown : new String[]{"K1", "Grand Ballroom", "Welcome and the year ahead.", "Ada Lovelace", "Chief Analyst", "Keynote"}) {
            assertTrue(shown + " in " + runner.texts(), runner.texts().contains(shown));
        }

        // Each tap follows a link on the previous detail: the speaker, then a session of hers,
        // then that session's room, whose detail lists its address and its other sessions.
        runner.tap("Ada Lovelace");
        assertTrue(runner.runUntil(() -> runner.texts().contains("Chief Analyst, Acme Corporation"), 10000));
        runner.tap("Industry Panel");
        assertTrue(runner.runUntil(() -> runner.texts().contains("Where the industry goes next."), 10000));
        runner.tap("Grand Ballroom");
        assertTrue(runner.runUntil(() -> runner.texts().contains("100 Main Street, Springfield, IL"), 10000));
        assertTrue(runner.texts().contains("Closing Remarks"));
    }

    @Test
    public void attendeeDetailAsksSignedOutUserToLogInToMessage() {
        runner.openEvent("Sample Conference");
        openDetail("attendees", "sample-attendee-grace", "Grace Hopper");
        assertTrue(runner.texts().contains("Engineer, Acme Corporation"));
        runner.tap("Message");
        // Signed out, Message does not open messaging; it raises the sign-in dialog, whose text is
        // read from the platform message view.
        assertEquals("Please sign in to see this content.", ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void bookmarkAsksSignedOutUserToLogInThenShowsInBookmarks() {
        runner.openEvent("Sample Conference");
        // The button is kept before tapping so its selected state can be polled once the bookmark
        // is saved.
        View button = openDetail("activities", "sample-activity-workshop", "Building Mobile Apps").findViewById(R.id.cc_event_guide_detail_bookmark_button);
        runner.tap("Bookmark");
        AlertDialog dialog = latestDialog();
        assertEquals("Sign in to keep your items on all your devices.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Declining the sign-in prompt must not create the bookmark; the short run lets the click
        // settle before the check.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        runner.runFor(300);
        assertFalse(Bookmark.isBookmark("activities", "sample-activity-workshop"));
        // asked once; now the bookmark is kept on the device
        runner.tap("Bookmark");
        // The second tap raises no prompt, and both the stored bookmark and the button's selected
        // state must change.
        assertTrue(runner.runUntil(() -> Bookmark.isBookmark("activities", "sample-activity-workshop") && button.isSelected(), 5000));

        // the schedule filtered by bookmarks lists it alone
        Navigator.getInstance().openUrl("nx://schedule", runner.current());
        assertTrue(runner.runUntil(() -> runner.texts().contains("Grand Ballroom"), 10000));
        Activity guide = runner.current();
        // The Filter entry is found by title in the guide's options menu, and clicking its action
        // view starts the filter activity.
        Menu menu = shadowOf(guide).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            if ("Filter".equals(menu.getItem(i).getTitle().toString())) menu.getItem(i).getActionView().performClick();
        }
        // Waiting for the current activity to change is what confirms the filter screen opened.
        assertTrue(runner.runUntil(() -> runner.current() != guide, 5000));
        Activity filter = runner.current();
        ((ListView) ((ViewGroup) filter.findViewById(R.id.container)).getChildAt(0)).performItemClick(null, 1, 1);
        // The filter's result code and intent are handed to the guide with receiveResult, as if
        // the filter had finished and returned to it.
        shadowOf(guide).receiveResult(filter.getIntent(), shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        // Only the bookmarked workshop remains, so its room shows and the Grand Ballroom of the
        // other sessions is gone.
        assertTrue(runner.runUntil(() -> runner.texts().contains("Filtered by Bookmarks") && runner.texts().contains("Room A"), 10000));
        assertFalse(runner.texts().contains("Grand Ballroom"));
    }

    @Test
    public void ratingIsKeptByTheStandIn() throws Exception {
        runner.openEvent("DevCon 2027");
        View view = openDetail("activities", "devcon-activity-keynote", "Opening Keynote");
        RatingBar bar = (RatingBar) view.findViewById(R.id.cc_event_guide_detail_rating_bar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // signed out: asked to log in, and logs in
        bar.getOnRatingBarChangeListener().onRatingChanged(bar, 4f, true);
        signInAsAdaWhenAsked();

        // After signing in the same rating is sent again, since the first one only led to the
        // prompt.
        bar.getOnRatingBarChangeListener().onRatingChanged(bar, 4f, true);
        assertTrue(runner.runUntil(() -> ratingOnStandIn("devcon-activity-keynote") == 4, 10000));
        assertEquals(4, new RatingManager("activities", "devcon-activity-keynote").getRating());
    }

    @Test
    public void checkInAndMarkAsAttendedAreKeptByTheStandIn() {
        runner.openEvent("Hack Day");
        // signed out: the session in its check-in window asks for sign-in, and the user signs in
        openDetail("activities", "hackday-activity-build", "Build Session");
        // Signed out, Check in only raises the sign-in dialog.
        runner.tap("Check in");
        assertEquals("Please sign in to see this content.", ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
        signInAsAdaWhenAsked();

        runner.tap("Check in");
        assertTrue(runner.runUntil(() -> runner.texts().contains("Checked in") && checkinsOnStandIn().contains("hackday-activity-build"), 10000));
        assertFalse(runner.texts().contains("Check in"));
        // a session that has ended is marked as attended; one that starts later is scheduled as before
        openDetail("activities", "hackday-activity-kickoff", "Kick-off");
        runner.tap("Mark as attended");
        assertTrue(runner.runUntil(() -> runner.texts().contains("Checked in") && checkinsOnStandIn().contains("hackday-activity-kickoff"), 10000));
        openDetail("activities", "hackday-activity-demos", "Demos");
        assertTrue(runner.texts().contains("Add to schedule"));
        assertFalse(runner.texts().contains("Check in"));
        // checked in on another device: the sync brings it when the user comes back to the app
        runner.leaveAndReturn();
        assertTrue(runner.runUntil(() -> SyncObject.findFirstByOid(CompassItem.class, "ada-checkin-lunch") != null, 20000));
        openDetail("activities", "hackday-activity-lunch", "Team Lunch");
        assertTrue(runner.texts().contains("Checked in"));
    }

    /** The check-ins of Ada as the stand-in returns them in her aggregate of Hack Day. */
    private static String checkinsOnStandIn() {
        try {
            // Returns the whole checkins array as JSON text, so callers match oids by substring.
            return new JSONObject(AppRunner.getFromStandIn("hub.example.com/client/v3/user/event/hack-day/aggregate?access_token=ada-token"))
                    .getJSONObject("aggregate").getJSONArray("checkins").toString();
        } catch (Exception e) {
            // JSON errors are checked exceptions; turning them into an AssertionError lets this be
            // called inside runUntil lambdas and fails the test with the cause.
            throw new AssertionError(e);
        }
    }

    /** The user's rating of the session as the stand-in returns it in the user aggregate, or 0. */
    private static int ratingOnStandIn(String oid) {
        try {
            JSONArray ratings = new JSONObject(AppRunner.getFromStandIn("hub.example.com/client/v3/user/event/devcon-2027/aggregate?access_token=ada-token"))
                    .getJSONObject("aggregate").getJSONArray("ratings");
            // Each entry wraps a nested rating object; the first whose entity_oid matches gives
            // the value.
            for (int i = 0; i < ratings.length(); i++) {
                JSONObject rating = ratings.getJSONObject(i).getJSONObject("rating");
                if (oid.equals(rating.getString("entity_oid"))) return rating.getInt("rating");
            }
            // No match gives 0, so a poll keeps waiting instead of failing while the rating is
            // still on its way.
            return 0;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void reminderFiresAsAnAlarmAndOpensTheSession() throws Exception {
        runner.openEvent("Sample Conference");
        View button = openDetail("activities", "sample-activity-panel", "Industry Panel").findViewById(R.id.cc_event_guide_detail_reminder_button);
        runner.tap("Remind me");
        // Remind me turns the button's selected state on once the reminder is stored.
        assertTrue(runner.runUntil(button::isSelected, 5000));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) runner.app().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        Date start = SyncObject.findFirstByOid(com.pelnenix.bearing.client.model.Activity.class, "sample-activity-panel").getStartDatetime();
        // The alarm goes off 15 minutes before the start: with the panel starting at 9:00 AM, it
        // triggers at 8:45 AM.
        assertEquals(start.getTime() - 15 * 60 * 1000, alarm.getTriggerAtMs());

        // the device's alarm goes off: the notification shows, and tapping it opens the session
        Navigator.getInstance().openUrl("nx://schedule", runner.current());
        // Leaving the detail first means the detail that appears after the notification tap can
        // only have been opened by that tap.
        assertTrue(runner.runUntil(() -> detail() == null, 10000));
        // fireAlarm delivers the alarm's pending intent the way the device would when the time
        // comes.
        alarms.fireAlarm(alarm);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) runner.app().getSystemService(Context.NOTIFICATION_SERVICE));
        assertTrue(runner.runUntil(() -> notifications.size() == 1, 5000));
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("Industry Panel", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("9:00 AM - 10:00 AM, Grand Ballroom", notification.extras.getString(Notification.EXTRA_TEXT));
        // Sending the content intent stands in for the user tapping the notification.
        notification.contentIntent.send();
        assertTrue(runner.runUntil(() -> detail() != null && runner.texts().contains("Where the industry goes next."), 10000));
    }

    @Test
    public void removingAReminderCancelsItsAlarmAndAnUnknownRowHasNoDetail() {
        runner.openEvent("Sample Conference");
        View button = openDetail("activities", "sample-activity-closing", "Closing Remarks").findViewById(R.id.cc_event_guide_detail_reminder_button);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) runner.app().getSystemService(Context.ALARM_SERVICE));
        runner.tap("Remind me");
        // Both the selected button and exactly one scheduled alarm are awaited before toggling
        // off.
        assertTrue(runner.runUntil(() -> button.isSelected() && alarms.getScheduledAlarms().size() == 1, 5000));
        // A second tap on the same button removes the reminder: the alarm is cancelled and no
        // Reminder row for the session is left.
        runner.tap("Remind me");
        assertTrue(runner.runUntil(() -> !button.isSelected(), 5000));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(null, SyncObject.findFirstByCriteria(Reminder.class, "entity_record_oid = ?", new String[]{"sample-activity-closing"}));

        // An unknown oid still opens a detail, which shows the not-available text in place of a
        // title.
        openDetail("activities", "no-such-session", "This item is not available.");
    }

    @Test
    public void subsessionsShowAndAreScheduledAsAGroup() {
        runner.openEvent("Sample Conference");
        openDetail("activities", "sample-activity-panel", "Industry Panel");
        // The panel lists its parts with their own times, for example Opening Statements at 9:00
        // AM - 9:30 AM.
        assertTrue(runner.texts().containsAll(Arrays.asList("Parts of this session", "Opening Statements", "9:00 AM - 9:30 AM", "Questions")));
        runner.tap("Questions");
        assertTrue(runner.runUntil(() -> runner.texts().contains("Part of Industry Panel"), 10000));

        // Adding from a part asks for a choice; item 0 schedules the whole session, so the panel
        // and both parts are stored.
        runner.tap("Add to schedule");
        shadowOf(latestDialog()).clickOnItem(0); // the full session
        assertEquals(Arrays.asList("sample-activity-panel", "sample-activity-panel-questions", "sample-activity-panel-statements"), scheduled());
        runner.tap("Remove from schedule");
        // Removing with item 1 takes off only the part being viewed (Questions), leaving the panel
        // and Opening Statements.
        shadowOf(latestDialog()).clickOnItem(1); // this part only
        assertEquals(Arrays.asList("sample-activity-panel", "sample-activity-panel-statements"), scheduled());
        assertTrue(runner.texts().contains("Add to schedule"));
    }

    @Test
    public void addAndRemoveFromScheduleOnTheDetail() {
        runner.openEvent("Sample Conference");
        openDetail("activities", "sample-activity-closing", "Closing Remarks");
        runner.tap("Add to schedule");
        assertEquals(Arrays.asList("sample-activity-closing"), scheduled());
        assertTrue(runner.runUntil(() -> runner.texts().contains("Remove from schedule"), 5000));
        runner.tap("Remove from schedule");
        assertEquals(Arrays.asList(), scheduled());
        assertTrue(runner.runUntil(() -> runner.texts().contains("Add to schedule"), 5000));
    }

    @Test
    public void anOrganizationOpensFromASearchHitAndFromABeaconNotification() throws Exception {
        // Bluetooth LE is reported as present, and the beacon property is set for this test only;
        // finally clears it so later tests in the same JVM do not see it.
        shadowOf(runner.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        System.setProperty("bearing.beacons", "B9407F30-F5F8-466E-AFF9-25556B57FE6D:1:5");
        try {
            EventGuideController guide = runner.openEvent("Sample Conference");
            // The search reaches the guide as a new ACTION_SEARCH intent, as the system search
            // would deliver it.
            guide.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "acme"));
            assertTrue(runner.runUntil(() -> runner.texts().contains("Organization"), 10000));
            View hit = runner.find("Acme Corporation");
            // The hit's grandparent is the results list; clicking at the hit's position makes the
            // list's item listener handle it as a tap.
            ListView results = (ListView) hit.getParent().getParent();
            results.performItemClick(hit, results.getPositionForView(hit), 0);
            assertTrue(runner.runUntil(() -> runner.texts().containsAll(Arrays.asList("Acme Corporation", "People", "Ada Lovelace", "Chief Analyst", "Locations", "Room A")), 10000));
            runner.tap("Ada Lovelace");
            assertTrue(runner.runUntil(() -> runner.texts().contains("Chief Analyst, Acme Corporation"), 10000));

            // at the booth: the guide asks to turn Bluetooth on 15 s after it opens, and the beacon notifies
            Navigator.getInstance().openUrl("nx://schedule", runner.current());
            // Advancing the main looper by 15 seconds runs the delayed Bluetooth prompt without a
            // real wait.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
            ShadowNotificationManager tray = shadowOf((NotificationManager) runner.app().getSystemService(Context.NOTIFICATION_SERVICE));
            assertTrue(runner.runUntil(() -> tray.size() == 1, 10000));
            Notification shown = tray.getAllNotifications().get(0);
            assertEquals("Check us out!", shown.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
            // the tap's broadcast, delivered as the device does (Robolectric matches receivers by action only)
            runner.broadcast(shadowOf(shown.contentIntent).getSavedIntent());
            assertTrue(runner.runUntil(() -> detail() != null && runner.texts().containsAll(Arrays.asList("Acme Corporation", "Room A")), 10000));
        } finally {
            System.clearProperty("bearing.beacons");
        }
    }

    /** Signs Ada in and opens DevCon 2027, whose two notes come from the stand-in, at My Notes. */
    private void openAdasNotes() {
        // The directory must list DevCon 2027 before signing in, and both of Ada's notes must be
        // stored locally (count 2) before the notes list is opened; the URL's list name is
        // percent-encoded.
        assertTrue(runner.runUntil(() -> runner.eventRow("DevCon 2027") >= 0, 20000));
        AppRunner.signIn("ada-token");
        runner.openEvent("DevCon 2027");
        assertTrue(runner.runUntil(() -> SyncObject.getCount(CompassItem.class) == 2, 20000));
        Navigator.getInstance().openUrl("nx://notes?listName=My%20notes", runner.current());
        assertTrue(runner.runUntil(() -> runner.texts().contains("Ask about sync conflicts."), 10000));
    }

    @Test
    public void notesOpenOnTheirPageFromMyNotesAndTheirItemOpensFromThere() {
        openAdasNotes();
        runner.tap("Ask about sync conflicts.");
        // A note opens on its own detail, showing its text, the session it belongs to and that
        // session's time.
        assertTrue(runner.runUntil(() -> detail() != null && runner.texts().containsAll(Arrays.asList("Note", "Ask about sync conflicts.", "Offline-first Apps", "Sat, Nov 21, 8:00 AM")), 10000));
        runner.tap("Offline-first Apps");
        assertTrue(runner.runUntil(() -> runner.texts().contains("W1"), 10000));
        // Two back presses leave the session detail and then the note detail, returning to the
        // notes list.
        runner.current().onBackPressed();
        runner.current().onBackPressed();
        assertTrue(runner.runUntil(() -> detail() == null && runner.texts().contains("Slides online after the talk."), 10000));
        runner.tap("Slides online after the talk.");
        assertTrue(runner.runUntil(() -> detail() != null && runner.texts().containsAll(Arrays.asList("Slides online after the talk.", "Opening Keynote")), 10000));
    }

    @Test
    public void aNoteDeletedOfflineIsGoneOnTheStandInOnceTheNetworkIsBack() {
        openAdasNotes();
        // The connectivity broadcast follows the network switch so the app learns of the change at
        // once.
        runner.setNetwork(false);
        runner.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // A long click starts selection on the note, and the delete action then removes it.
        runner.find("Ask about sync conflicts.").performLongClick();
        runner.runFor(200);
        AppRunner.click(runner.current().findViewById(R.id.action_delete));
        runner.runFor(500);
        assertTrue(SyncObject.findFirstByOid(CompassItem.class, "ada-note-workshop") != null);
        assertFalse(adasAggregate().contains("\"entity_oid\":\"ada-note-workshop\""));

        runner.setNetwork(true);
        runner.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(runner.runUntil(() -> adasAggregate().contains("\"entity_oid\":\"ada-note-workshop\"")
                && SyncObject.findFirstByOid(CompassItem.class, "ada-note-workshop") == null, 10000));
        assertFalse(adasAggregate().contains("Ask about sync conflicts."));
    }

    private static String adasAggregate() {
        return AppRunner.getFromStandIn("hub.example.com/client/v3/user/event/devcon-2027/aggregate?access_token=ada-token");
    }

    /** Asked to sign in, the user agrees, signs in as Ada on the web page and is back where they were. */
    private void signInAsAdaWhenAsked() {
        // The activity is kept so the wait can confirm the user lands back on the same screen
        // after the web sign-in.
        Activity guide = runner.current();
        // The positive button accepts the sign-in prompt and leads to the web page.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runner.signInOnTheWebPage("ada@example.com", "analytical-engine");
        assertTrue(runner.runUntil(() -> AuthenticationHelper.isAuthenticated() && runner.current() == guide, 10000));
    }

    private AlertDialog latestDialog() {
        // Running 200 ms first lets the dialog from the previous tap be shown; the test fails if
        // the latest dialog is not showing.
        runner.runFor(200);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** The sessions on the user's schedule. */
    private static List<String> scheduled() {
        List<String> oids = new ArrayList<>();
        // Rows whose status is "deleted" are skipped, so a removed session drops out even while
        // its row remains; ordering by entity_record_oid gives the fixed order the assertions
        // compare against.
        for (ScheduleItem item : SyncObject.findByCriteria(ScheduleItem.class, "status != ?", new String[]{"deleted"}, "entity_record_oid")) {
            oids.add(item.getEntityRecordOid());
        }
        return oids;
    }
}
