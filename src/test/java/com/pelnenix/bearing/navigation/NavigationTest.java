/*
 * Covers the Navigator's URL routing, deep links, search, locked and group-restricted content,
 * access codes and the event password. Each test starts from a freshly launched event directory
 * with StandInServer reset. Most tests open an event guide through AppRunner and act on it by
 * opening a URL, tapping a label or sending a new intent. They then poll with runUntil until the
 * fragment tagged "centerFragment" has the expected type or the expected texts are on screen.
 * Screens belonging to other apps are read as started intents from the application's shadow.
 * Dialogs are found through their fragment tags, and find walks the view tree for a typed view.
 */
package com.pelnenix.bearing.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.bearing.AppRunner;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.account.AuthenticationController;
import com.pelnenix.bearing.client.eventguide.banner.BannerFragment;
import com.pelnenix.bearing.client.eventguide.contacts.ContactsFragment;
import com.pelnenix.bearing.client.eventguide.controller.ActivityFeedFragment;
import com.pelnenix.bearing.client.eventguide.controller.AttendeeListFragment;
import com.pelnenix.bearing.client.eventguide.controller.EventCompassFragment;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.controller.FullTextSearchFragment;
import com.pelnenix.bearing.client.eventguide.controller.RestrictedContentFragment;
import com.pelnenix.bearing.client.eventguide.controller.LaunchAreaFragment;
import com.pelnenix.bearing.client.eventguide.controller.TabletSplashFragment;
import com.pelnenix.bearing.client.eventguide.detail.DetailFragment;
import com.pelnenix.bearing.client.eventguide.dialog.AppLockDialog;
import com.pelnenix.bearing.client.eventguide.list.multilevel.MultiLevelListFragment;
import com.pelnenix.bearing.client.global.controller.MyAccountController;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.model.UserGroup;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.navigator.NavigatorUrl;
import com.pelnenix.standin.StandInServer;
import com.pelnenix.util.analytics.TrackedParameterType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.pelnenix.bearing.FreshAppRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * Navigation, links, search and access control, from the event directory of a fresh app.
 */
@RunWith(FreshAppRunner.class)
public class NavigationTest {
    private AppRunner runner;
    /**
     * The activity returned by launch; the deep-link test checks by identity that the app is still
     * on it.
     */
    private FragmentActivity directory;

    @Before
    public void setUp() {
        StandInServer.resetShared();
        runner = new AppRunner();
        directory = (FragmentActivity) runner.launch();
    }

    private static Fragment center(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("centerFragment");
    }

    private static AlertDialog dialog(FragmentActivity activity, String tag) {
        Fragment shown = activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Gives null when no fragment has the tag, when it is not a DialogFragment, or when it is
        // not added. Otherwise its dialog is cast to AlertDialog.
        return shown instanceof DialogFragment && shown.isAdded() ? (AlertDialog) ((DialogFragment) shown).getDialog() : null;
    }

    /** The next screen started for another app (browser, dialer, mail, PDF viewer), waiting for it. */
    private Intent nextOtherAppScreen() throws InterruptedException {
        // Polls up to 250 rounds, 20 ms apart, which is about five seconds plus the idle time.
        for (int i = 0; i < 250; i++) {
            // Idling the main looper first runs any posted work that starts the activity.
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedActivity consumes the intent, so each call returns a later start;
            // after a timeout the method returns null and the caller's next call on the intent
            // fails.
            Intent next = shadowOf(runner.app()).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(20);
        }
        return null;
    }

    @Test
    public void eachKindOfUrlGoesWhereTheCodeSendsIt() throws Exception {
        EventGuideController guide = runner.openEvent("Sample Conference");
        Navigator navigator = Navigator.getInstance();

        // a fragment screen in the guide's container, an entity's detail with its table and oid
        assertTrue(navigator.openUrl("nx://eventCompass", guide));
        // A fragment URL replaces the guide's center fragment rather than starting a new activity.
        assertTrue(runner.runUntil(() -> center(guide) instanceof EventCompassFragment, 5000));
        assertTrue(navigator.openUrl(NavigatorUrl.detailUrlWithTableNameAndOid("activities", "sample-activity-opening"), guide));
        assertTrue(runner.runUntil(() -> center(guide) instanceof DetailFragment, 5000));
        // The detail fragment receives the entity's oid in its arguments.
        assertEquals("sample-activity-opening", center(guide).getArguments().getString("oid"));

        // other apps: the browser, the dialer, the mail app
        navigator.openUrl("HTTPS://example.org/agenda", guide);
        Intent web = nextOtherAppScreen();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // The scheme given in capitals comes out in lower case in the intent's data.
        assertEquals("https://example.org/agenda", web.getDataString());
        navigator.openUrl("tel:+15550100", guide);
        Intent dial = nextOtherAppScreen();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15550100", dial.getDataString());
        navigator.openUrl("mailto:info@example.org?subject=Floor%20plan", guide);
        Intent mail = nextOtherAppScreen();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // For an opaque mailto URI the scheme-specific part would include any query, so a bare
        // address here shows the query was moved out of the data.
        assertEquals("info@example.org", mail.getData().getSchemeSpecificPart());
        // The subject arrives as an extra with "%20" decoded, for example "Floor%20plan" becoming
        // "Floor plan".
        assertEquals("Floor plan", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // a PDF is downloaded first and handed to a viewer as a local file
        assertTrue(navigator.openUrl(AppRunner.standInUrl("events.example.com/files/docs/floor-plan.pdf"), guide));
        Intent pdf = nextOtherAppScreen();
        assertEquals("application/pdf", pdf.getType());
        // The viewer gets a local file path, and the file must be non-empty, so the download
        // finished before the hand-off.
        assertTrue(new File(pdf.getData().getPath()).length() > 0);

        // a URL no screen takes goes nowhere; a controller opens as its own screen
        assertFalse(navigator.openUrl("nx://noSuchScreen", guide));
        assertTrue(navigator.openUrl("nx://userEdit/?url=profile", guide));
        // This URL starts a separate activity instead of replacing the center fragment.
        assertTrue(runner.runUntil(() -> runner.current() instanceof MyAccountController, 5000));
    }

    @Test
    @Config(qualifiers = "large")
    public void tabletSideMenuOpensItsItems() {
        EventGuideController guide = runner.openEvent("Sample Conference");
        // The "large" qualifier selects the tablet layout, whose guide opens with
        // TabletSplashFragment in the center.
        assertTrue(center(guide) instanceof TabletSplashFragment);
        ListView menu = (ListView) guide.findViewById(android.R.id.list);

        tapMenu(menu, "nx://eventCompass");
        assertTrue(runner.runUntil(() -> center(guide) instanceof EventCompassFragment, 5000));
        // the guide's home pops the pages off again
        tapMenu(menu, "nx://home");
        assertTrue(runner.runUntil(() -> center(guide) instanceof TabletSplashFragment, 5000));
        // An empty back stack shows that home popped the pages rather than pushing the splash
        // again.
        assertEquals(0, guide.getSupportFragmentManager().getBackStackEntryCount());
    }

    private static void tapMenu(ListView menu, String url) {
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (menu.getAdapter().getItem(i).toString().contains("\"" + url.replace("/", "\\/") + "\"")) {
                // Clicks the row with no view, using its index as both position and id.
                menu.performItemClick(null, i, i);
                return;
            }
        }
        // Fails the test when no row matches the URL.
        throw new AssertionError("no menu row for " + url);
    }

    @Test
    public void ccLinkOpensTheRightEventsScreenAndOtherAppsLinksAreDropped() {
        assertTrue(runner.runUntil(() -> runner.eventRow("Sample Conference") >= 0, 20000));
        // another app's link to the same screen is dropped
        runner.broadcast(new Intent(Intent.ACTION_VIEW, Uri.parse("cc://guide.example.com/OtherApp/sample-conference/eventCompass")));
        // Gives the dropped link a second; the current activity must still be the very same
        // directory instance.
        runner.runFor(1000);
        assertTrue(runner.current() == directory);

        // This link differs from the dropped one in its second path segment and targets a detail
        // with its table and oid.
        runner.broadcast(new Intent(Intent.ACTION_VIEW, Uri.parse("cc://guide.example.com/DgLV2WgRoq/sample-conference/detail?tableName=activities&oid=sample-activity-opening")));
        assertTrue(runner.runUntil(() -> runner.current() instanceof EventGuideController
                && center((FragmentActivity) runner.current()) instanceof DetailFragment, 20000));
        assertEquals("sample-activity-opening", center((FragmentActivity) runner.current()).getArguments().getString("oid"));
        // The link also makes its event the selected event.
        assertEquals("sample-conference", Event.getSelectedEventOid());
    }

    @Test
    public void searchShowsItsResults() {
        EventGuideController guide = runner.openEvent("Sample Conference");
        // the search UI hands the query to the guide (singleTop) as a new intent
        guide.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "keynote"));
        assertTrue(runner.runUntil(() -> center(guide) instanceof FullTextSearchFragment
                && ((FullTextSearchFragment) center(guide)).getListAdapter() != null, 5000));
        assertTrue(runner.runUntil(() -> runner.texts().contains("Opening Keynote"), 5000));
    }

    @Test
    public void lockedContentAsksToSignInFirst() {
        EventGuideController guide = runner.openEvent("Sample Conference");
        // Attendees is locked (auth_required): the launch button asks to sign in instead of opening it
        find(guide.getWindow().getDecorView(), TextView.class, "Attendees").performClick();
        assertTrue(runner.runUntil(() -> dialog(guide, "access_dialog") != null, 5000));
        // The center fragment must not be any attendee screen; only the access dialog appears.
        assertFalse(center(guide).getClass().getSimpleName().startsWith("Attendee"));
        dialog(guide, "access_dialog").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the sign-in start posted by the dialog button has run.
        shadowOf(Looper.getMainLooper()).idle();
        // peekNextStartedActivity leaves the intent in the queue, unlike the polling helper.
        Intent signIn = shadowOf(runner.app()).peekNextStartedActivity();
        assertEquals(AuthenticationController.class.getName(), signIn.getComponent().getClassName());
        // the sign-in screen does not open the page itself: the guide does, once, when the user is back
        assertNull(signIn.getStringExtra("source"));
    }

    @Test
    public void aListScreensLaunchButtonOpensIt() {
        runner.downloadEvent("DevCon 2027");
        AppRunner.signIn("ada-token");
        EventGuideController guide = runner.openEvent("DevCon 2027");
        // The user's association with the event is loaded after opening, so the test waits for it
        // before tapping a launch item.
        assertTrue(runner.runUntil(() -> User.getInstance().isAssociatedWithEvent("devcon-2027"), 10000));
        // the guide makes the screen of a launch item off the main thread (a list screen too)
        find(guide.getWindow().getDecorView(), TextView.class, "Contacts").performClick();
        // Also waits for the fragment's view, because the fragment can be in place before its view
        // exists.
        assertTrue(runner.runUntil(() -> center(guide) instanceof ContactsFragment && center(guide).getView() != null, 5000));
    }

    /** The first view of the type under view, with the text when one is given. */
    private static <T extends View> T find(View view, Class<T> type, String text) {
        // With a text given, the view is cast to TextView, so a text match only works for TextView
        // types. With a null text the first view of the type matches, which is how the dialogs'
        // only EditText is found.
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return type.cast(view);
        }
        // Searches depth first, the parent before its children, and returns the first match; it
        // gives null when nothing matches.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void inviteOnlyEventAsksForItsAccessCodeThenItsPassword() {
        runner.tapEvent("Partner Summit 2027");
        assertTrue(runner.runUntil(() -> dialog(directory, "event_code") != null, 5000));
        AlertDialog codeDialog = dialog(directory, "event_code");
        EditText code = find(codeDialog.getWindow().getDecorView(), EditText.class, null);
        // a wrong code is refused and the dialog stays
        code.setText("WRONG");
        codeDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(runner.runUntil(() -> code.getError() != null, 5000));
        // The dialog stays open after a wrong code.
        assertTrue(dialog(directory, "event_code") != null);
        // A wrong code leaves the event without a database URL.
        assertNull(SyncObject.findFirstByOid(Event.class, "partner-summit-2027").getDatabaseUrl());
        // the right one unlocks the event's database, which downloads
        code.setText("partners");
        codeDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(runner.runUntil(() -> runner.event("Partner Summit 2027").isDownloaded(), 20000));
        // Once the right code is accepted, the dialog is gone after the download.
        assertNull(dialog(directory, "event_code"));

        // its guide asks for the event's password first; a wrong one is refused
        EventGuideController guide = runner.openEvent("Partner Summit 2027");
        assertTrue(runner.runUntil(() -> lockDialog(guide) != null, 5000));
        AlertDialog lock = (AlertDialog) lockDialog(guide).getDialog();
        EditText password = find(lock.getWindow().getDecorView(), EditText.class, null);
        password.setText("guess");
        lock.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The wrong password is refused at once, with no polling: the field shows an error and the
        // dialog stays open.
        assertTrue(password.getError() != null && lock.isShowing());
        password.setText("harbour");
        lock.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(runner.runUntil(() -> lockDialog(guide) == null, 5000));
        // Unlocking records an "eventUnlockDate" setting.
        assertTrue(EventSetting.settingValueForName("eventUnlockDate") != null);
    }

    private static DialogFragment lockDialog(FragmentActivity activity) {
        // The lock dialog is found by its type among all fragments, not by a tag, and only while
        // it is added.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AppLockDialog && fragment.isAdded()) return (DialogFragment) fragment;
        }
        return null;
    }

    @Test
    public void aSearchFromTheSearchScreenListsItsOwnHits() {
        EventGuideController guide = runner.openEvent("Sample Conference");
        guide.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "keynote"));
        assertTrue(runner.runUntil(() -> runner.texts().contains("Opening Keynote"), 5000));
        // the guide sends a search from the search screen as nx://fullTextSearch?search=<query>
        guide.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "mobile"));
        assertTrue(runner.runUntil(() -> runner.texts().contains("Building Mobile Apps"), 5000));
        // A second search replaces the earlier results rather than adding to them.
        assertFalse(runner.texts().contains("Opening Keynote"));
        guide.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "zeppelin"));
        // A query with no hits shows "No results" and clears the previous hits.
        assertTrue(runner.runUntil(() -> runner.texts().contains("No results"), 5000));
        assertFalse(runner.texts().contains("Building Mobile Apps"));
    }

    /** Signs in at the directory on the app's sign-in page, then downloads and opens DevCon 2027, which has a session for its speakers' group. */
    private EventGuideController openDevConAs(String email, String password) {
        // The drawer must have rows before signing in from it.
        assertTrue(runner.runUntil(() -> runner.drawer().getListView().getCount() > 0, 20000));
        runner.signInFromTheDrawer(email, password);
        // A sign-out row in the drawer confirms that the sign-in went through.
        assertTrue(runner.runUntil(() -> runner.drawerRows().contains(runner.app().getString(com.pelnenix.bearing.R.string.cc_sign_out)), 10000));
        EventGuideController guide = runner.openEvent("DevCon 2027");
        assertTrue(runner.runUntil(() -> User.getInstance().isAssociatedWithEvent("devcon-2027"), 10000));
        return guide;
    }

    @Test
    public void aSessionOfAGroupShowsTheRestrictedPageToOthers() {
        EventGuideController guide = openDevConAs("grace@example.com", "compiler");
        // the speaker Margaret presents the Speaker Briefing
        Navigator.getInstance().openUrl(NavigatorUrl.detailUrlWithTableNameAndOid("people", "devcon-person-margaret"), guide);
        assertTrue(runner.runUntil(() -> runner.find("Speaker Briefing") != null, 10000));
        runner.tap("Speaker Briefing");
        // A user outside the session's group gets the restricted page instead of the detail.
        assertTrue(runner.runUntil(() -> center(guide) instanceof RestrictedContentFragment, 5000));
        assertTrue(runner.texts().contains(runner.app().getString(com.pelnenix.bearing.R.string.restricted_content_message)));
    }

    @Test
    public void aSessionOfAGroupOpensForItsMembers() {
        EventGuideController guide = openDevConAs("ada@example.com", "analytical-engine");
        // Ada's groups in the event come with her user data (the stand-in's event_group_oids)
        assertTrue(runner.runUntil(() -> SyncObject.findFirstByOid(UserGroup.class, "devcon-group-speakers") != null, 10000));
        Navigator.getInstance().openUrl("nx://schedule", guide);
        assertTrue(runner.runUntil(() -> runner.find("Speaker Briefing") != null, 10000));
        runner.tap("Speaker Briefing");
        assertTrue(runner.runUntil(() -> runner.texts().contains("For the speakers: the stage, the timing, the questions."), 10000));
        // A member of the group reaches the session's real detail and its text.
        assertTrue(center(guide) instanceof DetailFragment);
    }

    @Test
    public void aSessionsTagListsTheSessionsWithIt() {
        EventGuideController guide = runner.openEvent("Sample Conference");
        Navigator.getInstance().openUrl(NavigatorUrl.detailUrlWithTableNameAndOid("activities", "sample-activity-opening"), guide);
        assertTrue(runner.runUntil(() -> runner.find("Keynote") != null, 10000));
        runner.tap("Keynote");
        // The tag's list holds the sessions carrying that tag and leaves out sessions without it.
        assertTrue(runner.runUntil(() -> center(guide) instanceof MultiLevelListFragment && runner.texts().contains("Closing Remarks"), 10000));
        assertTrue(runner.texts().contains("Opening Keynote"));
        assertFalse(runner.texts().contains("Building Mobile Apps"));
        ListView sessions = ((MultiLevelListFragment) center(guide)).getListView();
        View closing = runner.find("Closing Remarks");
        // Clicks the row with its view and the position the list reports for that view.
        sessions.performItemClick(closing, sessions.getPositionForView(closing), 0);
        assertTrue(runner.runUntil(() -> runner.texts().contains("Thanks and farewell."), 10000));
    }

    @Test
    @Config(qualifiers = "large")
    public void theTwitterItemOpensTheEventsTwitterPosts() {
        EventGuideController guide = runner.openEvent("DevCon 2027");
        tapMenu((ListView) guide.findViewById(android.R.id.list), "nx://twitter");
        // the event's social wall, which draws its Twitter posts among the others
        assertTrue(runner.runUntil(() -> center(guide) instanceof ActivityFeedFragment && runner.texts().contains("The hall is filling up"), 10000));
    }

    @Test
    public void eachScreenShowsItsOwnTitleAndBackShowsTheTitleOfTheScreenShown() {
        runner.downloadEvent("DevCon 2027");
        AppRunner.signIn("ada-token");
        EventGuideController guide = runner.openEvent("DevCon 2027");
        // the banner's session, then back home
        View banner = guide.getSupportFragmentManager().findFragmentByTag(BannerFragment.BANNER_TAG).getView();
        assertTrue(runner.runUntil(() -> banner.getVisibility() == View.VISIBLE, 20000));
        banner.performClick();
        // texts().get(0) is taken as the screen's title; the banner opens its session.
        assertTrue(runner.runUntil(() -> "Opening Keynote".equals(runner.texts().get(0)), 10000));
        guide.onBackPressed();
        assertTrue(runner.runUntil(() -> center(guide) instanceof LaunchAreaFragment, 5000));
        // Going back home restores the guide's own title.
        assertEquals("Event Guide", runner.texts().get(0));

        // My Schedule from its launch button, under its own title, as its page view records it
        runner.tap("My Schedule");
        // Waits until a page view has been recorded, which happens once the screen has opened.
        assertTrue(runner.runUntil(() -> AnalyticsEngine.getRecordedActions().stream().anyMatch(a -> "event_page_viewed".equals(a.getStringExtra(AnalyticsEngine.EXTRA_ACTION))), 10000));
        assertTrue(runner.texts().contains("My Schedule") && "My Schedule".contentEquals(guide.getTitle()));
        // The first recorded page view carries the screen's title as its VIEW_TITLE parameter.
        assertEquals("My Schedule", AnalyticsEngine.getRecordedActions().stream().filter(a -> "event_page_viewed".equals(a.getStringExtra(AnalyticsEngine.EXTRA_ACTION)))
                .findFirst().get().getStringExtra(TrackedParameterType.VIEW_TITLE.toString()));

        // the attendee list after a location
        Navigator.getInstance().openUrl(NavigatorUrl.detailUrlWithTableNameAndOid("locations", "devcon-location-lab"), guide);
        assertTrue(runner.runUntil(() -> "Location".equals(runner.texts().get(0)), 10000));
        Navigator.getInstance().openUrl("nx://attendees", guide);
        assertTrue(runner.runUntil(() -> center(guide) instanceof AttendeeListFragment, 5000));
        // After a location's detail, the attendee list shows its own title rather than the
        // previous screen's.
        assertEquals("Attendees", runner.texts().get(0));
    }
}
