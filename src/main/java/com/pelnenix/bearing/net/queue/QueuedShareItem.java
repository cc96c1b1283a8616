/*
 * Describes one pending write to the hub so it can be stored and retried later: an HTTP method, a
 * URL, the entity's oid and table name, and a timestamp. CompassHubHandler creates one for each
 * delete, update or create. It passes the item to SynchronizationClient.enqueueUpsyncItem when the
 * request is deferred or fails, and on success HubResultCallback calls getItem to reload the
 * entity. toJSON and fromJson write it to and read it from a JSON record, keeping the saved
 * timestamp.
 */
package com.pelnenix.bearing.net.queue;

import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.net.objectiveresource.ClassUtility;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.ErrorTracker;
import com.pelnenix.util.date.DateUtility;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.me.util.JSONStringUtility;

/**
 * This class is generically tasked with defining the structure
 * for what data shall be sent to the HUB API layer for share functionality
 *  
 *
 */
public class QueuedShareItem
{

    private static final String TAG = QueuedShareItem.class.getSimpleName();

    public static enum Method {PUT, POST, GET, DELETE}; 
	
	private String _url;
	private Method _method;
	/**
	 * Every constructor sets this to now; fromJson replaces it with the saved value, and equals
	 * compares it.
	 */
	private Date _updatedAt;
	private String _tableName;
	private String _oid;
	
	public QueuedShareItem(Method method, String url)
	{
		_url = url;
		_method = method;
		_updatedAt = new Date();
	}
	
	/**
	 * Keeps only the entity's oid and table name, not the object itself, so item must not be null
	 * and getItem reloads the stored row later.
	 */
	public QueuedShareItem(Method method, String url, SyncObject item){
		this(method, url);
		_oid = item.getOid();
		_tableName = EntityMetadata.tableNameForClass(item.getClass());
	}
	public QueuedShareItem(Method method, String url, String oid, String tableName){
		this(method, url);
		_oid = oid;
		_tableName = tableName;
	}
	
	public Date getUpdatedAt() {
		return _updatedAt;
	}

	public String getOid(){
		return _oid;
	}
	
	public String getTableName(){
		return _tableName;
	}
	
	public Method getMethod(){
		return _method;
	}
	
	public String getUrl(){
		return _url;
	}
	
	private void setDate(Date updatedAt) {
		_updatedAt = updatedAt;
	}
	
	/**
	 * This changes the result of equals, since the formatted date is one of the compared fields.
	 */
	public void setUpdateDateToCurrentDate(){
		_updatedAt = new Date();
	}
	
	/**
	 * Maps the table name to a model class name and then to a class. If no class matches, it logs
	 * silently and returns null, so callers must handle null.
	 */
	public SyncObject getItem(){
		
		String modelClassName = EntityMetadata.modelClassNameForTableName(getTableName());
		String camelized = JSONStringUtility.stringToClassName(modelClassName);
		Class<?extends SyncObject> classType = ClassUtility.classWithRelativeString(camelized);
		
		SyncObject item = null;
		
		if (classType == null) {
			ErrorTracker.logSilentException(QueuedShareItem.class, camelized, new RuntimeException("Failed to get metadata for class"));
		} else {
            item = SyncObject.findFirstByOid(classType, getOid());
		}
		
		return item;
	}
	
	/**
	 * The method enum is stored by name so that fromJson can read it back with Method.valueOf. A
	 * JSONException is logged and the partly filled object is returned.
	 */
	public JSONObject toJSON(){
		JSONObject json = new JSONObject();
		try {
			json.put("table_name", _tableName);
			json.put("oid", _oid);
			json.put("url", _url);
			json.put("method", _method);
			json.put("last_updated", DateUtility.formatDatetimeForRESTURL(_updatedAt));
		} catch (JSONException e) {
			CCLogger.error(TAG, "toJSON", String.format("Error parsing json. Error message = %s", e.getLocalizedMessage()), e);
		}
		return json;
	}
	
	/**
	 * Every key is required: a missing one throws JSONException, and an unknown method name makes
	 * valueOf throw IllegalArgumentException.
	 */
	public static QueuedShareItem fromJson(JSONObject json) throws JSONException{
		String url = json.getString("url");
		String oid = json.getString("oid");
		String tableName = json.getString("table_name");
		Date date = DateUtility.stringToDate((json.getString("last_updated")));
		
		Method method = Method.valueOf(json.getString("method"));
		
		QueuedShareItem queItem = new QueuedShareItem(method, url, oid, tableName);
		queItem.setDate(date);
		
		return queItem;
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		s.append("[tableName=").append(_tableName);
		s.append(" oid=").append(_oid); 
		s.append(" method=").append(_method);
		s.append(" url=").append(_url).append("]");
		return s.toString();
	}

	@Override
	public boolean equals(Object obj) {
		boolean isEqual = false;
		
		if(obj instanceof QueuedShareItem){
			QueuedShareItem that = (QueuedShareItem)obj;
			
			// only compare the text version of the dates.
			String thatDateString = DateUtility.formatDatetimeForRESTURL(that.getUpdatedAt());
			String thisDateString = DateUtility.formatDatetimeForRESTURL(this.getUpdatedAt());
			
			// The table name is not compared, and two dates match when their formatted text
			// matches, so different times that format alike count as equal.
			isEqual = this.getMethod().equals(that.getMethod()) 
					&& this.getUrl().equals(that.getUrl()) 
					&& thisDateString.equals(thatDateString)
					&& this.getOid().equals(that.getOid());
		} else{
			isEqual = super.equals(obj);
		}
		
		return isEqual;
	}
	
}
