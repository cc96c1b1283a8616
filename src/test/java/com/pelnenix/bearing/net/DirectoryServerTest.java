package com.pelnenix.bearing.net;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.widget.ListAdapter;

import com.pelnenix.bearing.AppRunner;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.pelnenix.bearing.FreshAppRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The event directory against the stand-in: it lists the app's events the stand-in holds, refreshes
 * them for the signed-in user, and takes a refused refresh as a lost sign-in instead of failing.
 */
@RunWith(FreshAppRunner.class)
public class DirectoryServerTest {
    private final AppRunner runner = new AppRunner();

    @Before
    public void resetServer() {
        StandInServer.resetShared();
    }

    @Test
    public void listsAndRefreshesTheStandInsEvents() {
        Activity directory = runner.launch();
        assertTrue(runner.runUntil(() -> names(directory).contains("DevCon 2027") && names(directory).contains("Partner Summit 2027"), 20000));
        assertFalse(names(directory).contains("Roadmap Preview 2027"));

        // An admin signs in; the directory's poll (every 60 s) brings the user from the stand-in.
        AppRunner.signIn("alan-token");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(runner.runUntil(() -> User.getInstance().isAdmin(), 10000));

        // Opened again, the directory lists the event only admins may preview.
        Activity again = runner.launch();
        assertTrue(runner.runUntil(() -> names(again).contains("Roadmap Preview 2027"), 10000));
    }

    @Test
    public void aRefusedRefreshSignsOutAndKeepsTheList() {
        runner.launch();
        assertTrue(runner.runUntil(PreferencesHelper::getIsAppStartupTaskFinished, 20000));
        AppRunner.signIn("revoked-token");

        Activity directory = runner.launch();
        assertTrue(runner.runUntil(() -> !AuthenticationHelper.isAuthenticated(), 10000));
        assertTrue(runner.runUntil(() -> names(directory).contains("Sample Conference"), 5000));
    }

    private static List<String> names(Activity directory) {
        List<String> names = new ArrayList<>();
        ListFragment list = (ListFragment) ((FragmentActivity) directory).getSupportFragmentManager().findFragmentByTag("centerFragment");
        ListAdapter adapter = list != null ? list.getListAdapter() : null;
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            names.add(((Event) adapter.getItem(i)).getName());
        }
        return names;
    }
}
