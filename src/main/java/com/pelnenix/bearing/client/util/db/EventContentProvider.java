package com.pelnenix.bearing.client.util.db;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Content URIs of the event databases, for change notification and for the loaders that read the
 * schedule lists. Under content://com.pelnenix.bearing.event/events/&lt;event oid&gt;/:
 * <ul>
 * <li>entities/&lt;name&gt;: the rows of one table ("launch-items" is launch_items,
 * "custom-lists" is custom_list_items);</li>
 * <li>lists/&lt;name&gt;[/&lt;anything&gt;]: a list screen's rows ("activity-tracks" reads
 * a_v_schedule_activity_tracks, "my-schedule" a_v_my_schedule_activity_tracks with the user's own invitation, one row per oid;
 * the rest of the path only tells URIs apart);</li>
 * <li>home: the event guide home;</li>
 * <li>urls/&lt;nx host&gt;/&lt;nx path&gt;?&lt;nx query&gt;: the screen an nx:// URL opens.</li>
 * </ul>
 */
public class EventContentProvider extends ContentProvider {

    public static final String AUTHORITY = "com.pelnenix.bearing.event";

    private static final int ENTITY = 1;
    private static final int LIST = 2;

    /** My schedule's rows, each with the state of the signed-in user's own invitation (the user's ident is its parameter). */
    private static final String MY_SCHEDULE = "(SELECT *, (SELECT schedule_item_invitees.state FROM schedule_item_invitees"
            + " JOIN attendees ON attendees.oid = schedule_item_invitees.attendee_oid WHERE schedule_item_invitees.schedule_item_oid"
            + " = a_v_my_schedule_activity_tracks.oid AND attendees.ident = ?) AS my_invitation_state FROM a_v_my_schedule_activity_tracks)";

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "events/*/entities/*", ENTITY);
        MATCHER.addURI(AUTHORITY, "events/*/lists/*", LIST);
        MATCHER.addURI(AUTHORITY, "events/*/lists/*/*", LIST);
    }

    private static Uri.Builder eventBuilder(Event event) {
        Uri.Builder builder = new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath("events");
        if (event != null && event.getOid() != null) {
            builder.appendPath(event.getOid());
        }
        return builder;
    }

    public static Uri.Builder buildEntityUri(Event event, String entityName) {
        return eventBuilder(event).appendPath("entities").appendPath(entityName);
    }

    public static Uri.Builder buildListUri(Event event, String listName) {
        return eventBuilder(event).appendPath("lists").appendPath(listName);
    }

    public static Uri.Builder getEventGuideHomeUri(Event event) {
        return eventBuilder(event).appendPath("home");
    }

    /**
     * @return the URI of the screen the nx:// URL opens in the event, or null for a null URL.
     */
    public static Uri urlToUri(String nxUrl, Event event) {
        if (nxUrl == null) {
            return null;
        }
        Uri url = Uri.parse(nxUrl.trim());
        Uri.Builder builder = eventBuilder(event).appendPath("urls");
        if (url.getAuthority() != null) {
            builder.appendPath(url.getAuthority());
        }
        for (String segment : url.getPathSegments()) {
            builder.appendPath(segment);
        }
        builder.encodedQuery(url.getEncodedQuery());
        return builder.build();
    }

    /**
     * Tells observers of the URI, and those of the event in the app database, that it changed.
     */
    public static void notifyForUri(Uri uri, Event event, ContentResolver resolver) {
        resolver.notifyChange(uri, null);
        if (event != null) {
            resolver.notifyChange(AppContentProvider.getEventUri(event), null);
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = tableForUri(uri);
        String eventOid = uri.getPathSegments().get(1);
        SQLiteDatabaseHolder db = StorageManager.getInstance().getDatabase(new DBContext.EventDb(eventOid));
        if (db == null) {
            return null;
        }

        // A list view has a row per session and topic or presenter (for its filters); the list
        // shows each session once.
        String groupBy = (MATCHER.match(uri) == LIST) ? "oid" : null;
        if (MY_SCHEDULE.equals(table)) {
            String ident = User.getInstance().getIdent();
            selectionArgs = ArrayUtils.addFirst(selectionArgs, ident != null ? ident : "");
        }
        Cursor cursor = db.query(table, projection, selection, selectionArgs, groupBy, null, sortOrder);
        if (getContext() != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    private static String tableForUri(Uri uri) {
        String name = (uri.getPathSegments().size() > 3) ? uri.getPathSegments().get(3) : null;
        switch (MATCHER.match(uri)) {
            case ENTITY:
                return "custom-lists".equals(name) ? "custom_list_items" : name.replace('-', '_');
            case LIST:
                if ("activity-tracks".equals(name)) {
                    return "a_v_schedule_activity_tracks";
                } else if ("my-schedule".equals(name)) {
                    return MY_SCHEDULE;
                }
                break;
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case ENTITY:
            case LIST:
                return "vnd.android.cursor.dir/vnd.pelnenix." + uri.getPathSegments().get(3);
            default:
                return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Event databases are written through their models");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Event databases are written through their models");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Event databases are written through their models");
    }
}
