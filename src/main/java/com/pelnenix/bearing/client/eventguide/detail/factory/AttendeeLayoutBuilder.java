package com.pelnenix.bearing.client.eventguide.detail.factory;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Detail of an attendee ("attendees"), opened from the attendee directory: the name, job title,
 * organization and bio. The detail screen adds the messages button for attendees. Uses the
 * session detail's layout.
 */
public class AttendeeLayoutBuilder extends DetailLayoutBuilder {
    private static final String TAG = AttendeeLayoutBuilder.class.getSimpleName();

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
    String getTagDetailBaseUrl() {
        return null;
    }

    @Override
    public SyncObject getModelObject() {
        return attendee;
    }

    @Override
    public int getLayoutID() {
        return R.layout.view_detail_activity;
    }

    @Override
    public SyncObject initModelObject(String oid) {
        attendee = SyncObject.findFirstByOid(Attendee.class, oid);
        return attendee;
    }

    @Override
    protected void loadCard() {
        try {
            ((TextView) findViewByIdSafely(R.id.cc_event_compass_list_title)).setText(getCardTitle());
            List<String> parts = new ArrayList<String>();
            for (String part : new String[]{attendee.getJobTitle(), attendee.getOrganizationName()}) {
                if (!TextUtils.isEmpty(part)) {
                    parts.add(part);
                }
            }
            TextView subtitle = (TextView) findViewByIdSafely(R.id.cc_event_compass_list_subtitle);
            subtitle.setText(TextUtils.join(", ", parts));
            subtitle.setVisibility(parts.isEmpty() ? View.GONE : View.VISIBLE);
        } catch (InstantiationException e) {
            CCLogger.warn(TAG, "loadCard", e.getMessage());
        }
    }

    @Override
    public String getDetailTextForModelObject() {
        return attendee != null ? attendee.getBio() : null;
    }

    @Override
    public String getCardTitle() {
        return attendee != null ? attendee.displayName() : null;
    }

    @Override
    protected boolean supportsRatings() {
        return false;
    }

    @Override
    protected boolean supportsCheckins() {
        return false;
    }
}
