/*
 * Resolves the names that tie the local database to the model layer: table and view names, model
 * class names, metadata entities, per-class property types and table annotations. Metadata lookups
 * read a static cache that initializeClass fills from every MdEntity row, so they return null
 * until it has run. The view-to-table map is loaded lazily on first use. Other helpers build on
 * these lookups to fetch rows or a SyncObject's related objects as lists. invalidateCache empties
 * the caches and reloads the metadata, which matters after the MdEntity or MdView rows change.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.net.objectiveresource.ClassUtility;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.json.me.util.JSONStringUtility;

public class EntityMetadata {

    private static final String TAG = EntityMetadata.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_MODEL;

    /**
     * Filled lazily by tableNameForClass from each class's DatabaseTable annotation, then reused
     * for that class.
     */
    private static final HashMap<Class<? extends IJSONSerializable>, String> _tableNamesForClasses = new HashMap<Class<? extends IJSONSerializable>, String>();
    /**
     * Per-class cache of the property map a fresh instance reports; callers get copies, so the
     * stored map is never handed out.
     */
    private static final LinkedHashMap<Class<? extends IJSONSerializable>, LinkedHashMap<String, Class<?>>> _propertyNamesAndTypesForClasses = new LinkedHashMap<Class<? extends IJSONSerializable>, LinkedHashMap<String, Class<?>>>();
    /**
     * View name to entity table name, loaded on first use from MdView rows; empty means "not yet
     * loaded".
     */
    private static final Hashtable<String, String> _tableViewMappings = new Hashtable<String, String>();
    /**
     * One map holds two kinds of key per entity: its model class base name and its table name. A
     * class name equal to another entity's table name resolves to whichever entity was put last.
     */
    private static final HashMap<String, MdEntity> _metadataCache = new HashMap<String, MdEntity>();

    public static MdEntity metadataForTableName(String tableName) {
        return _metadataCache.get(tableName);
    }

    public static String modelClassNameForTableName(String tableName) {
        return relativeClassForTableName(tableName, true);
    }

    /**
     * Returns null when no entity is cached, logging only if logError is set. If the entity exists
     * but has no class base name, the name is derived from the table name instead.
     */
    public static String relativeClassForTableName(String tableName, boolean logError) {
        MdEntity theEntity = metadataForTableName(tableName);
        String classBaseName = null;

        if (theEntity != null) {
            classBaseName = theEntity.getModelClassBaseName();

            if (classBaseName == null)
                classBaseName = deriveClassNameFromTableName(tableName);

        } else if (logError)
            CCLogger.error("EntityMetadata:relativeClassForTableName failed to get metadata for " + tableName);

        return classBaseName;
    }

    /**
     * Instance wrapper over the static lookup; it always logs when metadata is missing.
     */
    public Class<? extends SyncObject> getModelClassForTableName(String tableName) {
    	return modelClassForTableName( tableName );
    }
    
    public static Class<? extends SyncObject> modelClassForTableName(String tableName) {
    	return modelClassForTableName(tableName, true);
    }
    
    /**
     * The resolved class is cast unchecked to a SyncObject subtype, so a wrong mapping only fails
     * later, where the class is used.
     */
    public static Class<? extends SyncObject> modelClassForTableName(String tableName, boolean logError) {
        String relativeClassName = relativeClassForTableName(tableName, logError);
        Class<?> theClass = ClassUtility.classWithRelativeString(relativeClassName);

        if (theClass == null) theClass = null;

        return (Class<? extends SyncObject>) theClass;
    }

    /**
     * Turns a snake_case plural into a singular CamelCase name. For example, "line_items" becomes
     * "Line_items", then "LineItems" once the underscore is removed and the next letter raised,
     * then "LineItem" when the trailing 's' is dropped. "categories" becomes "Category" through
     * the "ies" to "y" rule. Null or empty input gives null.
     */
    public static String deriveClassNameFromTableName(String tableName) {
        String className = null;

        if (tableName != null && tableName.length() > 0) {
            StringBuilder buffer = new StringBuilder(tableName);

            buffer.setCharAt(0, Character.toUpperCase(buffer.charAt(0)));

            int bufferLength = buffer.length();
            // bufferLength is lowered after each deletion so the loop stops at the shortened end;
            // i is not advanced past the raised letter, which is then checked again.
            for (int i = 0; i < bufferLength; i++) {
                if (buffer.charAt(i) == '_') {
                    buffer.deleteCharAt(i);
                    buffer.setCharAt(i, Character.toUpperCase(buffer.charAt(i)));

                    bufferLength--;
                }
            }

            bufferLength = buffer.length();

            // For names shorter than three characters, the unfilled slots stay '\0', so the "ies"
            // test cannot match by accident.
            char[] ending = new char[3];
            buffer.getChars(Math.max(0, bufferLength - 3), bufferLength, ending, 0);

            String endingString = new String(ending);

            if ("ies".equals(endingString)) {
                buffer.delete(bufferLength - 3, bufferLength);
                buffer.insert(buffer.length(), 'y');
            } else if (buffer.charAt(bufferLength - 1) == 's')
                buffer.deleteCharAt(bufferLength - 1);

            className = buffer.toString();
        }

        return className;
    }

    public static MdEntity metadataForClassName(String shortClassName) {
        return _metadataCache.get(shortClassName);
    }

    /**
     * Without cached metadata, the table name is guessed as the JSONStringUtility underscored form
     * of the class name plus "s", then mapped through any matching view. An unmapped guess is
     * returned as is.
     */
    public static String tableNameForClassName(String shortClassName) {
        MdEntity theEntity = metadataForClassName(shortClassName);
        String tableName;

        if (theEntity == null) {
            String viewName = JSONStringUtility.underscoreString(shortClassName) + "s";
            tableName = firstTableNameForViewName(viewName);
        } else
            tableName = theEntity.getDbTableName();

        return tableName;
    }

    /**
     * Rebuilds the metadata cache from the database. The two maps cleared here are the caches
     * filled lazily by other lookups; the view map is not reset here and is only cleared by
     * invalidateCache.
     */
    protected static synchronized void initializeClass() {
        _propertyNamesAndTypesForClasses.clear();
        _tableNamesForClasses.clear();
        _metadataCache.clear();

        List<MdEntity> allMdEntities = MdEntity.allObjectsOfClass(MdEntity.class);
        if (!allMdEntities.isEmpty()) {
            synchronized (EntityMetadata.class) {
                for (MdEntity metadata : allMdEntities) {
                    _metadataCache.put(metadata.getModelClassBaseName(), metadata);
                    _metadataCache.put(metadata.getDbTableName(), metadata);
                }
            }
        }
    }

    /**
     * The first call for a class builds it with the no-arg constructor and caches what
     * propertyNamesAndTypes returns. If that constructor can't be reached or used, the error is
     * logged, nothing is cached, and later calls try again. The returned map is a fresh copy, so
     * callers may change it without affecting the cache.
     */
    public static LinkedHashMap<String, Class<?>> propertyNamesAndTypesForClass(Class<? extends IJSONSerializable> theClass) {
        LinkedHashMap<String, Class<?>> toReturn = _propertyNamesAndTypesForClasses.get(theClass);

        if (toReturn == null) {
            try {
                IJSONSerializable theObject = (IJSONSerializable) theClass.newInstance();

                toReturn = (LinkedHashMap<String, Class<?>>) (LinkedHashMap) theObject.propertyNamesAndTypes();

                if (toReturn != null) {
                    Class<? extends IJSONSerializable> theClassAsSerializable;

                    try {
                        theClassAsSerializable = theClass;
                        _propertyNamesAndTypesForClasses.put(theClassAsSerializable, toReturn);
                    } catch (ClassCastException e) {
                        // We've failed.  It isn't a valid cast, so don't store that.
                    }
                }
            } catch (IllegalAccessException e) {
                CCLogger.error(TAG, "propertyNamesAndTypesForClass", "the default constructor is not visible", e);
            } catch (InstantiationException e) {
                CCLogger.error(TAG, "propertyNamesAndTypesForClass", "the instance can not be created", e);
            }
        }

        LinkedHashMap<String, Class<?>> copy = null;
        if (toReturn == null)
            copy = null;
        else {
            copy = new LinkedHashMap<String, Class<?>>();
            copy.putAll(toReturn);
        }

        return copy;
    }

    /**
     * Returns null when the class's property map can't be built or has no entry for columnName.
     */
    public static Class<?> propertyTypeForClassWithName(Class<? extends IJSONSerializable> theClass, String columnName) {
        LinkedHashMap<String, Class<?>> propertyTypesForClass = propertyNamesAndTypesForClass(theClass);

        return (propertyTypesForClass == null) ? null : propertyTypesForClass.get(columnName);
    }

    /**
     * The table name comes from the class's DatabaseTable annotation and is cached per class after
     * the first lookup; a null class gives null.
     */
    public static String tableNameForClass(Class<? extends SyncObject> clazz) {
        String toReturn = null;
        if (clazz == null) {
            toReturn = null;
        } else {
            toReturn = _tableNamesForClasses.get(clazz);

            if (toReturn == null) {
                DatabaseTable theAnnotation = (DatabaseTable) clazz.getAnnotation(DatabaseTable.class);
                toReturn = theAnnotation.tableName();

                if (toReturn != null) {
                    _tableNamesForClasses.put(clazz, toReturn);
                }
            }
        }


        return toReturn;
    }

    /**
     * Maps a view name to its base table; names that are not known views come back unchanged.
     */
    public static String baseTableNameFor(String viewOrTableName) {
        String baseTable = firstTableNameForViewName(viewOrTableName);

        if (baseTable == null)
            baseTable = viewOrTableName;

        return baseTable;
    }

    /**
     * Null in gives null; a table with no cached metadata gives an empty string rather than null.
     */
    public static String singularDisplayNameForTableName(String tableName) {
        String displayName;

        if (tableName == null)
            displayName = null;
        else {
            String baseTableName = baseTableNameFor(tableName);
            MdEntity theEntity = metadataForTableName(baseTableName);
            displayName = (theEntity != null) ? theEntity.getSingularDisplayName() : "";
        }

        return displayName;
    }

    public static String pluralDisplayNameForTableName(String tableName) {
        String displayName;

        if (tableName == null)
            displayName = null;
        else {
            String baseTableName = baseTableNameFor(tableName);
            MdEntity theEntity = metadataForTableName(baseTableName);
            displayName = (theEntity != null) ? theEntity.getPluralDisplayName() : "";
        }

        return displayName;
    }

    /**
     * The table name is bound as a LIKE pattern, so matching follows LIKE rules rather than plain
     * equality.
     */
    public static List<MdJoinTable> joinTablesForTable(String tableName) {

        return MdJoinTable.findByCriteria(MdJoinTable.class, "table_one_name LIKE ?", new String[] {tableName});
    }

    /**
     * Fetch all {@link SyncObject} that are associated with {@code relatedTable}.
     *
     * @param relatedTable an identifier that specifies the type of object to fetch
     * @param filterOn the {@code relatedTable} column name to perform the relation on
     * @param whereArg corresponding value to match on {@code filterOn} column
     * @param orderBy an optional order by to order found objects by
     * @param type the type associated with the object being fetched
     * @return the objects found or an empty list if there are none. Objects will be generated
     * based on {@code type}
     */
    public static <T extends SyncObject> List<T> relatedEntities(String relatedTable,
            String filterOn, String whereArg, String orderBy, Class<T> type) {

        // Only the value is bound as a parameter; filterOn is written into the SQL text as given.
        String where = String.format("%s = ?", filterOn);
        final DatabaseQueryHelper helper = new DatabaseQueryHelper();
        Cursor cursor = null;
        List<T> list = null;
        try {
            cursor = helper.cursorForQuery(relatedTable, null, where, new String[] { whereArg }, null, orderBy,
                    null, DBContext.DBContextType.EVENT);

            // The early return still passes through the finally block, so the cursor is closed.
            // The empty list returned here is the shared immutable Collections one, not a new
            // ArrayList.
            if (cursor == null || cursor.getCount() == 0)
                return Collections.emptyList();

            list = new ArrayList<T>();

            while (cursor.moveToNext()) {
                // Each row gets its own ContentValues and a new instance from type's no-arg
                // constructor.
                ContentValues values = new ContentValues();
                DatabaseQueryHelper.cursorRowToContentValues(cursor, values);
                T object = type.newInstance();
                object.setContentValues(values);
                list.add(object);
            }
        } catch (InstantiationException e) {
            CCLogger.error(TAG, "relatedEntities: ", "failed to generate new entity. " + e.getMessage());
            // Any objects already built are dropped; a failed instantiation yields an empty list,
            // never a partial one.
            list = Collections.emptyList();
        } catch (IllegalAccessException e) {
            CCLogger.error(TAG, "relatedEntities: ", "failed to generate new entity. " + e.getMessage());
            list = Collections.emptyList();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }

    @Deprecated
    public static List<MdEntityRelationship> childRelationshipsForTable(String tableName) {
        return MdEntityRelationship.findByCriteria(MdEntityRelationship.class, "parent_entity_name LIKE ?", new String[] {tableName});
    }

    /**
     * Collects, keyed by table or entity name, the objects related to object through entity
     * relationships and join tables. A null object gives null.
     */
    public static HashMap<String, List<? extends SyncObject>> fetchRelatedObjects(final SyncObject object) {
        HashMap<String, List<? extends SyncObject>> relatedObjectsMap = null;

        if (object == null) {
            return null;
        } else {
            relatedObjectsMap = new HashMap<String, List<? extends SyncObject>>();
        }

        String tableName = tableNameForClass(object.getClass());

        //Handle the relationship objects
        List<MdEntityRelationship> relatedTables = EntityMetadata.childRelationshipsForTable(tableName);
        if (!relatedTables.isEmpty()) {
            for (MdEntityRelationship currentRelationship : relatedTables) {
                List<? extends SyncObject> relatedObjects = object.childObjectsForRelationship(currentRelationship);
                // Relationship results that are null or empty are left out, so the map only has
                // keys with objects.
                if ((relatedObjects != null) && (relatedObjects.size() > 0)) {
                    relatedObjectsMap.put(currentRelationship.getChildEntityName(), relatedObjects);
                }
            }

        }

        //Handle the join-table objects
        List<MdJoinTable> relatedJoins = EntityMetadata.joinTablesForTable(tableName);
        if (!relatedJoins.isEmpty()) {

            // Reused for each join table to drop duplicates (by SyncObject equals/hashCode) while
            // merging. It is cleared after each merge, so duplicates are only removed within one
            // key.
            Set<SyncObject> set = new HashSet<SyncObject>();

            for (MdJoinTable currentJoinTable : relatedJoins) {
                List<? extends SyncObject> relatedObjects = object.relatedObjectsThroughJoinTable(currentJoinTable);
                if (relatedObjects != null) {
                    //if there were already MdEnityRelationships entries with the same table name
                    //then add them.
                    List<SyncObject> relatedObjectList = new ArrayList<SyncObject>();
                    String tableName2 = currentJoinTable.getTableTwoName();
                    if(DEBUG) {
                        CCLogger.log(TAG, "fetchRelatedObjects", String.format("Adding related objects for table %s", tableName2));
                    }

                    // Objects already stored under the same table name come first, then the new
                    // ones. For example, [A, B] from a relationship plus [B, C] from a join gives
                    // [A, B, C]. A non-null but empty join result still adds an entry.
                    List<? extends SyncObject> mappedObjects = relatedObjectsMap.get(tableName2);
                    if (mappedObjects != null) {
                        addIgnoringDuplicates(relatedObjectList, set, mappedObjects);
                    }
                    addIgnoringDuplicates(relatedObjectList, set, relatedObjects);
                    relatedObjectsMap.put(tableName2, relatedObjectList);
                    set.clear();
                }
            }

        }
        return relatedObjectsMap;
    }

    /**
     * Appends each object not yet in set, keeping first-seen order; set records what has been
     * added.
     */
    private static void addIgnoringDuplicates(List<SyncObject> relatedObjects,
            Set<SyncObject> set, List<? extends SyncObject> objectsToAdd) {
        for(SyncObject objectToAdd : objectsToAdd) {
            if(set.add(objectToAdd)) {
                relatedObjects.add(objectToAdd);
            }
        }
    }

    public static Hashtable<String, String> tableViewMappings() {
        // Loaded only when the map is empty. If there are no MdView rows it stays empty, and the
        // database is queried again on each call.
        if (_tableViewMappings.isEmpty()) {
            Hashtable<String, String> tableViewMappings = new Hashtable<String, String>();

            List<MdView> viewMappings = MdView.allObjectsOfClass(MdView.class);

            for (MdView viewMapping : viewMappings) {
                String entityTableName = viewMapping.getEntityTableName();
                String viewName = viewMapping.getViewName();
                tableViewMappings.put(viewName, entityTableName);
            }

            _tableViewMappings.putAll(tableViewMappings);
        }

        // Callers get a copy, so changes to it don't reach the shared map.
        Hashtable<String, String> copy = new Hashtable<String, String>();
        copy.putAll(_tableViewMappings);

        return copy;
    }

    /**
     * Returns the input name when it isn't a known view, and null only for null input. Each call
     * copies the whole view map through tableViewMappings.
     */
    public static String firstTableNameForViewName(String viewName) {
        String tableName;

        if (viewName == null)
            tableName = null;
        else {
            Hashtable<?, ?> viewMappings = tableViewMappings();

            tableName = (viewMappings == null) ? null : (String) viewMappings.get(viewName);

            if (tableName == null)
                tableName = viewName;
        }

        return tableName;
    }

    /**
     * The view map is cleared and reloads lazily on its next use. Metadata, property and
     * table-name caches are reset by initializeClass, which reloads the metadata right away.
     */
    public static void invalidateCache() {
        _tableViewMappings.clear();
        _metadataCache.clear();
        EntityMetadata.initializeClass();
    }
}
