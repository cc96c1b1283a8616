/*
 * Opens DevCon 2027 from the directory and checks the guide home against the event theme from
 * StandInServer. The first test checks which launch buttons show the 40 px served icon and which
 * show the 32 px bundled one. The second checks the toolbar colour and the schedule icon's tint.
 * It then replaces the theme on StandInServer and checks that a later sync round applies the new
 * colours. Helpers walk the current window's views to the row or StyledLaunchButton holding a
 * label, then read its themed drawable's intrinsic width or colour filter.
 */
package com.pelnenix.bearing.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.bearing.AppRunner;
import com.pelnenix.bearing.client.eventguide.sync.SyncObservable;
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient;
import com.pelnenix.bearing.client.util.file.FilesystemUtil;
import com.pelnenix.standin.StandInServer;
import com.pelnenix.view.StyledLaunchButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.pelnenix.bearing.FreshAppRunner;

import java.io.File;
import java.time.Duration;
import java.util.Observer;

/** The guide home's launch icons and the event theme's colours, from the event directory on. */
@RunWith(FreshAppRunner.class)
public class ThemeTest {
    /** The bundled placeholder icon is 32 px, the stand-in's themed schedule icon 40 px. */
    private static final int BUNDLED = 32;
    /**
     * These widths are compared with Drawable.getIntrinsicWidth to tell a served icon from the
     * bundled one.
     */
    private static final int SERVED = 40;

    private AppRunner runner;

    @Before
    public void setUp() {
        // Reset before launch, so the theme served is the initial one even after the second test
        // replaced it.
        StandInServer.resetShared();
        runner = new AppRunner();
        runner.launch();
    }

    @Test
    public void launchIconsComeFromTheThemeAtTheStandInElseTheBundledDefault() {
        runner.openEvent("DevCon 2027");
        // schedule: the theme's image at the stand-in's URL, kept in the event's assets
        assertTrue(runner.runUntil(() -> iconSize("Schedule") == SERVED, 20000));
        // The downloaded image is kept under the event's local theme path.
        assertTrue(new File(FilesystemUtil.getFullLocalPathFor("theme/schedule.png")).isFile());
        // attendees: the theme's image is missing at the stand-in; my schedule: the theme has none
        assertEquals(BUNDLED, iconSize("Attendees"));
        // Both fall back to the bundled icon, one because the download is missing and the other
        // because the theme has no image.
        assertEquals(BUNDLED, iconSize("My Schedule"));
    }

    @Test
    public void theThemeColoursTheGuideAndAChangedThemeRetintsItAfterASync() throws Exception {
        boolean[] syncing = {false, false};
        // syncing[0] latches once state 1 is seen, and syncing[1] is true only while the latest
        // state after that is 0. For example 0, 1, 0 gives [true, true], and a further 1 gives
        // [true, false].
        Observer roundOver = (observable, data) -> {
            int state = ((SyncObservable) observable).getSyncState();
            syncing[0] |= state == 1;
            syncing[1] = syncing[0] && state == 0;
        };
        SynchronizationClient.getInstance().getSyncHandler().getObservable().addObserver(roundOver);
        runner.openEvent("DevCon 2027");
        // The initial theme colours must be applied and a round must have ended before the theme
        // is changed.
        assertTrue(runner.runUntil(() -> toolbarColour() == 0xFF1565C0 && tinted("Schedule", 0xFF43A047) && syncing[1], 20000));

        // New colours for the toolbar and icon tint; the schedule image stays tintable.
        StandInServer.replaceThemeShared("devcon-2027", "{\"theme\": {\"colors\": {"
                + "\"nav_bar_background\": {\"color\": \"#FF6A1B9A\"}, \"event_icons_tint\": {\"color\": \"#FFEF6C00\"}}, \"images\": {"
                + "\"schedule\": {\"path\": \"theme/schedule.png\", \"uri\": \"{server}/files/theme/schedule.png\", \"tintable\": true}}}}");
        // the next sync round starts a minute after the last one ended
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // The next round must retint both the toolbar and the schedule icon with the new colours.
        assertTrue(runner.runUntil(() -> toolbarColour() == 0xFF6A1B9A && tinted("Schedule", 0xFFEF6C00), 20000));
        SynchronizationClient.getInstance().getSyncHandler().getObservable().deleteObserver(roundOver);
    }

    /** The list row (or launch button) showing the text. */
    private static View row(View view, String text) {
        if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString())) {
            View row = view;
            // Climbs until the parent is a ListView, so the list item is returned, or until the
            // view is a StyledLaunchButton; it stops at the root when neither occurs.
            while (row.getParent() instanceof View && !(row.getParent() instanceof ListView) && !(row instanceof StyledLaunchButton)) {
                row = (View) row.getParent();
            }
            return row;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = row(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private Drawable icon(String label) {
        View button = row(runner.current().getWindow().getDecorView(), label);
        // Rows that are not launch buttons give no icon.
        return button instanceof StyledLaunchButton ? ((StyledLaunchButton) button).getThemedImage() : null;
    }

    private int iconSize(String label) {
        Drawable icon = icon(label);
        // Gives -1 when the label or its icon is absent, which never equals either size.
        return icon == null ? -1 : icon.getIntrinsicWidth();
    }

    private boolean tinted(String label, int colour) {
        Drawable icon = icon(label);
        // The size check comes first, so a null icon gives -1 and the colour filter is never read;
        // PorterDuffColorFilter equality compares colour and mode.
        return iconSize(label) == SERVED && new PorterDuffColorFilter(colour, PorterDuff.Mode.SRC_IN).equals(icon.getColorFilter());
    }

    private int toolbarColour() {
        Drawable background = runner.current().findViewById(R.id.toolbar).getBackground();
        // Gives 0 for a background that is not a plain colour, which never equals the opaque
        // colours checked.
        return background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : 0;
    }
}
