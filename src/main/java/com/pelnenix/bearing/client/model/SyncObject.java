package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.OidGenerator;
import com.pelnenix.util.StringUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Base of every model. An object holds its column values in a ContentValues and is stored as one
 * row of the table named by its {@link DatabaseTable} annotation, in the database named by its
 * {@link DBContext} annotation (the event database when there is none).
 *
 * Every table has the columns pk (the SQLite row id), oid (the record's id, shared with the
 * server), created_at, updated_at, updated_by and last_sync. Subclasses add their own columns in
 * propertyNamesAndTypes, after the ones of their parent.
 *
 * Values are kept the way the database keeps them: Booleans as true/false (1/0 in the database),
 * dates as text ("yyyy-MM-dd HH:mm:ss.SSS", or "yyyy-MM-dd" for date-only columns) and lists as
 * JSON array text.
 */
public abstract class SyncObject implements Parcelable, IJSONSerializable {

    private static final String TAG = SyncObject.class.getSimpleName();
    protected static final boolean DEBUG = DebugConstants.DEBUG_SYNC_OBJECT;

    private static final String COL_PK = "pk";
    private static final String COL_OID = "oid";
    private static final String COL_CREATED_AT = "created_at";
    private static final String COL_UPDATED_AT = "updated_at";
    private static final String COL_UPDATED_BY = "updated_by";
    private static final String COL_LAST_SYNC = "last_sync";

    private ContentValues _values = new ContentValues();

    public SyncObject() {
    }

    public SyncObject(Parcel in) {
        readFromParcel(in);
    }

    //---------------------------------------------------------------------------------------------
    // Parcelable
    //---------------------------------------------------------------------------------------------

    protected void readFromParcel(Parcel in) {
        _values = ContentValues.CREATOR.createFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        _values.writeToParcel(dest, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    //---------------------------------------------------------------------------------------------
    // Schema
    //---------------------------------------------------------------------------------------------

    /**
     * The columns every model has. pk is not listed: it is the local row id, never sent to or
     * taken from JSON.
     */
    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = new LinkedHashMap<String, Class<?>>();
        toReturn.put(COL_OID, String.class);
        toReturn.put(COL_CREATED_AT, Date.class);
        toReturn.put(COL_UPDATED_AT, Date.class);
        toReturn.put(COL_UPDATED_BY, String.class);
        toReturn.put(COL_LAST_SYNC, Date.class);
        return toReturn;
    }

    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    public Class<?> propertyType(String columnName) {
        return propertyNamesAndTypes().get(columnName);
    }

    /**
     * @return the table of this object's class, from its DatabaseTable annotation.
     */
    public String getTableName() {
        return tableNameForClass(getClass());
    }

    /**
     * Columns that only this device writes (the sync bookkeeping). They are left out when a copy
     * from the server is compared with the stored one.
     */
    protected boolean isIgnorableColumn(String colName) {
        return COL_LAST_SYNC.equals(colName) || COL_UPDATED_BY.equals(colName);
    }

    static String tableNameForClass(Class<?> clazz) {
        DatabaseTable table = (clazz != null) ? clazz.getAnnotation(DatabaseTable.class) : null;
        return (table != null) ? table.tableName() : null;
    }

    static DBContext.DBContextType contextTypeForClass(Class<?> clazz) {
        DBContext context = (clazz != null) ? clazz.getAnnotation(DBContext.class) : null;
        return (context != null) ? context.value() : DBContext.DBContextType.EVENT;
    }

    private static SQLiteDatabaseHolder databaseForClass(Class<?> clazz) {
        return StorageManager.getInstance().getDatabase(contextTypeForClass(clazz));
    }

    //---------------------------------------------------------------------------------------------
    // Values
    //---------------------------------------------------------------------------------------------

    /**
     * Replaces all values with a copy of the given ones.
     */
    public void initialize(ContentValues contentValues) {
        _values = new ContentValues();
        if (contentValues != null) {
            _values.putAll(contentValues);
        }
    }

    /**
     * Uses the given values as this object's values (not a copy).
     */
    public void setContentValues(ContentValues contentValues) {
        _values = (contentValues != null) ? contentValues : new ContentValues();
    }

    public Object get(String key) {
        return _values.get(key);
    }

    /**
     * Stores a value the way the database keeps it: null, Strings, Booleans and numbers as they
     * are, a Date as UTC date-time text, a List, JSONArray or JSONObject as JSON text, a byte[] as
     * a blob, anything else as its string form.
     */
    public void put(String key, Object value) {
        if (value == null) {
            _values.putNull(key);
        } else if (value instanceof String) {
            _values.put(key, (String) value);
        } else if (value instanceof Boolean) {
            _values.put(key, (Boolean) value);
        } else if (value instanceof Integer) {
            _values.put(key, (Integer) value);
        } else if (value instanceof Long) {
            _values.put(key, (Long) value);
        } else if (value instanceof Double) {
            _values.put(key, (Double) value);
        } else if (value instanceof Float) {
            _values.put(key, (Float) value);
        } else if (value instanceof Short) {
            _values.put(key, (Short) value);
        } else if (value instanceof Byte) {
            _values.put(key, (Byte) value);
        } else if (value instanceof byte[]) {
            _values.put(key, (byte[]) value);
        } else if (value instanceof Date) {
            putUTC(key, (Date) value);
        } else if (value instanceof List) {
            _values.put(key, new JSONArray((List<?>) value).toString());
        } else {
            _values.put(key, value.toString());
        }
    }

    /**
     * Stores the date as date-time text in the given zone; a null zone means the device zone.
     */
    public void put(String key, Date value, TimeZone timeZone) {
        _values.put(key, SyncDateHelper.formatForDb(value, timeZone));
    }

    public void putUTC(String key, Date value) {
        put(key, value, TimeZone.getTimeZone("UTC"));
    }

    /**
     * Stores the date as date-time text in the selected event's zone.
     */
    public void putEventTimeZone(String key, Date value) {
        put(key, value, getEventTimeZone());
    }

    public String getAsString(String key) {
        return _values.getAsString(key);
    }

    /**
     * A missing value reads as false. Text reads as true for "1", "t" and "true".
     */
    public Boolean getAsBoolean(String key) {
        Object value = _values.get(key);
        Boolean toReturn;
        if (value == null) {
            toReturn = Boolean.FALSE;
        } else if (value instanceof Boolean) {
            toReturn = (Boolean) value;
        } else if (value instanceof Number) {
            toReturn = ((Number) value).longValue() != 0;
        } else {
            toReturn = DatabaseQueryHelper.convertStringToBoolean(value.toString());
        }
        return toReturn;
    }

    /**
     * @return the value as an Integer, or null when it is missing or not a number.
     */
    public Integer getAsInteger(String key) {
        Object value = _values.get(key);
        Integer toReturn = null;
        if (value instanceof Number) {
            toReturn = ((Number) value).intValue();
        } else if (value instanceof Boolean) {
            toReturn = ((Boolean) value) ? 1 : 0;
        } else if (value != null) {
            try {
                toReturn = (int) Double.parseDouble(value.toString().trim());
            } catch (NumberFormatException e) {
                toReturn = null;
            }
        }
        return toReturn;
    }

    /**
     * @return the value as an int; 0 when it is missing or not a number.
     */
    public int getAsIntPrimitive(String key) {
        Integer value = getAsInteger(key);
        return (value != null) ? value : 0;
    }

    /**
     * @return the value as a Double, or null when it is missing or not a number.
     */
    public Double getAsDouble(String key) {
        Object value = _values.get(key);
        Double toReturn = null;
        if (value instanceof Number) {
            toReturn = ((Number) value).doubleValue();
        } else if (value != null) {
            try {
                toReturn = Double.parseDouble(value.toString().trim());
            } catch (NumberFormatException e) {
                toReturn = null;
            }
        }
        return toReturn;
    }

    /**
     * @return the URL text without surrounding white space, or null when it is missing or empty.
     */
    public String getAsUrl(String key) {
        String value = getAsString(key);
        if (value != null) {
            value = value.trim();
            if (value.length() == 0) {
                value = null;
            }
        }
        return value;
    }

    /**
     * Reads a list column. The value is JSON array text (["a","b"]); plain text is read as a
     * comma separated list. A missing value gives an empty list.
     */
    public List<String> getAsList(String key) {
        List<String> toReturn = new ArrayList<String>();
        String value = getAsString(key);
        if (value != null && value.trim().length() > 0) {
            String text = value.trim();
            if (text.startsWith("[")) {
                try {
                    JSONArray array = new JSONArray(text);
                    for (int i = 0; i < array.length(); i++) {
                        if (!array.isNull(i)) {
                            toReturn.add(array.getString(i));
                        }
                    }
                } catch (JSONException e) {
                    CCLogger.error(TAG, "getAsList", String.format("%s is not a JSON array: %s", key, text));
                }
            } else {
                for (String item : text.split(",")) {
                    if (item.trim().length() > 0) {
                        toReturn.add(item.trim());
                    }
                }
            }
        }
        return toReturn;
    }

    /**
     * Reads a date column in the given zone; text that names its own zone is read in that zone.
     */
    public Date getDate(String key, TimeZone timeZone) {
        Object value = _values.get(key);
        Date toReturn;
        if (value == null) {
            toReturn = null;
        } else if (value instanceof Long) {
            // A number is read as milliseconds since the epoch.
            toReturn = new Date((Long) value);
        } else {
            toReturn = SyncDateHelper.getDate(value.toString(), timeZone);
        }
        return toReturn;
    }

    public Date getAsUTCDate(String key) {
        return getDate(key, TimeZone.getTimeZone("UTC"));
    }

    /**
     * Reads a date column written in the selected event's zone.
     */
    public Date getAsEventDate(String key) {
        return getDate(key, getEventTimeZone());
    }

    /**
     * @return the selected event's zone, or the device zone when no event is selected.
     */
    private static TimeZone getEventTimeZone() {
        TimeZone timeZone = Event.getSelectedEventTimeZone();
        return (timeZone != null) ? timeZone : TimeZone.getDefault();
    }

    /**
     * @return a helper that writes dates in the device zone.
     */
    public SyncDateHelper getDateHelper() {
        return new SyncDateHelper(TimeZone.getDefault());
    }

    /**
     * @return "name=value" for each named column, separated by ", ".
     */
    public String getFormattedValues(String... keys) {
        StringBuilder builder = new StringBuilder();
        for (String key : keys) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(key).append('=').append(getAsString(key));
        }
        return builder.toString();
    }

    //---------------------------------------------------------------------------------------------
    // Base columns
    //---------------------------------------------------------------------------------------------

    public String getOid() {
        return getAsString(COL_OID);
    }

    public void setOid(String oid) {
        put(COL_OID, oid);
    }

    /**
     * @return the record's id; the same as its oid.
     */
    public String getObjectId() {
        return getOid();
    }

    /**
     * @return the local row id (pk), or null when the object was never stored.
     */
    public Long getId() {
        return _values.getAsLong(COL_PK);
    }

    public void setId(Long id) {
        put(COL_PK, id);
    }

    public Date getCreatedAt() {
        return getAsUTCDate(COL_CREATED_AT);
    }

    public void setCreatedAt(Date createdAt) {
        putUTC(COL_CREATED_AT, createdAt);
    }

    public Date getUpdatedAt() {
        return getAsUTCDate(COL_UPDATED_AT);
    }

    public void setUpdatedAt(Date updatedAt) {
        putUTC(COL_UPDATED_AT, updatedAt);
    }

    /**
     * @return who changed the record last: "S" the server, "C" or "L" this device.
     */
    public String getUpdatedBy() {
        return getAsString(COL_UPDATED_BY);
    }

    public void setUpdatedBy(String updatedBy) {
        put(COL_UPDATED_BY, updatedBy);
    }

    public void setLastSync(Date lastSync) {
        putUTC(COL_LAST_SYNC, lastSync);
    }

    //---------------------------------------------------------------------------------------------
    // Comparison
    //---------------------------------------------------------------------------------------------

    /**
     * Do both objects hold the same values in every column except the ignorable ones? Values are
     * compared by column type, so true and 1, or the same date in two text forms, are the same.
     */
    public boolean sameAs(SyncObject other) {
        if (other == null) {
            return false;
        }
        for (String column : propertyNames()) {
            if (isIgnorableColumn(column)) {
                continue;
            }
            if (!valuesEqual(column, propertyType(column), other)) {
                if (DEBUG) {
                    CCLogger.log(TAG, "sameAs", String.format("%s differs: %s / %s", column, getAsString(column), other.getAsString(column)));
                }
                return false;
            }
        }
        return true;
    }

    private boolean valuesEqual(String column, Class<?> type, SyncObject other) {
        Object mine;
        Object theirs;
        if (Boolean.class.equals(type)) {
            mine = (get(column) == null) ? null : getAsBoolean(column);
            theirs = (other.get(column) == null) ? null : other.getAsBoolean(column);
        } else if (Integer.class.equals(type)) {
            mine = getAsInteger(column);
            theirs = other.getAsInteger(column);
        } else if (Double.class.equals(type)) {
            mine = getAsDouble(column);
            theirs = other.getAsDouble(column);
        } else if (Date.class.equals(type)) {
            mine = getAsUTCDate(column);
            theirs = other.getAsUTCDate(column);
            if (mine == null && theirs == null) {
                // Unreadable text is compared as text.
                mine = getAsString(column);
                theirs = other.getAsString(column);
            }
        } else {
            mine = getAsString(column);
            theirs = other.getAsString(column);
            // An empty text and a missing value mean the same.
            if ("".equals(mine)) mine = null;
            if ("".equals(theirs)) theirs = null;
        }
        return (mine == null) ? (theirs == null) : mine.equals(theirs);
    }

    /**
     * Does this object differ from the stored record with the same oid? True when there is no
     * such record.
     */
    public boolean hasChanged() {
        SyncObject stored = findFirstByOid(getClass(), getOid());
        return !sameAs(stored);
    }

    /**
     * Two objects are equal when they are of the same class and have the same oid.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || object.getClass() != getClass()) {
            return false;
        }
        String oid = getOid();
        return oid != null && oid.equals(((SyncObject) object).getOid());
    }

    @Override
    public int hashCode() {
        String oid = getOid();
        return (oid != null) ? oid.hashCode() : System.identityHashCode(this);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + getFormattedValues(COL_OID);
    }

    //---------------------------------------------------------------------------------------------
    // Persistence
    //---------------------------------------------------------------------------------------------

    /**
     * @return the database this object is stored in.
     */
    private SQLiteDatabaseHolder getDatabase() {
        return databaseForClass(getClass());
    }

    /**
     * Stores the object with its current updated_at.
     *
     * @return the row id, or -1 on failure.
     */
    public long save() {
        return saveWithUpdatedAt(getUpdatedAt());
    }

    /**
     * Stores the object: its values are written into the stored row with the same pk (or, without
     * a pk, the same oid), or into a new row when there is none. Columns the object holds no value
     * for keep what the stored row has. A record without an oid gets a new one, and one without
     * created_at gets the current time.
     *
     * @param updatedAtUTC the new updated_at; null keeps the current one.
     * @return the row id (for a table without pk, the number of rows written), or -1 on failure.
     */
    public long saveWithUpdatedAt(Date updatedAtUTC) {
        long toReturn = -1;

        if (updatedAtUTC != null) {
            setUpdatedAt(updatedAtUTC);
        }
        if (StringUtility.isNullOrEmpty(getOid())) {
            setOid(OidGenerator.generateOidString());
        }
        if (get(COL_CREATED_AT) == null) {
            setCreatedAt(new Date());
        }

        String table = getTableName();
        SQLiteDatabaseHolder db = getDatabase();
        if (db == null || table == null) {
            CCLogger.error(TAG, "saveWithUpdatedAt", String.format("No database for %s (table %s)", getClass().getSimpleName(), table));
            return toReturn;
        }

        try {
            Set<String> columns = DatabaseQueryHelper.columnNames(db, table);
            ContentValues values = valuesForColumns(columns);

            if (columns.contains(COL_PK)) {
                Long pk = getId();
                if (pk == null) {
                    pk = pkForOid(db, table, getOid());
                }
                if (pk != null && db.update(table, values, COL_PK + " = ?", new String[]{String.valueOf(pk)}) > 0) {
                    toReturn = pk;
                } else {
                    if (pk != null) {
                        values.put(COL_PK, pk);
                    }
                    toReturn = db.insertOrThrow(table, null, values);
                }
                setId(toReturn);
            } else {
                toReturn = db.update(table, values, COL_OID + " = ?", new String[]{getOid()});
                if (toReturn == 0) {
                    toReturn = db.insertOrThrow(table, null, values);
                }
            }
        } catch (SQLException e) {
            CCLogger.error(TAG, "saveWithUpdatedAt", String.format("Failed to save %s", this), e);
            toReturn = -1;
        }

        if (DEBUG) {
            CCLogger.log(TAG, "saveWithUpdatedAt", String.format("%s saved in %s, row = %d", this, table, toReturn));
        }
        return toReturn;
    }

    /**
     * Writes this object's values into its stored row (found by oid, or by pk when there is no
     * oid). Columns the object holds no value for keep theirs.
     *
     * @return the number of rows changed, or -1 on failure.
     */
    public long update() {
        long toReturn = -1;
        String table = getTableName();
        SQLiteDatabaseHolder db = getDatabase();
        if (db == null || table == null) {
            CCLogger.error(TAG, "update", String.format("No database for %s (table %s)", getClass().getSimpleName(), table));
            return toReturn;
        }

        try {
            ContentValues values = valuesForColumns(DatabaseQueryHelper.columnNames(db, table));
            if (getOid() != null) {
                toReturn = db.update(table, values, COL_OID + " = ?", new String[]{getOid()});
            } else if (getId() != null) {
                toReturn = db.update(table, values, COL_PK + " = ?", new String[]{String.valueOf(getId())});
            } else {
                CCLogger.warn(TAG, "update", "Neither oid nor pk set for " + this);
            }
        } catch (SQLException e) {
            CCLogger.error(TAG, "update", String.format("Failed to update %s", this), e);
            toReturn = -1;
        }
        return toReturn;
    }

    /**
     * Deletes the stored row with this object's oid (or pk when there is no oid).
     *
     * @return the number of rows deleted, or -1 on failure.
     */
    public long delete() {
        long toReturn = -1;
        String table = getTableName();
        SQLiteDatabaseHolder db = getDatabase();
        if (db == null || table == null) {
            CCLogger.error(TAG, "delete", String.format("No database for %s (table %s)", getClass().getSimpleName(), table));
            return toReturn;
        }

        try {
            if (getOid() != null) {
                toReturn = db.delete(table, COL_OID + " = ?", new String[]{getOid()});
            } else if (getId() != null) {
                toReturn = db.delete(table, COL_PK + " = ?", new String[]{String.valueOf(getId())});
            } else {
                toReturn = 0;
            }
        } catch (SQLException e) {
            CCLogger.error(TAG, "delete", String.format("Failed to delete %s", this), e);
            toReturn = -1;
        }
        return toReturn;
    }

    /**
     * The values to write: each held value whose key is a column of the table, without pk.
     */
    private ContentValues valuesForColumns(Set<String> columns) {
        ContentValues values = new ContentValues(_values);
        for (String key : _values.keySet()) {
            if (COL_PK.equals(key) || !columns.contains(key)) {
                values.remove(key);
            }
        }
        return values;
    }

    private static Long pkForOid(SQLiteDatabaseHolder db, String table, String oid) {
        Long pk = null;
        if (oid != null) {
            Cursor cursor = null;
            try {
                cursor = db.query(table, new String[]{COL_PK}, COL_OID + " = ?", new String[]{oid}, null, null, null, "1");
                if (cursor.moveToFirst() && !cursor.isNull(0)) {
                    pk = cursor.getLong(0);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return pk;
    }

    /**
     * Deletes the rows with the given oids; no oids delete nothing, and null deletes every row of
     * the class.
     *
     * @return the number of rows deleted, or -1 on failure.
     */
    public static long delete(Class<? extends SyncObject> clazz, String[] oids) {
        if (oids == null) {
            return delete(clazz, null, null);
        }
        if (oids.length == 0) {
            return 0;
        }
        StringBuilder where = new StringBuilder(COL_OID).append(" IN (");
        for (int i = 0; i < oids.length; i++) {
            where.append(i == 0 ? "?" : ",?");
        }
        where.append(')');
        return delete(clazz, where.toString(), oids);
    }

    private static long delete(Class<? extends SyncObject> clazz, String where, String[] args) {
        long toReturn = -1;
        String table = tableNameForClass(clazz);
        SQLiteDatabaseHolder db = databaseForClass(clazz);
        if (db == null || table == null) {
            CCLogger.error(TAG, "delete", String.format("No database for %s (table %s)", clazz, table));
            return toReturn;
        }
        try {
            toReturn = db.delete(table, where, args);
        } catch (SQLException e) {
            CCLogger.error(TAG, "delete", String.format("Failed to delete from %s where %s", table, where), e);
        }
        return toReturn;
    }

    //---------------------------------------------------------------------------------------------
    // Finders
    //---------------------------------------------------------------------------------------------

    public static <T extends SyncObject> T findFirstByOid(Class<T> clazz, String oid) {
        if (oid == null) {
            return null;
        }
        return findFirstByCriteria(clazz, COL_OID + " = ?", new String[]{oid});
    }

    /**
     * Looks the record up in the given database instead of the one of its class.
     */
    public static <T extends SyncObject> T findFirstByOid(Class<T> clazz, String oid, com.pelnenix.bearing.client.util.db.DBContext context) {
        if (oid == null) {
            return null;
        }
        SQLiteDatabaseHolder db = StorageManager.getInstance().getDatabase(context);
        List<T> found = query(clazz, db, COL_OID + " = ?", new String[]{oid}, null, "1");
        return found.isEmpty() ? null : found.get(0);
    }

    public static <T extends SyncObject> T findFirstByField(Class<T> clazz, String column, String value) {
        return findFirstByCriteria(clazz, column + " = ?", new String[]{value});
    }

    public static <T extends SyncObject> T findFirstByCriteria(Class<T> clazz, String where) {
        return findFirstByCriteria(clazz, where, (String[]) null);
    }

    public static <T extends SyncObject> T findFirstByCriteria(Class<T> clazz, String where, String[] args) {
        List<T> found = query(clazz, databaseForClass(clazz), where, args, null, "1");
        return found.isEmpty() ? null : found.get(0);
    }

    public static <T extends SyncObject> List<T> findByCriteria(Class<T> clazz, String where) {
        return findByCriteria(clazz, where, (String[]) null, null);
    }

    public static <T extends SyncObject> List<T> findByCriteria(Class<T> clazz, String where, String orderBy) {
        return findByCriteria(clazz, where, (String[]) null, orderBy);
    }

    public static <T extends SyncObject> List<T> findByCriteria(Class<T> clazz, String where, String[] args) {
        return findByCriteria(clazz, where, args, null);
    }

    /**
     * @return the matching objects in the given order; an empty list when there are none.
     */
    public static <T extends SyncObject> List<T> findByCriteria(Class<T> clazz, String where, String[] args, String orderBy) {
        return query(clazz, databaseForClass(clazz), where, args, orderBy, null);
    }

    public static <T extends SyncObject> List<T> allObjectsOfClass(Class<T> clazz) {
        return findByCriteria(clazz, null);
    }

    /**
     * Builds one object per row of the given SQL, run in the database of the class.
     */
    public static <T extends SyncObject> List<T> findByRawQuery(Class<T> clazz, String sql) {
        return findByRawQuery(clazz, sql, null);
    }

    private static <T extends SyncObject> List<T> findByRawQuery(Class<T> clazz, String sql, String[] args) {
        List<T> toReturn = new ArrayList<T>();
        SQLiteDatabaseHolder db = databaseForClass(clazz);
        if (db == null) {
            CCLogger.warn(TAG, "findByRawQuery", "No database for " + clazz.getSimpleName());
            return toReturn;
        }
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, args);
            addObjects(clazz, cursor, toReturn);
        } catch (SQLException e) {
            CCLogger.error(TAG, "findByRawQuery", "Query failed: " + sql, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return toReturn;
    }

    private static <T extends SyncObject> List<T> query(Class<T> clazz, SQLiteDatabaseHolder db, String where, String[] args, String orderBy, String limit) {
        List<T> toReturn = new ArrayList<T>();
        String table = tableNameForClass(clazz);
        if (db == null || table == null) {
            if (DEBUG) {
                CCLogger.warn(TAG, "query", String.format("No database for %s (table %s)", clazz.getSimpleName(), table));
            }
            return toReturn;
        }
        Cursor cursor = null;
        try {
            cursor = db.query(table, null, where, args, null, null, orderBy, limit);
            addObjects(clazz, cursor, toReturn);
        } catch (SQLException e) {
            CCLogger.error(TAG, "query", String.format("Query on %s failed, where = %s", table, where), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return toReturn;
    }

    private static <T extends SyncObject> void addObjects(Class<T> clazz, Cursor cursor, List<T> list) {
        while (cursor.moveToNext()) {
            try {
                T object = clazz.newInstance();
                ContentValues values = new ContentValues();
                DatabaseQueryHelper.cursorRowToContentValues(cursor, values);
                object.setContentValues(values);
                list.add(object);
            } catch (InstantiationException e) {
                CCLogger.error(TAG, "addObjects", "Cannot create " + clazz, e);
                return;
            } catch (IllegalAccessException e) {
                CCLogger.error(TAG, "addObjects", "Cannot create " + clazz, e);
                return;
            }
        }
    }

    public static int getCount(Class<? extends SyncObject> clazz) {
        return getCount(clazz, null);
    }

    /**
     * @return the number of rows matching the criteria (all rows for null); 0 when the table
     * cannot be read.
     */
    public static int getCount(Class<? extends SyncObject> clazz, String where) {
        int toReturn = 0;
        String table = tableNameForClass(clazz);
        SQLiteDatabaseHolder db = databaseForClass(clazz);
        if (db == null || table == null) {
            return toReturn;
        }
        Cursor cursor = null;
        try {
            String sql = "SELECT count(*) FROM " + table + (StringUtility.isNullOrEmpty(where) ? "" : " WHERE " + where);
            cursor = db.rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                toReturn = cursor.getInt(0);
            }
        } catch (SQLException e) {
            CCLogger.error(TAG, "getCount", String.format("Count on %s failed, where = %s", table, where), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return toReturn;
    }

    /**
     * @return the latest date in the column among the matching rows, read in the given zone; null
     * when there is none.
     */
    public static Date getMaxDate(Class<? extends SyncObject> clazz, String column, TimeZone timeZone, String where) {
        Date toReturn = null;
        String table = tableNameForClass(clazz);
        SQLiteDatabaseHolder db = databaseForClass(clazz);
        if (db == null || table == null) {
            return toReturn;
        }
        Cursor cursor = null;
        try {
            String sql = "SELECT max(" + column + ") FROM " + table + (StringUtility.isNullOrEmpty(where) ? "" : " WHERE " + where);
            cursor = db.rawQuery(sql, null);
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                toReturn = SyncDateHelper.getDate(cursor.getString(0), timeZone);
            }
        } catch (SQLException e) {
            CCLogger.error(TAG, "getMaxDate", String.format("max(%s) on %s failed, where = %s", column, table, where), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return toReturn;
    }

    //---------------------------------------------------------------------------------------------
    // Relations
    //---------------------------------------------------------------------------------------------

    /**
     * @return the rows of the relationship's child table whose child column holds this object's
     * oid; empty when the child table has no model class.
     */
    public List<? extends SyncObject> childObjectsForRelationship(MdEntityRelationship relationship) {
        if (relationship == null || getOid() == null) {
            return Collections.emptyList();
        }
        Class<? extends SyncObject> childClass = EntityMetadata.modelClassForTableName(relationship.getChildEntityName());
        if (childClass == null || StringUtility.isNullOrEmpty(relationship.getChildColumnName())) {
            return Collections.emptyList();
        }
        String sql = String.format("SELECT * FROM %s WHERE %s = ?",
                relationship.getChildEntityName(),
                relationship.getChildColumnName());
        return findByRawQuery(childClass, sql, new String[]{getOid()});
    }

    /**
     * @return the rows of the join's second table that the join table links to this object; empty
     * when the second table has no model class.
     */
    public List<? extends SyncObject> relatedObjectsThroughJoinTable(MdJoinTable joinTable) {
        if (joinTable == null || getOid() == null) {
            return Collections.emptyList();
        }
        Class<? extends SyncObject> relatedClass = EntityMetadata.modelClassForTableName(joinTable.getTableTwoName());
        if (relatedClass == null) {
            return Collections.emptyList();
        }
        String sql = String.format("SELECT t.* FROM %s t INNER JOIN %s j ON j.%s = t.oid WHERE j.%s = ?",
                joinTable.getTableTwoName(),
                joinTable.getJoinTableName(),
                joinTable.getTableTwoColumnName(),
                joinTable.getTableOneColumnName());
        // A record linked twice is listed once.
        List<? extends SyncObject> found = findByRawQuery(relatedClass, sql, new String[]{getOid()});
        List<SyncObject> toReturn = new ArrayList<SyncObject>();
        Set<String> seen = new HashSet<String>();
        for (SyncObject object : found) {
            if (object.getOid() == null || seen.add(object.getOid())) {
                toReturn.add(object);
            }
        }
        return toReturn;
    }
}
