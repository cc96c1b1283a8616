/*
 * Turns the progress callbacks of a long-running map download or unpack into a notification
 * through NotificationHelper and a local broadcast. The expected order is begin, then percent
 * updates, then either complete or error. Each update also broadcasts "com.pelnenix.MAP_PROGRESS"
 * with a progress fraction from 0 to 1, the mode title and the map's oid. After complete or error,
 * _helper is set to null, and every later callback is ignored until a new delegate is created.
 */
package com.pelnenix.bearing.client.eventguide.helper;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.net.ILongRunningProcessDelegate;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

public class MapDownloadNotificationDelegate implements ILongRunningProcessDelegate {
    private static final String TAG = MapDownloadNotificationDelegate.class.getSimpleName();

    public static final boolean DEBUG = DebugConstants.DEBUG_MAPS;
    NotificationHelper _helper;
    /**
     * Chooses between the "downloading" and "unpacking" wording in the notification and broadcast
     * title.
     */
    DownloadInflate _mode;
    int _downloadsTotal;
    int _numberDownloading;
    String _mapName;
    String oid;
    /**
     * Highest fraction broadcast so far by this instance; it starts at 0.
     */
    private float lastPercent;

    public MapDownloadNotificationDelegate(Map map, int downloading, int total, DownloadInflate mode, NotificationHelper helper) {
        _mapName = map.getName();
        oid = map.getOid();
        _numberDownloading = downloading;
        _downloadsTotal = total;
        _mode = mode;
        _helper = helper;
    }

    protected String makeNotificationText() {
        return "" + getModeString();
    }

    protected String getModeString() {
        return _mode == DownloadInflate.DOWNLOAD ? ApplicationDelegate.getContext().getString(R.string.downloading_x, _mapName) : ApplicationDelegate.getContext().getString(R.string.unpacking_x, _mapName);
    }

    @Override
    public void processDidUpdateToPercentComplete(Object runningObject, int percentComplete) {
        if (DEBUG) {
            CCLogger.verbose(TAG, "processDidUpdateToPercentComplete: ", "percent=" + percentComplete);
        }

        if (_helper != null) {
            _helper.showMapNotification(percentComplete, 100, makeNotificationText());

            broadcastProgress(getModeString(), percentComplete / 100f);
        }
    }

    @Override
    public void processDidBeginTask(Object runningObject, String message) {
        if (_helper != null) {
            _helper.showMapNotification(0, 100, makeNotificationText());
        }
    }

    @Override
    public void processDidError(Object runningObject, String errorMessage, Exception exception) {
        if (_helper != null) {
            // kill progress bar and leave error message
            _helper.showMapNotification(100, 100, R.string.error_processing_x, _mapName);
            _helper = null; // don't refer to our _helper until it's replaced next time.
        }
    }

    @Override
    public void processDidComplete(Object runningObject, String message) {
        if (_helper != null) {
            // kill progress bar and finish normal message
            _helper.showMapNotification(100, 100, makeNotificationText());
            // Sent after the work is done, so the map screen finds the unpacked map on it.
            broadcastProgress(getModeString(), 1f);
            _helper = null; // don't refer to our _helper until it's replaced next time.
        }
    }

    public void broadcastProgress(String message, float percentComplete) {
        Intent  intent  = new Intent("com.pelnenix.MAP_PROGRESS");
        // The value sent is never below one sent before. For example, 0.5, 0.3, 0.4 broadcasts
        // 0.5 three times.
        float   percent = Math.max(lastPercent, percentComplete);

        intent.putExtra("progress", percent);
        intent.putExtra("title", message);
        intent.putExtra("oid", oid);

        // LocalBroadcastManager delivers only to receivers registered inside this app's process.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
        lbm.sendBroadcast(intent);
        // Stored after sending, so the next call compares against the value just broadcast.
        lastPercent = percent;
    }

    /**
     * DOWNLOAD selects the downloading text; any other value selects the unpacking text.
     */
    public static enum DownloadInflate {
        DOWNLOAD,
        INFLATE
    }
}
