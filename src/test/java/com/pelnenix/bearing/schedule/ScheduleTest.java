/*
 * Robolectric tests walk the event guide's schedule and my-schedule screens: day and track
 * filtering, adding and removing sessions, the sign-in prompt for signed-out users, appointments
 * with invitees, calendar export and answering invitations. Most tests start through openSchedule,
 * which launches the app, downloads and opens the event, optionally signs in as the organizer and
 * then opens an nx URL in the guide. Screens are checked through row, find and icon; the
 * StandInServer is read through aggregate, count and state, and written through post and invite,
 * which run as the organizer before the app is launched. Screens such as the filter and the
 * appointment editor finish with a result that the test hands back to the guide itself.
 * DeviceCalendar is a ContentProvider registered under the calendar authority that answers with
 * one calendar and keeps inserted events in a static list.
 */
package com.pelnenix.bearing.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.bearing.AppRunner;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleAddController;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleFilterActivity;
import com.pelnenix.bearing.client.global.controller.AuthenticationWebViewController;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.standin.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.pelnenix.bearing.FreshAppRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

/**
 * The schedule and my schedule, from the event directory, in DevCon 2027 of the stand-in
 * (fixed dates; the stand-in keeps what Ada, signed in, schedules).
 */
@RunWith(FreshAppRunner.class)
public class ScheduleTest {
    /**
     * Created in setUp but launched later, either by openSchedule or by the test, so invite can
     * write to the server before the app starts.
     */
    private AppRunner runner;

    @Before
    public void setUp() {
        // Resetting shared server state keeps schedule items and invitations from one test out of
        // the next.
        StandInServer.resetShared();
        runner = new AppRunner();
    }

    @Test
    public void scheduleShowsSessionsByDayAndTrackFilterNarrowsThem() {
        FragmentActivity guide = openSchedule("DevCon 2027", false, "nx://schedule");
        assertTrue(runner.runUntil(() -> runner.texts().contains("Offline-first Apps"), 10000));
        assertTrue(runner.texts().contains("Opening Keynote"));
        // The second day's session must not appear while the first day is selected.
        assertFalse(runner.texts().contains("Hackathon Demos"));

        Spinner days = guide.findViewById(R.id.cc_event_guide_schedule_spinner);
        // One spinner entry per day; selecting index 1 switches the list to the second day's
        // sessions.
        assertEquals(2, days.getCount());
        days.setSelection(1);
        assertTrue(runner.runUntil(() -> runner.texts().contains("Language Design Panel") && runner.texts().contains("Hackathon Demos"), 10000));
        assertFalse(runner.texts().contains("Opening Keynote"));

        // Filter, Tracks, Mobile: the filter screen answers the fragment that started it
        find(guide, "Filter").performClick();
        assertTrue(runner.runUntil(() -> runner.current() instanceof ScheduleFilterActivity, 10000));
        Activity filter = runner.current();
        ListView choices = (ListView) ((ViewGroup) filter.findViewById(R.id.container)).getChildAt(0);
        // Position 2 of the filter's top-level list opens the track choices; the same ListView
        // then holds two entries, the first being "Mobile".
        choices.performItemClick(null, 2, 2);
        assertTrue(runner.runUntil(() -> choices.getCount() == 2, 10000));
        assertEquals("Mobile", choices.getAdapter().getItem(0));
        choices.performItemClick(null, 0, 0);
        // Picking a track finishes the filter activity with its result set.
        assertTrue(filter.isFinishing());
        // Robolectric does not deliver activity results by itself, so the filter's result code and
        // intent are passed back to the guide by hand.
        shadowOf(guide).receiveResult(filter.getIntent(), shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        assertTrue(runner.runUntil(() -> runner.texts().contains("Filtered by Mobile") && !runner.texts().contains("Language Design Panel"), 10000));
        assertTrue(runner.texts().contains("Hackathon Demos"));
        // The track filter stays active across a day change: the first day now shows its Mobile
        // session without the keynote.
        days.setSelection(0);
        assertTrue(runner.runUntil(() -> runner.texts().contains("Offline-first Apps") && !runner.texts().contains("Opening Keynote"), 10000));

        // Clear drops the filter, so the unfiltered keynote comes back.
        find(guide, "Clear").performClick();
        assertTrue(runner.runUntil(() -> runner.texts().contains("Opening Keynote"), 10000));
    }

    @Test
    public void addingSessionPutsItInMyScheduleAndRemovingTakesItOut() throws Exception {
        // Signed in, because adding needs an account; the signed-out case is the next test.
        openSchedule("DevCon 2027", true, "nx://schedule");
        assertTrue(runner.runUntil(() -> row("Opening Keynote") != null, 10000));
        View toggle = row("Opening Keynote").findViewById(R.id.list_add_schedule);
        toggle.performClick();
        assertTrue(runner.runUntil(() -> "Added to your schedule".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(toggle.isSelected());
        assertTrue(ScheduleItem.isScheduleItem("devcon-activity-keynote"));
        // The add must reach the server: the organizer's aggregate holds exactly one schedule
        // item, and it points at the keynote activity.
        assertTrue(runner.runUntil(() -> count("ada-token", "schedule_items") == 1, 10000));
        JSONArray held = aggregate("ada-token").getJSONArray("schedule_items");
        assertEquals(1, held.length());
        assertEquals("devcon-activity-keynote", held.getJSONObject(0).getJSONObject("schedule_item").getString("activity_oid"));

        Navigator.getInstance().openUrl("nx://mySchedule", runner.current());
        assertTrue(runner.runUntil(() -> runner.texts().contains("Add appointment") && row("Opening Keynote") != null, 10000));
        // The same toggle on the my-schedule row removes the item, locally first and then on the
        // server.
        row("Opening Keynote").findViewById(R.id.list_add_schedule).performClick();
        assertTrue(runner.runUntil(() -> !ScheduleItem.isScheduleItem("devcon-activity-keynote"), 10000));
        assertTrue(runner.runUntil(() -> count("ada-token", "schedule_items") == 0, 10000));

        // Going to the schedule and back reloads my schedule; after a further second the keynote
        // row must still be absent, so the removal persisted rather than only hiding the row.
        Navigator.getInstance().openUrl("nx://schedule", runner.current());
        runner.runUntil(() -> runner.texts().contains("Filter"), 10000);
        Navigator.getInstance().openUrl("nx://mySchedule", runner.current());
        assertTrue(runner.runUntil(() -> runner.texts().contains("Add appointment"), 10000));
        runner.runFor(1000);
        assertNull(row("Opening Keynote"));
    }

    @Test
    public void signedOutUserIsSentToLogInFirst() {
        openSchedule("DevCon 2027", false, "nx://schedule");
        assertTrue(runner.runUntil(() -> row("Opening Keynote") != null, 10000));
        View toggle = row("Opening Keynote").findViewById(R.id.list_add_schedule);
        toggle.performClick();
        // Without an account the tap brings up a dialog instead of adding: the toggle stays
        // unselected and no ScheduleItem exists.
        assertTrue(runner.runUntil(() -> ShadowDialog.getLatestDialog() != null, 10000));
        assertFalse(toggle.isSelected());
        assertFalse(ScheduleItem.isScheduleItem("devcon-activity-keynote"));

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's positive button leads to the authentication web view.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(runner.runUntil(() -> runner.current() instanceof AuthenticationWebViewController, 10000));
    }

    @Test
    public void appointmentWithInviteeIsMadeAndShowsItsInvitationState() throws Exception {
        FragmentActivity guide = openSchedule("DevCon 2027", true, "nx://mySchedule");
        assertTrue(runner.runUntil(() -> runner.texts().contains("Add appointment"), 10000));
        shadowOf(guide).clickMenuItem(R.id.action_add);
        assertTrue(runner.runUntil(() -> runner.current() instanceof MyScheduleAddController, 10000));
        Activity typed = runner.current();
        ((EditText) find(typed, "Title")).setText("Coffee chat");
        ((EditText) find(typed, "Invite attendees")).setText("gra");
        assertTrue(runner.runUntil(() -> find(typed, "Grace Hopper") != null, 10000));
        find(typed, "Grace Hopper").performClick();
        // the device turns: the title and the invitation stay
        Activity add = runner.recreate();
        // The texts are read from the recreated activity, so the editor must restore both the
        // title and the invitee after recreation.
        assertTrue(AppRunner.screenTexts(add).containsAll(Arrays.asList("Coffee chat", "Grace Hopper: pending")));
        // Save finishes the editor with a result, which is passed back to the guide by hand as
        // with the filter.
        find(add, "Save").performClick();
        assertTrue(runner.runUntil(add::isFinishing, 10000));
        shadowOf(guide).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());

        // on the stand-in: Ada's appointment, and its invitation reaches Grace, pending
        assertTrue(runner.runUntil(() -> count("grace-token", "schedule_item_invitees") == 1, 10000));
        JSONObject invitation = aggregate("grace-token").getJSONArray("schedule_item_invitees").getJSONObject(0).getJSONObject("schedule_item_invitee");
        assertEquals("devcon-attendee-grace", invitation.getString("attendee_oid"));
        assertEquals("pending", invitation.getString("state"));
        JSONObject item = aggregate("ada-token").getJSONArray("schedule_items").getJSONObject(0).getJSONObject("schedule_item");
        assertEquals("Coffee chat", item.getString("name"));
        // The invitation's schedule_item_oid must equal the oid the server gave the organizer's
        // item.
        assertEquals(item.getString("oid"), invitation.getString("schedule_item_oid"));

        // My Schedule shows it as an appointment the user hosts; opened again, the invitee's state
        assertTrue(runner.runUntil(() -> row("Coffee chat") != null, 10000));
        ImageButton state = row("Coffee chat").findViewById(R.id.list_add_schedule);
        // The icon is compared by the drawable resource id the ImageButton's drawable was created
        // from, read through its Robolectric shadow.
        assertEquals(com.pelnenix.bearing.R.drawable.icon_appointment, shadowOf(state.getDrawable()).getCreatedFromResId());
        row("Coffee chat").performClick();
        // Opening the row must start a new editor instance, not show the finished one again.
        assertTrue(runner.runUntil(() -> runner.current() instanceof MyScheduleAddController && runner.current() != add, 10000));
        assertTrue(runner.runUntil(() -> runner.texts().contains("Grace Hopper: pending"), 10000));
    }

    @Test
    public void exportWritesMyScheduleToTheCalendar() {
        // The events list is static and outlives single tests, so it is emptied before the
        // provider is registered.
        DeviceCalendar.events.clear();
        // Registering DeviceCalendar under CalendarContract.AUTHORITY routes the app's calendar
        // queries and inserts to it.
        Robolectric.setupContentProvider(DeviceCalendar.class, CalendarContract.AUTHORITY);
        FragmentActivity guide = openSchedule("DevCon 2027", true, "nx://schedule");
        assertTrue(runner.runUntil(() -> row("Opening Keynote") != null, 10000));
        row("Opening Keynote").findViewById(R.id.list_add_schedule).performClick();
        assertTrue(runner.runUntil(() -> ScheduleItem.isScheduleItem("devcon-activity-keynote"), 10000));

        Navigator.getInstance().openUrl("nx://mySchedule", guide);
        assertTrue(runner.runUntil(() -> row("Opening Keynote") != null, 10000));
        shadowOf(guide).clickMenuItem(R.id.action_export);
        assertTrue(runner.runUntil(() -> ShadowDialog.getLatestDialog() != null, 10000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(runner.runUntil(() -> DeviceCalendar.events.size() == 1, 10000));
        ContentValues event = DeviceCalendar.events.get(0);
        assertEquals("Opening Keynote", event.getAsString(CalendarContract.Events.TITLE));
        // Calendar id 1 is the single row DeviceCalendar.query returns.
        assertEquals(1L, (long) event.getAsLong(CalendarContract.Events.CALENDAR_ID));
        assertEquals(1804687200000L, (long) event.getAsLong(CalendarContract.Events.DTSTART)); // 2027-03-10 09:00 New York
        // The start is checked as an absolute instant in milliseconds, with the zone stored
        // separately.
        assertEquals("America/New_York", event.getAsString(CalendarContract.Events.EVENT_TIMEZONE));
    }

    @Test
    public void invitedUserAcceptsOneInvitationAndDeclinesAnother() throws Exception {
        // Both appointments and their invitations exist on the server before launch, so the
        // invitee's first sync brings them in.
        invite("ada-coffee", "Coffee chat");
        invite("ada-walk", "Garden walk");
        // openSchedule only signs in with the organizer's token, so this test repeats its steps
        // with the invitee's token.
        runner.launch();
        runner.downloadEvent("DevCon 2027");
        AppRunner.signIn("grace-token");
        FragmentActivity guide = runner.openEvent("DevCon 2027");
        Navigator.getInstance().openUrl("nx://mySchedule", guide);
        assertTrue(runner.runUntil(() -> row("Coffee chat") != null && row("Garden walk") != null, 20000));

        // the invitation's detail: the appointment, its organizer, time and place, the invitee's state
        row("Coffee chat").performClick();
        assertTrue(runner.runUntil(() -> runner.texts().contains("Invitees"), 10000));
        // The detail must show the appointment, its organizer, time, place, the invitee with its
        // state, and both answer buttons.
        assertTrue(runner.texts().containsAll(Arrays.asList("Coffee chat", "Ada Lovelace", "Wed, Mar 10, 3:00 PM - 3:30 PM", "Garden Café", "Grace Hopper", "pending", "Accept", "Decline")));
        runner.tap("Accept");
        // After accepting, the state reads "accepted" and the Accept button is gone.
        assertTrue(runner.runUntil(() -> runner.texts().contains("accepted") && !runner.texts().contains("Accept"), 10000));

        // My Schedule's icon shows Grace's own answer, not Linus's later invitation
        guide.onBackPressed();
        assertTrue(runner.runUntil(() -> row("Garden walk") != null && icon("Coffee chat") == com.pelnenix.bearing.R.drawable.icon_accepted, 10000));
        // An invitation not yet answered shows the tentative icon.
        assertEquals(com.pelnenix.bearing.R.drawable.icon_tentative, icon("Garden walk"));
        row("Garden walk").performClick();
        assertTrue(runner.runUntil(() -> runner.texts().contains("Decline"), 10000));
        // Declining, then going back, must turn the second appointment's icon to declined.
        runner.tap("Decline");
        guide.onBackPressed();
        assertTrue(runner.runUntil(() -> row("Garden walk") != null && icon("Garden walk") == com.pelnenix.bearing.R.drawable.icon_declined, 10000));

        // on the stand-in, for the organizer too: one accepted, one declined, Linus's still pending
        assertTrue(runner.runUntil(() -> "accepted".equals(state("ada-coffee-grace")) && "declined".equals(state("ada-walk-grace")), 10000));
        assertEquals("pending", state("ada-walk-linus"));
    }

    /** The device's calendar: one writable calendar, and the events added to it. */
    public static class DeviceCalendar extends ContentProvider {
        /**
         * Static so the test can read what the provider instance created by Robolectric received;
         * it persists across tests until cleared.
         */
        static final List<ContentValues> events = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Every query, whatever its URI, projection or selection, returns one row with _ID 1,
            // so the app always finds that single calendar.
            MatrixCursor calendars = new MatrixCursor(new String[]{CalendarContract.Calendars._ID});
            calendars.addRow(new Object[]{1L});
            return calendars;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The ContentValues are stored as passed in; the returned URI's id is the list size
            // after adding, so the first insert gets id 1.
            events.add(values);
            return ContentUris.withAppendedId(uri, events.size());
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Delete and update change nothing and report zero rows affected; the tests only query and
         * insert.
         */
        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** From the launcher: downloads the event if need be, opens it, then the URL. */
    private FragmentActivity openSchedule(String eventName, boolean signedIn, String url) {
        runner.launch();
        runner.downloadEvent(eventName);
        if (signedIn) {
            AppRunner.signIn("ada-token");
        }
        FragmentActivity guide = runner.openEvent(eventName);
        runner.runFor(1000);
        // The URL is opened with the guide activity as context, and the same guide is returned for
        // later menu clicks and result delivery.
        Navigator.getInstance().openUrl(url, guide);
        return guide;
    }

    /** The schedule row showing the session or appointment, or null. */
    private View row(String name) {
        // Only the RecyclerView's attached children are searched, so a row not currently laid out
        // reads as null; null too when the screen has no recycler_list.
        RecyclerView list = runner.current().findViewById(R.id.recycler_list);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.list_name);
            // contentEquals compares against the title's CharSequence without converting it to a
            // String first.
            if (title != null && name.contentEquals(title.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The view showing the text (or hint), or null. */
    private static View find(Activity activity, String text) {
        // Breadth-first over the window's view tree; returns the first shown TextView whose text
        // or hint equals the given string, so empty fields such as "Title" are found by their
        // hint.
        ArrayDeque<View> views = new ArrayDeque<>();
        views.add(activity.getWindow().getDecorView());
        while (!views.isEmpty()) {
            View view = views.poll();
            // isShown requires the view and all its ancestors to be visible, so views on hidden
            // screens are skipped.
            if (view instanceof TextView && view.isShown() && (text.contentEquals(((TextView) view).getText())
                    || text.equals(String.valueOf(((TextView) view).getHint())))) {
                return view;
            }
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                views.add(((ViewGroup) view).getChildAt(i));
            }
        }
        return null;
    }

    /** What the stand-in keeps for the user in DevCon 2027 (the aggregate the app syncs). */
    private static JSONObject aggregate(String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(AppRunner.standInUrl(
                "hub.example.com/client/v3/user/event/devcon-2027/aggregate?access_token=" + token)).openConnection();
        // Any status but 200 fails the test here, also when called from count or state.
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            // The "\\A" delimiter makes Scanner return the whole stream as one token; an empty
            // body would make next throw.
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONObject("aggregate");
        }
    }

    /** Ada, on another device, makes an appointment and invites Grace, then Linus, to it. */
    private static void invite(String oid, String name) throws Exception {
        // Creates one appointment with a fixed place and half-hour slot, then two pending
        // invitations whose oids are the item's oid plus a suffix; state looks them up by those
        // oids.
        post("schedule_items", new JSONObject().put("schedule_item", new JSONObject().put("oid", oid).put("name", name)
                .put("location", "Garden Café").put("start_datetime", "2027-03-10 15:00:00.000").put("end_datetime", "2027-03-10 15:30:00.000")));
        post("schedule_items/" + oid + "/invitees", new JSONObject().put("schedule_item_invitee", new JSONObject()
                .put("oid", oid + "-grace").put("attendee_oid", "devcon-attendee-grace").put("state", "pending")));
        post("schedule_items/" + oid + "/invitees", new JSONObject().put("schedule_item_invitee", new JSONObject()
                .put("oid", oid + "-linus").put("attendee_oid", "devcon-attendee-linus").put("state", "pending")));
    }

    /** The drawable of the My Schedule row's icon. */
    private int icon(String name) {
        return shadowOf(((ImageButton) row(name).findViewById(R.id.list_add_schedule)).getDrawable()).getCreatedFromResId();
    }

    private static void post(String path, JSONObject body) throws Exception {
        // Always posts with the organizer's token, so every item and invitation created here
        // belongs to the organizer.
        HttpURLConnection c = (HttpURLConnection) new URL(AppRunner.standInUrl(
                "hub.example.com/client/v3/user/events/devcon-2027/" + path + "?access_token=ada-token")).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        // The server must answer 201 Created, or the setup fails before the app is launched.
        assertEquals(201, c.getResponseCode());
    }

    /** The state of the invitation as the organizer, Ada, holds it on the stand-in. */
    private static String state(String invitation) {
        // Returns null when no invitation has that oid; any exception, such as a missing array, is
        // rethrown unchecked so the helper works inside runUntil lambdas.
        try {
            JSONArray held = aggregate("ada-token").getJSONArray("schedule_item_invitees");
            for (int i = 0; i < held.length(); i++) {
                JSONObject invitee = held.getJSONObject(i).getJSONObject("schedule_item_invitee");
                if (invitation.equals(invitee.getString("oid"))) {
                    return invitee.getString("state");
                }
            }
            return null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The length of the named array in the user's aggregate; a missing array or failed request is
     * rethrown unchecked for use in lambdas.
     */
    private static int count(String token, String kind) {
        try {
            return aggregate(token).getJSONArray(kind).length();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void bookmarksFilterWithNoBookmarksShowsTheEmptyMessage() {
        FragmentActivity guide = openSchedule("DevCon 2027", false, "nx://schedule");
        assertTrue(runner.runUntil(() -> runner.texts().contains("Opening Keynote"), 10000));
        find(guide, "Filter").performClick();
        assertTrue(runner.runUntil(() -> runner.current() instanceof ScheduleFilterActivity, 10000));
        Activity filter = runner.current();
        ((ListView) ((ViewGroup) filter.findViewById(R.id.container)).getChildAt(0)).performItemClick(null, 1, 1);
        shadowOf(guide).receiveResult(filter.getIntent(), shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        assertTrue(runner.runUntil(() -> runner.texts().contains("No sessions match the filter on this day"), 10000));
        assertFalse(runner.texts().contains("Opening Keynote"));
    }
}
