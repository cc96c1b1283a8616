/*
 * Fixes the handler's item type to contact items and supplies the CREATOR Android needs to rebuild
 * it from a Parcel; the rebuilt handler gets back the saved selection, but not the callback.
 */
package com.pelnenix.bearing.client.multiselect;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.eventguide.contacts.item.IContactItem;

/**
 * The contacts selected for export.
 */
public class ContactExportListItemSelectionHandler extends AListItemMultiSelectHandler<IContactItem> {

    public static final Parcelable.Creator<ContactExportListItemSelectionHandler> CREATOR =
            new Parcelable.Creator<ContactExportListItemSelectionHandler>() {
                @Override
                public ContactExportListItemSelectionHandler createFromParcel(Parcel in) {
                    // The base constructor reads the list that writeToParcel wrote, so the two
                    // must stay in step.
                    return new ContactExportListItemSelectionHandler(in);
                }

                @Override
                public ContactExportListItemSelectionHandler[] newArray(int size) {
                    return new ContactExportListItemSelectionHandler[size];
                }
            };

    public ContactExportListItemSelectionHandler() {
    }

    ContactExportListItemSelectionHandler(Parcel in) {
        super(in);
    }
}
