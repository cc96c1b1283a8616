package com.pelnenix.bearing.leadscanning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import com.pelnenix.bearing.AppRunner;
import com.pelnenix.bearing.FreshAppRunner;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.global.controller.CustomCameraController;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.standin.StandInServer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

/** Lead scanning (issue 16): a lead gatherer photographs badges with the camera; the scans go to the role's submit URL. */
@RunWith(FreshAppRunner.class)
public class LeadScanningTest {
    private AppRunner runner;

    private static ListView events(FragmentActivity directory) {
        Fragment f = directory.getSupportFragmentManager().findFragmentByTag("centerFragment");
        return f instanceof ListFragment && f.getView() != null ? ((ListFragment) f).getListView() : null;
    }

    private static int row(FragmentActivity directory, String name) {
        ListView list = events(directory);
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (name.equals(((Event) list.getAdapter().getItem(i)).getName())) return i;
        }
        return -1;
    }

    private static int leadsOnStandIn() throws Exception {
        return new JSONArray(StandInServer.receivedShared("leads/devcon-2027")).length();
    }

    private List<String> texts(Activity screen) {
        return AppRunner.screenTexts(screen);
    }

    /** The device's networks all off, or mobile data on again. */
    private void network(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) runner.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(manager).setActiveNetworkInfo(connected ? mobile : null);
    }

    /** Scans a badge from the lead scanning screen: the camera screen opens, takes the photo and answers. */
    private void scanBadge(FragmentActivity guide) {
        guide.findViewById(com.pelnenix.appDgLV2WgRoq.R.id.leads_scan_button).performClick();
        assertTrue(runner.runUntil(() -> runner.current() instanceof CustomCameraController, 5000));
        Activity camera = runner.current();
        ArrayList<View> capture = new ArrayList<>();
        camera.getWindow().getDecorView().findViewsWithText(capture, "Take photo", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        capture.get(0).performClick();
        assertTrue(camera.isFinishing());
        shadowOf(guide).receiveResult(camera.getIntent(), shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
    }

    @Test
    public void aScannedBadgeIsListedAndUploadedAndOneScannedOfflineGoesUpLater() throws Exception {
        StandInServer.resetShared();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        runner = new AppRunner();
        FragmentActivity directory = (FragmentActivity) runner.launch();
        assertTrue(runner.runUntil(() -> row(directory, "DevCon 2027") >= 0, 20000));
        // Ada, signed in, gathers leads for Acme at DevCon 2027
        User.getInstance().setAccessToken("{\"access_token\":\"ada-token\"}");
        events(directory).performItemClick(null, row(directory, "DevCon 2027"), 0);
        assertTrue(runner.runUntil(() -> ((Event) events(directory).getAdapter().getItem(row(directory, "DevCon 2027"))).isDownloaded(), 20000));
        events(directory).performItemClick(null, row(directory, "DevCon 2027"), 0);
        assertTrue(runner.runUntil(() -> runner.current() instanceof EventGuideController && User.getInstance().isLeadGathererForSelectedEvent(), 20000));
        FragmentActivity guide = (FragmentActivity) runner.current();

        Navigator.getInstance().openUrl("nx://leadsList", guide);
        assertTrue(runner.runUntil(() -> texts(guide).contains("No badges scanned yet."), 5000));
        scanBadge(guide);
        assertTrue(runner.runUntil(() -> texts(guide).contains("Uploaded"), 10000));
        assertEquals(1, leadsOnStandIn());

        // offline, the scan waits on the device; it goes up when the app opens again with the network back
        network(false);
        scanBadge(guide);
        assertTrue(runner.runUntil(() -> texts(guide).contains("Waiting to upload"), 5000));
        runner.runFor(1000);
        assertEquals(1, leadsOnStandIn());
        network(true);
        runner.launch();
        assertTrue(runner.runUntil(() -> {
            try {
                return leadsOnStandIn() == 2;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 10000));
    }
}
