package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Metadata of one entity of the event database: its table, its model class and its display names.
 */
@DatabaseTable(tableName = "md_entities")
public class MdEntity extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("model_class_base_name", String.class);
        toReturn.put("db_table_name", String.class);
        toReturn.put("singular_display_name", String.class);
        toReturn.put("plural_display_name", String.class);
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
     * @return the simple name of the model class, e.g. "Activity".
     */
    public String getModelClassBaseName() {
        return getAsString("model_class_base_name");
    }

    public String getDbTableName() {
        return getAsString("db_table_name");
    }

    public String getSingularDisplayName() {
        return getAsString("singular_display_name");
    }

    public String getPluralDisplayName() {
        return getAsString("plural_display_name");
    }
}
