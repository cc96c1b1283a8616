/*
 * Opens the event's map screen from a session and checks that it shows the hall map, first with
 * the map already unpacked and then while it is still unpacking. setUp waits until the unpacked
 * hall directory exists under the app's files, so each test begins with the map in place. The
 * unpacking test deletes that directory and then drives the unpack itself. map() reads the
 * fragment in the activity's container and is null unless that fragment is a MapFragment.
 * showsHall recognises the hall map by its bitmap being 32 pixels wide.
 */
package com.pelnenix.bearing.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.bearing.AppRunner;
import com.pelnenix.bearing.FreshAppRunner;
import com.pelnenix.bearing.client.eventguide.helper.MapDownloadNotificationDelegate;
import com.pelnenix.bearing.client.eventguide.helper.NotificationHelper;
import com.pelnenix.bearing.client.eventguide.map.MapFragment;
import com.pelnenix.bearing.client.eventguide.map.MapInflateManager;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;

/**
 * The map screen, from the event directory into DevCon 2027, whose Main Hall lies on
 * the IMAGE map that the guide downloads and unpacks.
 */
@RunWith(FreshAppRunner.class)
public class MapTest {
    private AppRunner runner;
    /**
     * The hall map's unpacked directory under the app's files.
     */
    private File hall;

    @Before
    public void setUp() {
        StandInServer.resetShared();
        runner = new AppRunner();
        runner.launch();
        runner.openEvent("DevCon 2027");
        hall = new File(runner.app().getFilesDir(), "assets/maps/devcon-hall");
        // The directory appears only after the guide has downloaded and unpacked the map; runUntil
        // polls hall::isDirectory for up to ten seconds.
        assertTrue(runner.runUntil(hall::isDirectory, 10000));
    }

    /** Opens the keynote (in the Main Hall) from the schedule. */
    private void openKeynote() {
        runner.tap("Schedule");
        // The screen texts are passed as the failure message, so a timeout shows what was on
        // screen.
        assertTrue(runner.texts().toString(), runner.runUntil(() -> runner.find("Opening Keynote") != null, 10000));
        runner.tap("Opening Keynote");
        assertTrue(runner.texts().toString(), runner.runUntil(() -> runner.find("Where software goes next.") != null, 10000));
    }

    private View map() {
        Fragment center = ((FragmentActivity) runner.current()).getSupportFragmentManager().findFragmentById(R.id.container);
        // Returns null while some other fragment fills the container, so showsHall reports false
        // instead of throwing.
        return center instanceof MapFragment ? center.getView() : null;
    }

    /** Whether the map screen shows the hall's picture (32 pixels wide). */
    private boolean showsHall() {
        ImageView image = map() == null ? null : (ImageView) map().findViewById(R.id.map_image);
        // A view that is hidden, a drawable that is not a bitmap, or a bitmap of another width all
        // count as not showing the hall.
        return image != null && image.getVisibility() == View.VISIBLE && image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 32;
    }

    @Test
    public void sessionMapRowAndLocationOpenTheHallMap() {
        openKeynote();
        // The session's Map row must open the map screen with the hall picture and the location's
        // name.
        runner.tap("Map");
        assertTrue(runner.texts().toString(), runner.runUntil(this::showsHall, 10000));
        assertTrue(runner.texts().contains("Main Hall"));

        runner.current().onBackPressed();
        assertTrue(runner.runUntil(() -> runner.find("Where software goes next.") != null, 10000));
        // Back on the session, tapping the location's name opens the same hall map.
        runner.tap("Main Hall");
        assertTrue(runner.texts().toString(), runner.runUntil(this::showsHall, 10000));
    }

    @Test
    public void mapStillUnpackingShowsItsProgressThenTheMap() {
        // the hall's map not unpacked yet (its package is kept)
        for (File file : hall.listFiles()) {
            // File.delete does not remove a directory that still has entries, so the files go
            // first and the directory after. hall.listFiles is not null here because setUp
            // asserted that hall is a directory.
            file.delete();
        }
        hall.delete();
        openKeynote();
        runner.tap("Main Hall");
        // The map fragment opens even though the unpacked picture is missing.
        assertTrue(runner.texts().toString(), runner.runUntil(() -> map() != null, 10000));
        ProgressBar progress = (ProgressBar) map().findViewById(R.id.map_progress);

        // MapInflateManager's delegate reports the unpacking, then the unpack ends
        Map map = SyncObject.findFirstByOid(Map.class, "devcon-map-hall");
        // Builds a delegate for the hall map in INFLATE mode and reports 40 percent complete, the
        // way an unpack in progress reports its progress.
        new MapDownloadNotificationDelegate(map, 1, 1, MapDownloadNotificationDelegate.DownloadInflate.INFLATE,
                new NotificationHelper(runner.app())).processDidUpdateToPercentComplete(null, 40);
        // The map screen's progress bar follows the reported percentage.
        assertTrue(runner.runUntil(() -> progress.getProgress() == 40, 10000));
        assertTrue(runner.texts().toString(), runner.texts().contains("Unpacking Main Hall"));
        // While the map is unpacking, the screen shows the progress text and not the picture.
        assertFalse(showsHall());

        // Running the unpack writes the directory again; after that the picture appears and the
        // progress bar is GONE.
        MapInflateManager.getInstance().startMapUnpack();
        assertTrue(runner.texts().toString(), runner.runUntil(this::showsHall, 10000));
        assertEquals(View.GONE, progress.getVisibility());
    }
}
