/*
 * Launches the app, records the startup task's local broadcasts and checks the first start and
 * later starts. On the first start, the progress dialog follows the PROGRESS numbers until the
 * directory appears. Later starts skip the task unless the stored app database version is below
 * 112. The receiver registered in listen fills broadcasts before each test, and both tests read it
 * afterwards, directly or through count.
 */
package com.pelnenix.bearing.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.AppRunner;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.AppSetting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.pelnenix.bearing.FreshAppRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start: the launcher's first run through the StartupService with its progress dialog, and
 * the decision whether a start needs that run.
 */
@RunWith(FreshAppRunner.class)
public class StartTest {
    /**
     * The three actions the startup task broadcasts through LocalBroadcastManager; listen
     * subscribes to all of them with one filter.
     */
    private static final String STARTED = "com.pelnenix.SPLASH_TASK_STARTED";
    private static final String PROGRESS = "com.pelnenix.SPLASH_TASK_PROGRESS";
    private static final String FINISHED = "com.pelnenix.SPLASH_TASK_FINISHED";

    /**
     * JUnit makes a new instance for each test, so each test gets its own runner and starts with
     * an empty broadcasts list.
     */
    private final AppRunner runner = new AppRunner();
    private final List<Intent> broadcasts = new ArrayList<>();

    /**
     * Runs before each test's first launch; registering any later would miss the first STARTED
     * broadcast, and count(STARTED) would then be 0 instead of 1.
     */
    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(STARTED);
        filter.addAction(PROGRESS);
        filter.addAction(FINISHED);
        // LocalBroadcastManager delivers only intents sent through the same in-process manager, so
        // system broadcasts never reach this list.
        LocalBroadcastManager.getInstance(runner.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @Test
    public void firstStartShowsTheDirectoryAfterItsProgress() {
        FragmentActivity directory = (FragmentActivity) runner.launch();
        // The dialog is taken right after launch, while the task still runs; if the tag differs
        // from the launcher's, fragment is null and getDialog throws.
        DialogFragment fragment = (DialogFragment) directory.getSupportFragmentManager().findFragmentByTag("progressDialogTag");
        ProgressDialog dialog = (ProgressDialog) fragment.getDialog();
        // runUntil drives the app until the condition holds or 20000 ms pass; the bundled sample
        // event marked Downloaded on screen means the task has finished.
        assertTrue(runner.runUntil(() -> AppRunner.screenTexts(directory).containsAll(Arrays.asList("Sample Conference", "Downloaded")), 20000));
        assertFalse(dialog.isShowing());

        // The progress only grows, up past the bundled events' share, and the dialog showed it.
        int last = 0;
        for (Intent intent : broadcasts) {
            // Progress intents that carry a message extra are skipped; only the bare numbers are
            // checked for order.
            if (PROGRESS.equals(intent.getAction()) && intent.getStringExtra("message") == null) {
                int progress = intent.getIntExtra("progress", -1);
                // For example 20, 45, 60 passes; 45 followed by 40 fails with "40 after 45". A
                // missing extra reads as -1 and fails, because last starts at 0.
                assertTrue(progress + " after " + last, progress >= last && progress <= 100);
                last = progress;
            }
        }
        assertTrue("last progress " + last, last >= 60);
        // The dialog's final progress must equal the last number broadcast, which shows it was fed
        // by these broadcasts.
        assertEquals(last, dialog.getProgress());
    }

    @Test
    public void aSecondStartDoesNotUnpackAgainUnlessTheAppDatabaseIsOld() {
        runner.launch();
        assertTrue(runner.runUntil(PreferencesHelper::getIsAppStartupTaskFinished, 20000));
        // 112 is the version the first unpack stores; setting 111 below makes the stored version
        // one lower than the app's.
        assertEquals(112, PreferencesHelper.getAppDbVersion());
        // A user row written before the rebuild and read back afterwards, to show that user data
        // survives it.
        AppSetting.saveSettingValueForName("kept", "userChoice", true);

        FragmentActivity second = (FragmentActivity) runner.launch();
        assertTrue(runner.runUntil(() -> AppRunner.screenTexts(second).contains("Sample Conference"), 10000));
        assertNull(second.getSupportFragmentManager().findFragmentByTag("progressDialogTag"));
        // Across both launches the task started once, so the second launch skipped it.
        assertEquals(1, count(STARTED));

        // An app database older than the app's is made again from the bundle; the user's rows stay.
        PreferencesHelper.setAppDbVersion(111);
        runner.launch();
        // Two FINISHED broadcasts: one from the first launch and one from this rebuild.
        assertTrue(runner.runUntil(() -> count(FINISHED) == 2, 20000));
        assertEquals(112, PreferencesHelper.getAppDbVersion());
        assertEquals("kept", AppSetting.settingValueForName("userChoice"));
    }

    /**
     * Counts recorded intents whose action equals the given one; returns 0 when none match.
     */
    private int count(String action) {
        int count = 0;
        for (Intent intent : broadcasts) {
            count += action.equals(intent.getAction()) ? 1 : 0;
        }
        return count;
    }
}
