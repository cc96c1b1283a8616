package com.pelnenix.bearing.client.util.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteFullException;

import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.io.IOException;
import java.util.List;

/**
 * Brings an event's database (downloaded from the server or bundled with the app) up to the event
 * schema of this app, db/event_schema.sql. Each migration runs in one transaction.
 */
public class EventDatabaseMigrationUtility {

    private static final String TAG = EventDatabaseMigrationUtility.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_DATABASE_LOADING;

    public enum MigrationStatus {
        SUCCESS,
        OUT_OF_SPACE_ERROR,
        GENERAL_ERROR
    }

    /**
     * Migrates the event database's tables (see MigrationSpec.EventTableSpec).
     */
    public static MigrationStatus migrate(Context context, String eventOid) {
        return migrate(context, eventOid, new MigrationSpec.EventTableSpec());
    }

    /**
     * Applies the given part of the event schema to the event's database.
     *
     * @return GENERAL_ERROR when the event has no database or a statement fails,
     * OUT_OF_SPACE_ERROR when the disk is full.
     */
    public static MigrationStatus migrate(Context context, String eventOid, MigrationSpec spec) {
        synchronized (StorageManager.getMutexObject(DBContextType.EVENT)) {
            SQLiteDatabaseHolder db = StorageManager.getInstance().getEventDatabase(eventOid);
            if (db == null) {
                CCLogger.error(TAG, "migrate", "No database for event " + eventOid);
                return MigrationStatus.GENERAL_ERROR;
            }

            List<String> statements;
            try {
                statements = DatabaseHelper.readSqlAsset(context, DatabaseHelper.EVENT_SCHEMA_ASSET);
            } catch (IOException e) {
                CCLogger.error(TAG, "migrate", "Cannot read " + DatabaseHelper.EVENT_SCHEMA_ASSET, e);
                return MigrationStatus.GENERAL_ERROR;
            }

            MigrationStatus status = migrate(db, statements, spec);
            if (DEBUG) {
                CCLogger.log(TAG, "migrate", String.format("event %s, %s: %s", eventOid, spec.getClass().getSimpleName(), status));
            }
            return status;
        }
    }

    static MigrationStatus migrate(SQLiteDatabaseHolder db, List<String> statements, MigrationSpec spec) {
        MigrationStatus status;
        db.beginTransaction();
        try {
            spec.apply(db, statements);
            db.setTransactionSuccessful();
            status = MigrationStatus.SUCCESS;
        } catch (SQLiteFullException e) {
            CCLogger.error(TAG, "migrate", "Out of space", e);
            status = MigrationStatus.OUT_OF_SPACE_ERROR;
        } catch (SQLException e) {
            CCLogger.error(TAG, "migrate", "Migration failed", e);
            status = MigrationStatus.GENERAL_ERROR;
        } finally {
            db.endTransaction();
        }
        return status;
    }
}
