/*
 * Shows a location on the session detail's layout: its name as title, its address parts as
 * subtitle, its description, and then the sessions related to it.
 */
package com.pelnenix.bearing.client.eventguide.detail.factory;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.model.Location;
import com.pelnenix.bearing.client.model.SyncObject;

/**
 * Detail of a location ("locations"), opened from a session's location: the name, address and
 * description, then the sessions held there. Uses the session detail's layout.
 */
public class LocationLayoutBuilder extends DetailLayoutBuilder {
    public static final Parcelable.Creator<LocationLayoutBuilder> CREATOR = new Parcelable.Creator<LocationLayoutBuilder>() {
        public LocationLayoutBuilder createFromParcel(Parcel in) {
            return new LocationLayoutBuilder(in);
        }

        public LocationLayoutBuilder[] newArray(int size) {
            return new LocationLayoutBuilder[size];
        }
    };

    private Location location;

    public LocationLayoutBuilder() {
        super();
    }

    public LocationLayoutBuilder(Parcel in) {
        super(in);
    }

    @Override
    public SyncObject getModelObject() {
        return location;
    }

    @Override
    public SyncObject initModelObject(String oid) {
        location = SyncObject.findFirstByOid(Location.class, oid);
        return location;
    }

    @Override
    protected void loadCard() {
        // Empty parts are dropped before joining, so address "1 Main St", an empty address2, city
        // "Springfield" and state "IL" give "1 Main St, Springfield, IL". The location is non-null
        // here since loadCard runs only for a found object.
        loadTitleAndSubtitleCard(location.getAddress(), location.getAddress2(), location.getCity(), location.getState());
    }

    @Override
    protected void onPostRelatedObjectFetch() {
        super.onPostRelatedObjectFetch();
        // The description is set first. The sessions come from the related "related_activities"
        // list, or from "activities" when that one is empty.
        loadRelatedActivities();
    }

    @Override
    public String getDetailTextForModelObject() {
        return location != null ? location.getLocationDescription() : null;
    }

    @Override
    public String getCardTitle() {
        return location != null ? location.getName() : null;
    }
}
