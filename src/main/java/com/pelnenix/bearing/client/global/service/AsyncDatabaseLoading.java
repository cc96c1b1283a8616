/*
 * Downloads an event database zip on a background thread, unzips it into the cache directory,
 * swaps it in for the event's database, and reports each phase to a SyncHandler as Message what
 * codes. execute(url) stores the URL and starts the task. doNamedInBackground then runs
 * downloadDatabase, unzipDatabase and copyDatabase in that order, each step running only if the
 * one before it returned non-null, and records the outcome in the success field. onPostExecute
 * reads that flag on the main thread and sends either a tables-changed message or code 5.
 * Downloader callbacks and each step publish phase numbers, which onProgressUpdate forwards as
 * msg.what.
 */
package com.pelnenix.bearing.client.global.service;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.NamedAsyncTask;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.sync.SyncHandler;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.DataMigrationManager;
import com.pelnenix.bearing.client.util.db.DatabaseHelper;
import com.pelnenix.bearing.client.util.db.EventDatabaseMigrationUtility;
import com.pelnenix.bearing.client.util.db.MigrationSpec;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.net.ILongRunningProcessDelegate;
import com.pelnenix.net.LargeFileDownloader;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.lang3.ObjectUtils;

/**
 * The result type is ObjectUtils.Null because the outcome travels through the success field rather
 * than the return value, and doNamedInBackground always returns null.
 */
public class AsyncDatabaseLoading extends NamedAsyncTask<String, Integer, ObjectUtils.Null> implements ILongRunningProcessDelegate {

    private static final String TAG = AsyncDatabaseLoading.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_DATABASE_LOADING;

    private String _locale;
    private String _url;

    private File databaseZipLocation;       // location of the downloaded zip in the cache dir

    private final String eventOid;
    /**
     * Written on the background thread in doNamedInBackground and read in onPostExecute and
     * isSuccess; it stays false if any step fails.
     */
    private boolean success;

    private SyncHandler handler;

    public boolean isSuccess() {
        return success;
    }

    public AsyncDatabaseLoading(SyncHandler handler, String selectedEventOid) {
        this.handler = handler;
        this.eventOid = selectedEventOid;
    }

    /**
     * A null url returns null without starting the task, so onPostExecute never runs and the
     * handler gets no message. Hyphens in _locale become underscores, for example "en-US" becomes
     * "en_US". The url is kept in _url because downloadDatabase reads the field rather than the
     * params array.
     */
    public AsyncTask<String, Integer, ObjectUtils.Null> execute(String url) {
        if (url == null) {
            return null;
        }

        if (DEBUG) {
            CCLogger.log(TAG, "execute ", url);
        }

        if (_locale != null) {
            _locale = _locale.replaceAll("-", "_");
        }

        String[] executableArray = {url};
        _url = url;
        return AsyncTaskInstrumentation.execute(this, executableArray);
    }
    
    /**
     * Wraps a single int into the varargs array that AsyncTask's publishProgress takes, so phase
     * codes can be passed as plain numbers.
     */
    public void publishProgress(int i) {
        Integer[] values = {i};
        publishProgress(values);
    }

    /**
     * The zip is saved as db-<eventOid>.zip in the cache directory, which is why cleanupTempFolder
     * can find it by the oid. The downloader reports back through this object's
     * ILongRunningProcessDelegate methods, and doNamedInBackground treats a null return as failure
     * and skips unzipping.
     */
    protected String downloadDatabase() {
        if (_url == null) {
            return null;
        }

        // downloading phase
        publishProgress(2);

        String databaseTempFilename = "db-" + eventOid + ".zip";

        databaseZipLocation = new File(ApplicationDelegate.getContext().getCacheDir(), databaseTempFilename);

        LargeFileDownloader downloader = new LargeFileDownloader(_url, databaseZipLocation.getAbsolutePath());
        downloader.setDelegate(this);
        return downloader.downloadFile();
    }

    protected String unzipDatabase() {
        // unzipping phase
        publishProgress(3);

        // Needs databaseZipLocation, which only downloadDatabase sets. The returned value is a
        // file name, not a path; copyDatabase joins it with the cache directory.
        String unzippedFilename = FileManager.getInstance().unzipZipArchiveFromPathToPathWithTargetFilename(databaseZipLocation.getAbsolutePath(),
                ApplicationDelegate.getContext().getCacheDir().getAbsolutePath(), StorageManager.getEventDBName(eventOid));

        return unzippedFilename;
    }

    /**
     * The local success shadows the field. This method only returns its result, and
     * doNamedInBackground copies it into the field.
     */
    protected boolean copyDatabase(String fromFilename) {
        boolean success = false;

        if (fromFilename != null) {
            // copying phase
            publishProgress(4);

            // Holding the event database mutex across save, move, reload, migrate and restore
            // keeps other holders of that lock from reaching the database between steps. User data
            // is saved before the file is replaced and restored after the migrations, so it ends
            // up in the new file.
            synchronized (StorageManager.getMutexObject(DBContext.DBContextType.EVENT)) {
                // save the user data so it can be injected into the new db
                DataMigrationManager.getInstance().saveUserData(DBContext.DBContextType.EVENT);

                String fromFullPath = StringUtility.stringByAddingPathComponent(ApplicationDelegate.getContext().getCacheDir().getAbsolutePath(), fromFilename);

                // copy new db over old db
                success = FileManager.getInstance().moveFileSafely(fromFullPath, DatabaseHelper.getEventDBFullPathForOid(this.eventOid));

                // reopen the db
                StorageManager.getInstance().forceReloadDatabase(new com.pelnenix.bearing.client.util.db.DBContext.EventDb(eventOid));

                // migrate old data to new version
                EventDatabaseMigrationUtility.MigrationStatus status = EventDatabaseMigrationUtility.migrate(ApplicationDelegate.getContext(), eventOid);
                // The result is true only when the file move, the view migration and the main
                // migration all return success. For example, a move that succeeded with a main
                // status of GENERAL_ERROR gives false. A status not named in the switch leaves the
                // value from the view check unchanged.
                EventDatabaseMigrationUtility.MigrationStatus viewStatus = EventDatabaseMigrationUtility.migrate(ApplicationDelegate.getContext(), eventOid, new MigrationSpec.EventViewSpec());
                if (viewStatus == EventDatabaseMigrationUtility.MigrationStatus.SUCCESS && success) {
                    success = true;
                } else {
                    success = false;
                }

                switch (status) {
                    case SUCCESS:
                        if (success) {
                            success = true;
                        } else {
                            success = false;
                        }
                        break;
                    case OUT_OF_SPACE_ERROR:
                    case GENERAL_ERROR:
                        success = false;
                        break;
                }

                // put all users data back in to the new db
                DataMigrationManager.getInstance().restoreUserData();

                // notify listeners of the migration so they can resubscribe to db content
                String action = "com.pelnenix.didMigrateDb";
                // The broadcast goes out even when the move or a migration failed. Its oid extra
                // comes from StorageManager.getEventDatabaseOid().
                Intent intent = new Intent(action);
                intent.putExtra("oid", StorageManager.getEventDatabaseOid());
                LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
            }
        }

        return success;
    }

    /**
     * Runs after each attempt that reaches the end of the try block, whether or not the copy
     * succeeded. The downloaded zip is always matched because its name is built from the oid.
     */
    protected void cleanupTempFolder() {
        File tmpFolder = ApplicationDelegate.getContext().getCacheDir();
        if (tmpFolder == null || !tmpFolder.exists()) {
            return;
        }

        // Uses this task's eventOid, the event whose zip was downloaded.
        // Every cache file whose path contains that oid is deleted.
        if (eventOid == null) {
            return;
        }

        for (File file : tmpFolder.listFiles()) {
            // need to delete files which match current event guid
            if (file.getAbsolutePath().contains(eventOid)) {
                file.delete();
            }
        }
    }

    @Override
    protected void onPreExecute() {
        if(_url == null) {

        }
    }

    @Override
    protected void onPostExecute(ObjectUtils.Null nothing) {
        if (DEBUG) {
            CCLogger.log(this.toString() + ":onPostExecute");
        }

        super.onPostExecute(nothing);
        // On success the handler gets what 0 with a list naming the activities table as msg.obj.
        // If a locale is set, it is then stored in the currentLocale app setting; a failed save is
        // only logged.
        if (success) {  // success
            Message msg = Message.obtain();
            ArrayList<String> tablesChanged = new ArrayList<String>();
            tablesChanged.add("activities");
            msg.obj = tablesChanged;
            msg.what = 0;
            handler.handleMessage(msg);

            if (!StringUtility.isNullOrEmpty(_locale)) {
                AppSetting currentLocaleSetting = AppSetting.settingForName("currentLocale");
                if (currentLocaleSetting != null) {
                    currentLocaleSetting.setAttributeValue(_locale);
                    try {
                        currentLocaleSetting.save();
                    } catch (Exception e) {
                        CCLogger.error("DatabaseLoadingController: finish(). Oh nos! Couldn't save the current locale app setting!");
                    }
                }
            }
        } else {
            // Failure sends what 5, the same code that processDidError publishes, so one failed
            // download can reach the handler as 5 twice.
            Message doneMesssage = Message.obtain();
            // error phase
            doneMesssage.what = 5;
            handler.handleMessage(doneMesssage);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Only the first value is forwarded. Each publishProgress call in this class passes
        // exactly one value, so none are dropped.
        if (values == null || values.length == 0) {
            return;
        }

        int currentValue = values[0];
        // handleMessage is called directly instead of being posted, so the handler runs
        // synchronously on the main thread where AsyncTask delivers progress.
        Message msg = Message.obtain();
        msg.what = currentValue;
        handler.handleMessage(msg);
    }

    @Override
    protected ObjectUtils.Null doNamedInBackground(String... params) {
        if (DEBUG) {
            CCLogger.log(this.getClass().getName() + ":doInBackground");
        }

        // A Throwable from any step is logged and swallowed. The success field then keeps its
        // earlier value, which is false unless a previous run set it, and cleanupTempFolder is
        // skipped.
        try {
            String unzipFilename = null;
            boolean success = false;

            // download
            String databaseZipFilepath = downloadDatabase();

            // unzip
            if (databaseZipFilepath != null) {
                unzipFilename = unzipDatabase();
            }

            // copy
            if (unzipFilename != null) {
                success = copyDatabase(unzipFilename);
            }

            // was everything successful? If so, let main thread know.
            if (success) {
                this.success = true;
            } else {
                this.success = false;
            }

            cleanupTempFolder();

        } catch (Throwable t) {
            CCLogger.error(TAG, "doInBackground caught throwable " + t.getMessage());
        }
        return null;
    }

    /**
     * Publishes the downloading phase again when the downloader starts, so the handler can see
     * what 2 twice: once from downloadDatabase and once here.
     */
    @Override
    public void processDidBeginTask(Object runningObject, String taskDescription) {
        // downloading phase
        publishProgress(2);
    }

    @Override
    public void processDidUpdateToPercentComplete(Object runningObject, int percentComplete) {
    }

    @Override
    public void processDidError(Object runningObject, String error, Exception exception) {
        // error phase
        publishProgress(5);
        CCLogger.error(this.toString() + "failed to download database:" + error);

    }

    @Override
    public void processDidComplete(Object runningObject, String description) {
    }
}
