/*
 * Wraps one Contact as a parcelable list entry and gives it value equality. Equality and hash both
 * key on the contact's oid when there is one. When the oid or the contact itself is null, both
 * fall back to the identity of the wrapped Contact object, so the two methods stay consistent.
 */
package com.pelnenix.bearing.client.eventguide.contacts.item;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.model.Contact;

/**
 * A contact row of the contacts list. Two items are equal when they hold the same contact oid, so
 * a selection survives the list being reloaded or restored from a parcel.
 */
public class ContactItem implements IContactItem {
    private final Contact contact;

    public ContactItem(Contact contact) {
        this.contact = contact;
    }

    ContactItem(Parcel in) {
        contact = in.readParcelable(Contact.class.getClassLoader());
    }

    public Contact getContact() {
        return contact;
    }

    private String getOid() {
        return contact != null ? contact.getOid() : null;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ContactItem)) {
            return false;
        }
        String oid = getOid();
        String otherOid = ((ContactItem) other).getOid();
        // An item with a null oid equals only an item wrapping the very same Contact instance, and
        // two items with a null contact are equal. An item with an oid never equals one whose oid
        // is null.
        return oid != null ? oid.equals(otherOid) : contact == ((ContactItem) other).contact;
    }

    @Override
    public int hashCode() {
        String oid = getOid();
        // Mirrors equals: the oid's hash when there is an oid, otherwise the identity hash of the
        // contact, which is 0 for a null contact.
        return oid != null ? oid.hashCode() : System.identityHashCode(contact);
    }

    @Override
    public String toString() {
        return "ContactItem{" + contact + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(contact, flags);
    }

    public static final Parcelable.Creator<ContactItem> CREATOR = new Parcelable.Creator<ContactItem>() {
        @Override
        public ContactItem createFromParcel(Parcel in) {
            return new ContactItem(in);
        }

        @Override
        public ContactItem[] newArray(int size) {
            return new ContactItem[size];
        }
    };
}
