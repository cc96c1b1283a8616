/*
 * Represents a contact as a set of named column values, reading and writing them through the
 * inherited put and getAsString calls. A contact can come from a MECARD QR string (split into a
 * key map, then mapped onto setters), from JSON, from a Parcel or from ContentValues. Status and
 * shared-or-received values are stored as enum name strings. Equality and hashing both rest on a
 * formatted string of oid, display name and display email. A successful sync response is turned
 * back into a Contact and then inserted or updated depending on whether its oid already exists in
 * the database.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>This class represents a contact record.</p>
 */
@DatabaseTable(tableName = "contacts")
public class Contact extends ContactablePerson implements Parcelable, IUpSyncable {

    /**
     * Tag passed to CCLogger.error by toJSON, fromJSON and onSyncSuccess.
     */
    private static final String TAG = Contact.class.getSimpleName();

    /**
     * Stored under "status" as the constant's name, and getStatusEnum reads it back with valueOf,
     * so renaming a constant breaks reading rows saved under the old name.
     */
    public enum Status {
        pending,
        accepted,
        ignored,
        requested
    }

    /**
     * Stored by name under "shared_or_received"; scanned contacts are always set to received.
     */
    public enum SharedOrReceived {
        shared,
        received
    }

    /**
     * Required for {@link Parcelable} implementation.
     */
    public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
        public Contact createFromParcel(Parcel in) {
            return new Contact(in);
        }

        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };

    public Contact() {
    }

    /**
     * Used by fromJSON, which builds the ContentValues from the JSON fields plus "status".
     */
    public Contact(ContentValues contentValues) {
        initialize(contentValues);
    }

    public Contact(Parcel in) {
        super(in);
    }

    /**
     * Two steps: the raw string is split into a key map first, and the map is then applied to a
     * new Contact, e.g. "MECARD:N:Doe,John;TEL:123;;" gives N=Doe,John and TEL=123.
     */
    public static Contact fromMecard(String mecard) {
        HashMap<String, String> mecardMap = getContactInfoFromQRCode(mecard);
        return getContactFromQRCodeInfo(mecardMap);
    }
    
    /**
     * A null source counts as not scanned; getContactFromQRCodeInfo sets the source to "scan".
     */
    public boolean isScannedContact() {
        return getSource() != null ? getSource().equals("scan") : false;
    }

    /** 
     * Parses MECARD data into Contact ORM object.
     * 
     * @param mecardMap MECARD into Map<String, String> format.
     * @return Contact object.
     */
    protected static Contact getContactFromQRCodeInfo(HashMap<String, String> mecardMap) {
        Contact contact = new Contact();
        boolean firstLastSuccess = false;  // Set to true if first/last name is set correctly.

        // "Doe,John" splits into two parts, so the last name is Doe, the first name is John and
        // firstLastSuccess is true; a plain "Doe" gives one part, which leaves firstLastSuccess
        // false.
        String name = mecardMap.get("N");
        if (name != null) {
            String[] nameArray = name.split(",");
            firstLastSuccess = parseNameAsLastFirst(nameArray, contact);
        }

        // If NICKNAME is present it wins; otherwise an unparsed N becomes the display name, and if
        // nothing else applies the display name is set to "".
        String displayName = mecardMap.get("NICKNAME");
        if (!StringUtility.isNullOrEmpty(displayName)) {
            // NICKNAME should always override the display name
            contact.setDisplayName(displayName);
        } else if (!StringUtility.isNullOrEmpty(name) && StringUtility.isNullOrEmpty(displayName) && !firstLastSuccess) {
            // This allows a default display name from the QR code if empty can't be parsed as first and last name.
            contact.setDisplayName(name);
        } else if (!firstLastSuccess) {
            // If name can't be parsed as first and last or display name, set name to empty.
            contact.setDisplayName("");
        }
        
        // Set address to ADR field.
        String address = mecardMap.get("ADR");
        // Empty parts are dropped and the rest are joined with ", ", so "1 Main St,,Springfield"
        // becomes "1 Main St, Springfield".
        if (address != null) {
            String[] addressArray = address.split(",");
            StringBuilder builder = new StringBuilder();
            boolean hasParsedValue = false;

            for (String addressPart : addressArray) {
                if (addressPart.length() > 0) {
                    if (hasParsedValue) {
                        builder.append(", ");
                    }
                    builder.append(addressPart);
                    hasParsedValue = true;
                }
            }

            String parsedAddress = builder.toString();
            contact.setAddress(parsedAddress);
        }

        // Keys missing from the map give null to each setter. TEL2 and EMAIL2 exist only because
        // getContactInfoFromQRCode renames a second TEL or EMAIL entry.
        contact.setBio(mecardMap.get("NOTE"));
        contact.setPhoneMobile(mecardMap.get("TEL"));
        contact.setPhoneOther(mecardMap.get("TEL2"));
        contact.setWebsite(mecardMap.get("URL"));
        contact.setDisplayEmail(mecardMap.get("EMAIL"));
        contact.setAccountEmail(mecardMap.get("EMAIL2"));
        contact.setTwitterUrl(mecardMap.get("TWITTER"));

        // Set source to scan since the data was scanned from a QR code.
        contact.setSource("scan");
        // Contacts are always accepted since they came from a scan.
        contact.setStatus(Status.accepted);
        // Scanned contacts are marked as received.
        contact.setSharedOrReceived(SharedOrReceived.received);

        return contact;
    }

    /**
     * Parses a MECARD formatted string of contact data into key value map.
     *
     * @param mecard MECARD string representing a QR code.
     * @return HashMap object with key value format.
     */
    protected static HashMap<String, String> getContactInfoFromQRCode(String mecard) {
        // Strip mecard header and split into array.
        String[] mecardArray = mecard.substring("MECARD:".length()).split(";");
        // The code above strips the first seven characters without checking them, so the input
        // must start with the "MECARD:" prefix. A string shorter than that makes substring throw.
        HashMap<String, String> mecardMap = new HashMap<String, String>();

        for (String element : mecardArray) {
            String[] elementArray = element.split(":");
            StringBuilder builder = new StringBuilder();
            String key = elementArray[0];

            if (elementArray.length == 2) {
                builder.append(elementArray[1]);
            } else if (elementArray.length > 2) {
                builder.append(elementArray[1]);

                for (int i = 2; i < elementArray.length; i++) {
                    builder.append(":" + elementArray[i]);
                }
            }

            String value = builder.toString();
            // Duplicate keys get a numeric suffix, starting at 2 (e.g. TEL, TEL2, TEL3).
            if (key != null && value != null) {
                String keyAppend = "";
                int keyAppendValue = 1;
                // Traced for a third TEL: TEL and TEL2 are already taken, so keyAppendValue climbs
                // to 3 and the entry is stored as TEL3.
                while (mecardMap.containsKey(key + keyAppend)) {
                    keyAppendValue++;
                    keyAppend = String.valueOf(keyAppendValue);
                }
                mecardMap.put(key + keyAppend, value);
            }
        }

        return mecardMap;
    }
    
    /**
     * Adds these five columns after the parent's columns. The insertion order of the LinkedHashMap
     * keeps the parent's columns first.
     */
    @Override
    public LinkedHashMap<String, Class<? extends Object>> propertyNamesAndTypes() {
        
        LinkedHashMap<String, Class<? extends Object>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("is_saved", Integer.class);
        toReturn.put("source", String.class);
        toReturn.put("status", String.class);
        toReturn.put("shared_or_received", String.class);
        toReturn.put("is_linkedin_connection", String.class);
        return toReturn;
    }

    /**
     * Rebuilds the whole column map on every call, as propertyType does too.
     */
    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }
    
    @Override
    public Class<? extends Object> propertyType(String columnName) {
        return propertyNamesAndTypes().get(columnName);
    }

    /**
     * Try to parse nameArray as last and first name.
     * @param nameArray array containing last and first name.
     * @param contact Contact to update.
     * @return true if the array did not hold exactly one element, false otherwise.
     */
    private static boolean parseNameAsLastFirst(String[] nameArray, Contact contact) {
        // Any length other than one counts as parsed, and so does an empty array. For example,
        // N="," splits to no parts at all, so nothing is set but the method returns true, and the
        // caller then leaves the display name unset.
        boolean parsed = false;

        if (nameArray.length != 1) {
            String lastName = nameArray.length > 0 ? nameArray[0] : null;

            if (!StringUtility.isNullOrEmpty(lastName)) {
                contact.setLastName(lastName);
            }

            if (nameArray.length > 1) {
                String firstName = nameArray[1];

                if (!StringUtility.isNullOrEmpty(firstName)) {
                    contact.setFirstName(firstName);
                }
            }

            parsed = true;
        }

        return parsed;
    }
    
    /**
     * Delegates to generateDisplayName with the first name, last name and stored display name.
     */
    @Override
    public String displayName() {
        
        return generateDisplayName(this.getFirstName(), this.getLastName(), this.getDisplayName());
    }
    
    public String getSource() {
        return this.getAsString("source");
    }
    
    public void setSource(String source) {
        this.put("source", source);
    }
    
    public void setIsSaved(Integer isSaved) {
        this.put("is_saved", isSaved);
    }

    public String getStatus() {
        return this.getAsString("status");
    }
    
    /**
     * A missing status defaults to accepted. A stored string that matches no constant makes
     * valueOf throw IllegalArgumentException.
     */
    public Status getStatusEnum() {
        return getStatus() != null ? Status.valueOf(getStatus()) : Status.accepted;
    }

    public void setStatus(Status status) {
        // A null status is stored as a null value rather than skipped.
        this.put("status", status == null ? null : status.name());
    }

    public String getSharedOrReceived() {
        return this.getAsString("shared_or_received");
    }

    public void setSharedOrReceived(SharedOrReceived status) {
        // Unlike setStatus, this calls name() directly, so the argument must not be null.
        this.put("shared_or_received", status.name());
    }
    
    public void setIsLinkedInConnection(boolean isLinkedInConnection) {
        // The value is stored as a Boolean object, and isIgnorableColumn marks this column as
        // ignorable.
        this.put("is_linkedin_connection", Boolean.valueOf(isLinkedInConnection));
    }

    @Override
    public String toString() {

        // hashCode and equals both depend on this string, so changing its columns changes contact
        // equality.
        return this.getFormattedValues("oid", "display_name", "display_email");
    }
    
    @Override
    public int hashCode() {

        // Two contacts with the same oid, display name and display email get the same hash.
        return toString().hashCode();
    }

    @Override
    public boolean equals(Object object) {
        
        // Apart from the identity case, two contacts count as equal exactly when the hash codes of
        // their toString output match.
        boolean isEqual = false;
        
        if (object != null) {
            
            if (object == this) {
                isEqual = true;
            } else if (object instanceof Contact) {
                
                Contact compareContact = (Contact) object;
                
                if (this.hashCode() == compareContact.hashCode()) {
                    isEqual = true;
                }
            }
        }
        
        return isEqual;
    }

    /** 
     * Set and save the contact.
     * 
     * @param contactStatus The given contact status.
     * @throws Exception 
     */
    public void saveWithStatus(Status contactStatus) throws Exception {
        
        // The status is set before save so the stored row includes it.
        setStatus(contactStatus);
        save();

        // DEBUG is inherited; the log only runs when it is set.
        if (DEBUG) {
            CCLogger.log(String
                    .format("Saved contact to database : contact oid: %s contact name: %s, status : %s", getOid(),
                            displayName(), contactStatus));
        }

    }

    /**
     * Insert or update contact object to database.
     * 
     * @param contact The contact need to be inserted/updated.
     * @throws Exception
     */
    public static void insertOrUpdateContact(Contact contact) throws Exception {

        // The oid lookup decides between update and save. A null contact is ignored without any
        // error.
        Contact existingContact = null;

        if (contact != null) {
            existingContact = findFirstByOid(Contact.class, contact.getOid());
            if (existingContact != null) {
                contact.update();
            } else {
                contact.save();
            }

            if (DEBUG) {
                CCLogger.log(String.format(
                        "Contact.insertOrUpdateContact : %s contact in database : contact oid: %s contact name: %s, status : %s",
                        existingContact != null ? "Updated" : "Inserted", contact.getOid(), contact.displayName(),
                        contact.getStatus()));
            }
        }
    }

    /**
     * Required for {@link Parcelable} implementation.
     */
    public int describeContents() {
        // Nothing here, right now.
        return 0;
    }
    
    @Override
    public JSONObject toJSON() {
        // Returns null if super.toJSON throws JSONException. If only the status put fails, the
        // parent's object is returned without status.
        JSONObject object = null;
        try {
            object = super.toJSON();
            object.put("status", this.getStatus());
        }
        catch (JSONException ex) {
            CCLogger.error(TAG, "toJSON", "Invalid JSON stored in database for contact. Exception occurred : ", ex);
        }
        return object;
    }
    
    public static Contact fromJSON(JSONObject contactJSON) throws JSONException {
        Contact toReturn;
        
        // Both a Java null and JSONObject.NULL give null.
        if (contactJSON == null || JSONObject.NULL.equals(contactJSON)) {
            toReturn = null;
        } else {
            toReturn = null;
            try {
                ContentValues values = jsonToContentValues(contactJSON);
                // Status is copied explicitly on top of what jsonToContentValues produces.
                if (contactJSON.has("status")) {
                    values.put("status", contactJSON.getString("status"));
                }
                
                toReturn = new Contact(values);
                
            } catch (JSONException je) {
                // Parse failures are logged here and end in a null return, not in a thrown
                // exception.
                CCLogger.error(TAG, "fromJSON", "failed to parse object from JSON.", je);
            }
        }
        
        return toReturn;
    }
    
    @Override
    public JSONObject getSyncable() {
        // Returns null, so the contact supplies no upload payload of its own.
        return null;
    }

    @Override
    public void onSyncSuccess(Object response) {
        
        // Expects a JSONObject holding a "contact" object. A missing key makes optJSONObject
        // return null, fromJSON then returns null, and nothing is saved.
        Contact contact = null;
        try {
            if (response instanceof JSONObject) {
                contact = Contact.fromJSON(((JSONObject)response).optJSONObject("contact"));
            } else {
                contact = null;
            }
        } catch (JSONException e) {
            CCLogger.error(TAG, "onSyncSuccess", "failed to save contact!", e);
        }
        
        if (contact != null) {
            try {
                // Storage errors are logged together with the full response rather than rethrown.
                Contact.insertOrUpdateContact(contact);
            } catch (Exception e) {
                String msg = String.format("failed to insert or update contact. "
                        + "response = %s. Error message = %s", response, e.getLocalizedMessage());
                CCLogger.error(TAG, "onSyncSuccess", msg, e);
            }
        }
    }


    @Override
    protected boolean isIgnorableColumn(String colName) {
        // Adds is_linkedin_connection to the parent's ignorable columns.
        return super.isIgnorableColumn(colName)
                || "is_linkedin_connection".equals(colName);
    }
}
