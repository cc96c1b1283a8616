/*
 * Drives the app through a fresh launch, one event's schedule page, a bookmark attempt and an
 * opened push notification. After each step it checks that AnalyticsEngine's recorded actions hold
 * an entry with the expected action name and extras. The recorded helper scans those intents by
 * their action extra, so each assertion looks at the first match only. All steps share one
 * AppRunner and the guide activity it opened, and they must run in order: the push permission
 * dialog is answered before the event opens, and the declined sign-in prompt comes before the
 * second bookmark tap.
 */
package com.pelnenix.bearing.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelnenix.bearing.AppRunner;
import com.pelnenix.bearing.FreshAppRunner;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.navigator.NavigatorUrl;
import com.pelnenix.standin.StandInServer;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/** Analytics: what the app logs is recorded on the device, where the code logs it. */
@RunWith(FreshAppRunner.class)
public class AnalyticsTest {
    private AppRunner runner;

    /** The recorded action of that name, or null. */
    private static Intent recorded(String action) {
        // Returns the first intent, in iteration order, whose action extra equals the name; a
        // later record of the same action is never reached.
        for (Intent intent : AnalyticsEngine.getRecordedActions()) {
            if (action.equals(intent.getStringExtra(AnalyticsEngine.EXTRA_ACTION))) return intent;
        }
        return null;
    }

    @Test
    public void pageViewsBookmarksAndOpenedPushesAreRecorded() throws Exception {
        StandInServer.resetShared();
        runner = new AppRunner();
        runner.launch();
        // the user lets the app send pushes
        assertTrue(runner.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog), 20000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The guide activity returned here is the context that every later openUrl call navigates
        // from.
        Activity guide = runner.openEvent("Sample Conference");

        Navigator.getInstance().openUrl("nx://schedule", guide);
        assertTrue(runner.runUntil(() -> recorded("event_page_viewed") != null, 10000));
        // The schedule URL must log the page under the activities table and under the event's oid.
        assertEquals("activities", recorded("event_page_viewed").getStringExtra("table_name"));
        assertEquals("sample-conference", recorded("event_page_viewed").getStringExtra(AnalyticsEngine.EXTRA_EVENT_OID));

        Navigator.getInstance().openUrl(NavigatorUrl.detailUrlWithTableNameAndOid("activities", "sample-activity-workshop"), guide);
        assertTrue(runner.runUntil(() -> runner.find("Bookmark") != null, 10000));
        runner.tap("Bookmark");
        // signed out, the user is asked once to sign in, and declines
        assertTrue(runner.runUntil(() -> ShadowDialog.getLatestDialog().isShowing(), 5000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // After the short run, the second tap is expected to log the bookmark without a new
        // prompt, since the prompt comes only once.
        runner.runFor(300);
        runner.tap("Bookmark");
        assertTrue(runner.runUntil(() -> recorded("event_bookmark_created") != null, 5000));
        assertEquals("sample-activity-workshop", recorded("event_bookmark_created").getStringExtra("entity_record_oid"));

        // a push of the event, tapped in the tray
        Bundle push = new Bundle();
        push.putString(PushMessage.EXTRA_ALERT, "The keynote starts in 10 minutes.");
        push.putString("oid", "sample-push-keynote");
        push.putString("event_oid", "sample-conference");
        push.putString("nx", "nx://detail?tableName=activities&oid=sample-activity-opening");
        // The bundle carries the alert text, the push oid, the event oid and an nx URL; delivering
        // it must post the notification that the tray lookup below takes as index 0.
        UAirship.shared().getPushManager().deliverPush(push);
        runner.runFor(200);
        // Sending the first notification's content intent stands for the user's tap in the tray;
        // push_opened must then carry the bundle's nx URL unchanged.
        shadowOf((NotificationManager) runner.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0).contentIntent.send();
        assertTrue(runner.runUntil(() -> recorded("push_opened") != null, 10000));
        assertEquals("nx://detail?tableName=activities&oid=sample-activity-opening", recorded("push_opened").getStringExtra("url"));
    }
}
