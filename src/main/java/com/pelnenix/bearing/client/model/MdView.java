/*
 * Declares the two md_views columns on top of the inherited ones and reads each back as text; the
 * name set and the type lookup both rebuild the map from propertyNamesAndTypes, so a column added
 * there reaches all three.
 */
package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Metadata naming the table a database view shows rows of.
 */
@DatabaseTable(tableName = "md_views")
public class MdView extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("entity_table_name", String.class);
        toReturn.put("view_name", String.class);
        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String columnName) {
        // Gives null for a column name neither declared here nor inherited.
        return propertyNamesAndTypes().get(columnName);
    }

    public String getEntityTableName() {
        return getAsString("entity_table_name");
    }

    public String getViewName() {
        return getAsString("view_name");
    }
}
