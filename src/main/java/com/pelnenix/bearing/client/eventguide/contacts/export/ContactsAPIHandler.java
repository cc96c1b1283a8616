package com.pelnenix.bearing.client.eventguide.contacts.export;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.ErrorTracker;
import com.pelnenix.util.StringUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Exports app contacts into the Android contacts provider, one batch per contact, under a group
 * titled after the selected event. Unless duplicates are allowed, it first rejects contacts whose
 * email already belongs to a contact in that group.
 */
public class ContactsAPIHandler {
	public static final String TAG = ContactsAPIHandler.class.getSimpleName();
	public static final boolean DEBUG  = DebugConstants.DEBUG_CONTACTS_EXPORT;
	
	/**
	 * Oids found by the last duplicate check that matched existing phone emails. Emptied and
	 * refilled only at that step.
	 */
	final List<String> duplicates = new ArrayList<String>();
	
	public Account[] getAccounts() {
		AccountManager mgr = AccountManager.get(ApplicationDelegate.getContext());
		// With no Google account, a single placeholder account of type "phone" is returned, so
		// callers always get at least one entry.
		Account accounts[] = mgr.getAccountsByType("com.google");
		if (accounts.length == 0) {
			Account phoneAccount = new Account("Export to phone", "phone");
			accounts = new Account[] {phoneAccount};
		}
		return accounts;
	}
	
	/**
	 * The oids of the duplicates detected by the most recent duplicate check.
	 * @return the oids of the duplicate contacts
	 */
	public List<String> getDuplicates(){
		return duplicates;
	}
	

	/**
	 * 
	 * @param context the application context
	 * @param account the account to use for grouping the exported contacts
	 * @param oids the ids of the contacts to export
	 * @return the list of modifications to the android contact database caused by the batch operations
	 * @throws ContactExportException
	 */
	public List<Object> exportContacts(Context context, Account account, String... oids) throws ContactExportException {
		return exportContacts(context, account, false, oids);
	}
	
	/**
	 * 
	 * @param context the application context
	 * @param account the account to use for grouping the exported contacts
	 * @param createDuplicate true if we should export duplicates, false if we should fail based on duplicates
	 * @param oids the ids of the contacts to export
	 * @return the list of modifications to the android contact database caused by the batch operations
	 * @throws ContactExportException
	 */
	public List<Object> exportContacts(Context context, Account account, 
			                           boolean createDuplicate, String... oids) throws ContactExportException {
		if (DEBUG) {
			CCLogger.log(TAG, "exportContacts", String.format("account = %s, createDuplicate = %s, oids = %s", account, createDuplicate, Arrays.toString(oids)) );
		}
		// The oids are bound as selection arguments, one "?" each in the "oid in (...)" clause.
		List<Contact> contacts = 
				SyncObject.findByCriteria(Contact.class, generateCriteriaFromArray("oid", oids).toString(), oids);
		// The group is resolved before the duplicate check because that check only counts phone
		// contacts already in this group. A negative id means no group.
		long groupId = generateContactGroup(context, account, new ContactContentProviderBuilder());
		if (groupId < 0) {
			CCLogger.warn(TAG, "exportContacts: failed to generate group id.  Contact will not export a group.");
		}
		if (!createDuplicate ) {
			// Throws DuplicateContactException before any batch runs, so nothing is written in
			// that case.
			checkForDuplicateEmails(context, contacts, groupId);
		}
		ContactContentProviderBuilder builder = new ContactContentProviderBuilder();
	    
		
		List<Object> result = new ArrayList<Object>();
		// Each contact gets its own batch. If one fails, contacts applied before it stay in the
		// phone database, but their results are not returned.
		for (Contact contact : contacts) {
	        
			ArrayList<ContentProviderOperation> operations = 
					builder.generateContentProviderContactOperation(account, contact, groupId);
			try {
			    ContentProviderResult[] resultArray = 
						context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
				List<ContentProviderResult> resultList = Arrays.asList(resultArray);
				result.addAll(resultList);
			} catch (RemoteException e) {
				throw new ContactExportException("Error exporting contact.", e);
			} catch (OperationApplicationException e) {
				throw new ContactExportException("Error exporting contact.", e);
			} catch (Exception e) {
				CCLogger.error(TAG, "exportContacts", String.format("Error exporting contact. context = %s, account = %s, createDuplicate = %s, oids = %s, contact = %s. Error message = %s", 
						context, account, createDuplicate, Arrays.toString(oids), contact, e.getLocalizedMessage()), e);
				// Logs every operation of the failed batch with its index, for diagnosis, before
				// reporting and wrapping the error.
				int i = 0;
				for (ContentProviderOperation operation : operations) {
					CCLogger.error(TAG, "exportContacts", String.format("i = %s, operation = %s", i, operation));
					++i;
				}
				ErrorTracker.logSilentException(this.getClass(), e);
				throw new ContactExportException("Error exporting contact.", e);
			}
	
		}
		
		

		return result;
	}
	
	/**
	 * generates a contact group, uses an existing contact group if one exists
	 * @param context the application context
	 * @param account the phone account to create the group for
	 * @param builder the content provider builder 
	 * @return the group id, or a negative value if no group is available
	 * @throws ContactExportException
	 */
	private long generateContactGroup(Context context, Account account, ContactContentProviderBuilder builder) 
			throws ContactExportException
	{
		// Reuses a group matching title, account name and type. A group is created only when none
		// is found and the account is non-null.
		long groupId = getGroupId(context,  account);
		if (groupId < 0 && account != null) {
			groupId = createContactGroup(context,account);
		}
		return groupId;
	}
	
	/**
	 * get the group id for the account
	 * @param context the application context
	 * @param account the account in question
	 * @return  group id for the account,  if one exists, -1 otherwise.
	 */
	private long getGroupId(Context context, Account account) {
		if (account == null) {
			return -1;
		}
		final String groupName = buildGroupName();
		StringBuilder criteria = generateCriteriaForGroup(account);
		String[] selectValues = new String[] {
				groupName, account.name, account.type
		};
		String []projection = new String[] {
				ContactsContract.Groups._ID
		};

		
		Cursor cursor =  context.getContentResolver().
				query(ContactsContract.Groups.CONTENT_URI, projection, criteria.toString(), selectValues, null);
		try {
			// No match gives -1. If several groups match, the first row's id is used.
			if (cursor == null || cursor.getCount() <= 0)  {
				return -1;
			}
			cursor.moveToFirst();
			int idIndex = cursor.getColumnIndex(ContactsContract.Groups._ID);
			return cursor.getLong(idIndex);
		} finally {
	       if (cursor != null) {
			    cursor.close();
	       }
		}
	}
		
	/**
	 * create a contact group
	 * @param context  the application context
	 * @param account the account to create the group for
	 * @return the id of the newly created contact group
	 */
	long createContactGroup(Context context, Account account) {
		ContentValues values = new ContentValues();
        values.put(ContactsContract.Groups.ACCOUNT_NAME, account.name);
        values.put(ContactsContract.Groups.ACCOUNT_TYPE, account.type);
        values.put(ContactsContract.Groups.TITLE, buildGroupName());
        Uri newGroupUri = context.getContentResolver().
                insert(ContactsContract.Groups.CONTENT_URI, values);
        // The new row's id is taken from the last segment of the returned URI.
        return ContentUris.parseId(newGroupUri);
	}
	
	/**
	 * build the group name from the selected event
	 * @return the name of the group, or an empty string if no event is selected
	 */
	private String buildGroupName() {
		Event event = Event.getSelectedEvent();
		if (event != null) {
			return event.getName();
		}
		return "";
	}
	
	/**
	 * generate a criteria string for retrieving the group if it exists;
	 * the selection arguments are the group name, account name and account type
	 */
	private StringBuilder generateCriteriaForGroup(Account account) {
		// Deleted groups are excluded so a removed group is not reused. The placeholder order
		// matches selectValues: title, account name, account type.
		StringBuilder criteria = new StringBuilder(ContactsContract.Groups.TITLE);
		criteria.append(" = ? and ");
		criteria.append(" ").append(ContactsContract.Groups.DELETED);
		criteria.append(" = 0 and ");
		criteria.append(ContactsContract.Groups.ACCOUNT_NAME);
		criteria.append(" = ? and ");
		criteria.append(ContactsContract.Groups.ACCOUNT_TYPE);
		criteria.append(" = ?");
		return criteria;
	}
	
	/**
	 * generates a criteria string of the form <column> in (?,?,...) with one
	 * placeholder for each element in the array
	 * @param column the column to match
	 * @param criteriaArray an array of criteria
	 * @return a criteria string to apply in a where clause
	 */
	private StringBuilder generateCriteriaFromArray(String column, String[] criteriaArray) {
		// For column "oid" and three values this yields "oid in (?,?,?)". The trailing comma is
		// removed before closing the bracket.
		StringBuilder criteria = new StringBuilder(column + " in (");
	    for (String criterion : criteriaArray) {
	    	criteria.append("?" + ",");
	    }
	    if (criteriaArray.length > 0) {
	    	criteria.deleteCharAt(criteria.toString().length() - 1);
	    }
	    criteria.append(")");
		return criteria;
	}
	
	/**
	 * checks for duplicate emails among the currently exported contacts and the 
	 * contacts in the phone database
	 * @param context the application context
	 * @param contacts the list of contacts to export to the phone
	 * @param groupId the group id to use to filter email duplicates to those in the currently exported group
	 * @throws DuplicateContactException if duplicate emails are encountered
	 */
	private void checkForDuplicateEmails(Context context, List<Contact> contacts, long groupId) throws DuplicateContactException {

		// Contacts with no display email are skipped. If none have one, no check is made.
		String[] emails = getEmails(contacts);
		if (emails.length == 0) {
			return;
		}
		StringBuilder criteria = 
				generateCriteriaFromArray(ContactsContract.CommonDataKinds.Email.DATA, emails);
		String []projection = new String[] {
				ContactsContract.CommonDataKinds.Email.CONTACT_ID, ContactsContract.CommonDataKinds.Email.DATA
		};
		
		Cursor emailCursor = context.getContentResolver().
				query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, projection, criteria.toString(), emails, null);
		try {
			if (emailCursor.getCount() <= 0) {
				return;
			}
			
			// Two stages: find phone contacts having any of these emails, then keep only those
			// that are members of the export group.
			List<Long> contactIds = contactIdsFromQuery(emailCursor);
			String [] arrayIds = new String[contactIds.size()];
			for (int i = 0; i < contactIds.size(); ++i) {
				arrayIds[i] = String.valueOf(contactIds.get(i));
			}
			// With a negative groupId no membership row matches, so no duplicate is reported.
			contactIds = filterEmailCursorByGroup(context, arrayIds, groupId);
			
			int dataIndex = emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
			int contactIdIndex = emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID);
			emailCursor.moveToFirst();
			List<String> duplicateEmails = new ArrayList<String>();
			do {
				long contactId = emailCursor.getLong(contactIdIndex);
				if (contactIds.contains(contactId)) {
					String email = emailCursor.getString(dataIndex);
					duplicateEmails.add(email);
				}
			} while (emailCursor.moveToNext());
			
			emailCursor.close();
			duplicates.clear();
			for (Contact  contact : contacts) {
				// The match is an exact string comparison of the display email with the stored
				// email data.
				if (duplicateEmails.contains(contact.getDisplayEmail())) {
					duplicates.add(contact.getOid());
				}
			}
			if (!duplicates.isEmpty()) {
				throw new DuplicateContactException( "Encountered duplicate emails.  " + duplicates.toString());
			}
			
		} finally {
			if (emailCursor != null) {
				emailCursor.close();
			}
		}
		
	}
		
	/**
	 * Returns those of the given contact ids that have a group-membership data row for groupId.
	 * Ids are bound to the IN placeholders. groupId is appended as a literal number.
	 */
	private List<Long> filterEmailCursorByGroup(Context context, String[] contactIds, long groupId) {
		List<Long> toReturn = new ArrayList<Long>();
		Uri contentUri = ContactsContract.Data.CONTENT_URI;
		String[] projection = new String[] {ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID};
		StringBuilder builder = generateCriteriaFromArray(ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID, contactIds);
		builder.append(" and ").append(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID).append(" = ").append(groupId);
		builder.append(" and ").append(ContactsContract.CommonDataKinds.GroupMembership.MIMETYPE).append(
				" = '").append(ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE).append("'");
			Cursor groupQueryCursor = 
				context.getContentResolver().query(contentUri, projection, builder.toString(), contactIds, null);
		
			toReturn.addAll(contactIdsFromQuery(groupQueryCursor));
		
			groupQueryCursor.close();
			return toReturn;
	}
		
	
	/**
	 * Reads the contact id column of each row. This works for both the email query and the
	 * membership query, since both project it. An empty cursor gives an empty list. An id repeats
	 * when a contact has several matching rows.
	 */
	private List<Long> contactIdsFromQuery(final Cursor groupQuery) {
		List<Long> toReturn = new ArrayList<Long>();
		if (groupQuery.getCount() > 0) {
			int idIndex = groupQuery.getColumnIndex(ContactsContract.Data.CONTACT_ID);
			groupQuery.moveToFirst();
			do {
				long contactId = groupQuery.getLong(idIndex);
				toReturn.add(contactId);
			} while (groupQuery.moveToNext());
		}
		return toReturn;
	}
	
	/**
	 * get the emails from a group of bearing contacts
	 * @param contacts the list of contacts to get emails for
	 * @return a list of the emails from the list of bearing contacts
	 */
	private String[] getEmails(List<Contact> contacts) {
		ArrayList<String> emails = new ArrayList<String>();
		for (Contact contact : contacts) {
			final String email = contact.getDisplayEmail();
			if (!StringUtility.isNullOrEmpty(email)) {
				emails.add(email);
			}
		}
		String [] toReturn = new String [emails.size()];
		if (toReturn.length == 0) {
			CCLogger.warn(TAG, "getEmails: could not generate contact emails from contact list");
		}
		return emails.toArray(toReturn);
	}
	
}
