package com.pelnenix.bearing.client.eventguide.myschedule;

import org.json.JSONObject;

import java.util.Map;

/**
 * A screen that holds the invitations of a schedule item, keyed by invitee oid.
 */
public interface InvitationListContainer {

    /**
     * @return the invitations keyed by invitee oid; the live map, not a copy.
     */
    Map<String, JSONObject> getInvitations();

    /**
     * Removes the invitation of the given invitee oid.
     */
    void removeInvitation(String oid);
}
