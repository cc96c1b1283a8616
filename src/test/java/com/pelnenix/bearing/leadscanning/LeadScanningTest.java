/*
 * Checks how badge scans made as a lead gatherer reach StandInServer, both online and offline. The
 * test registers a back-facing camera with Robolectric, launches the app, signs in, opens the
 * event and then the leads list. scanBadge presses the scan button, clicks the camera screen's
 * capture button, and hands the camera's result to the guide with receiveResult as the platform
 * would. Uploads are counted from the JSON array the server recorded for the event's leads path.
 */
package com.pelnenix.bearing.leadscanning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.pelnenix.bearing.AppRunner;
import com.pelnenix.bearing.FreshAppRunner;
import com.pelnenix.bearing.client.global.controller.CustomCameraController;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.standin.StandInServer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;

/** Lead scanning: a lead gatherer photographs badges with the camera; the scans go to the role's submit URL. */
@RunWith(FreshAppRunner.class)
public class LeadScanningTest {
    /**
     * Built inside the test rather than in a setup method, so the camera info is registered before
     * the app launches.
     */
    private AppRunner runner;

    private static int leadsOnStandIn() throws Exception {
        // receivedShared returns JSON array text for the leads path, and its length is the number
        // of scans uploaded so far.
        return new JSONArray(StandInServer.receivedShared("leads/devcon-2027")).length();
    }

    /** Scans a badge from the lead scanning screen: the camera screen opens, takes the photo and answers. */
    private void scanBadge(FragmentActivity guide) {
        // The scan button is looked up through the fully qualified R class of the app package.
        guide.findViewById(com.pelnenix.appDgLV2WgRoq.R.id.leads_scan_button).performClick();
        assertTrue(runner.runUntil(() -> runner.current() instanceof CustomCameraController, 5000));
        Activity camera = runner.current();
        ArrayList<View> capture = new ArrayList<>();
        // The capture button is found by its content description "Take photo", not by id. get(0)
        // throws if nothing matched.
        camera.getWindow().getDecorView().findViewsWithText(capture, "Take photo", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        capture.get(0).performClick();
        // After the photo the camera activity must already be finishing, which means it has set
        // its result.
        assertTrue(camera.isFinishing());
        // Passes the camera's intent, result code and result intent to the guide as an activity
        // result, so the guide handles the scan as it would after a real capture.
        shadowOf(guide).receiveResult(camera.getIntent(), shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
    }

    @Test
    public void aScannedBadgeIsListedAndUploadedAndOneScannedOfflineGoesUpLater() throws Exception {
        StandInServer.resetShared();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers camera 0 as facing back so the camera screen has a camera to open.
        ShadowCamera.addCameraInfo(0, back);
        runner = new AppRunner();
        runner.launch();
        assertTrue(runner.runUntil(() -> runner.eventRow("DevCon 2027") >= 0, 20000));
        // Ada, signed in, gathers leads for Acme at DevCon 2027
        AppRunner.signIn("ada-token");
        FragmentActivity guide = runner.openEvent("DevCon 2027");
        // Waits until the signed-in user counts as lead gatherer for the selected event before
        // opening the leads list.
        assertTrue(runner.runUntil(() -> User.getInstance().isLeadGathererForSelectedEvent(), 20000));

        Navigator.getInstance().openUrl("nx://leadsList", guide);
        // The empty-list text confirms the leads screen is open and holds no scans yet.
        assertTrue(runner.runUntil(() -> runner.texts().contains("No badges scanned yet."), 5000));
        scanBadge(guide);
        assertTrue(runner.runUntil(() -> runner.texts().contains("Uploaded"), 10000));
        // Exactly one lead has reached the server after the first scan.
        assertEquals(1, leadsOnStandIn());

        // offline, the scan waits on the device; it goes up when the app opens again with the network back
        runner.setNetwork(false);
        scanBadge(guide);
        assertTrue(runner.runUntil(() -> runner.texts().contains("Waiting to upload"), 5000));
        // Gives the app a second while offline; the count must still be 1, so the offline scan was
        // kept on the device rather than sent.
        runner.runFor(1000);
        assertEquals(1, leadsOnStandIn());
        runner.setNetwork(true);
        // The network is switched back on before the launch, so the launch with the network
        // available is what brings the waiting scan up.
        runner.launch();
        assertTrue(runner.runUntil(() -> {
            try {
                return leadsOnStandIn() == 2;
            } catch (Exception e) {
                // leadsOnStandIn declares a checked exception, so it is wrapped to keep the polled
                // condition free of checked exceptions.
                throw new IllegalStateException(e);
            }
        }, 10000));
    }
}
