package com.pelnenix.bearing.client.eventguide.detail.factory;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.SyncObject;

/**
 * Detail of an attendee ("attendees"), opened from the attendee directory: the name, job title,
 * organization and bio. The detail screen adds the messages button for attendees. Uses the
 * session detail's layout.
 */
public class AttendeeLayoutBuilder extends DetailLayoutBuilder {
    public static final Parcelable.Creator<AttendeeLayoutBuilder> CREATOR = new Parcelable.Creator<AttendeeLayoutBuilder>() {
        public AttendeeLayoutBuilder createFromParcel(Parcel in) {
            return new AttendeeLayoutBuilder(in);
        }

        public AttendeeLayoutBuilder[] newArray(int size) {
            return new AttendeeLayoutBuilder[size];
        }
    };

    private Attendee attendee;

    public AttendeeLayoutBuilder() {
        super();
    }

    public AttendeeLayoutBuilder(Parcel in) {
        super(in);
    }

    @Override
    public SyncObject getModelObject() {
        return attendee;
    }

    @Override
    public SyncObject initModelObject(String oid) {
        attendee = SyncObject.findFirstByOid(Attendee.class, oid);
        return attendee;
    }

    @Override
    protected void loadCard() {
        loadTitleAndSubtitleCard(attendee.getJobTitle(), attendee.getOrganizationName());
    }

    @Override
    public String getDetailTextForModelObject() {
        return attendee != null ? attendee.getBio() : null;
    }

    @Override
    public String getCardTitle() {
        return attendee != null ? attendee.displayName() : null;
    }
}
