/*
 * Backs a single conversation view. setHistory supplies a MessageHistory, loadWithMore copies its
 * messages into the list, and add appends a new message to both the list and the history unless it
 * equals the last one. add returns false until a load with a history has run.
 */
package com.pelnenix.bearing.client.eventguide.messaging;

import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.List;

public class MessagingModel extends Model<List<Message>> {
	private static final String TAG = MessagingModel.class.getSimpleName();
	private static final boolean DEBUG = DebugConstants.DEBUG_MESSAGING;
	/**
	 * messages stays null until a load with a non-null history; add keeps it and the history's
	 * JSON in step.
	 */
	private MessageHistory history;
	private List<Message> messages;
	
	public void setHistory(MessageHistory history) {
		this.history = history;
	}
	
	/**
	 * A null history leaves any earlier list in place.
	 */
	private void loadFromHistory() {
		if (history != null) {
			messages = history.getMessages();
		}
		return;
	}
	
	@Override
	public int getCount() {
		return messages == null ? 0 : messages.size();
	}
	
	/**
	 * Only the last message is compared, so an equal message further back is still added.
	 */
	private boolean isDuplicate(Message message) {
		boolean isDuplicate = false;
		if (getCount() > 0) {
			Message lastMessage = messages.get(getCount() - 1);
			if ((lastMessage != null) && (lastMessage.equals(message))) {
				isDuplicate = true;
				if (DEBUG) CCLogger.log(TAG, "isDuplicate", "messages = " + messages + ", lastMessage = " + lastMessage + ", message = " + message);
			}
		} else {
			if (DEBUG) CCLogger.log(TAG, "isDuplicate", "Skipping check - contains no messages to compare.");
		}
		return isDuplicate;
	}

	/**
	 * Returns false when not loaded, history or message is null, or the message duplicates the
	 * last one. The history is updated in memory only; nothing is written to disk here.
	 */
	public boolean add(Message message) {
		if (DEBUG) CCLogger.log(TAG, "add", "messages = " + messages + ", history = " + history + ", message = " + message);
		boolean didAdd = false;
		if ((messages != null) && 
			(history != null) && 
			(message != null)) {
			if (!isDuplicate(message)) {
				history.add(message);
				messages.add(message);
				didAdd = true;
			}
		}
		return didAdd;
	}
	
	@Override
	public Message getItem(int index) {
		// Returns null before loading; an out-of-range index throws from List.get.
		return messages == null ? null : messages.get(index);
	}	

	@Override
	public void loadWithMore(boolean shouldCallAPI) {
		// Skipped while a load is running; the load itself runs synchronously between the two
		// state changes.
		if (!isLoading()) {
			setState(ModelState.loading);
			loadFromHistory();
			setState(ModelState.loaded);
		}
	}

	@Override
	public boolean isEmpty() {
		return messages == null || messages.size() == 0;
	}
		
	public MessageHistory getHistory() {
		return history;
	}
	
}
