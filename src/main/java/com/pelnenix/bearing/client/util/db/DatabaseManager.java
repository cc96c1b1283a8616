package com.pelnenix.bearing.client.util.db;

import android.content.Context;
import android.database.SQLException;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.net.ILongRunningProcessDelegate;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Makes databases from the SQL bundled with the app: the app database from db/app_schema.sql (its
 * tables and bundled rows), and the database of a bundled event from db/event_schema.sql and the
 * event's rows in db/events/&lt;event oid&gt;.sql.
 *
 * A database is written to a new file beside the old one and takes its place only once complete.
 */
public class DatabaseManager {

    private static final String TAG = DatabaseManager.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_DATABASE_LOADING;

    /**
     * Makes the app database again from the bundled one, keeping the user's rows of the old one
     * (see DataMigrationManager). Progress goes to the delegate; processDidComplete is called only
     * on success.
     *
     * @return true on success.
     */
    public boolean inflateAndMigrateBundledAppDb(ILongRunningProcessDelegate delegate) {
        Context context = ApplicationDelegate.getContext();
        delegate.processDidBeginTask(this, "Inflating the app database");

        synchronized (StorageManager.getMutexObject(DBContextType.APP)) {
            try {
                List<String> statements = DatabaseHelper.readSqlAsset(context, DatabaseHelper.APP_SCHEMA_ASSET);

                DataMigrationManager migrationManager = DataMigrationManager.getInstance();
                migrationManager.saveUserData(DBContextType.APP);

                writeDatabase(DatabaseHelper.getAppDBFullPath(), statements, delegate);

                migrationManager.restoreUserData();
            } catch (IOException e) {
                CCLogger.error(TAG, "inflateAndMigrateBundledAppDb", "Cannot read the bundled app database", e);
                delegate.processDidError(this, "Cannot read the bundled app database", e);
                return false;
            } catch (SQLException e) {
                CCLogger.error(TAG, "inflateAndMigrateBundledAppDb", "Cannot write the app database", e);
                delegate.processDidError(this, "Cannot write the app database", e);
                return false;
            }
        }

        delegate.processDidComplete(this, "Inflated the app database");
        return true;
    }

    /**
     * Makes the event's database from the event schema and the event's bundled rows, replacing
     * any database the event had. Progress goes to the delegate; processDidComplete is called
     * only on success.
     *
     * @return true on success.
     */
    public boolean inflateBundledEventDb(String eventOid, ILongRunningProcessDelegate delegate) {
        Context context = ApplicationDelegate.getContext();
        delegate.processDidBeginTask(this, "Inflating the database of event " + eventOid);

        synchronized (StorageManager.getMutexObject(DBContextType.EVENT)) {
            try {
                List<String> schema = DatabaseHelper.readSqlAsset(context, DatabaseHelper.EVENT_SCHEMA_ASSET);
                List<String> tables = new ArrayList<String>();
                List<String> views = new ArrayList<String>();
                for (String statement : schema) {
                    (DatabaseHelper.isViewStatement(statement) ? views : tables).add(statement);
                }

                // tables first, then the event's rows, then the views over them
                List<String> statements = new ArrayList<String>(tables);
                statements.addAll(DatabaseHelper.readSqlAsset(context, bundledEventAsset(eventOid)));
                statements.addAll(views);

                StorageManager.getInstance().closeEventDatabase(eventOid);
                writeDatabase(DatabaseHelper.getEventDBFullPathForOid(eventOid), statements, delegate);
            } catch (IOException e) {
                CCLogger.error(TAG, "inflateBundledEventDb", "Cannot read the bundled database of event " + eventOid, e);
                delegate.processDidError(this, "Cannot read the bundled database of event " + eventOid, e);
                return false;
            } catch (SQLException e) {
                CCLogger.error(TAG, "inflateBundledEventDb", "Cannot write the database of event " + eventOid, e);
                delegate.processDidError(this, "Cannot write the database of event " + eventOid, e);
                return false;
            }
        }

        delegate.processDidComplete(this, "Inflated the database of event " + eventOid);
        return true;
    }

    private static String bundledEventAsset(String eventOid) {
        return String.format(DatabaseHelper.BUNDLED_EVENT_ASSET_FORMAT, eventOid);
    }

    /**
     * Runs the statements, in one transaction, into a new file, which then replaces the database
     * file at the path.
     */
    private void writeDatabase(String path, List<String> statements, ILongRunningProcessDelegate delegate) throws IOException {
        String newPath = path + ".new";
        DatabaseHelper.deleteDatabaseFile(newPath);

        SQLiteDatabaseHolder db = DatabaseHelper.openDatabase(newPath, true);
        try {
            db.beginTransaction();
            try {
                int lastPercent = -1;
                for (int i = 0; i < statements.size(); i++) {
                    db.execSQL(statements.get(i));
                    int percent = ((i + 1) * 100) / statements.size();
                    if (percent != lastPercent) {
                        delegate.processDidUpdateToPercentComplete(this, percent);
                        lastPercent = percent;
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            db.close();
        }

        DatabaseHelper.deleteDatabaseFile(path);
        if (!new File(newPath).renameTo(new File(path))) {
            throw new IOException("Cannot move " + newPath + " to " + path);
        }

        if (DEBUG) {
            CCLogger.log(TAG, "writeDatabase", String.format("%s: %d statements", path, statements.size()));
        }
    }
}
