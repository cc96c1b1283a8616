package com.pelnenix.bearing.client.eventguide.sync.downsync;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.sync.DeletedItem;
import com.pelnenix.bearing.client.model.sync.SyncRowCount;
import com.pelnenix.bearing.client.util.db.DBTransaction;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Brings the selected event's database up to date with the event center, starting from the
 * "lastDownSyncUTC" event setting. The aggregate call answers either with one row count per changed
 * table, in which case the new/updated and deleted rows of each such table are fetched and applied,
 * or with a "full_database" URL, in which case this task asks DownsyncManager for a big sync (what 1,
 * data {big_sync_url, lastDownSyncUTC}) instead of replying done. After a complete delta sync the
 * server time of the aggregate answer becomes the new "lastDownSyncUTC", and the changed tables are
 * reported to the callback.
 */
public class DatabaseSync implements ISyncTask {

    private static final String TAG = DatabaseSync.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SYNC;

    private final ISyncTaskCallback callback;
    private final AtomicBoolean interrupt;

    public DatabaseSync(ISyncTaskCallback callback, AtomicBoolean interrupt) {
        this.callback = callback;
        this.interrupt = interrupt;
    }

    @Override
    public void sync() throws InterruptedException {
        sync(null);
    }

    @Override
    public void sync(Messenger replyTo) throws InterruptedException {
        checkInterrupt();

        if (Event.getSelectedEvent() == null) {
            SyncTaskHelper.sendDoneMessage(this, replyTo);
            return;
        }

        DownSyncHelper helper = new DownSyncHelper(this);
        ArrayList<String> tablesChanged = new ArrayList<String>();
        try {
            helper.resetDownSyncRowCounts();
            // The server time of the aggregate answer: changes made after it are fetched next time.
            Date basisDate = helper.getLastResponseDate();

            String databaseUrl = helper.getDatabaseDownloadUrl();
            if (!StringUtility.isNullOrEmpty(databaseUrl)) {
                requestBigSync(replyTo, databaseUrl, basisDate != null ? basisDate : new Date());
                return;
            }

            List<SyncObject> rowCounts = helper.getSyncRowCounts();
            if (rowCounts != null) {
                if (helper.totalSyncRowCount() > 0) {
                    Date lastDownSync = helper.fetchSyncEventSetting("lastDownSyncUTC");
                    for (SyncObject rowCount : rowCounts) {
                        if (rowCount instanceof SyncRowCount && ((SyncRowCount) rowCount).totalSyncCount().intValue() > 0) {
                            checkInterrupt();
                            if (syncTable(helper, (SyncRowCount) rowCount, lastDownSync)) {
                                tablesChanged.add(((SyncRowCount) rowCount).getTableName());
                            }
                        }
                    }
                }
                DownSyncHelper.persistSyncEventSetting("lastDownSyncUTC", basisDate);
            }
        } catch (SyncException e) {
            CCLogger.error(TAG, "sync", "database sync failed; it is retried from the same date next time. " + e.getMessage(), e);
        } finally {
            if (!tablesChanged.isEmpty() && callback != null) {
                callback.sendMessage(tablesChanged);
            }
        }

        SyncTaskHelper.sendDoneMessage(this, replyTo);
    }

    @Override
    public void interrupt() {
        interrupt.set(true);
    }

    public void checkInterrupt() throws InterruptedException {
        if (interrupt.get()) {
            throw new InterruptedException();
        }
    }

    /**
     * Applies one table's new/updated rows, then its deletions, each in one transaction. A row
     * that cannot be stored fails the table with a SyncException, so the sync date is not moved on.
     *
     * @return true when anything in the table changed
     */
    private boolean syncTable(DownSyncHelper helper, SyncRowCount row, Date lastDownSync) throws SyncException, InterruptedException {
        String tableName = row.getTableName();
        Class<? extends SyncObject> modelClass = EntityMetadata.modelClassForTableName(tableName, false);
        boolean changed = false;

        if (modelClass == null) {
            CCLogger.warn(TAG, "syncTable", "no model class for table " + tableName + ", skipping its new and updated rows");
        } else {
            final List<SyncObject> updatedObjects = helper.findRemoteNewAndUpdatedForTableSinceUTCDate(tableName, modelClass, lastDownSync);
            if (updatedObjects != null && !updatedObjects.isEmpty()) {
                boolean stored = StorageManager.getInstance().getDatabaseQueryHelper().executeInTransaction(DBContext.DBContextType.EVENT, new DBTransaction() {
                    @Override
                    public boolean runWithDb(SQLiteDatabaseHolder db) {
                        for (SyncObject object : updatedObjects) {
                            object.setUpdatedBy("S");
                            try {
                                if (SyncObject.findFirstByOid(object.getClass(), object.getOid()) != null) {
                                    object.update();
                                } else {
                                    object.save();
                                }
                            } catch (Exception e) {
                                CCLogger.error(TAG, "syncTable", "failed to store " + object, e);
                                return false;
                            }
                            db.yieldIfContendedSafely();
                        }
                        return true;
                    }
                });
                if (!stored) {
                    throw new SyncException(new IllegalStateException("failed to store new and updated rows of " + tableName));
                }
                changed = true;
            }
        }

        final List<DeletedItem> deletedItems = helper.fetchDeletedFor(row);
        if (!deletedItems.isEmpty()) {
            boolean deleted = StorageManager.getInstance().getDatabaseQueryHelper().executeInTransaction(DBContext.DBContextType.EVENT, new DBTransaction() {
                @Override
                public boolean runWithDb(SQLiteDatabaseHolder db) {
                    for (DeletedItem deletedItem : deletedItems) {
                        deletedItem.deleteLocalItem(false);
                        db.yieldIfContendedSafely();
                    }
                    return true;
                }
            });
            if (!deleted) {
                throw new SyncException(new IllegalStateException("failed to apply deletions of " + tableName));
            }
            changed = true;
        }

        if (DEBUG) {
            CCLogger.log(TAG, "syncTable", String.format("table %s: %s rows expected, %s deletions, changed=%s",
                    tableName, row.totalSyncCount(), deletedItems.size(), changed));
        }
        return changed;
    }

    /**
     * Replaces the done message: DownsyncManager counts this reply as the task's end and starts
     * the big sync once every other task has replied.
     */
    private void requestBigSync(Messenger replyTo, String bigSyncUrl, Date basisDate) {
        if (DEBUG) {
            CCLogger.log(TAG, "requestBigSync", bigSyncUrl);
        }
        if (replyTo == null) {
            return;
        }

        Bundle data = new Bundle();
        data.putString("big_sync_url", bigSyncUrl);
        data.putLong("lastDownSyncUTC", basisDate.getTime());

        Message msg = Message.obtain();
        msg.what = 1;
        msg.obj = getClass().getSimpleName();
        msg.setData(data);
        try {
            replyTo.send(msg);
        } catch (RemoteException e) {
            CCLogger.error(TAG, "requestBigSync", "failed to ask for a big sync", e);
        }
    }
}
