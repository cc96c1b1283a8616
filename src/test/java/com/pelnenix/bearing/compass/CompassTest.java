/*
 * Runs five scenarios of the event compass against the shared StandInServer, each on an app
 * freshly launched in setUp, with one sample event's guide open. The scenarios cover the
 * now-and-next slider with a Parcel round trip; the social wall's paging, kept first page, photo
 * and profile; a like and an offline unlike reaching the server; a session's photo gallery; and
 * the compass tabs with their unread badge. Views are located by walking the decor or fragment
 * view tree with the find helpers, and the screen in the center is the fragment tagged
 * centerFragment. likes reads a feed item's like state from the server itself, so those checks see
 * what reached it rather than what the UI shows.
 */
package com.pelnenix.bearing.compass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.bearing.AppRunner;
import com.pelnenix.bearing.FreshAppRunner;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.controller.ActivityFeedFragment;
import com.pelnenix.bearing.client.eventguide.controller.EventCompassFragment;
import com.pelnenix.bearing.client.eventguide.eventcompass.SmartContentSliderModel;
import com.pelnenix.bearing.client.eventguide.eventcompass.SocialWallModel;
import com.pelnenix.bearing.client.eventguide.gallery.GalleryDetailFragment;
import com.pelnenix.bearing.client.eventguide.gallery.GalleryGridFragment;
import com.pelnenix.bearing.client.model.Bookmark;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.standin.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * The event compass: the now-and-next slider, the social wall with its pages, likes and
 * photos, and a session's photo gallery, from the event directory on.
 */
@RunWith(FreshAppRunner.class)
public class CompassTest {
    private AppRunner runner;
    /**
     * Set by each test when it opens an event; center, likeButton and the tree searches read it,
     * so they work only after that.
     */
    private FragmentActivity guide;

    @Before
    public void setUp() {
        StandInServer.resetShared();
        runner = new AppRunner();
        runner.launch();
    }

    @Test
    public void sliderShowsTheBookmarkedSessionsNowAndNextAndOpensOne() {
        guide = runner.openEvent("Sample Conference");
        // the opening keynote is on now; both it and the closing remarks are bookmarked
        SimpleDateFormat hub = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        // Formatting in the selected event's time zone keeps the stored wall-clock times tied to
        // the event; now minus and plus 1800000 ms, half an hour each way, makes the keynote
        // current.
        hub.setTimeZone(Event.getSelectedEventTimeZone());
        ContentValues times = new ContentValues();
        times.put("start_datetime", hub.format(new Date(System.currentTimeMillis() - 1800000)));
        times.put("end_datetime", hub.format(new Date(System.currentTimeMillis() + 1800000)));
        // Writes straight into the app's activities table, so the new times exist only in the
        // local database.
        StorageManager.getInstance().getWritableDatabase().update("activities", times, "oid = ?", new String[]{"sample-activity-opening"});
        Bookmark.toggleBookmark("activities", "sample-activity-opening");
        Bookmark.toggleBookmark("activities", "sample-activity-closing");

        runner.tap("Activity");
        assertTrue(runner.runUntil(() -> runner.texts().contains("Happening now") && runner.texts().contains("Opening Keynote")
                && runner.texts().contains("Grand Ballroom"), 10000));
        ViewPager slider = find(guide.getWindow().getDecorView(), ViewPager.class);
        // The adapter reports three pages while the model checked below holds two items; index 2
        // is the last page, the one showing the upcoming session.
        assertEquals(3, slider.getAdapter().getCount());
        slider.setCurrentItem(2);
        assertTrue(runner.runUntil(() -> runner.texts().contains("Coming up") && runner.texts().contains("Closing Remarks"), 5000));

        // the slider model travels in a Parcel with what follows it in place
        Parcel parcel = Parcel.obtain();
        // Writes the live model, then an empty one, then the sentinel 14, and reads them back in
        // the same order: each createFromParcel must consume exactly its own bytes, or the next
        // count or the final 14 comes out wrong.
        ActivityFeedFragment.sliderModel.writeToParcel(parcel, 0);
        new SmartContentSliderModel().writeToParcel(parcel, 0);
        parcel.writeInt(14);
        // Reading starts where the position is, so it must be rewound to 0 after writing.
        parcel.setDataPosition(0);
        assertEquals(2, SmartContentSliderModel.CREATOR.createFromParcel(parcel).getCount());
        assertEquals(0, SmartContentSliderModel.CREATOR.createFromParcel(parcel).getCount());
        assertEquals(14, parcel.readInt());

        // Tapping the slider's session must open its detail, recognised by its description text.
        runner.tap("Closing Remarks");
        assertTrue(runner.runUntil(() -> runner.texts().contains("Thanks and farewell."), 10000));
    }

    @Test
    public void socialWallListsTheFeedLoadsTheNextPageAndOpensAPhotoAndAProfile() throws Exception {
        // This and the later tests use the DevCon event, whose wall holds the feed items checked
        // below.
        guide = runner.openEvent("DevCon 2027");
        runner.tap("Activity");
        assertTrue(runner.runUntil(() -> runner.texts().contains("The hall is filling up"), 10000));
        // scrolling down shows the first page's items, then the next page's (the hidden one never)
        Set<String> seen = new HashSet<>();
        // scrollTo adds every text shown on the way to seen, so items that were passed are checked
        // too, and the hidden item must be absent from all of them.
        assertTrue(scrollTo("Looking forward to the keynote!", seen));
        assertTrue(seen.containsAll(Arrays.asList("Who is up for the hackathon?", "Slides for the workshop are up. #devcon27")));
        assertFalse(seen.contains("Buy cheap tickets here!"));
        // A non-null value shows that the filtered wall's load saved its Last-Modified setting.
        assertNotNull(EventSetting.settingValueForName("Last-Modified"));

        // the unfiltered wall (its own list and date) also lists what the filtered one hides
        SocialWallModel all = new SocialWallModel(SocialWallModel.Type.UNFILTERED);
        // Called with false; two items, the second with oid devcon-feed-4, show that this list
        // holds an item the filtered wall left out, and that it saves its date under its own
        // setting name.
        all.loadWithMore(false);
        assertTrue(runner.runUntil(() -> all.isLoaded() && all.getCount() == 2, 10000));
        assertEquals("devcon-feed-4", ((FeedItem) all.getItem(1)).getOid());
        assertNotNull(EventSetting.settingValueForName("unfilteredSocialWallLastModified"));

        // back at the wall it is not modified: the wall shows the kept first page
        Navigator.getInstance().openUrl("nx://home", guide);
        assertTrue(runner.runUntil(() -> !runner.texts().contains("The hall is filling up"), 5000));
        runner.tap("Activity");
        assertTrue(runner.runUntil(() -> runner.texts().contains("The hall is filling up"), 10000));

        // Tag 0 picks the photo of the first wall row; the gallery detail is recognised by an
        // image 32 pixels wide.
        find(guide.getWindow().getDecorView(), R.id.cc_social_feed_photo, 0).performClick();
        assertTrue(runner.runUntil(() -> center() instanceof GalleryDetailFragment && shows(center().getView(), 32), 10000));

        // Back must return to the compass fragment with its view rebuilt before the wall can be
        // scrolled again.
        guide.onBackPressed();
        assertTrue(runner.runUntil(() -> center() instanceof EventCompassFragment && center().getView() != null, 10000));
        assertTrue(scrollTo("Linus Torvalds", new HashSet<>()));
        runner.tap("Linus Torvalds");
        // The profile is identified by the center fragment's oid argument and by its Attendee and
        // Message texts.
        assertTrue(runner.runUntil(() -> "devcon-attendee-linus".equals(center().getArguments().getString("oid"))
                && runner.texts().contains("Attendee") && runner.texts().contains("Message"), 10000));
    }

    @Test
    public void aLikeIsKeptByTheStandInAndAnUnlikeMadeOfflineRemovesItWhenBackOnline() throws Exception {
        guide = runner.openEvent("DevCon 2027");
        runner.tap("Activity");
        assertTrue(runner.runUntil(() -> runner.texts().contains("The hall is filling up"), 10000));
        assertTrue(scrollTo("Who is up for the hackathon?", new HashSet<>()));
        // signed out, the like asks to sign in first
        likeButton().performClick();
        // Signed out, the like opens a dialog; its positive button starts the sign-in that the
        // runner completes on the web page.
        runner.runFor(200);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runner.signInOnTheWebPage("ada@example.com", "analytical-engine");
        // The user must be authenticated and the guide back in front before liking again.
        assertTrue(runner.runUntil(() -> AuthenticationHelper.isAuthenticated() && runner.current() == guide, 10000));
        // covered by the sign-in screens and back in front, the guide syncs again (as on a device)
        runner.leaveAndReturn();

        likeButton().performClick();
        // Both sides are checked: the server's includesYou for the signed-in user and the button's
        // label showing one like.
        assertTrue(runner.runUntil(() -> likes("devcon-feed-3").optBoolean("includesYou") && "1 like".equals(likeButton().getText().toString()), 10000));

        // offline the unlike waits in the up-sync queue, and reaches the stand-in once back online
        runner.setNetwork(false);
        assertFalse(NetworkAvailabilityCheck.isNetworkAvailable());
        likeButton().performClick();
        assertTrue(runner.runUntil(() -> "Like".equals(likeButton().getText().toString()), 5000));
        runner.runFor(1000);
        assertTrue(likes("devcon-feed-3").optBoolean("includesYou"));
        runner.setNetwork(true);
        // The connectivity broadcast follows the network switch so the app hears of it; the queued
        // unlike must then reach the server and bring the total to 0.
        runner.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(runner.runUntil(() -> !likes("devcon-feed-3").optBoolean("includesYou"), 10000));
        assertEquals(0, likes("devcon-feed-3").getInt("totalItems"));
    }

    @Test
    public void aSessionsGalleryShowsItsPhotosAsAGridAndOneInDetail() {
        guide = runner.openEvent("DevCon 2027");
        // The URL names the table, the session oid and grid mode; the grid fragment's view must
        // exist before its children are counted.
        Navigator.getInstance().openUrl("nx://gallery?tableName=activities&oid=devcon-activity-keynote&galleryMode=grid", guide);
        assertTrue(runner.runUntil(() -> center() instanceof GalleryGridFragment && center().getView() != null, 10000));
        ViewGroup grid = (ViewGroup) center().getView().findViewById(R.id.cc_event_guide_detail_photos);
        assertEquals(1, grid.getChildCount());
        // The user photos area is gone, so the grid's single child is the session's one photo.
        assertEquals(View.GONE, center().getView().findViewById(R.id.cc_event_guide_detail_photos_user).getVisibility());
        grid.getChildAt(0).performClick();
        assertTrue(runner.runUntil(() -> center() instanceof GalleryDetailFragment && shows(center().getView(), 32), 10000));
        // The detail fragment's root view is the ViewPager itself, with one page for the one
        // photo.
        assertEquals(1, ((ViewPager) center().getView()).getAdapter().getCount());
    }

    @Test
    public void theCompassTabsShowTheFeedTheWholeWallAndTheNotificationsWithTheUnreadCount() {
        guide = runner.openEvent("DevCon 2027");
        runner.tap("Activity");
        assertTrue(runner.runUntil(() -> center() instanceof EventCompassFragment && runner.texts().contains("The hall is filling up"), 10000));
        // The badge view is looked up once and kept, so the later checks read the same view as the
        // tabs change.
        TextView badge = (TextView) center().getView().findViewById(R.id.notifications_badge_count);
        // Two unread notifications give the count 2.
        assertTrue(runner.runUntil(() -> badge.isShown() && "2".equals(badge.getText().toString()), 10000));

        runner.tap("Social wall");
        runner.runFor(200);
        // On the Social wall tab, the item that the filtered feed hid can be reached by scrolling.
        assertTrue(scrollTo("Buy cheap tickets here!", new HashSet<>()));

        // the list marks what it shows read, so no unread count is left
        runner.tap("Notifications");
        // Opening the list marks its items read, so the badge is hidden once both texts show.
        assertTrue(runner.runUntil(() -> runner.texts().containsAll(Arrays.asList("The workshop moved to Lab 2.",
                "Welcome to DevCon 2027! Badges are at the north entrance.")) && !badge.isShown(), 10000));
    }

    //---------------------------------------------------------------------------------------------

    /** The like button of the wall's second item (Linus's note). */
    private TextView likeButton() {
        // Tag 1 is the second row's item index, matched together with the id by find.
        return (TextView) find(guide.getWindow().getDecorView(), R.id.cc_social_feed_like_button, 1);
    }

    /** Scrolls the wall down until it shows the text, keeping what it showed on the way. */
    private boolean scrollTo(String text, Set<String> seen) {
        // The first ListView in the center fragment's view, in depth-first order, is taken as the
        // wall.
        ListView wall = find(center().getView(), ListView.class);
        // Texts are recorded before each 100-pixel scroll and the target is checked after it, so
        // the screen on which the text first shows is not added to seen.
        return runner.runUntil(() -> {
            seen.addAll(runner.texts());
            wall.scrollListBy(100);
            return runner.texts().contains(text);
        }, 10000);
    }

    private Fragment center() {
        return guide.getSupportFragmentManager().findFragmentByTag("centerFragment");
    }

    /** The visible view with the id whose tag (a wall row's item index) is the given one. */
    private static View find(View view, int id, Object tag) {
        // A view that isn't VISIBLE is skipped together with its whole subtree, so hidden rows
        // never match.
        if (view.getVisibility() != View.VISIBLE) return null;
        // Both id and tag must match; the int argument is boxed to an Integer, so equals compares
        // it by value with the row's tag.
        if (view.getId() == id && tag.equals(view.getTag())) return view;
        // The loop condition doubles as the ViewGroup check, so a leaf view runs no iterations;
        // children are searched depth first, in order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), id, tag);
            if (found != null) return found;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type) {
        // The root itself counts; unlike the tag search, this one does not skip invisible views.
        if (type.isInstance(view)) return (T) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Whether an image under the view shows a picture of the width (the stand-in's photo). */
    private static boolean shows(View view, int width) {
        // Only ImageViews with a drawable are measured, and the drawable's intrinsic width must
        // equal the given width exactly.
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null
                && ((ImageView) view).getDrawable().getIntrinsicWidth() == width) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), width)) return true;
        }
        return false;
    }

    /** The likes of the feed item as the stand-in shows them to Ada. */
    private static JSONObject likes(String item) {
        try {
            // Reads the first page of the user's feed from the server; an item that is not on it
            // fails the test rather than returning null.
            JSONArray items = new JSONObject(AppRunner.getFromStandIn("hub.example.com/client/v3/events/devcon-2027/feeds/users/user-ada")).getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                if (item.equals(items.getJSONObject(i).getString("oid"))) return items.getJSONObject(i).getJSONObject("object").getJSONObject("likes");
            }
            throw new AssertionError(item + " not on the first page");
        } catch (Exception e) {
            // The catch takes Exception only, so the not-found AssertionError above passes through
            // unwrapped; JSON and read failures become an AssertionError carrying the cause.
            throw new AssertionError(e);
        }
    }
}
