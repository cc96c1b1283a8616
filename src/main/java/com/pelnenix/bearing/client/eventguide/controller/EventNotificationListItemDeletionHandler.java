/*
 * Multi-select handler for event notifications that can be rebuilt from a Parcel through CREATOR,
 * with the Parcel constructor restoring base-class state. When given a deletion queue it deletes
 * nothing itself; it asks the registered callback to confirm, passing itself, and does nothing
 * when no callback is set.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.model.EventNotification;
import com.pelnenix.bearing.client.multiselect.ListItemSelectionHandler;

import java.util.Collection;

class EventNotificationListItemDeletionHandler extends ListItemSelectionHandler<EventNotification> {

    /**
     * Android rebuilds this type from a Parcel through this field; newArray only allocates.
     */
    public static final Parcelable.Creator<EventNotificationListItemDeletionHandler> CREATOR =
            new Parcelable.Creator<EventNotificationListItemDeletionHandler>() {
                @Override
                public EventNotificationListItemDeletionHandler createFromParcel(Parcel in) {
                    return new EventNotificationListItemDeletionHandler(in);
                }

                @Override
                public EventNotificationListItemDeletionHandler[] newArray(int size) {
                    return new EventNotificationListItemDeletionHandler[size];
                }
            };

    public EventNotificationListItemDeletionHandler() {
    }

    public EventNotificationListItemDeletionHandler(Parcel in) {
        super(in);
    }

    @Override
    public void onDeleteQueue(Collection<EventNotification> deletionQueue) {
        // The queue is not read here; the callback decides what happens next.
        if (getCallback() != null) {
            getCallback().onConfirmAction(this);
        }
    }
}
