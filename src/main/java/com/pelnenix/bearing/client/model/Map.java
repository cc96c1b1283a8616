package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * One row of the maps table. Locations point at their map through Location.map_oid; a map whose
 * map_type is IMAGE is a floor-plan picture that a location detail opens directly.
 */
@DatabaseTable(tableName = "maps")
public class Map extends SyncObject {

    public static final String  NAME = "name",
                                MAP_TYPE = "map_type";

    /**
     * Values of the map_type column. The column holds the constant name; callers compare it
     * ignoring case.
     */
    public enum MapType {
        IMAGE
    }

    @Override
    public LinkedHashMap<String, Class<? extends Object>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<? extends Object>> toReturn = super.propertyNamesAndTypes();
        toReturn.put(NAME, String.class);
        toReturn.put(MAP_TYPE, String.class);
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

    public String getName() { return getAsString(NAME); }
    public void setName(String name) { put(NAME, name); }

    public String getMapType() { return getAsString(MAP_TYPE); }
    public void setMapType(String mapType) { put(MAP_TYPE, mapType); }

    @Override
    public String toString() {
        return getFormattedValues("oid", NAME, MAP_TYPE);
    }
}
