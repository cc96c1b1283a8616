/*
 * Serves read-only access to the app database's events table through content URIs, and refuses
 * every write. The static builders make the URIs that MATCHER recognises. query looks up the app
 * database on each call, picks either the whole table or one row by oid, and ties the cursor to
 * the URI so that change notifications reach whoever holds it.
 */
package com.pelnenix.bearing.client.util.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

/**
 * Content URIs of the app database, for change notification and reading:
 * content://com.pelnenix.bearing.app/events (the event directory) and .../events/&lt;event oid&gt;
 * (one event and everything about it). A query on them reads the events table.
 */
public class AppContentProvider extends ContentProvider {

    public static final String AUTHORITY = "com.pelnenix.bearing.app";

    private static final int EVENTS = 1;
    private static final int EVENT = 2;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "events", EVENTS);
        // "*" stands for exactly one path segment, so events/abc matches EVENT, while events/abc/x
        // matches nothing and query throws.
        MATCHER.addURI(AUTHORITY, "events/*", EVENT);
    }

    public static Uri getEventsUri() {
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath("events").build();
    }

    public static Uri getEventUri(Event event) {
        // appendPath encodes the oid as a single segment, and query reads it back decoded with
        // getLastPathSegment.
        return getEventsUri().buildUpon().appendPath(event.getOid()).build();
    }

    @Override
    public boolean onCreate() {
        // Nothing is opened here; because the database is looked up on each query, a provider
        // created before the database exists still works.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabaseHolder db = StorageManager.getInstance().getDatabase(DBContextType.APP);
        // Without an app database, callers get a null cursor rather than an exception.
        if (db == null) {
            return null;
        }

        Cursor cursor;
        switch (MATCHER.match(uri)) {
            case EVENTS:
                cursor = db.query("events", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case EVENT:
                // For a single event, the caller's selection and selectionArgs are ignored; only
                // the oid taken from the URI picks the row.
                cursor = db.query("events", projection, "oid = ?", new String[]{uri.getLastPathSegment()}, null, null, sortOrder);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // getContext can be null before the provider is attached; the notification URI lets
        // notifyChange on this URI reach the cursor.
        if (getContext() != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case EVENTS:
                return "vnd.android.cursor.dir/vnd.pelnenix.event";
            case EVENT:
                return "vnd.android.cursor.item/vnd.pelnenix.event";
            default:
                // Unknown URIs give null here, whereas query throws for them.
                return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("The app database is written through its models");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The app database is written through its models");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The app database is written through its models");
    }
}
