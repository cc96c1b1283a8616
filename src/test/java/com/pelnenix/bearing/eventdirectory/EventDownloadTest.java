/*
 * Exercises the event directory with Robolectric by downloading an event, opening it, removing a
 * downloaded one and checking that a refused download is reported. Each test first resets the
 * shared StandInServer state and launches a fresh app through AppRunner. It then polls with
 * runUntil until the event list shows the expected row or status text. Download progress is
 * sampled by a local broadcast receiver that reads the row's progress bar each time a download
 * update arrives. The helpers row and status read views that are on screen now, so they return
 * null for a row that is missing or scrolled out, and the polling waits that out.
 */
package com.pelnenix.bearing.eventdirectory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.bearing.AppRunner;
import com.pelnenix.bearing.client.eventdirectory.event.download.DownloadReceiver;
import com.pelnenix.bearing.client.eventguide.banner.BannerFragment;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.DatabaseHelper;
import com.pelnenix.standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.pelnenix.bearing.FreshAppRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Download, open and remove an event from the event directory, and a download the stand-in refuses. */
@RunWith(FreshAppRunner.class)
public class EventDownloadTest {
    /**
     * Rebuilt before every test, so no activity or screen state carries over from one test to the
     * next.
     */
    private AppRunner runner;

    @Before
    public void setUp() {
        // The server is reset before the launch, so the directory the new app fetches always
        // starts from the server's initial data.
        StandInServer.resetShared();
        runner = new AppRunner();
        runner.launch();
    }

    @Test
    public void downloadsAnEventAndOpensItToTheGuideHomeWithItsBanner() {
        // The row must exist before the receiver is registered, because onReceive looks it up and
        // calls findViewById on it without a null check.
        assertTrue(runner.runUntil(() -> row("DevCon 2027") != null, 20000));
        List<Integer> barProgress = new ArrayList<>();
        BroadcastReceiver bar = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records the bar's value at each update broadcast, in arrival order, so the
                // list's last entry is the bar after the final update.
                barProgress.add(((ProgressBar) row("DevCon 2027").findViewById(R.id.event_directory_progress)).getProgress());
            }
        };
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(runner.app());
        // Only broadcasts for the update action of kind "event" reach the receiver, so updates of
        // other download kinds leave the samples alone.
        broadcasts.registerReceiver(bar, new IntentFilter(DownloadReceiver.getUpdateAction("event")));
        // The finally block unregisters the receiver even when the wait times out, so it cannot
        // keep sampling into a later test.
        try {
            runner.tapEvent("DevCon 2027");
            assertTrue(runner.runUntil(() -> "Downloaded".equals(status("DevCon 2027")), 20000));
        } finally {
            broadcasts.unregisterReceiver(bar);
        }
        // Only the last sample is checked: after the final update the bar must read 100. If no
        // update arrived, the list is empty and get(-1) throws, which also fails the test.
        assertEquals(Integer.valueOf(100), barProgress.get(barProgress.size() - 1));
        // The database file's path is derived from the event's oid by DatabaseHelper, so the
        // download must have written it there.
        assertTrue(new File(DatabaseHelper.getEventDBFullPathForOid("devcon-2027")).exists());

        // A second tap on a row that is already downloaded opens the event rather than downloading
        // it again.
        runner.tapEvent("DevCon 2027");
        // Both conditions are polled together: the guide controller must be the current activity
        // and its banner fragment must have a visible view.
        assertTrue(runner.runUntil(() -> runner.current() instanceof EventGuideController && bannerShown(), 20000));
        // The guide's home screen must show all three launch labels.
        assertTrue(runner.texts().containsAll(java.util.Arrays.asList("Schedule", "My Schedule", "Attendees")));
    }

    @Test
    public void removesADownloadedEvent() {
        // This event has to reach the Downloaded status without any tap.
        assertTrue(runner.runUntil(() -> "Downloaded".equals(status("Sample Conference")), 20000));
        // Signed in, the removal also unregisters the download with the hub.
        AppRunner.signIn("ada-token");
        ListView list = runner.eventList();
        int position = runner.eventRow("Sample Conference");
        // The long click is invoked directly through the list's listener, passing the row's
        // adapter position as both position and id. It must return true, meaning the click was
        // handled, which opens the removal dialog used next.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, row("Sample Conference"), position, position));
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // While the removal runs, uncaught exceptions on any thread are collected instead of
        // ending the run. A crash in background work therefore shows up in the assertion on the
        // collected list.
        Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> crashes.add(crash));
        try {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertTrue(runner.runUntil(() -> status("Sample Conference") == null, 20000));
            // Runs half a second past the moment the status disappears, so late background work
            // still has time to throw into the collecting handler.
            runner.runFor(500);
        } finally {
            // Restores the earlier handler so that later code sees normal crash handling.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // Comparing against an empty list puts any collected crashes into the failure message.
        assertEquals(new ArrayList<Throwable>(), crashes);
        assertFalse(new File(DatabaseHelper.getEventDBFullPathForOid("sample-conference")).exists());
        // Removing the event also clears the model's downloaded flag, not only the file.
        assertFalse(SyncObject.findFirstByOid(Event.class, "sample-conference").isDownloaded());
    }

    @Test
    public void showsTheErrorOfAFailedDownload() {
        // The stand-in does not know the bundled Sample Summit: its hub answers 404 for it.
        assertTrue(runner.runUntil(() -> row("Sample Summit") != null, 20000));
        // Tapping a row that is not downloaded starts its download.
        runner.tapEvent("Sample Summit");
        assertTrue(runner.runUntil(() -> "Download failed".equals(status("Sample Summit")), 20000));
    }

    /** The event's row on the screen. */
    private View row(String name) {
        // eventRow gives a negative position when the name is not in the list.
        int position = runner.eventRow(name);
        // getChildAt counts only the views on screen, so the adapter position is shifted by the
        // first visible position. For example, adapter position 5 with the first visible at 3 is
        // child 2; a row scrolled out of view yields null.
        return position < 0 ? null : runner.eventList().getChildAt(position - runner.eventList().getFirstVisiblePosition());
    }

    private String status(String name) {
        View row = row(name);
        TextView status = row == null ? null : (TextView) row.findViewById(R.id.event_directory_status);
        // A status view that is hidden or gone counts as no status, which is how the removal test
        // sees that the row has lost its status.
        return status == null || status.getVisibility() != View.VISIBLE ? null : status.getText().toString();
    }

    private boolean bannerShown() {
        BannerFragment banner = (BannerFragment) ((FragmentActivity) runner.current()).getSupportFragmentManager()
                .findFragmentByTag(BannerFragment.BANNER_TAG);
        // The banner counts as shown only when its fragment exists, has a view, and that view is
        // VISIBLE.
        return banner != null && banner.getView() != null && banner.getView().getVisibility() == View.VISIBLE;
    }
}
