/*
 * Shows a note on the session detail's layout. Off the main thread, initModelObject finds the note
 * by oid and resolves the name of the item it is attached to. On the main thread, loadCard shows
 * the message as title, the item name as a tappable subtitle and the note's update date.
 */
package com.pelnenix.bearing.client.eventguide.detail.factory;

import android.os.Parcel;
import android.os.Parcelable;
import android.widget.TextView;

import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.socialsharing.SocialSharingHandler;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.date.DateUtility;

/**
 * Detail of a note ("compass_items"), opened from My Notes or a detail's notes button: the note,
 * the item it is on (a tap opens the item) and its date. Uses the session detail's layout.
 */
public class CompassItemLayoutBuilder extends DetailLayoutBuilder {
    private static final String TAG = CompassItemLayoutBuilder.class.getSimpleName();

    public static final Parcelable.Creator<CompassItemLayoutBuilder> CREATOR = new Parcelable.Creator<CompassItemLayoutBuilder>() {
        public CompassItemLayoutBuilder createFromParcel(Parcel in) {
            return new CompassItemLayoutBuilder(in);
        }

        public CompassItemLayoutBuilder[] newArray(int size) {
            return new CompassItemLayoutBuilder[size];
        }
    };

    private CompassItem note;
    private String itemName;

    public CompassItemLayoutBuilder() {
        super();
    }

    public CompassItemLayoutBuilder(Parcel in) {
        super(in);
    }

    @Override
    public SyncObject getModelObject() {
        return note;
    }

    @Override
    public SyncObject initModelObject(String oid) {
        note = SyncObject.findFirstByOid(CompassItem.class, oid);
        if (note != null) {
            // The name is resolved here, off the main thread, so loadCard only reads the cached
            // value. It stays null when no note is found.
            itemName = SocialSharingHandler.getSharedItemName(note.getEntityTableName(), note.getEntityRecordOid());
        }
        return note;
    }

    @Override
    protected void loadCard() {
        // With a null or empty item name the subtitle is hidden, though the tag and listener below
        // are still set on it.
        loadTitleAndSubtitleCard(itemName);
        try {
            TextView item = (TextView) findViewByIdSafely(R.id.cc_event_compass_list_subtitle);
            // As addSectionRow does for rows, the url goes in the tag for the fragment's shared
            // click listener. The note is non-null here because build calls loadCard only for a
            // found object.
            item.setTag(SocialSharingHandler.getNxUrlForContext(note.getEntityTableName(), note.getEntityRecordOid()));
            item.setOnClickListener(getDetailFragmentSafely().getSharedClickListener());
            ((TextView) findViewByIdSafely(R.id.cc_event_compass_list_date))
                    .setText(DateUtility.formatDisplayableStartAndEndDate(note.getUpdatedAt(), null, null));
        } catch (InstantiationException e) {
            CCLogger.warn(TAG, "loadCard", e.getMessage());
        }
    }

    @Override
    public String getCardTitle() {
        return note != null ? note.getMessage() : null;
    }
}
