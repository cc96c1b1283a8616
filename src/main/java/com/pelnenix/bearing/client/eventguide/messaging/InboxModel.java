/*
 * Builds an inbox with one entry per conversation from the histories handed to it through
 * addHistory. loadWithMore takes the first message of each history and finds the other participant
 * relative to the current user's oid. It caches that participant's Attendee, sets the message's
 * read flag from the locally stored copy of the channel, then sorts the list with
 * Message.SendDateComparator. Histories must be added before loadWithMore, and clearHistory resets
 * histories, list and attendees together.
 */
package com.pelnenix.bearing.client.eventguide.messaging;

import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class InboxModel extends Model<List<Message>> {
	private static final String TAG = InboxModel.class.getSimpleName();
	private static final boolean DEBUG = DebugConstants.DEBUG_MESSAGING;
	
	/**
	 * messageList is rebuilt on every load, while attendeeMap keeps its entries across loads until
	 * clearHistory.
	 */
	final List<Message> messageList = new ArrayList<Message>();		
	final Map<String, Attendee> attendeeMap = new HashMap<String, Attendee>();
	final List<MessageHistory> histories = new ArrayList<MessageHistory>();

	public void clearHistory() {
		histories.clear();
		messageList.clear();
		attendeeMap.clear();
		return;
	}

	/**
	 * A null history is logged and dropped, so loadWithMore never meets a null element from here;
	 * adding the same history twice gives two inbox entries.
	 */
	public void addHistory(MessageHistory history) {
		if (history == null) {
			CCLogger.error(TAG, "addHistory", "Unable to add undefined message history.");
		} else {
			histories.add(history);
		}
		return;
	}

	@Override
	public int getCount() {
		return messageList.size();
	}

	@Override
	public Object getItem(int index) {
		return messageList.get(index);
	}

	@Override
	public void loadWithMore(boolean shouldCallAPI) {

		// Clearing first keeps repeated loads from piling up entries; the state stays loading
		// until the sort below has finished.
		setState(ModelState.loading);
		messageList.clear();

		for (MessageHistory history : histories) {
			List<Message> messages = history.getMessages();
			if (messages == null || messages.isEmpty()) {
				CCLogger.warn(TAG, "loadWithMore", "Skipping history - contains no messages.");
			} else {
				// Only concerned with the first message in the history.
				Message message = messages.get(0);
				if (DEBUG) {
					CCLogger.log(TAG, "loadWithMore", "User oid = " + User.getInstance().getOid() + " - determining other oid for message = " + message);
				}
				// A null result means the message has no counterpart to the current user, and the
				// history is left out of the inbox.
				String otherOid = message.getOtherOid(User.getInstance().getOid());
				if (otherOid != null) {
					updateAttendeeMap(otherOid);
					setMessageReadState(otherOid, message);
					messageList.add(message);
				} else {
					CCLogger.warn(TAG, "loadWithMore", "Skipping message - other oid is undefined.");
				}
			}
		}

		// Sorting runs once after the loop, over every kept first message.
		Collections.sort(messageList, new Message.SendDateComparator());
		setState(ModelState.loaded);

		return;
	}

	/**
	 * Looks the attendee up by oid and falls back to its messaging_id field. With
	 * android_attendee_directory enabled the entry is keyed by the attendee's messaging id,
	 * otherwise by otherOid, so getAttendeeForOid callers must pass the matching form.
	 */
	protected void updateAttendeeMap(String otherOid) {
		Attendee attendee = Attendee.findFirstByOid(Attendee.class, otherOid);
		if (attendee == null) {
			attendee = Attendee.findFirstByField(Attendee.class, "messaging_id", otherOid);
		}
		if (attendee != null) {
			if (DEBUG) {
				CCLogger.log(TAG, "updateAttendeeMap", "Adding attendee = " + attendee + " to attendeeMap.");
			}
			if (ApplicationSettings.isFeatureEnabled("android_attendee_directory")) {
				attendeeMap.put(attendee.getMessagingId(), attendee);
			} else {
				attendeeMap.put(otherOid, attendee);
			}
		}
		return;
	}
	
	/**
	 * Decrypts the cached history for the message's channel, keyed by otherOid. If a cached file
	 * exists, the message counts as read exactly when that copy contains it; with no file the flag
	 * is left alone. Every exception is logged and swallowed.
	 */
	private void setMessageReadState(String otherOid, Message message) {
		try {
			MessageHistory cachedHistory = new MessageHistory(message.getChannel());
			if (cachedHistory.read(otherOid)) {
				message.setRead(cachedHistory.contains(message));
			} 
		} catch (JSONException e) {
			CCLogger.warn(TAG, "setMessageReadState", "Unable to set message read status - " + e.getMessage());
		} catch (Exception e) {
			CCLogger.warn(TAG, "setMessageReadState", "Unable to set message read status - " + e.getMessage());
		}
		
		return;
	}

	@Override
	public boolean isEmpty() {
		return messageList.isEmpty();
	}

	/**
	 * Returns null when no attendee was found for the key, or the key form differs from the one
	 * updateAttendeeMap used.
	 */
	public Attendee getAttendeeForOid(String otherOid) {
		return attendeeMap.get(otherOid);
	}
	
}
