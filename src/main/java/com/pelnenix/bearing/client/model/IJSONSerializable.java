package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;

/**
 * An object whose properties are named and typed by column, so it can be filled from JSON or a
 * database row. Implementing classes need an accessible no-argument constructor.
 */
public interface IJSONSerializable {

    /**
     * @return the property (column) names in order, each with its Java type.
     */
    LinkedHashMap<String, Class<?>> propertyNamesAndTypes();
}
