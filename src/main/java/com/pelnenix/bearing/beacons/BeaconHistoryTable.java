package com.pelnenix.bearing.beacons;

import android.content.Context;
import android.net.Uri;

/**
 * The "history" table of the beacons database: one row per beacon region (the trigger oid), with
 * its event and the times (epoch milliseconds) it was last entered, exited and notified.
 */
public class BeaconHistoryTable {

    public static final String TABLE_NAME = "history";

    static final String CREATE_SQL = "CREATE TABLE IF NOT EXISTS history ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "region TEXT NOT NULL UNIQUE, "
            + "event_oid TEXT, "
            + "entered INTEGER, "
            + "exited INTEGER, "
            + "notified INTEGER)";

    private BeaconHistoryTable() {
    }

    /**
     * The URI observers of the history register for: content://<package>.beacons/history.
     */
    public static Uri getContentUri(Context context) {
        return new Uri.Builder().scheme("content").authority(context.getPackageName() + ".beacons").appendPath(TABLE_NAME).build();
    }

    /**
     * Tells the observers of the history that it changed.
     */
    public static void notifyChanged(Context context) {
        context.getContentResolver().notifyChange(getContentUri(context), null);
    }
}
