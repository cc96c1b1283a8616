package com.pelnenix.net.objectiveresource;

import com.pelnenix.bearing.client.model.EntityMetadata;

/**
 * Finds model classes by their short names.
 */
public abstract class ClassUtility {

    /** Package the relative class names are resolved in. */
    private static final String MODEL_PACKAGE = "com.pelnenix.bearing.client.model";

    /**
     * The class named relative to the model package, e.g. "Activity" gives
     * com.pelnenix.bearing.client.model.Activity. Null, or a name with no such class, gives null.
     */
    @SuppressWarnings("unchecked")
    public static <T> Class<T> classWithRelativeString(String relativeClassName) {
        if (relativeClassName == null || relativeClassName.length() == 0) {
            return null;
        }
        try {
            return (Class<T>) Class.forName(MODEL_PACKAGE + "." + relativeClassName);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * The short model class name for a table, from the entity metadata (null when the table has
     * none).
     */
    public static String modelClassNameForTableName(String tableName) {
        return EntityMetadata.modelClassNameForTableName(tableName);
    }
}
