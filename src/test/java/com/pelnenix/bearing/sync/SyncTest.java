package com.pelnenix.bearing.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.bearing.AppRunner;
import com.pelnenix.bearing.client.eventguide.helper.MapDownloadNotificationDelegate;
import com.pelnenix.bearing.client.eventguide.sync.SyncObservable;
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient;
import com.pelnenix.bearing.client.model.Activity;
import com.pelnenix.bearing.client.model.Bookmark;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.pelnenix.bearing.FreshAppRunner;

import java.io.File;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Background sync, from the event directory into DevCon 2027 while its screens are
 * shown: the delta down-sync, the user aggregate, the up-sync of a change made offline, the big
 * sync and the event's maps.
 */
@RunWith(FreshAppRunner.class)
public class SyncTest {
    private AppRunner runner;
    /** The sync states the SyncHandler reported (0 idle, 1 syncing, 2-4 big sync). */
    private final List<Integer> states = new CopyOnWriteArrayList<>();
    /**
     * Reads the state from the observable and ignores the data argument; states is copy-on-write
     * so the runUntil predicates can iterate it while this appends.
     */
    private final Observer recorder = (o, d) -> states.add(((SyncObservable) o).getSyncState());

    @Before
    public void setUp() {
        // Clears StandInServer's shared state so bookmarks and aggregates from earlier tests don't
        // carry over.
        StandInServer.resetShared();
        runner = new AppRunner();
        // The SynchronizationClient instance is shared, so the observer added here outlives the
        // test unless tearDown removes it.
        SynchronizationClient.getInstance().getSyncHandler().getObservable().addObserver(recorder);
    }

    @After
    public void tearDown() {
        SynchronizationClient.getInstance().getSyncHandler().getObservable().deleteObserver(recorder);
    }

    /** Downloads and opens DevCon 2027 from the directory, signed in as Ada or not, and waits for the first sync. */
    private void openDevCon(boolean signedIn) {
        runner.launch();
        // eventRow is negative until the directory lists the event.
        assertTrue(runner.runUntil(() -> runner.eventRow("DevCon 2027") >= 0, 20000));
        if (signedIn) {
            // Signs in before the event opens, so the first round already runs with ada-token, the
            // same token serverAggregate queries with.
            AppRunner.signIn("ada-token");
        }
        runner.openEvent("DevCon 2027");
        assertTrue(states.toString(), runner.runUntil(this::roundDone, 20000));
    }

    private boolean roundDone() {
        // States [0, 1, 1, 0] count as done, while [1] and [0] don't; contains(1) is checked
        // first, so an empty list returns false without calling get.
        return states.contains(1) && states.get(states.size() - 1) == 0;
    }

    private List<String> open(String url, String shown) {
        // The assertion message lists the visible texts, and the texts are returned once the
        // expected one appears.
        Navigator.getInstance().openUrl(url, runner.current());
        assertTrue(runner.texts().toString(), runner.runUntil(() -> runner.texts().contains(shown), 10000));
        return runner.texts();
    }

    /** Ada's bookmarks as the stand-in keeps them. */
    private static String serverAggregate() {
        // Fetched from StandInServer by URL; callers only test whether an oid occurs in the
        // returned text.
        return AppRunner.getFromStandIn("hub.example.com/client/v3/user/event/devcon-2027/aggregate?access_token=ada-token");
    }

    @Test
    public void deltaSyncShowsChangedSessionAndDropsDeletedOne() {
        List<Uri> changed = new ArrayList<>();
        // notifyForDescendants is true, so changes to any URI under the event authority are
        // recorded; with a null handler onChange runs directly when notified.
        runner.app().getContentResolver().registerContentObserver(Uri.parse("content://com.pelnenix.bearing.event"), true,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange, Uri uri) {
                        changed.add(uri);
                    }
                });
        openDevCon(false);
        // The first sync must have notified the activity tracks list.
        assertTrue(changed.toString(), changed.toString().contains("/lists/activity-tracks"));

        List<String> firstDay = open("nx://schedule", "Offline-first Apps");
        // Lunch must be absent from the first day's schedule after the delta sync.
        assertFalse(firstDay.toString(), firstDay.contains("Lunch"));
        // The workshop's detail must show its changed description.
        open("nx://detail?tableName=activities&oid=devcon-activity-workshop", "A hands-on workshop, now with a sync lab. Bring a laptop.");
    }

    /** With no event selected (in the directory) the theme and the attendee directory have no URL; the round ends all the same. */
    @Test
    public void roundWithoutASelectedEventEnds() {
        runner.launch();
        assertTrue(runner.runUntil(() -> runner.eventRow("DevCon 2027") >= 0, 20000));
        assertNull(Event.getSelectedEvent());
        // Requests a round directly while the directory is shown, so it runs with no selected
        // event.
        SynchronizationClient.getInstance().startSync(0);
        assertTrue(states.toString(), runner.runUntil(this::roundDone, 20000));
    }

    @Test
    public void userAggregateBringsBookmarksMadeElsewhere() {
        openDevCon(true);
        open("nx://detail?tableName=activities&oid=devcon-activity-keynote", "Opening Keynote");
        // The keynote is marked as bookmarked only through the user aggregate fetched with
        // ada-token.
        assertTrue(runner.current().findViewById(R.id.cc_event_guide_detail_bookmark_button).isSelected());
    }

    @Test
    public void bookmarkMadeOfflineReachesServerWhenNetworkIsBack() throws Exception {
        openDevCon(true);
        runner.setNetwork(false);
        runner.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        open("nx://detail?tableName=activities&oid=devcon-activity-panel", "Language Design Panel");
        runner.current().findViewById(R.id.cc_event_guide_detail_bookmark_button).performClick();
        // The bookmark is stored locally within 5 s even while offline.
        assertTrue(runner.runUntil(() -> Bookmark.isBookmark("activities", "devcon-activity-panel"), 5000));
        runner.runFor(500);
        // Half a second later the bookmark must still be missing from StandInServer's aggregate.
        assertFalse(serverAggregate().contains("devcon-activity-panel"));

        runner.setNetwork(true);
        runner.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The reconnect broadcast must lead to the bookmark being uploaded within 10 s.
        assertTrue(runner.runUntil(() -> serverAggregate().contains("devcon-activity-panel"), 10000));
    }

    @Test
    public void bigSyncReplacesEventDatabaseAndKeepsUserData() {
        openDevCon(true);
        assertTrue(Bookmark.isBookmark("activities", "devcon-activity-keynote"));
        // The device's copy falls behind the server's snapshot (and drifts from it).
        Activity keynote = SyncObject.findFirstByOid(Activity.class, "devcon-activity-keynote");
        keynote.setName("Stale Keynote");
        // The renamed keynote only gets its server name back if the device's table is rewritten.
        keynote.update();
        // An old last down-sync time; the checks below expect the next round to run the big sync
        // states 2 to 4.
        EventSetting.saveSettingValueForName("2026-11-01T00:00:00Z", "lastDownSyncUTC");
        // Cleared so the order checks see only the next round's states.
        states.clear();

        // the next round is due a minute later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(states.toString(), runner.runUntil(() -> states.contains(4) && roundDone(), 30000));
        // The first 2 must come before the first 3, and the first 3 before the first 4.
        assertTrue(states.toString(), states.indexOf(2) < states.indexOf(3) && states.indexOf(3) < states.indexOf(4));
        TextView bar = ((AppCompatActivity) runner.current()).getSupportActionBar().getCustomView().findViewById(R.id.big_sync_progress_text);
        // The action bar's custom view must end showing the big_sync_clean string.
        assertEquals(runner.app().getString(com.pelnenix.bearing.R.string.big_sync_clean), bar.getText().toString());

        // The keynote's name comes from the server again, lunch is gone and the hackathon has been
        // added.
        assertEquals("Opening Keynote", SyncObject.<Activity>findFirstByOid(Activity.class, "devcon-activity-keynote").getName());
        assertEquals(null, SyncObject.findFirstByOid(Activity.class, "devcon-activity-lunch"));
        assertNotNull(SyncObject.findFirstByOid(Activity.class, "devcon-activity-hackathon"));
        // ISO timestamps in one format compare in time order as strings, so this shows the time
        // moved past 2026-12-01.
        assertTrue(EventSetting.settingValueForName("lastDownSyncUTC").compareTo("2026-12-01") > 0);
        // The bookmark made before the big sync still exists after it.
        assertTrue(Bookmark.isBookmark("activities", "devcon-activity-keynote"));
    }

    @Test
    public void mapsDownloadAndUnpackWithProgressNotification() {
        openDevCon(false);
        File folder = new File(runner.app().getFilesDir(), "assets/maps/devcon-hall");
        // Both the map's JSON and its image must be unpacked under the app's files dir.
        assertTrue(runner.runUntil(() -> new File(folder, "map.json").isFile() && new File(folder, "hall.png").isFile(), 10000));
        Notification shown = null;
        for (Notification n : shadowOf((NotificationManager) runner.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            // Keeps the last notification whose content text matches; with no match shown stays
            // null.
            shown = "Unpacking Main Hall".equals(String.valueOf(shadowOf(n).getContentText())) ? n : shown;
        }
        assertNotNull(shown);
        // The unpacking notification must not be flagged as ongoing.
        assertEquals(0, shown.flags & Notification.FLAG_ONGOING_EVENT);

        // the progress broadcast never goes back, even after a dip
        List<Float> progress = new ArrayList<>();
        // Registered only now, so it catches the three broadcasts sent below.
        LocalBroadcastManager.getInstance(runner.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(intent.getFloatExtra("progress", -1));
            }
        }, new IntentFilter("com.pelnenix.MAP_PROGRESS"));
        Map map = new Map();
        map.setName("Main Hall");
        // A delegate built directly for a map named Main Hall, outside any real download.
        MapDownloadNotificationDelegate delegate = new MapDownloadNotificationDelegate(map, 1, 1,
                MapDownloadNotificationDelegate.DownloadInflate.DOWNLOAD, null);
        // Sends 0.5, then 0.3, then 0.4; the receiver gets 0.5 three times, so a lower value is
        // replaced by the highest one sent so far.
        for (float sent : new float[]{0.5f, 0.3f, 0.4f}) {
            delegate.broadcastProgress("Downloading Main Hall", sent);
        }
        // LocalBroadcastManager delivers asynchronously on the main looper, so the app is run
        // briefly before the list is read.
        runner.runFor(100);
        assertEquals(java.util.Arrays.asList(0.5f, 0.5f, 0.5f), progress);
    }
}
