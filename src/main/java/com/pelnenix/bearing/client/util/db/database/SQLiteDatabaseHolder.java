/*
 * Forwards each database call unchanged to the one SQLiteDatabase given at construction, adding no
 * checks, locking or caching of its own. Callers keep Android's transaction order:
 * beginTransaction, then setTransactionSuccessful once the work has gone through, then
 * endTransaction in a finally block. endTransaction commits only if the success call came in
 * between, and otherwise rolls back.
 */
package com.pelnenix.bearing.client.util.db.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Holds one open SQLite database (the app database or an event database) and passes calls on to
 * it.
 */
public class SQLiteDatabaseHolder {

    /**
     * Set once and never replaced, so every method acts on the same connection, including calls
     * made after close.
     */
    private final SQLiteDatabase _database;

    public SQLiteDatabaseHolder(SQLiteDatabase database) {
        _database = database;
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        return _database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    /**
     * Same as the query above, with limit passed as SQL LIMIT text, e.g. "10", or "20,10" for ten
     * rows after skipping twenty.
     */
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        return _database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return _database.rawQuery(sql, selectionArgs);
    }

    public void execSQL(String sql) {
        _database.execSQL(sql);
    }

    /**
     * Returns the new row id, or -1 on error or when CONFLICT_IGNORE skips a clashing row.
     */
    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
        return _database.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
    }

    /**
     * Throws on failure instead of returning -1.
     */
    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
        return _database.insertOrThrow(table, nullColumnHack, values);
    }

    /**
     * Returns the number of rows changed; a null whereClause updates every row.
     */
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return _database.update(table, values, whereClause, whereArgs);
    }

    /**
     * Returns the number of rows removed; a null whereClause deletes every row.
     */
    public int delete(String table, String whereClause, String[] whereArgs) {
        return _database.delete(table, whereClause, whereArgs);
    }

    public void beginTransaction() {
        _database.beginTransaction();
    }

    public void setTransactionSuccessful() {
        _database.setTransactionSuccessful();
    }

    /**
     * Commits only when setTransactionSuccessful was called after beginTransaction, otherwise
     * rolls back, so it belongs in a finally block.
     */
    public void endTransaction() {
        _database.endTransaction();
    }

    public boolean isOpen() {
        return _database.isOpen();
    }

    /**
     * Lets other threads waiting for the database run between steps of a long transaction.
     */
    public boolean yieldIfContendedSafely() {
        return _database.yieldIfContendedSafely();
    }

    public String getPath() {
        return _database.getPath();
    }

    public void close() {
        _database.close();
    }
}
