package com.pelnenix.bearing.client.eventguide.contacts.item;

import android.os.Parcelable;

/**
 * An entry of the contacts list: a contact or the pending contacts header. Entries are kept in
 * parcels with the list model.
 */
public interface IContactItem extends Parcelable {
}
