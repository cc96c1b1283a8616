package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Metadata of a many-to-many link: rows of table_one are linked to rows of table_two through the
 * join table, whose table_one_column holds the oid of the first and table_two_column the oid of the
 * second.
 */
@DatabaseTable(tableName = "md_join_tables")
public class MdJoinTable extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("table_one_name", String.class);
        toReturn.put("join_table_name", String.class);
        toReturn.put("table_one_column_name", String.class);
        toReturn.put("table_two_column_name", String.class);
        toReturn.put("table_two_name", String.class);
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


    public String getJoinTableName() {
        return getAsString("join_table_name");
    }

    public String getTableOneColumnName() {
        return getAsString("table_one_column_name");
    }

    public String getTableTwoColumnName() {
        return getAsString("table_two_column_name");
    }

    public String getTableTwoName() {
        return getAsString("table_two_name");
    }
}
