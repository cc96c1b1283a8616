/*
 * Builds the detail screen for one Person. initModelObject looks the person up by oid and keeps it
 * in a field that the other overrides read. loadCard hands the person's title and organization
 * name to the shared card loader. After related objects are fetched, the base post-fetch work runs
 * and then the person's related activities are listed.
 */
package com.pelnenix.bearing.client.eventguide.detail.factory;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.model.Person;
import com.pelnenix.bearing.client.model.SyncObject;

/**
 * Detail of a person, such as a speaker opened from a session ("people"): the name, title and
 * organization, then the sessions the person presents. Uses the session detail's layout.
 */
public class PersonLayoutBuilder extends DetailLayoutBuilder {
    /**
     * Unparceling goes through the Parcel constructor, which only restores base state, so person
     * stays null until initModelObject runs again.
     */
    public static final Parcelable.Creator<PersonLayoutBuilder> CREATOR = new Parcelable.Creator<PersonLayoutBuilder>() {
        public PersonLayoutBuilder createFromParcel(Parcel in) {
            return new PersonLayoutBuilder(in);
        }

        public PersonLayoutBuilder[] newArray(int size) {
            return new PersonLayoutBuilder[size];
        }
    };

    /**
     * Set only by initModelObject; loadCard reads it without a null check, so the lookup must have
     * found a row first.
     */
    private Person person;

    public PersonLayoutBuilder() {
        super();
    }

    public PersonLayoutBuilder(Parcel in) {
        super(in);
    }

    @Override
    public SyncObject getModelObject() {
        return person;
    }

    @Override
    public SyncObject initModelObject(String oid) {
        person = SyncObject.findFirstByOid(Person.class, oid);
        return person;
    }

    @Override
    protected void loadCard() {
        loadTitleAndSubtitleCard(person.getTitle(), person.getOrganizationName());
    }

    @Override
    protected void onPostRelatedObjectFetch() {
        // Base post-fetch work runs first, and the related activities are appended after it.
        super.onPostRelatedObjectFetch();
        loadRelatedActivities();
    }

    @Override
    public String getCardTitle() {
        // Null-safe, so a title can be asked for before initModelObject or after a failed lookup.
        return person != null ? person.displayName() : null;
    }
}
