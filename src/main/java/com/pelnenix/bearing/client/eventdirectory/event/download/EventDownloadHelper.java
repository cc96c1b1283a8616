package com.pelnenix.bearing.client.eventdirectory.event.download;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventdirectory.event.cache.EventCache;
import com.pelnenix.bearing.client.eventdirectory.event.helper.UserEventFetchHelper;
import com.pelnenix.bearing.client.eventdirectory.event.manager.EventModuleManager;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.net.ILongRunningProcessDelegate;
import com.pelnenix.net.LargeFileDownloader;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Headless fragment (tag "download_manager") of the event directory that downloads events, one
 * after the other, in the order they were asked for (the queue is the EventCache). An event's
 * database comes as a zip from its "database_url" (fetched from the hub when the event does not
 * carry one); it is unzipped and installed by the EventModuleManager. The download reports through
 * local broadcasts of the download type "event" (see DownloadReceiver): DownloadStart,
 * DownloadUpdate (extra "progress", 0..100), DownloadComplete and DownloadError (extra "error"),
 * each with the event's JSON as "downloadJSONObject". A download that is cut off by the directory
 * going away is kept as paused ("pausedDownload" in the EventCache); it resumes where it stopped
 * when the directory comes back in the same run of the app, or when it is asked for again.
 */
public class EventDownloadHelper extends Fragment {
    private static final String TAG = EventDownloadHelper.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_EVENT_DOWNLOADER;

    public static final String DOWNLOAD_TYPE = "event";

    /**
     * The helper that runs the downloads, so a removal can stop a running download.
     */
    private static EventDownloadHelper activeHelper;

    private DownloadTask currentTask;

    public EventDownloadHelper() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        activeHelper = this;
        startNextDownload();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (currentTask != null) {
            // Kept as paused; a later download of the event resumes from the bytes on disk.
            EventCache.getInstance().removeEventFromCache(currentTask.getEventOid());
            EventCache.getInstance().addEventToCache(currentTask.event, "pausedDownload");
            currentTask.stop();
            currentTask = null;
        }
        if (activeHelper == this) {
            activeHelper = null;
        }
    }

    /**
     * Queues the event for download. An event that is queued or downloading already is not queued
     * again.
     */
    public void downloadEvent(Event event) {
        if (event == null || event.getOid() == null || isDownloading(event.getOid())) {
            return;
        }
        EventCache cache = EventCache.getInstance();
        if (cache.isQueued(event.getOid())) {
            return;
        }
        // A paused download is queued again under its old entry's place.
        cache.removeEventFromCache(event.getOid());
        cache.addEventToCache(event.toJSON(), "queued");
        startNextDownload();
    }

    public boolean isDownloading(String eventOid) {
        return currentTask != null && eventOid != null && eventOid.equals(currentTask.getEventOid());
    }

    private void startNextDownload() {
        if (currentTask != null) {
            return;
        }
        JSONObject next = EventCache.getInstance().poll();
        if (next != null) {
            currentTask = new DownloadTask(next);
            currentTask.execute();
        }
    }

    /**
     * Stops a download of the event and forgets it (queued or paused), with its partly downloaded
     * files; a downloaded event's modules are removed.
     */
    public static void removeEvent(Event event) {
        if (event == null || event.getOid() == null) {
            return;
        }
        String oid = event.getOid();
        EventDownloadHelper helper = activeHelper;
        if (helper != null && helper.isDownloading(oid)) {
            helper.currentTask.stop();
        }
        EventCache.getInstance().removeEventFromCache(oid);

        Context context = ApplicationDelegate.getContext();
        getZipFile(context, oid).delete();
        new File(context.getCacheDir(), StorageManager.getEventDBName(oid)).delete();

        Event stored = SyncObject.findFirstByOid(Event.class, oid);
        if (stored != null && stored.isDownloaded()) {
            new EventModuleManager(stored.toJSON()).removeEvent();
        }
    }

    static File getZipFile(Context context, String eventOid) {
        return new File(context.getCacheDir(), "db-" + eventOid + ".zip");
    }

    private void onDownloadFinished(DownloadTask task) {
        if (currentTask == task) {
            currentTask = null;
        }
        if (activeHelper == this) {
            startNextDownload();
        }
    }

    static void broadcast(String action, JSONObject event, int progress, String error) {
        Intent intent = new Intent(action);
        intent.putExtra("downloadJSONObject", event.toString());
        intent.putExtra("progress", progress);
        if (error != null) {
            intent.putExtra("error", error);
        }
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
    }

    /**
     * Downloads, unzips and installs one event's database.
     */
    private class DownloadTask extends AsyncTask<Void, Integer, String> implements ILongRunningProcessDelegate {
        final JSONObject event;
        private final AtomicBoolean stopped = new AtomicBoolean(false);

        DownloadTask(JSONObject event) {
            this.event = event;
        }

        String getEventOid() {
            return event.optString("oid");
        }

        void stop() {
            stopped.set(true);
        }

        @Override
        protected void onPreExecute() {
            if (DEBUG) CCLogger.log(TAG, "download", "starting " + getEventOid());
            broadcast(DownloadReceiver.getStartAction(DOWNLOAD_TYPE), event, 0, null);
        }

        /**
         * @return null on success, else the error.
         */
        @Override
        protected String doInBackground(Void... params) {
            Context context = ApplicationDelegate.getContext();
            String oid = getEventOid();

            String databaseUrl = event.optString("database_url");
            if (StringUtility.isNullOrEmpty(databaseUrl)) {
                databaseUrl = fetchDatabaseUrl(oid);
            }
            if (StringUtility.isNullOrEmpty(databaseUrl)) {
                return "the event has no database to download";
            }

            File zip = getZipFile(context, oid);
            LargeFileDownloader downloader = new LargeFileDownloader(databaseUrl, zip.getAbsolutePath(), stopped);
            downloader.setDelegate(this);
            String zipPath = downloader.downloadFile();
            if (stopped.get()) {
                return "download stopped";
            }
            if (zipPath == null) {
                zip.delete();
                return "download failed";
            }
            publishProgress(90);

            String unzipped = FileManager.getInstance().unzipZipArchiveFromPathToPathWithTargetFilename(zipPath,
                    context.getCacheDir().getAbsolutePath(), StorageManager.getEventDBName(oid));
            zip.delete();
            if (unzipped == null) {
                return "the download is no database archive";
            }

            String databasePath = StringUtility.stringByAddingPathComponent(context.getCacheDir().getAbsolutePath(), unzipped);
            if (stopped.get()) {
                new File(databasePath).delete();
                return "download stopped";
            }
            boolean installed = new EventModuleManager(event).installDownloadedEvent(databasePath);
            new File(databasePath).delete();
            if (!installed) {
                return "the database could not be installed";
            }
            publishProgress(100);
            return null;
        }

        /**
         * The database URL from the hub's copy of the event (preview events with the access token).
         */
        private String fetchDatabaseUrl(String oid) {
            Object result = new UserEventFetchHelper().synchronouslyFetchEventInfo(oid, !event.optBoolean("published", true));
            if (result instanceof JSONObject) {
                JSONObject json = (JSONObject) result;
                JSONObject fetched = json.optJSONObject("event");
                return (fetched != null ? fetched : json).optString("database_url");
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            if (values != null && values.length > 0) {
                broadcast(DownloadReceiver.getUpdateAction(DOWNLOAD_TYPE), event, values[0], null);
            }
        }

        @Override
        protected void onPostExecute(String error) {
            if (error == null) {
                if (DEBUG) CCLogger.log(TAG, "download", "downloaded " + getEventOid());
                broadcast(DownloadReceiver.getCompleteAction(DOWNLOAD_TYPE), event, 100, null);
            } else if (!stopped.get()) {
                CCLogger.error(TAG, "download", String.format("event %s: %s", getEventOid(), error));
                broadcast(DownloadReceiver.getErrorAction(DOWNLOAD_TYPE), event, 0, error);
            }
            onDownloadFinished(this);
        }

        @Override
        public void processDidBeginTask(Object runningObject, String message) {
        }

        @Override
        public void processDidUpdateToPercentComplete(Object runningObject, int percentComplete) {
            // The download is the first 90 percent; unzipping and installing the rest.
            int percent = Math.max(0, Math.min(100, percentComplete));
            publishProgress(percent * 90 / 100);
        }

        @Override
        public void processDidError(Object runningObject, String message, Exception exception) {
        }

        @Override
        public void processDidComplete(Object runningObject, String message) {
        }
    }
}
