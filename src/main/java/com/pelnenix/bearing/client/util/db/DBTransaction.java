package com.pelnenix.bearing.client.util.db;

import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

/**
 * Work run inside one database transaction by DatabaseQueryHelper.executeInTransaction.
 */
public interface DBTransaction {

    /**
     * @return true to commit the transaction, false to roll it back.
     */
    boolean runWithDb(SQLiteDatabaseHolder db);
}
