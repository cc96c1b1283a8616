package com.pelnenix.bearing.client.eventguide.detail.net;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * This delegate is notified with the result of Activity extras fetch, after parsing is complete. Implement this 
 * interface to become a delegate of ActivityExtrasFetcher.
 */
public interface IUpdatesActivityExtras
{
    /**
     * Delegate method called when an activity extras fetch is complete.
     *
     * @param errorCurrentlyInChain true iff there was an error somewhere in the fetch/parsing; if true then listInOrder
     * is most probably null
     * @param listInOrder parsed activity extras, in the order they were received
     */
    void finishedFetchingExtras( boolean errorCurrentlyInChain, ArrayList<JSONObject> listInOrder );
}
