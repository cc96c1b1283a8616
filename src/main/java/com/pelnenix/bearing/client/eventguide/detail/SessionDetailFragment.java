package com.pelnenix.bearing.client.eventguide.detail;

import android.os.Bundle;

/**
 * Detail of a session (an activity), opened from the schedule with only the "oid" argument.
 */
public class SessionDetailFragment extends DetailFragment {

    @Override
    protected String tableNameFromArguments(Bundle args) {
        return "activities";
    }
}
