package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Metadata of a one-to-many link: rows of the child table whose child column holds the oid of a
 * row of the parent table belong to that row.
 */
@DatabaseTable(tableName = "md_entity_relationships")
public class MdEntityRelationship extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("parent_entity_name", String.class);
        toReturn.put("child_entity_name", String.class);
        toReturn.put("child_column_name", String.class);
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


    public String getChildEntityName() {
        return getAsString("child_entity_name");
    }

    public String getChildColumnName() {
        return getAsString("child_column_name");
    }
}
