package com.pelnenix.bearing.beacons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.pelnenix.bearing.AppRunner;
import com.pelnenix.bearing.FreshAppRunner;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.standin.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Beacon triggers of the open event notify; the beacons in range are the stand-in's setting. */
@RunWith(FreshAppRunner.class)
public class BeaconsTest {
    private static final String UUID = "B9407F30-F5F8-466E-AFF9-25556B57FE6D";
    private static final String TAG = "com.pelnenix.beacon.notification";
    private AppRunner runner;

    @After
    public void tearDown() {
        System.clearProperty("bearing.beacons");
    }

    private ShadowNotificationManager tray() {
        return shadowOf((NotificationManager) runner.app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private String text(String trigger) {
        int pk = Arrays.asList("sample-beacon-entrance", "sample-beacon-ballroom", "sample-beacon-room-a", "sample-beacon-registration").indexOf(trigger) + 1;
        Notification shown = tray().getNotification(TAG, pk);
        return shown == null ? null : String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void eachTriggerInItsWindowNotifiesOnceWhenItsBeaconIsCloseEnough() {
        StandInServer.resetShared();
        // the device has Bluetooth LE; at the venue the entrance and ballroom beacons are near, Room A's far off
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        System.setProperty("bearing.beacons", UUID + ":1:1," + UUID + ":1:2," + UUID + ":1:3:-75," + UUID + ":1:4");
        runner = new AppRunner();
        runner.launch();
        runner.openEvent("Sample Conference");
        // the guide asks to turn Bluetooth on 15 s after it opens; the prompt starts the monitoring
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(runner.runUntil(() -> text("sample-beacon-entrance") != null && text("sample-beacon-ballroom") != null, 10000));
        assertEquals("Welcome to Sample Conference!", text("sample-beacon-entrance"));
        assertEquals("Opening Keynote", text("sample-beacon-ballroom"));
        // Room A's "near" trigger waits until its beacon is close; Registration's window closed yesterday
        assertNull(text("sample-beacon-room-a"));
        System.setProperty("bearing.beacons", UUID + ":1:1," + UUID + ":1:2," + UUID + ":1:3:-40," + UUID + ":1:4");
        assertTrue(runner.runUntil(() -> text("sample-beacon-room-a") != null, 30000));
        assertEquals("https://www.example.com/acme", text("sample-beacon-room-a"));
        assertNull(text("sample-beacon-registration"));
        // each notification is recorded by analytics with its trigger's type
        List<String> logged = new ArrayList<>();
        for (Intent action : AnalyticsEngine.getRecordedActions()) {
            if ("event_beacon_triggered".equals(action.getStringExtra(AnalyticsEngine.EXTRA_ACTION))) {
                logged.add(action.getStringExtra("entity_record_oid") + " " + action.getStringExtra("type"));
            }
        }
        assertEquals(Arrays.asList("sample-beacon-entrance message", "sample-beacon-ballroom detail", "sample-beacon-room-a web"), logged);

        // dismissed; the user leaves and comes back in the window, all beacons near, the guide opened
        // again (monitoring starts over): nothing notifies twice
        ((NotificationManager) runner.app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        runner.openEvent("Sample Conference");
        runner.runFor(3000);
        assertEquals(0, tray().size());
    }
}
