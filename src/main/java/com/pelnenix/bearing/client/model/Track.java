/*
 * Adds the tracks table's two string columns to those SyncObject declares, and builds
 * propertyNames and propertyType from that one ordered map, so a column added in
 * propertyNamesAndTypes reaches both.
 */
package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * One row of the tracks table: a named, coloured group of activities (Activity.track_oid points
 * here).
 */
@DatabaseTable(tableName = "tracks")
public class Track extends SyncObject {

    public static final String  NAME = "name",
                                COLOR = "color";

    @Override
    public LinkedHashMap<String, Class<? extends Object>> propertyNamesAndTypes() {
        // Starting from the superclass map keeps its columns first, because LinkedHashMap keeps
        // insertion order.
        LinkedHashMap<String, Class<? extends Object>> toReturn = super.propertyNamesAndTypes();
        toReturn.put(NAME, String.class);
        toReturn.put(COLOR, String.class);
        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<? extends Object> propertyType(String columnName) {
        // Gives null for a column name declared neither here nor in the superclass.
        return propertyNamesAndTypes().get(columnName);
    }

    public String getName() { return getAsString(NAME); }
    public void setName(String name) { put(NAME, name); }

    public String getColor() { return getAsString(COLOR); }
    public void setColor(String color) { put(COLOR, color); }

    @Override
    public String toString() {
        return getFormattedValues("oid", NAME, COLOR);
    }
}
