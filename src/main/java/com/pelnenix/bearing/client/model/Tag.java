/*
 * Describes a synced tag record in the "tags" table. It adds name and tag_type string columns to
 * the inherited property map, and its accessors read and write those columns through the inherited
 * key-value store.
 */
package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;
import java.util.Set;

@DatabaseTable(tableName = "tags")
public class Tag extends SyncObject {
	@Override
	public LinkedHashMap<String,Class<? extends Object>> propertyNamesAndTypes() {
		// Starts from the superclass map so the inherited columns keep their place in the linked
		// order, then appends the two tag columns.
		LinkedHashMap<String,Class<? extends Object>> toReturn = (LinkedHashMap<String,Class<? extends Object>>)super.propertyNamesAndTypes();
		toReturn.put("name", String.class);
		toReturn.put("tag_type", String.class);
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
	public String getName() {
		return getAsString("name");
	}
	public void setName(String name) {
		put("name",name);
	}
	public String getTagType() {
		return getAsString("tag_type");
	}
	public void setTagType(String tagType) {
		put("tag_type",tagType);
	}
	@Override
	public String toString() {
		// Produces text such as "Tag oid=7 name=Urgent tagType=priority"; a null field prints as
		// "null".
		StringBuffer returnString = new StringBuffer("Tag");
		returnString.append(" oid="); returnString.append(getOid());
		returnString.append(" name="); returnString.append(getName());
		returnString.append(" tagType="); returnString.append(getTagType());
		return returnString.toString();
	}

}
