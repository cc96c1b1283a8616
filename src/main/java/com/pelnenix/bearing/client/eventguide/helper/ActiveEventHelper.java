/*
 * Static helpers that carry the active Event between screens under the key
 * "com.pelnenix.activeEvent". They restore it from saved state or an Intent, save it to a Bundle,
 * or copy it into a Bundle for a new screen. Lookups ask a host that implements
 * IActiveEventContext first and fall back to Event.getSelectedEvent when that gives nothing.
 */
package com.pelnenix.bearing.client.eventguide.helper;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pelnenix.bearing.client.model.Event;

public abstract class ActiveEventHelper {

    /**
     * Saved state takes priority: when savedInstanceState is non-null the intent is never read,
     * even if the state lacks the key. The intent must be non-null when there is no saved state.
     * setActiveEvent is always called, even with null, so an earlier event is cleared. The result
     * reports whether an event was found.
     */
    public static boolean initActiveEvent(Bundle savedInstanceState, Intent intent, IActiveEventContext context) {
        Event event = null;

        if (savedInstanceState != null) {
            event = (Event) savedInstanceState.getParcelable("com.pelnenix.activeEvent");
        } else if (intent.hasExtra("com.pelnenix.activeEvent")) {
            event = (Event) intent.getParcelableExtra("com.pelnenix.activeEvent");
        }

        context.setActiveEvent(event);

        return (event != null);
    }

    public static boolean saveActiveEvent(Bundle outState, IActiveEventContext context) {
        // A null event is still written under the key, and false is returned.
        outState.putParcelable("com.pelnenix.activeEvent", context.getActiveEvent());
        return (context.getActiveEvent() != null);
    }

    public static Event getActiveEvent(Fragment fragment) {
        Event activeEvent = null;

        // try getting it from the hosting activity first
        if (fragment.getActivity() instanceof IActiveEventContext) {
            activeEvent = ((IActiveEventContext) fragment.getActivity()).getActiveEvent();
        }

        // fall back to the selected event
        if (activeEvent == null) {
            activeEvent = Event.getSelectedEvent();
        }

        return activeEvent;
    }

    public static Event getActiveEvent(Context context) {
        Event activeEvent = null;

        // try getting it from the context first
        if (context instanceof IActiveEventContext) {
            activeEvent = ((IActiveEventContext) context).getActiveEvent();
        }

        // fall back to the selected event
        if (activeEvent == null) {
            activeEvent = Event.getSelectedEvent();
        }

        return activeEvent;
    }

    /**
     * A null bundle is replaced by a new one. A Context that is not an IActiveEventContext gets
     * its bundle back unchanged, and a null active event is still stored under the key.
     */
    public static Bundle bundleActiveEvent(Context context, Bundle bundle) {
        if (bundle == null) {
            bundle = new Bundle();
        }

        if (context instanceof IActiveEventContext) {
            bundle.putParcelable("com.pelnenix.activeEvent", ((IActiveEventContext) context).getActiveEvent());
        }

        return bundle;
    }

    /**
     * Implemented by hosts that own an active Event, so the helpers above can read and write it.
     */
    public static interface IActiveEventContext {
        void setActiveEvent(Event event);

        Event getActiveEvent();
    }
}
