/*
 * Walks the app-level "bundledEvents" JSON array one entry per call to next, installing each
 * entry's wrapped event. The array is read lazily and cached, and _index is a cursor shared across
 * calls. For each entry, unpackEvent marks the event as selected. It then migrates an event
 * already stored as downloaded, or inflates the bundled copy and saves a new Event record. next
 * clears the selection afterwards.
 */
package com.pelnenix.bearing.client.util.db.unpack;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventdirectory.event.manager.EventModuleManager;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SettingsHelper;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.startup.BundledEventUnpackDelegate;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedActionType;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class BundledEventUnpacker {
	private JSONArray _packagedEvents;
	/**
	 * The cursor is advanced before each read, so starting at -1 makes the first call to next read
	 * index 0.
	 */
	private int _index = -1;

	public int getCount() {
		return (getPackagedEvents() != null) ? getPackagedEvents().length()
				: 0;
	}

	public boolean isEmpty() {
		return getCount() <= 0;
	}

	public boolean next(BundledEventUnpackDelegate delegate) {
		boolean result;

		if (getPackagedEvents() == null) {
			result = true;
		} else {
			_index++;

			if (_index > getPackagedEvents().length()) {
				result = false;
			} else {
				// optJSONObject yields null at index == length or for a non-object entry, so the
				// walk ends with false.
				JSONObject event = getPackagedEvents().optJSONObject(_index);

				if (event == null) {
					result = false;
				} else {
					result = true;
					if (!unpackEvent(event, delegate)) {
						CCLogger.error(String.format(
								"%s:unpack failed to unpack %s", this
										.getClass().getSimpleName(), event.optString("name") ));
						result = false;
					}
					// This is reached after every attempted entry, whether or not it unpacked,
					// undoing the selection that unpackEvent set.
					Event.setSelectedEvent((JSONObject)null);
				}
			}
		}
		return result;
	}

	protected JSONArray getPackagedEvents() {
		// Loaded only once. A failed cast leaves the field null, so a later call tries the read
		// again.
		if (_packagedEvents == null) {
			try {
				_packagedEvents = (JSONArray) SettingsHelper.settingJSONForName(
						"bundledEvents", DBContext.DBContextType.APP);
			}
			catch (ClassCastException e) {
				CCLogger.error(String.format("%s:getPackagedEvents.  Data not in JSONArray format.  %s",
						this.getClass().getSimpleName(), e ));

			}
		}
		return _packagedEvents;
	}

	protected boolean unpackEvent(JSONObject event, BundledEventUnpackDelegate delegate) {
		boolean result = true;

		final JSONObject unwrappedItem = event.optJSONObject("event");

		if (unwrappedItem == null) {
			result = false;
		} else {
			Event.setSelectedEvent(unwrappedItem);
			EventModuleManager manager = new EventModuleManager(unwrappedItem);
			// If the Event and Modules are already installed in the database, just
			// migrate them and inflate the latest versions.
			final Event existingEventObject = SyncObject.findFirstByOid(Event.class, unwrappedItem.optString("oid"));
			if(existingEventObject != null && existingEventObject.getIsDownloaded()) {
				result = manager.migrateAndInflateEvent(delegate);
			} else {
				// Events that are missing, or stored but not downloaded, are inflated from the
				// bundle. A record is saved only when that inflation succeeded.
				result = manager.inflateBundledEvent(delegate);
				if (result) {
					final Event newEventObject = Event.fromJSON(unwrappedItem);
					try {
						newEventObject.setIsDownloaded(true);
						// new Date(0) is the epoch, the oldest possible last-update value.
						newEventObject.setLastUpdate(new Date(0));
						// A save result of -1 counts as failure; any other value counts as
						// success.
						result = newEventObject.save() != -1;
						AnalyticsEngine.logEventDirectoryMetrics(null, TrackedActionType.EVENT_DOWNLOADED, unwrappedItem.optString("oid"));
					} catch(Exception e) {
						result = false;
						CCLogger.error("Exception trying to save event " + e.getMessage());
					}
				}
			}
		}
		return result;
	}
}
