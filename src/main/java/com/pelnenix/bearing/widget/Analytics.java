package com.pelnenix.bearing.widget;

import com.newrelic.agent.android.NewRelic;

/**
 * Tags the analytics of the event guide screens with the active event.
 */
public class Analytics {

    private Analytics() {
    }

    /**
     * Sets the event the following analytics belong to, as the "active_event_oid" attribute of the
     * monitoring agent. It is a no-op while the agent is not running.
     */
    public static void setActiveEvent(String eventOid) {
        if (eventOid != null) {
            NewRelic.setAttribute("active_event_oid", eventOid);
        }
    }
}
