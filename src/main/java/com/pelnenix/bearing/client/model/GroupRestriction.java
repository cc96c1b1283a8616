package com.pelnenix.bearing.client.model;

import android.database.DatabaseUtils;

import java.util.List;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * One row of the group_restrictions table: the entity row (entity_table_name, entity_record_oid)
 * may only be seen by members of the user group group_oid. An entity with no restriction rows is
 * open to everyone; an entity with restrictions is open to a user who belongs to at least one of
 * their groups (user_groups).
 */
@DatabaseTable(tableName = "group_restrictions")
public class GroupRestriction extends SyncObject {

    public static final String  ENTITY_TABLE_NAME = "entity_table_name",
                                ENTITY_RECORD_OID = "entity_record_oid",
                                GROUP_OID = "group_oid";

    @Override
    public LinkedHashMap<String, Class<? extends Object>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<? extends Object>> toReturn = super.propertyNamesAndTypes();
        toReturn.put(ENTITY_TABLE_NAME, String.class);
        toReturn.put(ENTITY_RECORD_OID, String.class);
        toReturn.put(GROUP_OID, String.class);
        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<? extends Object> propertyType(String columnName) {
        return propertyNamesAndTypes().get(columnName);
    }

    public String getEntityTableName() { return getAsString(ENTITY_TABLE_NAME); }
    public void setEntityTableName(String entityTableName) { put(ENTITY_TABLE_NAME, entityTableName); }

    public String getEntityRecordOid() { return getAsString(ENTITY_RECORD_OID); }
    public void setEntityRecordOid(String entityRecordOid) { put(ENTITY_RECORD_OID, entityRecordOid); }

    public String getGroupOid() { return getAsString(GROUP_OID); }
    public void setGroupOid(String groupOid) { put(GROUP_OID, groupOid); }

    /**
     * True when the row may be shown to the current user: it has no restriction, or one of its
     * restriction groups is among the user's groups. A view name is checked against its base
     * table. A null table or oid restricts nothing.
     */
    public static boolean isUserAllowedToViewEntity(String tableName, String oid) {
        if (tableName == null || oid == null) {
            return true;
        }

        String baseTableName = EntityMetadata.baseTableNameFor(tableName);
        List<GroupRestriction> restrictions = findByCriteria(GroupRestriction.class,
                ENTITY_TABLE_NAME + " = ? AND " + ENTITY_RECORD_OID + " = ?", new String[]{baseTableName, oid});

        if (restrictions == null || restrictions.isEmpty()) {
            return true;
        }

        for (GroupRestriction restriction : restrictions) {
            String groupOid = restriction.getGroupOid();
            if (groupOid != null && findFirstByOid(UserGroup.class, groupOid) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * A query for every row of tableName the current user may see, by the same rule as
     * isUserAllowedToViewEntity, selecting only that table's columns.
     */
    public static String getRawQueryForEntity(String tableName) {
        String entityTable = DatabaseUtils.sqlEscapeString(EntityMetadata.baseTableNameFor(tableName));
        return "SELECT " + tableName + ".* FROM " + tableName
                + " LEFT OUTER JOIN (SELECT entity_record_oid, COUNT(user_groups.oid) > 0 AS accessible"
                + " FROM group_restrictions LEFT JOIN user_groups ON (group_restrictions.group_oid = user_groups.oid)"
                + " WHERE entity_table_name = " + entityTable + " GROUP BY group_restrictions.entity_record_oid) group_restriction"
                + " ON (" + tableName + ".oid = group_restriction.entity_record_oid)"
                + " WHERE (group_restriction.accessible IS NULL OR group_restriction.accessible = 1)";
    }

    @Override
    public String toString() {
        return getFormattedValues("oid", ENTITY_TABLE_NAME, ENTITY_RECORD_OID, GROUP_OID);
    }
}
