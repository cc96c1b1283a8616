package com.pelnenix.bearing.beacons;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The beacon monitoring service's own database ("beacons.db"), apart from the app and event
 * databases: the history of the beacon regions (see BeaconHistoryTable).
 */
public class BeaconsDatabase extends SQLiteOpenHelper {

    static final String DATABASE_NAME = "beacons.db";
    static final int DATABASE_VERSION = 1;

    public BeaconsDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(BeaconHistoryTable.CREATE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The history only saves re-notifying; a new layout starts over.
        db.execSQL("DROP TABLE IF EXISTS " + BeaconHistoryTable.TABLE_NAME);
        onCreate(db);
    }
}
