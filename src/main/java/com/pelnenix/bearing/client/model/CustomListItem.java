/*
 * Row model for the custom_list_items table in the event database: list name, item name, sort
 * index and platform are read and written as keyed values through inherited storage. Its columns
 * are appended to Navigable's in propertyNamesAndTypes.
 */
package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.annotation.DBContext;

import java.util.LinkedHashMap;
import java.util.Set;

@DBContext(DBContext.DBContextType.EVENT)
@DatabaseTable(tableName="custom_list_items")
public class CustomListItem extends Navigable {

	@Override
	public LinkedHashMap<String, Class<? extends Object>> propertyNamesAndTypes() {
		// New columns follow the inherited ones in insertion order; propertyType returns null for
		// undeclared names.
		LinkedHashMap<String, Class<? extends Object>> toReturn = super.propertyNamesAndTypes();
		
                toReturn.put("list_name", String.class);
		toReturn.put("list_item_name", String.class);
		toReturn.put("sort_index", Integer.class);
                toReturn.put("platform", String.class);
		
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
	

	public String getListName() {
		return getAsString("list_name");
	}
	
	public void setListName(String listName) {
		put("list_name", listName);
	}

	public String getListItemName() {
		return getAsString("list_item_name");
	}
	
	public void setListItemName(String listItemName) {
		put("list_item_name", listItemName);
	}
	
	public Integer getSortIndex() {
		return getAsInteger("sort_index");
	}
	
	public void setSortIndex(Integer sortIndex) {
		put("sort_index", sortIndex);
	}
        

	/**
	 * Platform column
	 */
	public String getPlatform() {
		return getAsString("platform");
	}

	public void setPlatform(String value) {
		put("platform", value);
	}

	@Override
	public String toString() {
		// Returns the item name, which is null when list_item_name is unset.
		return getListItemName();
	}
	
}
