package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.DBTransaction;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * One row of the user_groups table in the selected event's database: a group the signed-in user
 * belongs to in that event. The row oid is the group oid, which group_restrictions.group_oid
 * refers to.
 */
@DatabaseTable(tableName = "user_groups")
public class UserGroup extends SyncObject {
    private static final String TAG = UserGroup.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_USER_SYNC;

    @Override
    public LinkedHashMap<String, Class<? extends Object>> propertyNamesAndTypes() {
        return super.propertyNamesAndTypes();
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<? extends Object> propertyType(String columnName) {
        return propertyNamesAndTypes().get(columnName);
    }

    /**
     * Replaces the selected event's user groups with the given oids, in one transaction. A null
     * list means the user belongs to no group. Nothing is written when the set of oids is
     * unchanged or no event is selected.
     *
     * @return true when the stored groups changed, so restricted content must be re-evaluated.
     */
    public static boolean updateUserGroupOids(List<String> groupOids) {
        if (Event.getSelectedEventOid() == null) {
            return false;
        }

        final Set<String> newOids = new HashSet<String>();
        if (groupOids != null) {
            newOids.addAll(groupOids);
        }

        Set<String> currentOids = new HashSet<String>();
        List<UserGroup> currentGroups = allObjectsOfClass(UserGroup.class);
        if (currentGroups != null) {
            for (UserGroup group : currentGroups) {
                currentOids.add(group.getOid());
            }
        }

        if (currentOids.equals(newOids)) {
            return false;
        }

        if (DEBUG) {
            CCLogger.log(TAG, "updateUserGroupOids", String.format("groups %s -> %s", currentOids, newOids));
        }

        return StorageManager.getInstance().getDatabaseQueryHelper().executeInTransaction(DBContext.DBContextType.EVENT, new DBTransaction() {
            @Override
            public boolean runWithDb(SQLiteDatabaseHolder db) {
                delete(UserGroup.class, (String[]) null);
                for (String oid : newOids) {
                    UserGroup group = new UserGroup();
                    group.setOid(oid);
                    if (group.save() == -1) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    @Override
    public String toString() {
        return getFormattedValues("oid");
    }
}
