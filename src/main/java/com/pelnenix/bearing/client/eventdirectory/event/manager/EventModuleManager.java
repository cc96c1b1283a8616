package com.pelnenix.bearing.client.eventdirectory.event.manager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper;
import com.pelnenix.bearing.client.startup.BundledEventUnpackDelegate;
import com.pelnenix.bearing.client.util.db.AppContentProvider;
import com.pelnenix.bearing.client.util.db.DatabaseHelper;
import com.pelnenix.bearing.client.util.db.DatabaseManager;
import com.pelnenix.bearing.client.util.db.EventDatabaseMigrationUtility;
import com.pelnenix.bearing.client.util.db.MigrationSpec;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.io.File;

import org.json.JSONObject;

/**
 * Installs and removes an event's "modules" on the device: its database (and the assets that come
 * with it), its registration as downloaded with the hub and its push subscription. The event is
 * given as its JSON (Event.toJSON()).
 */
public class EventModuleManager {
    private static final String TAG = EventModuleManager.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_MY_EVENTS;

    private final JSONObject eventJSON;
    private final String eventOid;

    public EventModuleManager(JSONObject event) {
        this.eventJSON = event;
        this.eventOid = event != null ? event.optString("oid", null) : null;
    }

    /**
     * Makes the bundled event's database from the app's assets (the event schema and the event's
     * bundled rows). The bundle carries no asset files, so the asset half of the progress is done
     * at once.
     *
     * @return true when the database was made.
     */
    public boolean inflateBundledEvent(BundledEventUnpackDelegate delegate) {
        if (eventOid == null) {
            return false;
        }
        delegate.setUsingAssets(true);
        delegate.processDidUpdateToPercentComplete(this, 100);

        delegate.setUsingAssets(false);
        boolean result = new DatabaseManager().inflateBundledEventDb(eventOid, delegate);
        if (DEBUG) CCLogger.log(TAG, "inflateBundledEvent", String.format("event = %s, result = %s", eventOid, result));
        return result;
    }

    /**
     * For an event already on the device: brings its database (tables and views) up to this app's
     * event schema, keeping its content.
     *
     * @return true when both migrations succeeded.
     */
    public boolean migrateAndInflateEvent(BundledEventUnpackDelegate delegate) {
        if (eventOid == null) {
            return false;
        }
        delegate.setUsingAssets(true);
        delegate.processDidUpdateToPercentComplete(this, 100);

        delegate.setUsingAssets(false);
        boolean result = migrateDatabase();
        delegate.processDidUpdateToPercentComplete(this, 100);
        if (DEBUG) CCLogger.log(TAG, "migrateAndInflateEvent", String.format("event = %s, result = %s", eventOid, result));
        return result;
    }

    private boolean migrateDatabase() {
        Context context = ApplicationDelegate.getContext();
        EventDatabaseMigrationUtility.MigrationStatus tables = EventDatabaseMigrationUtility.migrate(context, eventOid);
        EventDatabaseMigrationUtility.MigrationStatus views = EventDatabaseMigrationUtility.migrate(context, eventOid, new MigrationSpec.EventViewSpec());
        return tables == EventDatabaseMigrationUtility.MigrationStatus.SUCCESS
                && views == EventDatabaseMigrationUtility.MigrationStatus.SUCCESS;
    }

    /**
     * Installs a downloaded database file (already unzipped) as the event's database, migrates it
     * to this app's event schema, marks the event downloaded, registers the download with the hub
     * and subscribes the event to push notifications.
     *
     * @return true when the database was installed and migrated.
     */
    public boolean installDownloadedEvent(String databasePath) {
        if (eventOid == null || databasePath == null) {
            return false;
        }
        boolean result;
        synchronized (StorageManager.getMutexObject(DBContext.DBContextType.EVENT)) {
            StorageManager.getInstance().closeEventDatabase(eventOid);
            result = FileManager.getInstance().moveFileSafely(databasePath, DatabaseHelper.getEventDBFullPathForOid(eventOid));
            result = result && migrateDatabase();
        }
        if (!result) {
            CCLogger.error(TAG, "installDownloadedEvent", "could not install the database of event " + eventOid);
            return false;
        }

        Event event = SyncObject.findFirstByOid(Event.class, eventOid);
        if (event == null) {
            event = Event.fromJSON(eventJSON);
        }
        event.setIsDownloaded(true);
        if (event.save() == -1) {
            CCLogger.error(TAG, "installDownloadedEvent", "could not mark event " + eventOid + " downloaded");
            return false;
        }

        new EventRegistration(eventOid).register();
        NotificationSyncHelper.registerForEventNotifications(eventOid);
        notifyEventsChanged();
        return true;
    }

    /**
     * Removes the event's database, marks the event not downloaded, unregisters the download with
     * the hub and ends the event's push subscription.
     */
    public void removeEvent() {
        if (eventOid == null) {
            return;
        }
        synchronized (StorageManager.getMutexObject(DBContext.DBContextType.EVENT)) {
            StorageManager.getInstance().closeEventDatabase(eventOid);
            File databaseFile = new File(DatabaseHelper.getEventDBFullPathForOid(eventOid));
            if (databaseFile.exists() && !SQLiteDatabase.deleteDatabase(databaseFile)) {
                CCLogger.warn(TAG, "removeEvent", "could not delete " + databaseFile);
            }
        }

        Event event = SyncObject.findFirstByOid(Event.class, eventOid);
        if (event != null && event.isDownloaded()) {
            event.setIsDownloaded(false);
            event.save();
        }

        new EventRegistration(eventOid).unregister();
        NotificationSyncHelper.unsubscribeFromNotifications(eventOid);
        notifyEventsChanged();
    }

    private static void notifyEventsChanged() {
        ApplicationDelegate.getContext().getContentResolver().notifyChange(AppContentProvider.getEventsUri(), null);
    }
}
