package com.pelnenix.bearing.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Bundle;
import android.webkit.WebView;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.Menu;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.pelnenix.bearing.AppRunner;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.controller.AuthenticationWebViewController;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.detail.DetailFragment;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.navigator.NavigatorUrl;
import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.bearing.client.eventguide.helper.RatingManager;
import com.pelnenix.bearing.client.model.Bookmark;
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

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

/**
 * Session and entity detail, bookmarks, ratings and reminders (issue 10), from the event directory
 * through the event guide to the detail screens.
 */
@RunWith(FreshAppRunner.class)
public class DetailTest {
    private AppRunner runner;

    private final List<Activity> created = new ArrayList<>();

    @Before
    public void setUp() {
        StandInServer.resetShared();
        runner = new AppRunner();
        runner.app().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) { created.add(a); }
            public void onActivityStarted(Activity a) { }
            public void onActivityResumed(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { }
        });
    }

    /** Posts the stand-in's sign-in form as the web view would; the redirect to the app's callback. */
    private static String postSignIn(String formUrl, String email, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(formUrl).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("email=" + URLEncoder.encode(email, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8")).getBytes("UTF-8"));
        }
        return c.getResponseCode() == 302 ? c.getHeaderField("Location") : null;
    }

    /** Opens the event from the directory (downloading it first when needed). */
    private void openEvent(String name) {
        FragmentActivity directory = (FragmentActivity) runner.launch();
        assertTrue(runner.runUntil(() -> row(directory, name) >= 0, 20000));
        if (!event(directory, name).isDownloaded()) {
            list(directory).performItemClick(null, row(directory, name), 0);
            assertTrue(runner.runUntil(() -> event(directory, name).isDownloaded(), 20000));
        }
        list(directory).performItemClick(null, row(directory, name), 0);
        assertTrue(runner.runUntil(() -> runner.current() instanceof EventGuideController, 20000));
    }

    private static ListView list(FragmentActivity directory) {
        Fragment f = directory.getSupportFragmentManager().findFragmentByTag("centerFragment");
        return f instanceof ListFragment && f.getView() != null ? ((ListFragment) f).getListView() : null;
    }

    private static int row(FragmentActivity directory, String name) {
        ListView list = list(directory);
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (name.equals(((Event) list.getAdapter().getItem(i)).getName())) return i;
        }
        return -1;
    }

    private static Event event(FragmentActivity directory, String name) {
        return (Event) list(directory).getAdapter().getItem(row(directory, name));
    }

    /** Opens the detail the way a list row does, and waits until it shows its title. */
    private View openDetail(String table, String oid, String title) {
        Navigator.getInstance().openUrl(NavigatorUrl.detailUrlWithTableNameAndOid(table, oid), runner.current());
        assertTrue(texts().toString(), runner.runUntil(() -> texts().contains(title), 10000));
        return detail().getView();
    }

    private DetailFragment detail() {
        Fragment f = ((FragmentActivity) runner.current()).getSupportFragmentManager()
                .findFragmentById(R.id.container);
        return f instanceof DetailFragment ? (DetailFragment) f : null;
    }

    private List<String> texts() {
        return AppRunner.screenTexts(runner.current());
    }

    /** The visible view in the detail that shows the text, or the row around it that takes taps. */
    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found.isClickable() || !view.isClickable() ? found : view;
            }
        }
        return null;
    }

    private void tap(String text) {
        View view = find(detail().getView(), text);
        assertNotNull(text + " not in " + texts(), view);
        view.performClick();
    }

    @Test
    public void sessionDetailShowsSpeakersLocationAndOpensThem() {
        openEvent("Sample Conference");
        openDetail("activities", "sample-activity-opening", "Opening Keynote");
        for (String shown : new String[]{"K1", "Grand Ballroom", "Welcome and the year ahead.", "Ada Lovelace", "Chief Analyst", "Keynote"}) {
            assertTrue(shown + " in " + texts(), texts().contains(shown));
        }

        tap("Ada Lovelace");
        assertTrue(runner.runUntil(() -> texts().contains("Chief Analyst, Acme Corporation"), 10000));
        tap("Industry Panel");
        assertTrue(runner.runUntil(() -> texts().contains("Where the industry goes next."), 10000));
        tap("Grand Ballroom");
        assertTrue(runner.runUntil(() -> texts().contains("100 Main Street, Springfield, IL"), 10000));
        assertTrue(texts().contains("Closing Remarks"));
    }

    @Test
    public void attendeeDetailAsksSignedOutUserToLogInToMessage() {
        openEvent("Sample Conference");
        openDetail("attendees", "sample-attendee-grace", "Grace Hopper");
        assertTrue(texts().contains("Engineer, Acme Corporation"));
        tap("Message");
        assertEquals("Please sign in to see this content.", ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void bookmarkAsksSignedOutUserToLogInThenShowsInBookmarks() {
        openEvent("Sample Conference");
        View button = openDetail("activities", "sample-activity-workshop", "Building Mobile Apps").findViewById(R.id.cc_event_guide_detail_bookmark_button);
        tap("Bookmark");
        AlertDialog dialog = latestDialog();
        assertEquals("Sign in to keep your items on all your devices.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        runner.runFor(300);
        assertFalse(Bookmark.isBookmark("activities", "sample-activity-workshop"));
        // asked once; now the bookmark is kept on the device
        tap("Bookmark");
        assertTrue(runner.runUntil(() -> Bookmark.isBookmark("activities", "sample-activity-workshop") && button.isSelected(), 5000));

        // the schedule filtered by bookmarks lists it alone
        Navigator.getInstance().openUrl("nx://schedule", runner.current());
        assertTrue(runner.runUntil(() -> texts().contains("Grand Ballroom"), 10000));
        Activity guide = runner.current();
        Menu menu = shadowOf(guide).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            if ("Filter".equals(menu.getItem(i).getTitle().toString())) menu.getItem(i).getActionView().performClick();
        }
        assertTrue(runner.runUntil(() -> runner.current() != guide, 5000));
        Activity filter = runner.current();
        ((ListView) ((ViewGroup) filter.findViewById(R.id.container)).getChildAt(0)).performItemClick(null, 1, 1);
        shadowOf(guide).receiveResult(filter.getIntent(), shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        assertTrue(runner.runUntil(() -> texts().contains("Filtered by Bookmarks") && texts().contains("Room A"), 10000));
        assertFalse(texts().contains("Grand Ballroom"));
    }

    @Test
    public void ratingIsKeptByTheStandIn() throws Exception {
        openEvent("DevCon 2027");
        View view = openDetail("activities", "devcon-activity-keynote", "Opening Keynote");
        RatingBar bar = (RatingBar) view.findViewById(R.id.cc_event_guide_detail_rating_bar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // signed out: asked to log in, and logs in
        bar.getOnRatingBarChangeListener().onRatingChanged(bar, 4f, true);
        Activity guide = runner.current();
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(runner.runUntil(() -> runner.current() instanceof AuthenticationWebViewController, 10000));
        Activity web = runner.current();
        Activity login = created.get(created.size() - 2);
        WebView webView = (WebView) web.findViewById(R.id.external_web_page);
        String callback = postSignIn(shadowOf(webView).getLastLoadedUrl(), "ada@example.com", "analytical-engine");
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, callback));
        shadowOf(login).receiveResult(web.getIntent(), shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        assertTrue(runner.runUntil(() -> AuthenticationHelper.isAuthenticated() && runner.current() == guide, 10000));

        bar.getOnRatingBarChangeListener().onRatingChanged(bar, 4f, true);
        assertTrue(runner.runUntil(() -> ratingOnStandIn("devcon-activity-keynote") == 4, 10000));
        assertEquals(4, new RatingManager("activities", "devcon-activity-keynote").getRating());
    }

    /** The user's rating of the session as the stand-in returns it in the user aggregate, or 0. */
    private static int ratingOnStandIn(String oid) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("bearing.server")
                    + "/hub.example.com/client/v3/user/event/devcon-2027/aggregate?access_token=ada-token").openConnection();
            JSONArray ratings = new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next())
                    .getJSONObject("aggregate").getJSONArray("ratings");
            for (int i = 0; i < ratings.length(); i++) {
                JSONObject rating = ratings.getJSONObject(i).getJSONObject("rating");
                if (oid.equals(rating.getString("entity_oid"))) return rating.getInt("rating");
            }
            return 0;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void reminderFiresAsAnAlarmAndOpensTheSession() throws Exception {
        openEvent("Sample Conference");
        View button = openDetail("activities", "sample-activity-panel", "Industry Panel").findViewById(R.id.cc_event_guide_detail_reminder_button);
        tap("Remind me");
        assertTrue(runner.runUntil(button::isSelected, 5000));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) runner.app().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        Date start = SyncObject.findFirstByOid(com.pelnenix.bearing.client.model.Activity.class, "sample-activity-panel").getStartDatetime();
        assertEquals(start.getTime() - 15 * 60 * 1000, alarm.getTriggerAtMs());

        // the device's alarm goes off: the notification shows, and tapping it opens the session
        Navigator.getInstance().openUrl("nx://schedule", runner.current());
        assertTrue(runner.runUntil(() -> detail() == null, 10000));
        alarms.fireAlarm(alarm);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) runner.app().getSystemService(Context.NOTIFICATION_SERVICE));
        assertTrue(runner.runUntil(() -> notifications.size() == 1, 5000));
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("Industry Panel", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("9:00 AM - 10:00 AM, Grand Ballroom", notification.extras.getString(Notification.EXTRA_TEXT));
        notification.contentIntent.send();
        assertTrue(runner.runUntil(() -> detail() != null && texts().contains("Where the industry goes next."), 10000));
    }

    @Test
    public void removingAReminderCancelsItsAlarmAndAnUnknownRowHasNoDetail() {
        openEvent("Sample Conference");
        View button = openDetail("activities", "sample-activity-closing", "Closing Remarks").findViewById(R.id.cc_event_guide_detail_reminder_button);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) runner.app().getSystemService(Context.ALARM_SERVICE));
        tap("Remind me");
        assertTrue(runner.runUntil(() -> button.isSelected() && alarms.getScheduledAlarms().size() == 1, 5000));
        tap("Remind me");
        assertTrue(runner.runUntil(() -> !button.isSelected(), 5000));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(null, SyncObject.findFirstByCriteria(Reminder.class, "entity_record_oid = ?", new String[]{"sample-activity-closing"}));

        openDetail("activities", "no-such-session", "This item is not available.");
    }

    @Test
    public void subsessionsShowAndAreScheduledAsAGroup() {
        openEvent("Sample Conference");
        openDetail("activities", "sample-activity-panel", "Industry Panel");
        assertTrue(texts().containsAll(Arrays.asList("Parts of this session", "Opening Statements", "9:00 AM - 9:30 AM", "Questions")));
        tap("Questions");
        assertTrue(runner.runUntil(() -> texts().contains("Part of Industry Panel"), 10000));

        tap("Add to schedule");
        shadowOf(latestDialog()).clickOnItem(0); // the full session
        assertEquals(Arrays.asList("sample-activity-panel", "sample-activity-panel-questions", "sample-activity-panel-statements"), scheduled());
        tap("Remove from schedule");
        shadowOf(latestDialog()).clickOnItem(1); // this part only
        assertEquals(Arrays.asList("sample-activity-panel", "sample-activity-panel-statements"), scheduled());
        assertTrue(texts().contains("Add to schedule"));
    }

    @Test
    public void addAndRemoveFromScheduleOnTheDetail() {
        openEvent("Sample Conference");
        openDetail("activities", "sample-activity-closing", "Closing Remarks");
        tap("Add to schedule");
        assertEquals(Arrays.asList("sample-activity-closing"), scheduled());
        assertTrue(runner.runUntil(() -> texts().contains("Remove from schedule"), 5000));
        tap("Remove from schedule");
        assertEquals(Arrays.asList(), scheduled());
        assertTrue(runner.runUntil(() -> texts().contains("Add to schedule"), 5000));
    }

    private AlertDialog latestDialog() {
        runner.runFor(200);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** The sessions on the user's schedule. */
    private static List<String> scheduled() {
        List<String> oids = new ArrayList<>();
        for (ScheduleItem item : SyncObject.findByCriteria(ScheduleItem.class, "status != ?", new String[]{"deleted"}, "entity_record_oid")) {
            oids.add(item.getEntityRecordOid());
        }
        return oids;
    }
}
