/*
 * Builds the detail screen for one schedule item and its invitations. initModelObject loads the
 * item by oid. loadRelatedObjects then fills the invitees list with that item's invitee rows, and
 * loadInvitees later reads that list after the post-fetch hook fires. loadCard shows the
 * organizer, the start–end time in the selected event's time zone, and the location. loadInvitees
 * lists each invitee with its state and wires accept and decline buttons for the current user's
 * own invitation; a tap updates it off the main thread and then redraws the section.
 */
package com.pelnenix.bearing.client.eventguide.detail.factory;

import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.date.DateUtility;

import java.util.ArrayList;
import java.util.List;

/**
 * Detail of a schedule item no session backs ("schedule_items"): an appointment, or an invitation
 * to one, opened from My Schedule. Shows the title, the organizer, the time and place, then who is
 * invited and their state; the user accepts or declines their own invitation here. Uses the
 * session detail's layout.
 */
public class ScheduleItemLayoutBuilder extends DetailLayoutBuilder {
    private static final String TAG = ScheduleItemLayoutBuilder.class.getSimpleName();

    public static final Parcelable.Creator<ScheduleItemLayoutBuilder> CREATOR = new Parcelable.Creator<ScheduleItemLayoutBuilder>() {
        public ScheduleItemLayoutBuilder createFromParcel(Parcel in) {
            return new ScheduleItemLayoutBuilder(in);
        }

        public ScheduleItemLayoutBuilder[] newArray(int size) {
            return new ScheduleItemLayoutBuilder[size];
        }
    };

    private ScheduleItem scheduleItem;
    /**
     * Cleared and refilled on each loadRelatedObjects call, so repeated loads never stack
     * duplicate rows.
     */
    private final List<ScheduleItemInvitee> invitees = new ArrayList<ScheduleItemInvitee>();

    public ScheduleItemLayoutBuilder() {
        super();
    }

    public ScheduleItemLayoutBuilder(Parcel in) {
        super(in);
    }

    @Override
    public SyncObject getModelObject() {
        return scheduleItem;
    }

    @Override
    public SyncObject initModelObject(String oid) {
        scheduleItem = SyncObject.findFirstByOid(ScheduleItem.class, oid);
        return scheduleItem;
    }

    @Override
    protected void loadRelatedObjects() {
        super.loadRelatedObjects();
        invitees.clear();
        // Rows whose schedule item oid equals this item's oid, bound as a query argument and
        // ordered by "pk"; this needs scheduleItem to be loaded already.
        invitees.addAll(SyncObject.findByCriteria(ScheduleItemInvitee.class, ScheduleItemInvitee.SCHEDULE_ITEM_OID + " = ?",
                new String[]{scheduleItem.getOid()}, "pk"));
    }

    @Override
    protected void loadCard() {
        loadTitleAndSubtitleCard(scheduleItem.getOrganizer());
        // Each view lookup can throw InstantiationException; steps already applied stay, the rest
        // are skipped, and the failure is only logged.
        try {
            findViewByIdSafely(R.id.cc_event_compass_list_activity_code).setVisibility(View.GONE);
            ((TextView) findViewByIdSafely(R.id.cc_event_compass_list_date)).setText(DateUtility.formatDisplayableStartAndEndDate(
                    scheduleItem.getStartDatetime(), scheduleItem.getEndDatetime(), Event.getSelectedEventTimeZone()));
            ((TextView) findViewByIdSafely(R.id.cc_event_compass_list_location_text)).setText(scheduleItem.getLocation());
            // The location label gets no first argument, only the free-text location of the item.
            getDetailFragmentSafely().setupLocationLabel(null, scheduleItem.getLocation());
        } catch (InstantiationException e) {
            CCLogger.warn(TAG, "loadCard", e.getMessage());
        }
    }

    @Override
    protected void onPostRelatedObjectFetch() {
        super.onPostRelatedObjectFetch();
        loadInvitees();
    }

    /**
     * Lists the invited attendees with the state of their invitation; when the user is one of
     * them, shows the answers their invitation is not in yet.
     */
    private void loadInvitees() {
        try {
            // The container may come back null; rows are then skipped, but the loop still runs so
            // the user's own invitation is found and the buttons get set up.
            ViewGroup container = prepareSection(R.id.cc_event_guide_detail_invitees, R.id.cc_event_guide_detail_invitees_header,
                    invitees.isEmpty());
            ScheduleItemInvitee mine = null;
            for (ScheduleItemInvitee invitee : invitees) {
                // One lookup per invitee; when no attendee row exists, the row falls back to
                // showing the attendee oid.
                Attendee attendee = SyncObject.findFirstByOid(Attendee.class, invitee.getAttendeeOid());
                if (User.getInstance().isSameAs(attendee)) {
                    // If several invitees match the user, the last one in pk order wins.
                    mine = invitee;
                }
                if (container != null) {
                    addSectionRow(container, attendee != null ? attendee.displayName() : invitee.getAttendeeOid(),
                            invitee.getState().getValue(), null);
                }
            }
            // Both buttons are always configured; with no own invitation (mine null) both are
            // hidden.
            setupAnswer(R.id.cc_event_guide_detail_accept_button, mine, ScheduleItemInvitee.State.ACCEPTED);
            setupAnswer(R.id.cc_event_guide_detail_decline_button, mine, ScheduleItemInvitee.State.DECLINED);
        } catch (InstantiationException e) {
            CCLogger.warn(TAG, "loadInvitees", e.getMessage());
        }
    }

    /**
     * Shows the button while the user's invitation is not in the state; a tap puts it in the state
     * and sends it to the hub.
     */
    private void setupAnswer(int buttonId, final ScheduleItemInvitee mine, final ScheduleItemInvitee.State state) throws InstantiationException {
        View button = findViewByIdSafely(buttonId);
        // Visible only for a differing state; e.g. an invitation already ACCEPTED hides Accept and
        // shows Decline.
        button.setVisibility(mine != null && mine.getState() != state ? View.VISIBLE : View.GONE);
        // The listener is attached even when the button is hidden, capturing this invitee and
        // target state.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        // The update runs on a background thread, keeping it off the UI thread.
                        new MyScheduleHandler().updateInvitee(mine, state);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        // Back on the main thread, the section and buttons are rebuilt from the
                        // in-memory invitees list; the list is not refetched here.
                        loadInvitees();
                    }
                }.execute();
            }
        });
    }

    @Override
    public String getCardTitle() {
        return scheduleItem != null ? scheduleItem.getName() : null;
    }
}
