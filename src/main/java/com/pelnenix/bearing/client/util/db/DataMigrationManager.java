package com.pelnenix.bearing.client.util.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the user's own rows while a database file is replaced: saveUserData reads them from the
 * database about to be replaced, restoreUserData writes them into its replacement.
 *
 * App database: the users, the app settings and the downloaded events. Event database: the tables
 * the user writes (bookmarks, notes and check-ins, ratings, contacts, reminders, schedule items and
 * invitations, social connections, notifications, user groups, deletions), the event settings and
 * the message history keys. A setting is put back only when the new database has none of that
 * name; any other row replaces the row with the same oid.
 */
public class DataMigrationManager {

    private static final String TAG = DataMigrationManager.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_DATABASE_LOADING;

    /** The app database version this app ships; an older one is made again from the bundle. */
    static final int APP_DB_VERSION = 112;

    private static final UserTable[] APP_USER_TABLES = {
            new UserTable("users", null, "oid", false),
            new UserTable("app_settings", null, "attribute_name", true),
            new UserTable("events", "is_downloaded = 1", "oid", false),
    };

    private static final UserTable[] EVENT_USER_TABLES = {
            new UserTable("bookmarks", null, "oid", false),
            new UserTable("compass_items", null, "oid", false),
            new UserTable("ratings", null, "oid", false),
            new UserTable("contacts", null, "oid", false),
            new UserTable("reminders", null, "oid", false),
            new UserTable("schedule_items", null, "oid", false),
            new UserTable("schedule_item_invitees", null, "oid", false),
            new UserTable("social_connections", null, "oid", false),
            new UserTable("notifications", null, "oid", false),
            new UserTable("user_groups", null, "oid", false),
            new UserTable("deleted_items", null, "oid", false),
            new UserTable("event_settings", null, "attribute_name", true),
            new UserTable("message_history", null, "key_name", false),
    };

    private static DataMigrationManager _instance;

    private DBContextType _savedContextType;
    private String _savedEventOid;
    private final Map<UserTable, List<ContentValues>> _savedRows = new LinkedHashMap<UserTable, List<ContentValues>>();

    public static synchronized DataMigrationManager getInstance() {
        if (_instance == null) {
            _instance = new DataMigrationManager();
        }
        return _instance;
    }

    /**
     * @return true when the app database is missing or older than this app's, so it must be made
     * again from the bundled one.
     */
    public boolean databaseRecopyNeeded() {
        return !new File(DatabaseHelper.getAppDBFullPath()).exists()
                || PreferencesHelper.getAppDbVersion() < APP_DB_VERSION;
    }

    /**
     * Reads the user's rows from the app database, or from the selected event's database, and
     * closes that database, which is about to be replaced. A missing database or table saves
     * nothing.
     */
    public synchronized void saveUserData(DBContextType contextType) {
        _savedRows.clear();
        _savedContextType = contextType;
        _savedEventOid = (contextType == DBContextType.EVENT) ? StorageManager.getEventDatabaseOid() : null;

        SQLiteDatabaseHolder db = database();
        if (db == null) {
            return;
        }

        for (UserTable table : tablesFor(contextType)) {
            if (DatabaseQueryHelper.columnNames(db, table.name).isEmpty()) {
                continue;
            }
            List<ContentValues> rows = new ArrayList<ContentValues>();
            Cursor cursor = null;
            try {
                cursor = db.query(table.name, null, table.where, null, null, null, null);
                while (cursor.moveToNext()) {
                    ContentValues values = new ContentValues();
                    DatabaseQueryHelper.cursorRowToContentValues(cursor, values);
                    values.remove("pk");
                    rows.add(values);
                }
            } catch (SQLException e) {
                CCLogger.error(TAG, "saveUserData", "Could not read " + table.name, e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            _savedRows.put(table, rows);
        }

        // The database is about to be replaced: it is closed now, so no open connection (or its
        // journal) is left on the file that is swapped out.
        if (contextType == DBContextType.APP) {
            StorageManager.getInstance().closeAppDatabase();
        } else {
            StorageManager.getInstance().closeEventDatabase(_savedEventOid);
        }

        if (DEBUG) {
            CCLogger.log(TAG, "saveUserData", String.format("%s %s: %d tables", contextType, _savedEventOid, _savedRows.size()));
        }
    }

    /**
     * Writes the saved rows into the database that replaced the one they came from, then forgets
     * them. Columns the new table lacks are left out; tables it lacks are skipped.
     */
    public synchronized void restoreUserData() {
        SQLiteDatabaseHolder db = database();
        if (db == null || _savedRows.isEmpty()) {
            _savedRows.clear();
            return;
        }

        db.beginTransaction();
        try {
            for (Map.Entry<UserTable, List<ContentValues>> entry : _savedRows.entrySet()) {
                restoreTable(db, entry.getKey(), entry.getValue());
            }
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            CCLogger.error(TAG, "restoreUserData", "Could not restore the user data", e);
        } finally {
            db.endTransaction();
            _savedRows.clear();
        }
    }

    private static void restoreTable(SQLiteDatabaseHolder db, UserTable table, List<ContentValues> rows) {
        Set<String> columns = DatabaseQueryHelper.columnNames(db, table.name);
        if (columns.isEmpty()) {
            CCLogger.warn(TAG, "restoreTable", "The new database has no table " + table.name);
            return;
        }

        for (ContentValues row : rows) {
            // saveUserData already dropped pk
            ContentValues values = new ContentValues(row);
            for (String key : row.keySet()) {
                if (!columns.contains(key)) {
                    values.remove(key);
                }
            }

            String key = row.getAsString(table.keyColumn);
            if (key != null && columns.contains(table.keyColumn)) {
                if (table.keepNew) {
                    if (hasRow(db, table, key)) {
                        continue;
                    }
                } else {
                    db.delete(table.name, table.keyColumn + " = ?", new String[]{key});
                }
            }
            db.insertOrThrow(table.name, null, values);
        }
    }

    private static boolean hasRow(SQLiteDatabaseHolder db, UserTable table, String key) {
        Cursor cursor = db.query(table.name, new String[]{table.keyColumn}, table.keyColumn + " = ?", new String[]{key}, null, null, null, "1");
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    private SQLiteDatabaseHolder database() {
        if (_savedContextType == DBContextType.APP) {
            return StorageManager.getInstance().getAppDatabase();
        }
        return StorageManager.getInstance().getEventDatabase(_savedEventOid);
    }

    private static UserTable[] tablesFor(DBContextType contextType) {
        return (contextType == DBContextType.APP) ? APP_USER_TABLES : EVENT_USER_TABLES;
    }

    /**
     * A table whose rows are the user's: which rows (null for all), the column that identifies a
     * row, and whether a row already in the new database wins over the saved one.
     */
    private static class UserTable {
        final String name;
        final String where;
        final String keyColumn;
        final boolean keepNew;

        UserTable(String name, String where, String keyColumn, boolean keepNew) {
            this.name = name;
            this.where = where;
            this.keyColumn = keyColumn;
            this.keepNew = keepNew;
        }
    }
}
