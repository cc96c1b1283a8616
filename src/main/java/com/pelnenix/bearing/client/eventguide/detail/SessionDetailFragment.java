package com.pelnenix.bearing.client.eventguide.detail;

import android.os.Bundle;

import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.SyncObject;

/**
 * Detail of a session (an activity), opened from the schedule with only the "oid" argument. From
 * My Schedule the oid is the schedule item's: its session, or the appointment, is shown.
 */
public class SessionDetailFragment extends DetailFragment {

    @Override
    protected String tableNameFromArguments(Bundle args) {
        String oid = args != null ? args.getString("oid") : null;
        return oid != null && SyncObject.findFirstByOid(ScheduleItem.class, oid) != null ? "schedule_items" : "activities";
    }
}
