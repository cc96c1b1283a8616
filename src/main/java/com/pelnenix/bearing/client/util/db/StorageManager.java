package com.pelnenix.bearing.client.util.db;

import android.database.SQLException;

import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.io.File;
import java.util.HashMap;

/**
 * Owns the open databases: the app database and the database of each event that was used, the
 * selected event's among them. A database is opened on first use and stays open until it is
 * closed or reloaded here. An event database whose file does not exist yet (the event is not
 * downloaded) is not created: it reads as no database.
 */
public class StorageManager {

    private static final String TAG = StorageManager.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_DATABASE_LOADING;

    private static final Object APP_MUTEX = new Object();
    private static final Object EVENT_MUTEX = new Object();

    private static StorageManager _instance;
    private static volatile String _eventDatabaseOid;

    /** Guards the open databases below; held only while one is looked up, opened or closed. */
    private final Object _lock = new Object();
    private SQLiteDatabaseHolder _appDatabase;
    private final HashMap<String, SQLiteDatabaseHolder> _eventDatabases = new HashMap<String, SQLiteDatabaseHolder>();
    private final DatabaseQueryHelper _databaseQueryHelper = new DatabaseQueryHelper();

    public static synchronized StorageManager getInstance() {
        if (_instance == null) {
            _instance = new StorageManager();
        }
        return _instance;
    }

    /**
     * Makes the event's database the one EVENT models use; null leaves no event database.
     */
    public static void setEventDatabaseOid(String eventOid) {
        if (DEBUG) {
            CCLogger.log(TAG, "setEventDatabaseOid", "eventOid = " + eventOid);
        }
        _eventDatabaseOid = eventOid;
    }

    public static String getEventDatabaseOid() {
        return _eventDatabaseOid;
    }

    /**
     * @return the file name of the event's database.
     */
    public static String getEventDBName(String eventOid) {
        return String.format("event_%s.sqlite", eventOid);
    }

    /**
     * @return the lock held while a database of that kind is replaced or migrated (by
     * AsyncDatabaseLoading, DatabaseManager and EventDatabaseMigrationUtility). Reading and
     * writing rows does not take it.
     */
    public static Object getMutexObject(DBContextType contextType) {
        return (contextType == DBContextType.APP) ? APP_MUTEX : EVENT_MUTEX;
    }

    /**
     * Makes sure the directory that downloaded assets go to exists.
     */
    public static void initAssetFileSystem() {
        File assetDirectory = new File(FileManager.getAssetAbsolutePath());
        if (!assetDirectory.exists() && !assetDirectory.mkdirs()) {
            CCLogger.error(TAG, "initAssetFileSystem", "Could not create " + assetDirectory);
        }
    }

    public DatabaseQueryHelper getDatabaseQueryHelper() {
        return _databaseQueryHelper;
    }

    /**
     * @return the selected event's database, or null when there is none.
     */
    public SQLiteDatabaseHolder getWritableDatabase() {
        return getDatabase(DBContextType.EVENT);
    }

    /**
     * @return the app database, or the selected event's; null when it does not exist.
     */
    public SQLiteDatabaseHolder getDatabase(DBContextType contextType) {
        if (contextType == DBContextType.APP) {
            return getAppDatabase();
        }
        String eventOid = _eventDatabaseOid;
        return (eventOid != null) ? getEventDatabase(eventOid) : null;
    }

    /**
     * @return the database the handle names, or null when it does not exist.
     */
    public SQLiteDatabaseHolder getDatabase(DBContext context) {
        if (context instanceof DBContext.EventDb) {
            return getEventDatabase(((DBContext.EventDb) context).getEventOid());
        }
        return null;
    }

    /**
     * @return the app database, or null before it was created (see DatabaseManager).
     */
    public SQLiteDatabaseHolder getAppDatabase() {
        synchronized (_lock) {
            if (_appDatabase == null || !_appDatabase.isOpen()) {
                _appDatabase = open(DatabaseHelper.getAppDBFullPath());
            }
            return _appDatabase;
        }
    }

    /**
     * @return the event's database, or null when the event has none.
     */
    public SQLiteDatabaseHolder getEventDatabase(String eventOid) {
        if (eventOid == null) {
            return null;
        }
        synchronized (_lock) {
            SQLiteDatabaseHolder database = _eventDatabases.get(eventOid);
            if (database == null || !database.isOpen()) {
                database = open(DatabaseHelper.getEventDBFullPathForOid(eventOid));
                if (database != null) {
                    _eventDatabases.put(eventOid, database);
                } else {
                    _eventDatabases.remove(eventOid);
                }
            }
            return database;
        }
    }

    private static SQLiteDatabaseHolder open(String path) {
        SQLiteDatabaseHolder database = null;
        try {
            database = DatabaseHelper.openDatabase(path, false);
        } catch (SQLException e) {
            CCLogger.error(TAG, "open", "Could not open " + path, e);
        }
        if (DEBUG) {
            CCLogger.log(TAG, "open", String.format("%s %s", path, database != null ? "opened" : "not found"));
        }
        return database;
    }

    /**
     * Closes the event's database, so the next use opens its file again (after the file was
     * replaced).
     */
    public void forceReloadDatabase(DBContext.EventDb eventDb) {
        if (eventDb != null) {
            closeEventDatabase(eventDb.getEventOid());
        }
    }

    public void closeEventDatabase(String eventOid) {
        synchronized (_lock) {
            SQLiteDatabaseHolder database = _eventDatabases.remove(eventOid);
            if (database != null && database.isOpen()) {
                database.close();
            }
        }
    }

    /**
     * Closes the app database, so the next use opens its file again.
     */
    void closeAppDatabase() {
        synchronized (_lock) {
            if (_appDatabase != null && _appDatabase.isOpen()) {
                _appDatabase.close();
            }
            _appDatabase = null;
        }
    }
}
