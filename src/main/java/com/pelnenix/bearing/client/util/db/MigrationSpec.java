package com.pelnenix.bearing.client.util.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * One part of bringing an event database up to the event schema of this app (db/event_schema.sql).
 * The schema's statements can run again on a database that already has them: tables and indexes
 * are created "IF NOT EXISTS" and rows inserted "OR IGNORE".
 */
public abstract class MigrationSpec {

    /**
     * Applies this part of the schema statements to the database.
     */
    abstract void apply(SQLiteDatabaseHolder db, List<String> schemaStatements);

    /**
     * The tables: columns the database's tables lack are added, then every statement that is not
     * a view runs (missing tables and indexes are created, the metadata rows inserted).
     */
    public static class EventTableSpec extends MigrationSpec {

        @Override
        void apply(SQLiteDatabaseHolder db, List<String> schemaStatements) {
            List<String> statements = new ArrayList<String>();
            for (String statement : schemaStatements) {
                if (!DatabaseHelper.isViewStatement(statement)) {
                    statements.add(statement);
                }
            }

            addMissingColumns(db, statements);

            for (String statement : statements) {
                db.execSQL(statement);
            }
        }

        /**
         * Builds the schema's tables in an empty database in memory and adds to the event database
         * the columns its tables lack. pk is never added: a table without it keeps SQLite's own
         * row id.
         */
        private static void addMissingColumns(SQLiteDatabaseHolder db, List<String> statements) {
            SQLiteDatabase scratch = SQLiteDatabase.create(null);
            try {
                for (String statement : statements) {
                    if (statement.matches("(?is)\\s*CREATE\\s+TABLE\\b.*")) {
                        scratch.execSQL(statement);
                    }
                }

                List<String> tables = new ArrayList<String>();
                Cursor cursor = scratch.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%'", null);
                try {
                    while (cursor.moveToNext()) {
                        tables.add(cursor.getString(0));
                    }
                } finally {
                    cursor.close();
                }

                for (String table : tables) {
                    Set<String> existing = DatabaseQueryHelper.columnNames(db, table);
                    if (existing.isEmpty()) {
                        // the table is created by its own statement
                        continue;
                    }
                    Cursor columns = scratch.rawQuery("PRAGMA table_info(" + table + ")", null);
                    try {
                        int nameIndex = columns.getColumnIndex("name");
                        int typeIndex = columns.getColumnIndex("type");
                        while (columns.moveToNext()) {
                            String name = columns.getString(nameIndex);
                            if (!existing.contains(name) && !"pk".equals(name)) {
                                db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s %s", table, name, columns.getString(typeIndex)));
                            }
                        }
                    } finally {
                        columns.close();
                    }
                }
            } finally {
                scratch.close();
            }
        }
    }

    /**
     * The views: each view of the schema is dropped and made again, so the database's views are
     * the ones this app queries.
     */
    public static class EventViewSpec extends MigrationSpec {

        @Override
        void apply(SQLiteDatabaseHolder db, List<String> schemaStatements) {
            for (String statement : schemaStatements) {
                if (DatabaseHelper.isViewStatement(statement)) {
                    String view = DatabaseHelper.viewName(statement);
                    if (view != null) {
                        db.execSQL("DROP VIEW IF EXISTS " + view);
                    }
                    db.execSQL(statement);
                }
            }
        }
    }
}
