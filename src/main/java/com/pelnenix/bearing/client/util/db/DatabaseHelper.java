package com.pelnenix.bearing.client.util.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Where the database files live, how they are opened, and how the SQL assets that build them are
 * read.
 *
 * The app database is one file, the database of each event another, all in the app's database
 * directory. The SQL assets (db/app_schema.sql, db/event_schema.sql, db/events/&lt;oid&gt;.sql for
 * a bundled event's rows) hold one statement after another; a statement ends with ";" at the end
 * of a line, and lines starting with "--" are comments.
 */
public class DatabaseHelper {

    static final String APP_DB_NAME = "pelnenix_app.sqlite";
    static final String APP_SCHEMA_ASSET = "db/app_schema.sql";
    static final String EVENT_SCHEMA_ASSET = "db/event_schema.sql";
    static final String BUNDLED_EVENT_ASSET_FORMAT = "db/events/%s.sql";

    public static String getEventDBFullPathForOid(String eventOid) {
        return ApplicationDelegate.getContext().getDatabasePath(StorageManager.getEventDBName(eventOid)).getAbsolutePath();
    }

    static String getAppDBFullPath() {
        return ApplicationDelegate.getContext().getDatabasePath(APP_DB_NAME).getAbsolutePath();
    }

    /**
     * Opens the database file for reading and writing.
     *
     * @param create true to create a missing file; false gives null for a missing file.
     */
    static SQLiteDatabaseHolder openDatabase(String path, boolean create) {
        File file = new File(path);
        if (!file.exists()) {
            if (!create) {
                return null;
            }
            File directory = file.getParentFile();
            if (directory != null && !directory.exists()) {
                directory.mkdirs();
            }
        }
        int flags = SQLiteDatabase.OPEN_READWRITE | (create ? SQLiteDatabase.CREATE_IF_NECESSARY : 0);
        return new SQLiteDatabaseHolder(SQLiteDatabase.openDatabase(path, null, flags));
    }

    /**
     * Deletes the database file and its journal files.
     */
    static boolean deleteDatabaseFile(String path) {
        return SQLiteDatabase.deleteDatabase(new File(path));
    }

    /**
     * @return the statements of an SQL asset, in order.
     */
    static List<String> readSqlAsset(Context context, String assetPath) throws IOException {
        List<String> statements = new ArrayList<String>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(assetPath), "UTF-8"));
        try {
            StringBuilder statement = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();
                if (statement.length() == 0 && (trimmed.length() == 0 || trimmed.startsWith("--"))) {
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
        } finally {
            reader.close();
        }
        return statements;
    }

    /**
     * @return true for a CREATE VIEW statement.
     */
    static boolean isViewStatement(String statement) {
        return statement.matches("(?is)\\s*CREATE\\s+(TEMP\\s+|TEMPORARY\\s+)?VIEW\\b.*");
    }

    /**
     * @return the name of the view a CREATE VIEW statement makes, or null.
     */
    static String viewName(String statement) {
        java.util.regex.Matcher matcher = java.util.regex.Pattern
                .compile("(?is)\\s*CREATE\\s+(TEMP\\s+|TEMPORARY\\s+)?VIEW\\s+(IF\\s+NOT\\s+EXISTS\\s+)?[\"`\\[]?([A-Za-z0-9_]+).*")
                .matcher(statement);
        return matcher.matches() ? matcher.group(3) : null;
    }
}
