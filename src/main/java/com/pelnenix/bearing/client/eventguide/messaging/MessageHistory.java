/*
 * Holds one channel's history as JSON text shaped [[messages],start,end]. Each time that text is
 * set it is checked against a pattern and its start and end tokens are parsed. Messages are
 * decoded on demand by getMessages, which also refreshes per-receiver counts. write stores the
 * text AES-encrypted in a file named after the channel, under a 128-bit key kept per key name in
 * the message_history table. read decrypts that file back, and cleanUp deletes both file and key
 * when reading fails. add appends a message and moves the end token; getTruncatedHistory and
 * emptyHistory build fresh histories whose start and end tokens are equal.
 */
package com.pelnenix.bearing.client.eventguide.messaging;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.google.common.io.CharStreams;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageHistory {
	private static final String TAG = MessageHistory.class.getSimpleName();
	private static final boolean DEBUG = DebugConstants.DEBUG_MESSAGING;
	
	private String channel;
	/**
	 * Raw JSON text; isValid, startToken and endToken are derived from it, so it should change
	 * only through setHistory.
	 */
	private String history;
	private boolean isValid;
	private TimeToken startToken;
	private TimeToken endToken;
	/**
	 * Replaced by every getMessages call and null before the first one.
	 */
	private Map<String, Integer> messageCounts;
	
	private StorageManager storageManager;
	
	/**
	 * History stays null here, so isValid is false until setHistory or a successful read.
	 */
	public MessageHistory(String channel) {
		super();
		setChannel(channel);
	}
	
	public MessageHistory(String channel, String history) {
		this(channel);
		setHistory(history);
	}
	
	public void setChannel(String channel) {
		this.channel = channel;
	}
	
	public String getChannel() {
		return channel;
	}
	
	/**
	 * Validation must run before parsing because parseTimeTokens checks isValid; an invalid text
	 * leaves the earlier tokens in place.
	 */
	public void setHistory(String history) {
		this.history = history;
		setIsValid();
		parseTimeTokens();
	}
	
	public String getHistory() {
		return history;
	}
	
	public boolean isValid() {
		return isValid;
	}
	
	private void parseTimeTokens() {
		if (!isValid) {
			CCLogger.warn(TAG, "parseTimeTokens", "Unable to parse time tokens - history is not properly formatted - " + history);			
		} else {
			try {
				// Format: [[messages],startTimeToken,endTimeToken]
				JSONArray historyArray = new JSONArray(history);
				// Indexes 1 and 2 of the outer array hold the start and end tokens.
				long start = historyArray.getLong(1);
				startToken = new TimeToken(start);
				long end = historyArray.getLong(2);
				endToken = new TimeToken(end);
			} catch (JSONException e) {
				CCLogger.warn(TAG, "parseTimeTokens", "Unable to parse time tokens from history - " + history + " - " + e.getMessage());
			}
		
		}
		return;
	}
	
	/**
	 * Returns a new list on each call, empty when the text is invalid or fails to parse. Array
	 * entries that are not JSON objects are logged and skipped.
	 */
	public List<Message> getMessages() {
		messageCounts = new HashMap<String, Integer>();
		List<Message> messages = new ArrayList<Message>();
		if (!isValid) {
			CCLogger.warn(TAG, "getMessages", "Unable to get messages for channel - history is not properly formatted - " + history);
		} else {
			try {
				// Format: [[messages],startTimeToken,endTimeToken]
				JSONArray messagesArray = new JSONArray(history).getJSONArray(0);
				for (int i=0; i < messagesArray.length(); i++) {
					Object messageObject = messagesArray.get(i);
					if (messageObject instanceof JSONObject) {
						Message message = new Message(channel, (JSONObject) messageObject);
						// Counts are keyed by receiver oid: receivers A, B, A give {A=2, B=1}.
						Integer messageCount = messageCounts.get(message.getReceiverOid());
						if (messageCount == null) {
							messageCount = 0;
						}
						messageCounts.put(message.getReceiverOid(), ++messageCount);
						messages.add(message);
					} else {
						CCLogger.warn(TAG, "getMessages", "Unable to process message = " + messageObject);
					}
				}
			} catch (JSONException e) {
				CCLogger.error(TAG, "getMessages", "Unable to get messages from history - " + history + " - could not parse json", e);
			}
		}
		
		return messages;
	}
	
	private void setIsValid() {
		// matches needs the whole string to fit: "[[],15,15]" passes, while "[[], 15,15]" with a
		// space or a negative token fails. The greedy .* lets nested brackets inside the messages
		// through.
		isValid = ((history != null) && history.matches("\\[\\[.*\\],(\\d)+,(\\d)+\\]"));
	}

	/**
	 * Removes the stored key row, doubling single quotes so the name stays inside the SQL literal.
	 * When the helper is an SQLiteDatabase, the statement goes through the instrumentation wrapper
	 * instead.
	 */
	private void deleteKey(String keyName) {
		if (storageManager == null)
			storageManager = StorageManager.getInstance();
		
		DatabaseQueryHelper helper = storageManager.getDatabaseQueryHelper();
		String sql = "DELETE FROM message_history WHERE key_name = '" + keyName.replace("'", "''") + "'";


		
		if ((Object) helper instanceof SQLiteDatabase) {
			SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) helper, sql);
		} else {
			helper.execSQL(sql);
		}
		
		return;
	}

	/**
	 * Ensures the table exists, then returns the stored key bytes for name if a row is found.
	 * Otherwise it creates and stores a new 128-bit AES key and returns it. If the query gives no
	 * cursor it returns null.
	 */
	private byte[] generateKey(String name) throws UnsupportedEncodingException, NoSuchAlgorithmException {
		byte[] raw = null;
		if (storageManager == null)
			storageManager = StorageManager.getInstance();
		
		final DatabaseQueryHelper helper = storageManager.getDatabaseQueryHelper();
			helper.createMessageHistoryTable();
			String sql = "SELECT key_value FROM message_history WHERE key_name = '" + name.replace("'", "''") + "'";
			Cursor cursor = null;
			try {
				cursor = helper.cursorForRawQuery(sql);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						return cursor.getBlob(0);
					} else {
						KeyGenerator kGen = KeyGenerator.getInstance("AES");
						SecureRandom sr = new SecureRandom();
						kGen.init(128, sr);
						SecretKey sKey = kGen.generateKey();
						raw = sKey.getEncoded();
						ContentValues values = new ContentValues();
						values.put("key_name", name);
						values.put("key_value", raw);
						helper.insertOrThrow(DBContext.DBContextType.EVENT, "message_history", "key_value", values);
					}
				} else {
					CCLogger.warn(TAG, "generateKey", "Unable to generate cipher key, message_history cannot be queried.");
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		return raw;
	}
	
	/**
	 * Returns null when no key bytes are available; callers must check for that before use.
	 */
	private Cipher getCipher(int mode, String name) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, UnsupportedEncodingException {
		Cipher cipher = null;

		byte[] keyValue = generateKey(name);
		if ((keyValue != null) && (keyValue.length != 0)) {
			SecretKeySpec sKeySpec = new SecretKeySpec(keyValue, "AES");
			cipher = Cipher.getInstance("AES");
			cipher.init(mode, sKeySpec);
		}
		
		return cipher;
	}	
	
	/**
	 * The file sits in the external storage root named only by channel, so every key name for a
	 * channel shares one file.
	 */
	private String getFilePath() {
		return Environment.getExternalStorageDirectory() + File.separator + channel;
	}
	
	/**
	 * Replaces any existing file with the current history encrypted as UTF-8; with no cipher it
	 * logs and writes nothing.
	 */
	public void write(String messageHistoryKey) throws IOException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException {
		String keyName = getKeyName(messageHistoryKey);
		Cipher cipher = getCipher(Cipher.ENCRYPT_MODE, keyName);
		if (cipher == null) {
			CCLogger.warn(TAG, "write", "Unable to write history due to invalid cipher.");
		} else {			
			String filePath = getFilePath();
			File file = new File(filePath);
			if (file.exists()) {
				file.delete();
			}
			CipherOutputStream fos = new CipherOutputStream(new FileOutputStream(filePath), cipher);
			try {
				fos.write(getHistory().getBytes("UTF-8"));
				fos.flush();
			} finally {
				fos.close();
			}
		}
		
		return;
	}

	/**
	 * Adding the current user's oid and the selected event's oid makes the key separate per user
	 * and per event.
	 */
	private String getKeyName(String messageHistoryKey) {
		return messageHistoryKey + User.getInstance().getOid() + Event.getSelectedEventOid();
	}
	
	/**
	 * Returns true after replacing this history with the decrypted file, or false when the file is
	 * missing or reading fails. On an IO failure the file and key are deleted, so the next write
	 * starts with a fresh key.
	 */
	public boolean read(String messageHistoryKey) throws IOException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException {
		String keyName = getKeyName(messageHistoryKey);
		Cipher cipher = getCipher(Cipher.DECRYPT_MODE, getKeyName(messageHistoryKey));
		String filePath = getFilePath();
		CipherInputStream cis = null;
		try {
			cis = new CipherInputStream(new FileInputStream(filePath), cipher);
			setHistory(CharStreams.toString(new InputStreamReader(cis, "UTF-8")));
			return true;
		} catch (FileNotFoundException e) {
			// No cached history file yet.
		} catch (IOException ioe) {
			CCLogger.warn(TAG, "read", "Unable to read history for " + keyName + ", cleaning up history file and db - " + ioe.getMessage());
			cleanUp(filePath, keyName);
		} finally {
			if (cis != null) {
				cis.close();
			}
		}
		
		return false;
	}
	
	private void cleanUp(String filePath, String keyName) {
		File file = new File(filePath);
		if (file.exists()) {
			file.delete();
		}
		deleteKey(keyName);
		return;
	}
	
	public TimeToken getStart() {
		return startToken;
	}

	public TimeToken getEnd() {
		return endToken;
	}

	/**
	 * Re-parses the whole history on each call and relies on Message.equals.
	 */
	public boolean contains(Message message) {
		List<Message> messages = getMessages();
		return (messages.contains(message));
	}

	/**
	 * Keeps only the last message, with both tokens taken from its send date times 10000: send
	 * date 5 gives tokens 50000. Returns null when there are no messages or parsing fails.
	 */
	public MessageHistory getTruncatedHistory() {
		MessageHistory history = null;
		List<Message> messages = getMessages();
		if (!messages.isEmpty()) {
			try {
				Message lastMessage = messages.get(messages.size() - 1);
				TimeToken token = new TimeToken(lastMessage.getSendDate());
				long compareDate = token.convertFromSystemTime();
				String truncatedHistory = "[[" + lastMessage.toString() + "]," + compareDate + "," + compareDate + "]";
				history = new MessageHistory(lastMessage.getChannel(), truncatedHistory);
			} catch (JSONException e) {
				CCLogger.error(TAG, "getTruncatedHistory", "Unable to get truncated history.", e);
			}
		}
		return history;
	}

	/**
	 * Appends the message's JSON, keeps the start token and sets the end token to its send date
	 * times 10000. It does nothing when the current text is invalid.
	 */
	public void add(Message message) {
		// Format: [[messages],startTimeToken,endTimeToken]
		if (isValid) {
			try {
				JSONArray oldHistoryArray = new JSONArray(history);
				JSONArray newHistoryArray = new JSONArray();
				JSONArray messagesArray = oldHistoryArray.getJSONArray(0);
				messagesArray.put(new JSONObject(message.toString()));
				newHistoryArray.put(messagesArray);
				newHistoryArray.put(oldHistoryArray.getLong(1));
				long sendTime = new TimeToken(message.getSendDate()).convertFromSystemTime();
				newHistoryArray.put(sendTime);
				setHistory(newHistoryArray.toString());
			} catch (JSONException e) {
				CCLogger.error(TAG, "add", "Unable to add message = " + message + " to history = " + history, e);
			}
		}
		
		return;
	}
	
	/**
	 * Re-parses to refresh messageCounts and returns null when otherOid received nothing.
	 */
	public Integer getReceivedMessagesCount(String otherOid) {
		getMessages();
		Integer count = messageCounts.get(otherOid);
		if (count == null) {
			count = null;
		}
		return count;
	}
	
	/**
	 * Both tokens come from the current time times 10000, with an empty message array.
	 */
	public static MessageHistory emptyHistory(String channel) {
		MessageHistory history = new MessageHistory(channel);
		TimeToken token = new TimeToken(System.currentTimeMillis());
		long compareDate = token.convertFromSystemTime();
		history.setHistory("[[]," + compareDate + "," + compareDate + "]");
		return history;
	}

	/**
	 * Wraps a raw long; convertFromSystemTime multiplies it by 10000, so 1234 becomes 12340000.
	 */
	public static class TimeToken {
		private long value;
		public TimeToken(long value) {
			this.value = value;
		}
		public String toString() {
			return Long.toString(value);
		}
		public long convertFromSystemTime() {
			return value*10000L;
		}
		public long getValue() {
			return value;
		}		
	}
}
