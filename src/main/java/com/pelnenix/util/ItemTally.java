/*
 * Counts items per entity table name and renders the counts as a space-separated text, using
 * EntityMetadata for singular or plural display names. The map is either created here or taken
 * from the caller and written through directly.
 */
package com.pelnenix.util;

import com.pelnenix.bearing.client.model.EntityMetadata;

import java.util.HashMap;
import java.util.Map;

public class ItemTally {

	private Map<String, Integer> tally;
	
	public ItemTally() {
		this.tally = new HashMap<String,Integer>();
	}
	
	/**
	 * The given map is used as is, not copied, so increments show up in the caller's map.
	 */
	public ItemTally(Map<String, Integer> tally) {
		this.tally = tally;
	}
		
	public void formatTally(StringBuilder sb) {
		
		// HashMap key order is unspecified, so the order of entries in the text may vary.
		for (String entityName : this.tally.keySet()) {
			int count = this.tally.get(entityName).intValue();
			
			
			String displayName = null;
			// Only a count of exactly 1 is singular; 0 and negative counts take the plural name.
			if (count == 1) {
				displayName = EntityMetadata.singularDisplayNameForTableName(entityName);
			} else {
				displayName = EntityMetadata.pluralDisplayNameForTableName(entityName);
			}
			
			if (displayName != null) {
				// Appends to whatever sb already holds, adding a space first if sb is not empty.
				// Entries with no display name are skipped.
				if (sb.length() > 0) {
					sb.append(" ");
				}
				sb.append(String.format("%d %s", count, displayName));
			}
		}
	}

	public String formatTally() {
		StringBuilder sb = new StringBuilder("");
		formatTally(sb);
		return sb.toString();
	}

	@Override
	public String toString() {
		return formatTally();
	}
	
	public void increment(String entityName) {
		increment(entityName, 1);
	}
	
	public void increment(String entityName, int amount) {
		// For example, a count of 2 incremented by 3 is stored as 5; a new name starts at amount
		// itself.
		if (this.tally.containsKey(entityName)) {
			int current = this.tally.get(entityName).intValue();
			this.tally.put(entityName, Integer.valueOf(current + amount));
		} else {
			this.tally.put(entityName, Integer.valueOf(amount));
		}
	}
}
