/*
 * Records a deleted entity as a table name plus a record oid, and applies that deletion to the
 * local database. deleteLocalItem turns the table name into a model class, finds the record by oid
 * and deletes it. For activities it also deletes the reminder and the schedule item tied to that
 * activity. As an AggregateMappable it maps incoming JSON entity_type and entity_oid onto its two
 * columns, then converts the class name received in entity_table_name into a table name.
 */
package com.pelnenix.bearing.client.model.sync;

import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateMappable;
import com.pelnenix.bearing.client.model.Activity;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.DatabaseTable;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Reminder;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.net.objectiveresource.ClassUtility;
import com.pelnenix.util.CCLogger;

import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONObject;

@DatabaseTable(tableName = "deleted_items")
public class DeletedItem extends SyncObject implements AggregateMappable {

    @Override
    public LinkedHashMap<String,Class<? extends Object>> propertyNamesAndTypes() {
        // Adds the two columns that identify the removed record after the inherited ones.
        LinkedHashMap<String,Class<? extends Object>> toReturn = (LinkedHashMap<String,Class<? extends Object>>)super.propertyNamesAndTypes();
        toReturn.put("entity_table_name", String.class);
        toReturn.put("entity_record_oid", String.class);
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

    public String getEntityTableName() {
        return getAsString("entity_table_name");
    }
    
    public void setEntityTableName(String entityTableName) {
        put("entity_table_name", entityTableName);
    }

    public String getEntityRecordOid() {
        return getAsString("entity_record_oid");
    }
    
    public void setEntityRecordOid(String entityRecordOid) {
    	put("entity_record_oid", entityRecordOid);
    }

	public void deleteLocalItem(boolean commit) {
		if (DEBUG) { CCLogger.log("deleteLocalItem: " + this.toString()); }
		String entityTableName = this.getEntityTableName();
		// Every compass entity type lives in the shared compass_items table, so the class lookup
		// must target that table and not the per-type name.
		if (CompassItem.isCompassEntityType(entityTableName)) { entityTableName = "compass_items"; }
		String classNameToDelete = ClassUtility.modelClassNameForTableName(entityTableName);
		Class<? extends SyncObject> modelClass = ClassUtility.classWithRelativeString(classNameToDelete);
		// If no model class matches the table name, or no local row has the oid, the method does
		// nothing and reports nothing outside debug logging.
		if (modelClass != null) {
		    SyncObject objectToDelete = SyncObject.findFirstByOid(modelClass, this.getEntityRecordOid());
            if (objectToDelete != null) {
		        objectToDelete.delete();
		        
		        // There are also potentially objects that refer to activities (reminders, schedule item). These
		        // need to be deleted too.
		        if (entityTableName.equals("activities")) {
		            // The deleted Activity object is still in memory, and it serves as the key for
		            // finding its reminder and schedule item.
		            cleanupDependentItemsActivity((Activity) objectToDelete);
	            }
		    }
		}
	}
	
	/**
	 * Deletes at most one reminder and one schedule item, each only when its lookup returns one.
	 */
	protected void cleanupDependentItemsActivity(Activity activity) {
	    // Do we have a reminder?
        Reminder reminder = Reminder.reminderForRemindable(activity);
        if (reminder != null) {
            reminder.delete();
        }
        
        // Do we have a schedule item?
        ScheduleItem scheduleItem = ScheduleItem.scheduleItemForActivity(activity);
        if (scheduleItem != null) {
            scheduleItem.delete();
        }
	}
	
	/**
	 * For example, table activities and oid a1 print as "DeletedItem: activities -- a1".
	 */
	public String toString() {
    	return "DeletedItem: " + this.getEntityTableName() + " -- " + this.getEntityRecordOid();	
	}

	/* AggregateMappable implementation */
	
    private static String[][] jsonToColumnMap = {
        { "entity_type", "entity_table_name" },
        { "entity_oid", "entity_record_oid" }
    };
    

    
    /**
     * Returns the same two-pair table whatever objectName is: JSON entity_type fills
     * entity_table_name, and entity_oid fills entity_record_oid.
     */
    public String[][] getMappingFrom(String objectName) {
            return jsonToColumnMap;    
    }
    
    /**
     * Runs after mapping, so entity_table_name holds the incoming class name. That name is
     * replaced by the matching table name, and it is kept as received when EntityMetadata finds no
     * match.
     */
    public void appendExtraDeserializedValues(JSONObject inJson, String objectName) {        
        // Convert incoming entity type (a class name) to a database table name
        String tableName = EntityMetadata.tableNameForClassName(this.getEntityTableName());
        // Overwrite only if we have a legit value
        if (tableName != null) { this.setEntityTableName(tableName); }
    }
 }
