package com.pelnenix.bearing.client.navigator;

import android.content.Context;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.HashMap;
import java.util.Map;

/**
 *
 * The access controller decides if the current user
 * can access the requested resource. If the current
 * user cannot access the resource, it tells the caller
 * which action (login, register, etc.) is needed.
 *
 * The AuthenticationAction and AccessMask
 * mechanisms work in tandem to provide this functionality.
 *
 *
 */

public class NavigationAccessController {

    // ******************************** MEMBERS AND TYPES ******************** //
    private static final String TAG = NavigationAccessController.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_AUTHENTICATION;
    /**
     * Keyed by AccessMask, whose hashCode and equals both use the mask value. It is filled once
     * when the class loads, and combinations without a row default to PROCEED_TO_CONTENT.
     */
    static private Map<AccessMask, AuthenticationAction> accessConditionMap = new HashMap<AccessMask, AuthenticationAction>();

    // Inner object to set flags that help us determine intent of a request based on authentication status
    private AuthenticationFactors authenticationFactors = null;


    /**
     * Public Enum for the different authentication actions,
     * and enums used for action management.
     */
    public enum AuthenticationAction {
        /* Direct the user to the URL directly, no problem */
        PROCEED_TO_CONTENT,

        /* User must login to view resource requested */
        MUST_LOGIN_TO_PROCEED,

        /* User must be registered to view resource requested */
        MUST_REGISTER_TO_PROCEED,

        /* Resource can be optionally accessed, if user
           chooses to register, they can. Otherwise they
           can continue to a cascaded location
           */
        OPTIONALLY_REGISTER_TO_PROCEED,

        /* User must have been invited to the
           requested resource
           */
        MUST_BE_INVITED_TO_PROCEED,

        /* User must be signed up to proceed */
        SIGN_UP_TO_PROCEED,

        /* Returned when the user would have to register, but
           has been removed from the event.
        */
        REMOVED_FROM_EVENT,
    }

    /**
     *
     * Fills the static conditions map.
     *
     */
    static {
        // Runs on class load, so the map is full before any controller is created or any lookup is
        // made.
        initAccessConditions();
    }

    /**
     * Wrapper class for attempted resource access mask.
     * Allows us to abstract the logic used to determine
     * if access to the URL should be granted or not.
     *
     */
    private static class AccessMask {

        /**
         * One bit per condition, so two masks are equal exactly when all six flags are equal.
         */
        private int mask;

        public AccessMask(boolean theIsLoggedIn,
                          boolean theIsInviteOnly,
                          boolean theIsLocked,
                          boolean theIsAttendee,
                          boolean theIsOrganizer,
                          boolean theIsAttendeeList) {

            mask = generateBitmask(theIsLoggedIn, theIsInviteOnly, theIsLocked, theIsAttendee, theIsOrganizer, theIsAttendeeList);

        }

        protected int getMask() {
            return mask;
        }

        /**
         * Equal masks must hash alike for HashMap lookups; returning the mask itself gives one
         * hash per flag combination.
         */
        @Override
        public int hashCode() {
            return mask;
        }

        @Override
        public String toString() {
            return maskToString(mask);
        }

        /**
         * Generates a bitmask int from all the boolean conditions passed
         *  in to class, combining one bit per condition using bitwise OR.
         *
         * @param theIsLoggedIn - if the user is authenticated
         * @param theIsInviteOnly - if current event is an invite-only event
         * @param theIsLocked - if current requested resource is invite only, participant only, etc
         * @param theIsAttendee - if current user has been a participant in event already
         * @param theIsOrganizer - if current user is organizer of event
         * @param theIsAttendeeList - if resource is attendee list display
         * @return bitmask as an int
         */
        private Integer generateBitmask(boolean theIsLoggedIn,
                                              boolean theIsInviteOnly,
                                              boolean theIsLocked,
                                              boolean theIsAttendee,
                                              boolean theIsOrganizer,
                                              boolean theIsAttendeeList) {
            // Each flag sits four bits above the next (1<<20, 1<<16, 1<<12, 1<<8, 1<<4, 1), so the
            // mask in hex reads as six 0/1 digits. For example, logged in, locked and attendee
            // list give 1048576|4096|1 = 1052673 = 0x101001.
            int bitmask = 0;
            if (theIsLoggedIn)       { bitmask |= 1048576; }
            if (theIsInviteOnly)     { bitmask |= 65536; }
            if (theIsLocked)         { bitmask |= 4096; }
            if (theIsAttendee)       { bitmask |= 256; }
            if (theIsOrganizer)      { bitmask |= 16;  }
            if (theIsAttendeeList)   { bitmask |= 1;   }
            return bitmask;
        }

        /**
         * Cheater method allows stringified print outs of mask.
         * Used for debugging purposes.
         * @param theMask the mask to describe
         * @return readable description of the mask
         */
        private String maskToString(int theMask) {
            String outString = "isLoggedIn=" + isLoggedIn(theMask) + " "
                    + "isInviteOnly=" + isInviteOnly(theMask) + " "
                    + "isLocked=" + isLocked(theMask) + " "
                    + "isAttendee=" + isAttendee(theMask) + " "
                    + "isOrganizer=" + isOrganizer(theMask) + " "
                    + "isAttendeeList=" + isAttendeeList(theMask);
            return outString;
        }

        /**
         * These tests must use the same constants as generateBitmask, or toString would describe
         * the wrong flags.
         */
        private boolean isLoggedIn(int theMask) {
            int result = theMask & 1048576;
            return (result == 1048576);
        }

        private boolean isInviteOnly(int theMask) {
            int result = theMask & 65536;
            return (result == 65536);
        }

        private boolean isLocked(int theMask) {
            int result = theMask & 4096;
            return (result == 4096);
        }

        private boolean isAttendee(int theMask){
            int result = theMask & 256;
            return (result == 256);
        }

        private boolean isOrganizer(int theMask){
            int result = theMask & 16;
            return (result == 16);
        }

        private boolean isAttendeeList(int theMask) {
            int result = theMask & 1;
            return (result == 1);
        }

        /**
         * Two masks are equal when their mask values match, which is consistent with hashCode.
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof AccessMask) {
                AccessMask that = (AccessMask) o;
                return that.getMask() == getMask();
            }
            return super.equals(o);
        }


    }

    /**
     *
     * Inner class sets authentication factors related
     * to AuthenticationAction to be taken when
     * user requests a resource.
     *
     */
    private class AuthenticationFactors {

        /**
         * Default constructor
         */
        public AuthenticationFactors(){}


        /**
         * Returns the AuthenticationAction for the combination of the input parameters
         * @param isInviteOnly is current event invite-only
         * @param isLockedContent is requested content locked (invite-only, participant-only, etc)
         * @param isAuthenticated is user authenticated
         * @param isOnAttendeeList is user on attendee list
         * @param isOrganizerOrAdmin is user organizer of the event or admin
         * @param theUrlString the requested url, checked for the attendee list
         * @return the AuthenticationAction that should be taken
         */
        public AuthenticationAction getAuthenticationAction(boolean isInviteOnly,
                                                             boolean isLockedContent,
                                                             boolean isAuthenticated,
                                                             boolean isOnAttendeeList,
                                                             boolean isOrganizerOrAdmin,String theUrlString) {

            AuthenticationAction action = null;

            // The constructor order differs from this method's parameter order, and the trailing
            // comments map each argument. Swapping two would silently look up the wrong row.
            AccessMask currentConditions = new AccessMask(
                    isAuthenticated,              // isLoggedIn,
                    isInviteOnly,                 // isInviteOnly,
                    isLockedContent,              // isLocked,
                    isOnAttendeeList,             // isAttendee,
                    isOrganizerOrAdmin,           // isOrganizer,
                    theUrlString != null && theUrlString.startsWith("nx://attendees") // isAttendeeList, // this flag can signify a request for the attendee list
            );

            // A combination with no row proceeds. For example, a logged-in attendee of an
            // invite-only event has no row, since every listed invite-only row has isAttendee
            // false.
            action = accessConditionMap.get(currentConditions);
            if (action == null) { action = AuthenticationAction.PROCEED_TO_CONTENT; } // default action is to just proceed to content

            if (DEBUG) {
                CCLogger.log(TAG, "AuthenticationFactors.getAuthenticationAction: ", String.format("action = %s, conditions=[%s]", action, currentConditions));
            }

            return action;
        }
    }

    public  NavigationAccessController(){
        authenticationFactors = new AuthenticationFactors();
    }

    /**
     *
     * Main method to check if User can proceed or not, i.e. whether
     * the url can be opened without logging in, registering or
     * being invited first.
     *
     */
    public boolean shouldProceed(String theUrlString, Context theContext) {
        // SIGN_UP_TO_PROCEED and REMOVED_FROM_EVENT reach the default case and leave the result
        // false.
        boolean should_proceed = false;

        AuthenticationAction action = getAuthenticationAction(theUrlString, theContext, null);
        switch (action) {
            case PROCEED_TO_CONTENT: 				should_proceed = true; break;
            case OPTIONALLY_REGISTER_TO_PROCEED:    should_proceed = true; break;
            case MUST_LOGIN_TO_PROCEED: 			should_proceed = false;	break;
            case MUST_REGISTER_TO_PROCEED:			should_proceed = false;	break;
            case MUST_BE_INVITED_TO_PROCEED: 		should_proceed = false; break;
            default: break;
        }
        if (DEBUG) { CCLogger.log(TAG, "shouldProceed", String.format("authentication action = %s, proceed = %s", action, should_proceed)); }

        return should_proceed;
    }

    /**
     *
     * Main factory method to produce an AuthenticationAction to be taken from the conditions defined / available.
     *
     */
    public final AuthenticationAction getAuthenticationAction(String theUrlString, Context theContext, LaunchItem theItem) {

        if (DEBUG) { CCLogger.log(TAG, "getAuthenticationAction", String.format("urlString = %s", theUrlString)); }
        // Access control only applies with an active event and an EventGuideController context;
        // otherwise every url proceeds.
        AuthenticationAction auth_action = AuthenticationAction.PROCEED_TO_CONTENT; // success is the default

        Event event = ActiveEventHelper.getActiveEvent(theContext);
        if (event != null && theContext instanceof EventGuideController) { // we only deal with events that are active and that we also know or care about

            // This reads the selected event, not the active event taken from the context above.
            boolean eventIsInviteOnly = isEventInviteOnly();
            boolean itemIsLocked             = false;

            if (theItem == null) { // we were not given an item, so we try to resolve it ourselves
                // The context query parameter is dropped so that it does not affect the url
                // lookup.
                String urlStringToFind = NavigatorUrl.strip(theUrlString, "context"); // drop the context param before looking up the item

                // ask the LockedContentVerifier first
                if (theContext instanceof LockedContentService.LockedContentVerifier) {
                    // The verifier is asked first. Only an InitializationError falls back to the
                    // database, and a successful verifier answer leaves theItem null so that
                    // answer stands.
                    try { // be sure to catch any bad urls or uninitialized issues
                        itemIsLocked  = ((LockedContentService.LockedContentVerifier)theContext).isLocked(urlStringToFind);
                    } catch (LockedContentService.InitializationError ie) {
                        CCLogger.warn(TAG, "getAuthenticationAction", "Unable to verify locked content from the LockedContentService, falling back to database access - " + ie.getMessage());
                        theItem = getLaunchItem(urlStringToFind); // we know the item might be null
                    }
                }
                else { // could not use the verifier, so we use the database
                    theItem = getLaunchItem(urlStringToFind); // we know the item might be null
                }
            }
            // A given or found item's own locked flag replaces the verifier result.
            if (theItem != null) { // we were given the item (or we found it)
                itemIsLocked = theItem.isLocked();
            }

            boolean userIsAuthenticated   = AuthenticationHelper.isAuthenticated();
            boolean userIsOnAttendeeList  = isUserOnAttendeeList();
            boolean userIsOrganizerOrAdmin= isUserOrganizerOrAdmin();

            //Is the user removed from the current event.
            boolean userIsRemovedFromEvent = User.getInstance().isBlockedFromEvent(Event.getSelectedEventOid());

            auth_action = authenticationFactors.getAuthenticationAction(eventIsInviteOnly, itemIsLocked, userIsAuthenticated, userIsOnAttendeeList, userIsOrganizerOrAdmin, theUrlString);
            // if they are blocked, then let them know that they are removed from the event instead of asking them to register
            switch(auth_action) {
                // Only MUST_REGISTER_TO_PROCEED is replaced for removed users, so a removed user
                // facing MUST_BE_INVITED_TO_PROCEED keeps that action.
                case MUST_REGISTER_TO_PROCEED:
                    if (userIsRemovedFromEvent) {
                        auth_action = AuthenticationAction.REMOVED_FROM_EVENT;
                    }
                    break;
                default:
                    break;
            }

            if (DEBUG) { CCLogger.log(TAG, "getAuthenticationAction", String.format("urlString = %s, authentication action = %s", theUrlString, auth_action)); }
        }
        else if (DEBUG) { CCLogger.log(TAG, "getAuthenticationAction", "Skipping access control since no event is selected currently"); }

        return auth_action;
    }

    /**
     * Returns the first launch item whose url field equals the string exactly, or null if none
     * does.
     */
    private LaunchItem getLaunchItem(String theUrlString) {
        return LaunchItem.findFirstByField(LaunchItem.class,
                "url",
                theUrlString);
    }

    // ********************************************************************************************************************************** //
    // ************************************************** Static Accessors **************************************************************** //
    // ******************************************************************************************** //

    /**
     * Checks if the currently active
     * event is marked as invite only.
     * @return true if is invite only, false if null or not
     */
    public static boolean isEventInviteOnly() {
        boolean isInviteOnly = false;

        Event curEvent = Event.getSelectedEvent();
        // With no selected event, the result is false.
        isInviteOnly = (curEvent == null) ? false : curEvent.isInviteOnly();

        return isInviteOnly;
    }

    /**
     * Checks if the currently active
     * event user is organizer (or admin) over current event.
     *
     * @return true if is organizer over event, false if null or not
     */
    public static boolean isUserOrganizerOrAdmin() {
        boolean has_moderator_privileges = false;

        Event event = Event.getSelectedEvent();
        if (event != null) {
            User user = User.getInstance();
            // Admin rights apply to any event, while organizer rights are checked for the selected
            // event's oid.
            if (user != null && (user.isOrganizerForEvent(event.getOid()) || user.isAdmin())) {
                has_moderator_privileges = true;
            }
        }

        return has_moderator_privileges;
    }


    /**
     * Checks if the user should be able to
     * join the current eventList.
     *
     * @return true if should be able to join, false if null or not
     */
    public static boolean canUserJoinAttendeeList() {
        // Returns true only when an event is selected, it is not invite-only, and the user is not
        // already on its attendee list.
        boolean canUserJoinEventList = false;

        // First, if there is no selected event, don't join
        Event curEvent = Event.getSelectedEvent();
        if (curEvent == null){
            return false;
        }

        // Next, if user is not logged in, and the event
        // is generally invite-only, then user cannot join
        if (!AuthenticationHelper.isAuthenticated() && Event.getSelectedEvent().isInviteOnly()) {
            canUserJoinEventList = false;
        } else if (!isUserOnAttendeeList() && !Event.getSelectedEvent().isInviteOnly()) {
            canUserJoinEventList = true;
        }

        return canUserJoinEventList;
    }

    /**
     * Checks if the currently active
     * event user is present on the attendee list.
     *
     * @return true if the user is on the attendee list, false if null or not
     */
    public static boolean isUserOnAttendeeList() {
        boolean resourceAccess = false;

        Event curEvent = Event.getSelectedEvent();
        if (curEvent != null) {
            User user = User.getInstance();
            // An unauthenticated user never counts as on the list, whatever the User instance
            // holds.
            if (user != null && AuthenticationHelper.isAuthenticated()) {
                resourceAccess = user.isAssociatedWithEvent(curEvent.getOid());
            }
        }

        return resourceAccess;
    }


    // ******************************************************************************************** //

    /**
     *
     * Defines the access conditions. Conditions not listed here default to PROCEED_TO_CONTENT.
     *
     */
    public static void initAccessConditions() {
        // Authenticated and unauthenticated keys differ in the logged-in bit and never collide, so
        // the two tables can be filled in either order.
        initAuthenticated();
        initUnauthenticated();
    }

    /**
     * In this table isAttendee and isOrganizer are always false, matching isUserOnAttendeeList,
     * which is false without authentication.
     */
    private static void initUnauthenticated() {

        // isLogged & isInvite
        /*                                                    theIsLoggedIn,  theIsInviteOnly,  theIsLocked,  theIsAttendee,  theIsOrganizer,   theIsAttendeeList */
        accessConditionMap.put(new AccessMask(              false,          false,          false,          false,          false,          false ),               AuthenticationAction.PROCEED_TO_CONTENT                   );
        // In an open event, the attendee list offers registration but does not demand it.
        accessConditionMap.put(new AccessMask(              false,          false,          false,          false,          false,          true  ),               AuthenticationAction.OPTIONALLY_REGISTER_TO_PROCEED );
        // Locked content always asks an unauthenticated user to log in, whether or not the event
        // is invite-only.
        accessConditionMap.put(new AccessMask(              false,          false,          true,           false,          false,          false ),               AuthenticationAction.MUST_LOGIN_TO_PROCEED                );
        accessConditionMap.put(new AccessMask(              false,          false,          true,           false,          false,          true  ),               AuthenticationAction.MUST_LOGIN_TO_PROCEED                );

        // In an invite-only event, unlocked content, the attendee list included, proceeds without
        // login.
        accessConditionMap.put(new AccessMask(              false,          true,           false,          false,          false,          false ),               AuthenticationAction.PROCEED_TO_CONTENT                 );
        accessConditionMap.put(new AccessMask(              false,          true,           false,          false,          false,          true  ),               AuthenticationAction.PROCEED_TO_CONTENT                  );
        accessConditionMap.put(new AccessMask(              false,          true,           true,           false,          false,          false ),               AuthenticationAction.MUST_LOGIN_TO_PROCEED                   );
        accessConditionMap.put(new AccessMask(              false,          true,           true,           false,          false,          true  ),               AuthenticationAction.MUST_LOGIN_TO_PROCEED                   );


    }

    /**
     * Authenticated users: locked content depends on being organizer or on the event being
     * invite-only.
     */
    private static void initAuthenticated() {

        // isLogged & isInvite & isRegistered
        /*                                                    theIsLoggedIn,  theIsInviteOnly,  theIsLocked,  theIsAttendee,  theIsOrganizer,  theIsAttendeeList */
        accessConditionMap.put(new AccessMask(              true,           false,          false,          false,          false,          false ),               AuthenticationAction.PROCEED_TO_CONTENT                   );
        accessConditionMap.put(new AccessMask(              true,           false,          false,          false,          false,          true  ),               AuthenticationAction.OPTIONALLY_REGISTER_TO_PROCEED       );

        accessConditionMap.put(new AccessMask(              true,           false,          false,          true,           false,          false ),               AuthenticationAction.PROCEED_TO_CONTENT                   );
        accessConditionMap.put(new AccessMask(              true,           false,          false,          true,           false,          true  ),               AuthenticationAction.PROCEED_TO_CONTENT                   );

        // In an open event, a non-organizer must register for locked content. A locked row with
        // isAttendee set has no entry and proceeds.
        accessConditionMap.put(new AccessMask(              true,           false,          true,           false,          false,          false ),               AuthenticationAction.MUST_REGISTER_TO_PROCEED             );
        accessConditionMap.put(new AccessMask(              true,           false,          true,           false,          false,          true  ),               AuthenticationAction.MUST_REGISTER_TO_PROCEED                  );

        // Organizers and admins reach locked content in open events.
        accessConditionMap.put(new AccessMask(              true,           false,           true,          false,          true,           false ),              AuthenticationAction.PROCEED_TO_CONTENT                   );
        accessConditionMap.put(new AccessMask(              true,           false,           true,          false,          true,           true ),               AuthenticationAction.PROCEED_TO_CONTENT                   );

        // isLogged & isInvite & isRegisterd & isAttendee
        /*                                                    theIsLoggedIn,  theIsInviteOnly,  theIsLocked,  theIsAttendee,  theIsOrganizer,  theIsAttendeeList */
        accessConditionMap.put(new AccessMask(              true,           true,           false,          false,          false,          false ),               AuthenticationAction.PROCEED_TO_CONTENT                   );
        accessConditionMap.put(new AccessMask(              true,           true,           false,          false,          false,          true  ),               AuthenticationAction.PROCEED_TO_CONTENT                   );
        accessConditionMap.put(new AccessMask(              true,           true,           false,          false,          true,           false ),               AuthenticationAction.PROCEED_TO_CONTENT                   );
        accessConditionMap.put(new AccessMask(              true,           true,           false,          false,          true,           true  ),               AuthenticationAction.PROCEED_TO_CONTENT                   );

        // In an invite-only event, locked content needs an invitation unless the user is organizer
        // or admin.
        accessConditionMap.put(new AccessMask(              true,           true,           true,           false,          false,          false ),               AuthenticationAction.MUST_BE_INVITED_TO_PROCEED                   );
        accessConditionMap.put(new AccessMask(              true,           true,           true,           false,          false,          true  ),               AuthenticationAction.MUST_BE_INVITED_TO_PROCEED                   );

        accessConditionMap.put(new AccessMask(              true,           true,           true,           false,          true,           false ),              AuthenticationAction.PROCEED_TO_CONTENT                   );
        accessConditionMap.put(new AccessMask(              true,           true,           true,           false,          true,           true ),               AuthenticationAction.PROCEED_TO_CONTENT                   );
    }

}
