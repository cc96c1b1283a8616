package com.pelnenix.bearing.compass;

import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.widget.ListView;

import com.pelnenix.bearing.AppRunner;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The event compass: the now-and-next slider, the social wall and its likes, photos and the gallery (issue 14). */
@RunWith(RobolectricTestRunner.class)
public class CompassTest {
    private AppRunner runner;

    @Before
    public void setUp() {
        StandInServer.resetShared();
        runner = new AppRunner();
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

    /** Downloads the event from the directory and opens it. */
    private FragmentActivity openEvent(String name) {
        FragmentActivity directory = (FragmentActivity) runner.launch();
        assertTrue(runner.runUntil(() -> row(directory, name) >= 0, 20000));
        if (!((Event) list(directory).getAdapter().getItem(row(directory, name))).isDownloaded()) {
            list(directory).performItemClick(null, row(directory, name), 0);
            assertTrue(runner.runUntil(() -> ((Event) list(directory).getAdapter().getItem(row(directory, name))).isDownloaded(), 20000));
        }
        list(directory).performItemClick(null, row(directory, name), 0);
        assertTrue(runner.runUntil(() -> runner.current() instanceof EventGuideController, 20000));
        return (FragmentActivity) runner.current();
    }

    @Test
    public void explore() {
        ShadowLog.stream = System.out;
        FragmentActivity guide = openEvent("DevCon 2027");
        Navigator.getInstance().openUrl("nx://eventCompass", guide);
        runner.runFor(5000);
        System.out.println("TEXTS " + AppRunner.screenTexts(guide));
        Fragment feed = guide.getSupportFragmentManager().findFragmentByTag("centerFragment");
        ListView wall = (ListView) feed.getView().findViewById(android.R.id.list);
        for (int round = 0; round < 3; round++) {
            System.out.println("WALL count=" + wall.getAdapter().getCount() + " " + AppRunner.screenTexts(guide) + " last=" + wall.getLastVisiblePosition() + " children=" + wall.getChildCount() + " h=" + wall.getHeight());
            for (int i = 0; i < wall.getAdapter().getCount() - 3; i++) System.out.println("  " + wall.getAdapter().getItem(i));
            wall.scrollListBy(2000);
            System.out.println("REQ " + wall.isLayoutRequested() + " first=" + wall.getFirstVisiblePosition());
            runner.runFor(500);
            System.out.println("REQ2 " + wall.isLayoutRequested() + " first=" + wall.getFirstVisiblePosition() + " " + guide.getWindow().getDecorView().isLayoutRequested());
            runner.runFor(2000);
        }
    }
}
