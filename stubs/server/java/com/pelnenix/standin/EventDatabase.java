/*
 * Part of the stand-in server for the hosts the app talks to, which can't be had here: written
 * for this project from the app's callers. See stubs/server/README.md.
 */
package com.pelnenix.standin;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in server (not part of the app): one event's database, made with Android's SQLite, so it
 * works only where android-all's SQLite runs (the Robolectric JVM of the tests and of the start
 * command).
 *
 * The server's copy is made from the event's database.sql. The app downloads a snapshot of it as
 * of the event's "snapshot_at" (server.json): rows created later are left out, and two event
 * settings tell the app where its delta sync starts (lastDownSyncUTC) and which schema the
 * snapshot has (schemaVersion). Every query opens and closes the database, so no connection
 * outlives a request.
 */
final class EventDatabase {

    /**
     * The comment line in database.sql after which the statements are changes made after the
     * snapshot: they reach the server's copy only, so the app gets them through the delta sync.
     */
    static final String AFTER_SNAPSHOT = "-- after the snapshot";

    private final String eventOid;
    private final File current;
    private final byte[] zip;
    private byte[] currentZip;

    private EventDatabase(String eventOid, File current, byte[] zip) {
        this.eventOid = eventOid;
        this.current = current;
        this.zip = zip;
    }

    /**
     * Makes the server's copy and the zipped snapshot of the event.
     *
     * @param snapshotAt   hub date the snapshot is of
     * @param snapshotRest the same date as the app's sync URLs write it
     * @param serverPrefix what "{server}" in the SQL stands for
     */
    static EventDatabase build(String eventOid, File sql, String snapshotAt, String snapshotRest, String schemaVersion,
                               String serverPrefix) throws IOException {
        File folder = Files.createTempDirectory("standin-" + eventOid).toFile();
        File current = new File(folder, "current.db");
        // A test JVM ends without stopping the server: its files go with it (last in, first out).
        folder.deleteOnExit();
        for (String suffix : new String[]{"", "-journal", "-wal", "-shm"}) {
            new File(current.getPath() + suffix).deleteOnExit();
        }
        String text = Store.expand(Store.readText(sql), serverPrefix);
        int later = text.indexOf(AFTER_SNAPSHOT);
        execute(current, later < 0 ? text : text.substring(0, later));

        File snapshot = new File(folder, eventOid + ".db");
        Files.copy(current.toPath(), snapshot.toPath(), StandardCopyOption.REPLACE_EXISTING);
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(snapshot, null);
        try {
            for (String table : tables(db)) {
                if (columns(db, table).contains("created_at")) {
                    db.delete(table, "created_at > ?", new String[]{snapshotAt});
                }
            }
        } finally {
            db.close();
        }
        byte[] zip = zipped(snapshot, snapshotAt, snapshotRest, schemaVersion);
        if (later >= 0) {
            execute(current, text.substring(later));
        }
        return new EventDatabase(eventOid, current, zip);
    }

    /** Runs the statements of the SQL text on the database in one transaction. */
    private static void execute(File database, String sql) {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(database, null);
        try {
            db.beginTransaction();
            try {
                for (String statement : statements(sql)) {
                    db.execSQL(statement);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            db.close();
        }
    }

    /**
     * Sets the event settings lastDownSyncUTC and schemaVersion in the database file, zips it and
     * deletes the file.
     */
    private static byte[] zipped(File database, String at, String atRest, String schemaVersion) throws IOException {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(database, null);
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS event_settings (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE, "
                    + "created_at TEXT, updated_at TEXT, attribute_name TEXT, attribute_value TEXT, is_user_setting BOOLEAN)");
            String[][] settings = {{"lastDownSyncUTC", atRest}, {"schemaVersion", schemaVersion}};
            for (String[] setting : settings) {
                db.delete("event_settings", "attribute_name = ?", new String[]{setting[0]});
                db.execSQL("INSERT INTO event_settings (oid, created_at, updated_at, attribute_name, attribute_value, is_user_setting) "
                                + "VALUES (?, ?, ?, ?, ?, 0)",
                        new Object[]{"server-setting-" + setting[0], at, at, setting[0], setting[1]});
            }
        } finally {
            db.close();
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(bytes);
        out.putNextEntry(new ZipEntry(database.getName()));
        out.write(Files.readAllBytes(database.toPath()));
        out.closeEntry();
        out.close();
        database.delete();
        return bytes.toByteArray();
    }

    /** The zipped snapshot the app downloads. */
    byte[] zip() {
        return zip;
    }

    /**
     * The zipped database as it is now, for the app's big sync: the server's copy without the
     * deleted rows ({table: oids}), its settings of the time given. Made once, so a resumed
     * download (Range) gets the same bytes.
     */
    synchronized byte[] currentZip(Map<String, Set<String>> deleted, String at, String atRest, String schemaVersion) throws IOException {
        if (currentZip != null) {
            return currentZip;
        }
        File copy = new File(current.getParentFile(), eventOid + ".db");
        Files.copy(current.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(copy, null);
        try {
            for (Map.Entry<String, Set<String>> table : deleted.entrySet()) {
                for (String oid : table.getValue()) {
                    db.delete(table.getKey(), "oid = ?", new String[]{oid});
                }
            }
        } finally {
            db.close();
        }
        currentZip = zipped(copy, at, atRest, schemaVersion);
        return currentZip;
    }

    void delete() {
        current.delete();
        for (String suffix : new String[]{"-journal", "-wal", "-shm"}) {
            new File(current.getPath() + suffix).delete();
        }
        current.getParentFile().delete();
    }

    /**
     * Per table that has oid and updated_at: how many rows are new (created after since) and
     * updated (created before, changed after) since the date, leaving out the rows in deleted.
     * Tables without changes are left out. Result: {table: [new, updated]}.
     */
    Map<String, int[]> counts(String since, Map<String, Set<String>> deleted) {
        Map<String, int[]> counts = new LinkedHashMap<String, int[]>();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(current.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            for (String table : tables(db)) {
                List<String> columns = columns(db, table);
                if (!columns.contains("oid") || !columns.contains("updated_at")) {
                    continue;
                }
                String created = columns.contains("created_at") ? "created_at" : "NULL";
                Cursor cursor = db.rawQuery("SELECT oid, " + created + " FROM " + table
                        + " WHERE COALESCE(updated_at, " + created + ") > ? OR " + created + " > ?", new String[]{since, since});
                int[] count = {0, 0};
                try {
                    while (cursor.moveToNext()) {
                        Set<String> gone = deleted.get(table);
                        if (gone != null && gone.contains(cursor.getString(0))) {
                            continue;
                        }
                        String createdAt = cursor.getString(1);
                        count[createdAt != null && createdAt.compareTo(since) > 0 ? 0 : 1]++;
                    }
                } finally {
                    cursor.close();
                }
                if (count[0] + count[1] > 0) {
                    counts.put(table, count);
                }
            }
        } finally {
            db.close();
        }
        return counts;
    }

    /**
     * The rows of the table created or changed since the date, each as {singular: {column:
     * value}} (pk left out), the form the app's ObjectJSONSerializer reads.
     */
    JSONArray newAndUpdated(String table, String since, Set<String> deleted) throws JSONException {
        JSONArray rows = new JSONArray();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(current.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            if (!tables(db).contains(table)) {
                return null;
            }
            List<String> columns = columns(db, table);
            if (!columns.contains("oid") || !columns.contains("updated_at")) {
                return rows;
            }
            String created = columns.contains("created_at") ? "created_at" : "NULL";
            Cursor cursor = db.rawQuery("SELECT * FROM " + table + " WHERE COALESCE(updated_at, " + created + ") > ? OR "
                    + created + " > ? ORDER BY " + created, new String[]{since, since});
            try {
                while (cursor.moveToNext()) {
                    JSONObject row = rowJson(cursor);
                    if (deleted == null || !deleted.contains(row.optString("oid"))) {
                        rows.put(new JSONObject().put(Store.singular(table), row));
                    }
                }
            } finally {
                cursor.close();
            }
        } finally {
            db.close();
        }
        return rows;
    }

    /** The row of the table with the oid as {column: value}, or null. */
    JSONObject row(String table, String oid) throws JSONException {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(current.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            if (!tables(db).contains(table) || !columns(db, table).contains("oid")) {
                return null;
            }
            Cursor cursor = db.rawQuery("SELECT * FROM " + table + " WHERE oid = ?", new String[]{oid});
            try {
                return cursor.moveToFirst() ? rowJson(cursor) : null;
            } finally {
                cursor.close();
            }
        } finally {
            db.close();
        }
    }

    private static JSONObject rowJson(Cursor cursor) throws JSONException {
        JSONObject row = new JSONObject();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            String name = cursor.getColumnName(i);
            if ("pk".equals(name)) {
                continue;
            }
            switch (cursor.getType(i)) {
                case Cursor.FIELD_TYPE_INTEGER:
                    row.put(name, cursor.getLong(i));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    row.put(name, cursor.getDouble(i));
                    break;
                case Cursor.FIELD_TYPE_STRING:
                    row.put(name, cursor.getString(i));
                    break;
                case Cursor.FIELD_TYPE_NULL:
                    row.put(name, JSONObject.NULL);
                    break;
                default:
                    // blobs do not travel as JSON
                    break;
            }
        }
        return row;
    }

    private static List<String> tables(SQLiteDatabase db) {
        List<String> tables = new ArrayList<String>();
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' "
                + "AND name <> 'android_metadata' ORDER BY name", null);
        try {
            while (cursor.moveToNext()) {
                tables.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return tables;
    }

    private static List<String> columns(SQLiteDatabase db, String table) {
        List<String> columns = new ArrayList<String>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        try {
            int nameIndex = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) {
                columns.add(cursor.getString(nameIndex));
            }
        } finally {
            cursor.close();
        }
        return columns;
    }

    /**
     * The statements of an SQL text: a statement ends with ";" at the end of a line; lines
     * starting with "--" are comments.
     */
    static List<String> statements(String sql) {
        List<String> statements = new ArrayList<String>();
        StringBuilder statement = new StringBuilder();
        for (String line : sql.split("\r?\n")) {
            String trimmed = line.trim();
            if (trimmed.length() == 0 || trimmed.startsWith("--")) {
                continue;
            }
            statement.append(line).append('\n');
            if (trimmed.endsWith(";")) {
                statements.add(statement.toString().trim());
                statement.setLength(0);
            }
        }
        if (statement.toString().trim().length() > 0) {
            statements.add(statement.toString().trim());
        }
        return statements;
    }
}
