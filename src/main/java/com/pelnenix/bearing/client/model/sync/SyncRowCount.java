package com.pelnenix.bearing.client.model.sync;

import com.pelnenix.bearing.client.model.SyncObject;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * One entry of the event sync aggregate: how many rows of a table are new, updated or deleted
 * since the last down sync, and where the deletions can be fetched.
 * {"sync_row_count": {"table_name": "activities", "new_count": 2, "updated_count": 1,
 * "deleted_count": 1, "deletions_url": "..."}}. Never stored.
 */
public class SyncRowCount extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("table_name", String.class);
        toReturn.put("new_count", Integer.class);
        toReturn.put("updated_count", Integer.class);
        toReturn.put("deleted_count", Integer.class);
        toReturn.put("deletions_url", String.class);
        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String columnName) {
        return propertyNamesAndTypes().get(columnName);
    }

    /**
     * @return the table the counts are for (not a table of this class: counts are never stored).
     */
    @Override
    public String getTableName() {
        return getAsString("table_name");
    }

    public String getDeletionsUrl() {
        return getAsUrl("deletions_url");
    }

    /**
     * @return new, updated and deleted rows together; a missing count is 0.
     */
    public Integer totalSyncCount() {
        return getAsIntPrimitive("new_count") + getAsIntPrimitive("updated_count") + getAsIntPrimitive("deleted_count");
    }

    @Override
    public String toString() {
        return getFormattedValues("table_name", "new_count", "updated_count", "deleted_count");
    }
}
