package com.pelnenix.bearing.client.util.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Queries and statements on the app database or the selected event's database. The methods
 * without a database type work on the event database.
 *
 * A missing database (no event selected, or its file not downloaded) gives no rows: a null
 * cursor, an empty list, nothing changed. Failed reads are logged and give the same.
 */
public class DatabaseQueryHelper {

    private static final String TAG = DatabaseQueryHelper.class.getSimpleName();

    private static final char LIKE_ESCAPE = '\\';

    private static SQLiteDatabaseHolder database(DBContextType contextType) {
        SQLiteDatabaseHolder database = StorageManager.getInstance().getDatabase(contextType);
        if (database == null) {
            CCLogger.warn(TAG, "database", "No " + contextType + " database");
        }
        return database;
    }

    //---------------------------------------------------------------------------------------------
    // Cursors
    //---------------------------------------------------------------------------------------------

    /**
     * @return the matching rows of the table, or null when the database or table cannot be read.
     */
    public Cursor cursorForQuery(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String orderBy, String limit, DBContextType contextType) {
        return query(contextType, table, columns, selection, selectionArgs, groupBy, null, orderBy, limit);
    }

    /**
     * @return the matching rows of the table, or null when the database or table cannot be read.
     */
    public Cursor query(DBContextType contextType, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        return query(contextType, table, columns, selection, selectionArgs, groupBy, having, orderBy, null);
    }

    private Cursor query(DBContextType contextType, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        SQLiteDatabaseHolder db = database(contextType);
        Cursor cursor = null;
        if (db != null) {
            try {
                cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
            } catch (SQLException e) {
                CCLogger.error(TAG, "query", String.format("Query on %s failed, selection = %s", table, selection), e);
            }
        }
        return cursor;
    }

    /**
     * Runs the SQL on the event database.
     *
     * @return its rows, or null when it cannot run.
     */
    public Cursor cursorForRawQuery(String sql) {
        Cursor cursor = null;
        try {
            cursor = cursorForRawQuery(sql, DBContextType.EVENT);
        } catch (DatabaseException e) {
            CCLogger.error(TAG, "cursorForRawQuery", e.getMessage(), e.getCause());
        }
        return cursor;
    }

    /**
     * @return the rows of the SQL.
     * @throws DatabaseException when there is no such database or the SQL fails.
     */
    public Cursor cursorForRawQuery(String sql, DBContextType contextType) throws DatabaseException {
        SQLiteDatabaseHolder db = StorageManager.getInstance().getDatabase(contextType);
        if (db == null) {
            throw new DatabaseException("No " + contextType + " database");
        }
        try {
            return db.rawQuery(sql, null);
        } catch (SQLException e) {
            throw new DatabaseException("Query failed: " + sql, e);
        }
    }

    //---------------------------------------------------------------------------------------------
    // Row lists
    //---------------------------------------------------------------------------------------------

    public List<ContentValues> resultsForQuery(String sql) {
        return resultsForQuery(sql, null);
    }

    /**
     * Runs the SQL on the event database (a statement that returns no rows runs too).
     *
     * @return one ContentValues per row; empty when there are none or the SQL fails.
     */
    public List<ContentValues> resultsForQuery(String sql, String[] args) {
        List<ContentValues> results = new ArrayList<ContentValues>();
        SQLiteDatabaseHolder db = database(DBContextType.EVENT);
        if (db != null) {
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(sql, args);
                while (cursor.moveToNext()) {
                    ContentValues values = new ContentValues();
                    cursorRowToContentValues(cursor, values);
                    results.add(values);
                }
            } catch (SQLException e) {
                CCLogger.error(TAG, "resultsForQuery", "Query failed: " + sql, e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return results;
    }

    //---------------------------------------------------------------------------------------------
    // Writes
    //---------------------------------------------------------------------------------------------

    /**
     * Runs the work in one transaction; it is committed only when the work returns true.
     *
     * @return what the work returned; false when there is no database or the work threw.
     */
    public boolean executeInTransaction(DBContextType contextType, DBTransaction transaction) {
        SQLiteDatabaseHolder db = database(contextType);
        if (db == null) {
            return false;
        }

        boolean success = false;
        db.beginTransaction();
        try {
            success = transaction.runWithDb(db);
            if (success) {
                db.setTransactionSuccessful();
            }
        } catch (RuntimeException e) {
            CCLogger.error(TAG, "executeInTransaction", "Transaction failed", e);
            success = false;
        } finally {
            db.endTransaction();
        }
        return success;
    }

    /**
     * @return the number of rows deleted; 0 when nothing could be deleted.
     */
    public int delete(DBContextType contextType, String table, String whereClause, String[] whereArgs) {
        SQLiteDatabaseHolder db = database(contextType);
        int deleted = 0;
        if (db != null) {
            try {
                deleted = db.delete(table, whereClause, whereArgs);
            } catch (SQLException e) {
                CCLogger.error(TAG, "delete", String.format("Delete from %s failed, where = %s", table, whereClause), e);
            }
        }
        return deleted;
    }

    public int deleteAll(DBContextType contextType, String table) {
        return delete(contextType, table, null, null);
    }

    /**
     * Runs a statement on the event database.
     */
    public void execSQL(String sql) {
        SQLiteDatabaseHolder db = database(DBContextType.EVENT);
        if (db != null) {
            try {
                db.execSQL(sql);
            } catch (SQLException e) {
                CCLogger.error(TAG, "execSQL", "Statement failed: " + sql, e);
            }
        }
    }

    /**
     * @return the new row id.
     * @throws SQLException when the row cannot be inserted or there is no such database.
     */
    public long insertOrThrow(DBContextType contextType, String table, String nullColumnHack, ContentValues values) {
        SQLiteDatabaseHolder db = database(contextType);
        if (db == null) {
            throw new SQLException("No " + contextType + " database");
        }
        return db.insertOrThrow(table, nullColumnHack, values);
    }

    //---------------------------------------------------------------------------------------------
    // Schema
    //---------------------------------------------------------------------------------------------

    public boolean isTableExists(String table, DBContextType contextType) {
        SQLiteDatabaseHolder db = database(contextType);
        boolean exists = false;
        if (db != null) {
            Cursor cursor = null;
            try {
                cursor = db.rawQuery("SELECT count(*) FROM sqlite_master WHERE type IN ('table', 'view') AND name = ?", new String[]{table});
                exists = cursor.moveToFirst() && cursor.getInt(0) > 0;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return exists;
    }

    /**
     * Creates the table of message history keys in the event database when it is missing.
     */
    public void createMessageHistoryTable() {
        execSQL("CREATE TABLE IF NOT EXISTS message_history (pk INTEGER PRIMARY KEY AUTOINCREMENT, key_name TEXT UNIQUE, key_value BLOB)");
    }

    /**
     * Creates a feed table (feed_items or unfiltered_feed_items) in the event database when it is
     * missing: one row per cached FeedItem, its oid, published and updated_at date-times and the
     * item's JSON.
     */
    public void createFeedItemTable(String table) {
        execSQL("CREATE TABLE IF NOT EXISTS " + table + " (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE, published TEXT, updated_at TEXT, item_json TEXT)");
    }

    /**
     * Adds the Attendee columns that the event database's attendees table lacks (databases made
     * for older versions of the app).
     */
    public void alterAttendeesTable() {
        SQLiteDatabaseHolder db = database(DBContextType.EVENT);
        if (db != null) {
            LinkedHashMap<String, Class<?>> columns = new Attendee().propertyNamesAndTypes();
            addMissingColumns(db, "attendees", columns);
        }
    }

    private static void addMissingColumns(SQLiteDatabaseHolder db, String table, Map<String, Class<?>> columns) {
        Set<String> existing = columnNames(db, table);
        if (existing.isEmpty()) {
            return;
        }
        for (Map.Entry<String, Class<?>> column : columns.entrySet()) {
            if (!existing.contains(column.getKey())) {
                try {
                    db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s %s", table, column.getKey(), sqlType(column.getValue())));
                } catch (SQLException e) {
                    CCLogger.error(TAG, "addMissingColumns", String.format("Could not add %s.%s", table, column.getKey()), e);
                }
            }
        }
    }

    /**
     * @return the column type used for a property type (dates and lists are text).
     */
    private static String sqlType(Class<?> type) {
        String sqlType = "TEXT";
        if (Boolean.class.equals(type)) {
            sqlType = "BOOLEAN";
        } else if (Integer.class.equals(type) || Long.class.equals(type)) {
            sqlType = "INTEGER";
        } else if (Double.class.equals(type) || Float.class.equals(type)) {
            sqlType = "REAL";
        }
        return sqlType;
    }

    /**
     * @return the column names of the table; empty when there is no such table.
     */
    public static Set<String> columnNames(SQLiteDatabaseHolder db, String table) {
        Set<String> names = new LinkedHashSet<String>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
            int nameIndex = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) {
                names.add(cursor.getString(nameIndex));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return names;
    }

    //---------------------------------------------------------------------------------------------
    // Static helpers
    //---------------------------------------------------------------------------------------------

    /**
     * Copies the cursor's current row into the values, each column with its stored type.
     */
    public static void cursorRowToContentValues(Cursor cursor, ContentValues values) {
        String[] columns = cursor.getColumnNames();
        for (int i = 0; i < columns.length; i++) {
            switch (cursor.getType(i)) {
                case Cursor.FIELD_TYPE_NULL:
                    values.putNull(columns[i]);
                    break;
                case Cursor.FIELD_TYPE_INTEGER:
                    values.put(columns[i], cursor.getLong(i));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    values.put(columns[i], cursor.getDouble(i));
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    values.put(columns[i], cursor.getBlob(i));
                    break;
                default:
                    values.put(columns[i], cursor.getString(i));
                    break;
            }
        }
    }

    /**
     * @return true for "1", "t" and "true" (any case); false for anything else and null.
     */
    public static boolean convertStringToBoolean(String value) {
        if (value == null) {
            return false;
        }
        String text = value.trim();
        return text.equals("1") || text.equalsIgnoreCase("t") || text.equalsIgnoreCase("true");
    }

    /**
     * @return the LIKE clause, with one argument, that matches text containing a search term
     * given by getBoundedLikeValue.
     */
    public static String getBoundedLikeStatement() {
        return " LIKE ? ESCAPE '" + LIKE_ESCAPE + "'";
    }

    /**
     * @return the argument for getBoundedLikeStatement: the term, with its own % and _ taken
     * literally, between % wildcards.
     */
    public static String getBoundedLikeValue(String term) {
        StringBuilder value = new StringBuilder("%");
        if (term != null) {
            for (char c : term.toCharArray()) {
                if (c == '%' || c == '_' || c == LIKE_ESCAPE) {
                    value.append(LIKE_ESCAPE);
                }
                value.append(c);
            }
        }
        return value.append('%').toString();
    }
}
