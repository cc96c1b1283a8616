/*
 * Holds a pending-contacts count, kept as a string, as a contact-list item that can travel through
 * an Android Parcel. The Parcel constructor and writeToParcel must read and write the single
 * string field in matching order.
 */
package com.pelnenix.bearing.client.eventguide.contacts.item;

import android.os.Parcel;
import android.os.Parcelable;

public class PendingContactsHeader implements Parcelable, IContactItem
{
    private String pendingCount;

    public PendingContactsHeader(String pending)
    {
        this.pendingCount = pending;
    }

    public PendingContactsHeader(Parcel parcel)
    {
        pendingCount = parcel.readString();
    }

    public String getPendingCount()
    {
        return pendingCount;
    }

    /**
     * Android looks up this static field to rebuild the header from a Parcel, which it does by
     * delegating to the Parcel constructor.
     */
    public static final Parcelable.Creator<PendingContactsHeader> CREATOR
            = new Parcelable.Creator<PendingContactsHeader>()
    {
        @Override
        public PendingContactsHeader createFromParcel(Parcel in)
        {
            return new PendingContactsHeader(in);
        }

        @Override
        public PendingContactsHeader[] newArray(int size)
        {
            return new PendingContactsHeader[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        parcel.writeString(pendingCount);
    }
}
