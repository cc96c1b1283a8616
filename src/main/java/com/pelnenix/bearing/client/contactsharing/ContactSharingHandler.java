/*
 * Turns user actions on the contact-sharing screens into local Contact records and server
 * requests. The public addContact overloads convert an Attendee, Person, Presenter or Organization
 * into a new Contact through DTOMapper and funnel into the private addContact. That method picks
 * the status from the source's profile visibility, saves the Contact marked as shared and then
 * asks ContactShareSyncHelper to send the share request. Accepting or ignoring an incoming request
 * follows the same order: log analytics, mark the Contact as received, save its new status, then
 * notify the server. The remaining methods look up Contacts by oid or build a detail link.
 */
package com.pelnenix.bearing.client.contactsharing;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.IContact;
import com.pelnenix.bearing.client.model.Organization;
import com.pelnenix.bearing.client.model.Person;
import com.pelnenix.bearing.client.model.Presenter;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.analytics.TrackedActionType;

public class ContactSharingHandler {

    private static final String TAG = ContactSharingHandler.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_ATTENDEE_LIST;

    /**
     * The public overloads differ only in which DTOMapper conversion builds the Contact; how much
     * of the profile gets copied depends on that conversion.
     */
    public void addContact(Attendee contact) {
        com.pelnenix.bearing.client.model.Contact newContact = DTOMapper
                .getContact(contact);
        addContact(contact, newContact);
    }

    public void addContact(com.pelnenix.bearing.client.model.Person contact) {
        com.pelnenix.bearing.client.model.Contact newContact = DTOMapper
                .getContact(contact);
        addContact(contact, newContact);
    }

    public void addContact(Presenter contact) {
        com.pelnenix.bearing.client.model.Contact newContact = DTOMapper
                .getContact(contact);
        addContact(contact, newContact);
    }

    public void addContact(
            com.pelnenix.bearing.client.model.Organization contact) {
        com.pelnenix.bearing.client.model.Contact newContact = DTOMapper
                .getContact(contact);
        addContact(contact, newContact);
    }

    /**
     * Any exception along the way is logged and swallowed; because the steps run in order, a
     * failed save means no ignore request reaches the server.
     */
    public void ignoreContactRequest(com.pelnenix.bearing.client.model.Contact contact) {
        try {
            AnalyticsEngine.logContactShare(TrackedActionType.EVENT_CONTACT_IGNORED, contact.getOid(), User.getInstance().getOid());
            // Marks the contact as one this user received, as opposed to one they shared.
            contact.setSharedOrReceived(Contact.SharedOrReceived.received);
            contact.saveWithStatus(Contact.Status.ignored);
            // ignoreShareRequest also deletes the local Contact after sending, so the save with
            // ignored status above is followed by a delete of the same object.
            ContactShareSyncHelper.getInstance().ignoreShareRequest(contact);
        } catch (Exception e) {
            CCLogger.error("Could not set pending contact to ignored state");
        }
    }

    /**
     * Same order as ignoreContactRequest, but the row is kept with status accepted, which makes
     * isAConfirmedContact return true for its oid.
     */
    public void acceptContactRequest(com.pelnenix.bearing.client.model.Contact contact) {
        try {
            AnalyticsEngine.logContactShare(TrackedActionType.EVENT_CONTACT_ACCEPTED, contact.getOid(), User.getInstance().getOid());
            contact.setSharedOrReceived(Contact.SharedOrReceived.received);
            contact.saveWithStatus(Contact.Status.accepted);
            ContactShareSyncHelper.getInstance().acceptShareRequest(contact);
        } catch (Exception e) {
            CCLogger.error("Could not set pending contact to accepted state");
        }
    }

    public void refreshContacts(HttpClientResultCallback delegate) {
        ContactShareSyncHelper.getInstance().getAllContacts(delegate);
    }

    /**
     * Looks only in the Contact table whatever tableName is; a row counts only when its oid is
     * non-null.
     */
    public boolean isAContact(String tableName, String oid) {
        boolean isAContact = false;
        com.pelnenix.bearing.client.model.Contact foundContact = com.pelnenix.bearing.client.model.Contact
                .findFirstByOid(com.pelnenix.bearing.client.model.Contact.class, oid);
        if (foundContact != null && foundContact.getOid() != null) {
            isAContact = true;
        }
        return isAContact;
    }

    /**
     * A scanned contact counts as confirmed whatever its status; otherwise only accepted counts,
     * so requested or ignored rows return false.
     */
    public boolean isAConfirmedContact(String oid) {
        com.pelnenix.bearing.client.model.Contact foundContact = com.pelnenix.bearing.client.model.Contact.findFirstByOid(
                com.pelnenix.bearing.client.model.Contact.class, oid);
        return foundContact != null && (foundContact.isScannedContact() ||
                foundContact.getStatusEnum() == Contact.Status.accepted);
    }

    public boolean isAScannedContact(String oid) {
        com.pelnenix.bearing.client.model.Contact foundContact = com.pelnenix.bearing.client.model.Contact.findFirstByOid(
                com.pelnenix.bearing.client.model.Contact.class, oid);
        return foundContact != null && foundContact.isScannedContact();
    }


    /**
     * Matches tableName case-insensitively, so "Attendees" and "attendees" both load an Attendee;
     * any other table name adds nothing and returns null. The return value is the source record,
     * not the new Contact.
     */
    public IContact addContact(String tableName, String oid) {
        IContact foundContact = null;
        if (DEBUG) {
            CCLogger.log(String.format("Add Contact : tablename %s oid : %s", tableName, oid));
        }
        if (tableName.equalsIgnoreCase("attendees")) {
            foundContact = Attendee.findFirstByOid(Attendee.class, oid);
            this.addContact((Attendee) foundContact);
        } else if (tableName.equalsIgnoreCase("presenters")) {
            foundContact = Presenter.findFirstByOid(Presenter.class, oid);
            this.addContact((Presenter) foundContact);
        } else if (tableName.equalsIgnoreCase("people")) {
            foundContact = com.pelnenix.bearing.client.model.Person.findFirstByOid(
                    com.pelnenix.bearing.client.model.Person.class, oid);
            this.addContact((com.pelnenix.bearing.client.model.Person) foundContact);
        } else if (tableName.equalsIgnoreCase("organizations")) {
            foundContact = com.pelnenix.bearing.client.model.Organization.findFirstByOid(
                    com.pelnenix.bearing.client.model.Organization.class, oid);
            this.addContact((com.pelnenix.bearing.client.model.Organization) foundContact);
        }

        return foundContact;
    }

    private void addContact(IContact contact, com.pelnenix.bearing.client.model.Contact newContact) {
        boolean isAuthenticated = AuthenticationHelper.isAuthenticated();
        if (isAuthenticated) {

            AnalyticsEngine.logContactShare(TrackedActionType.EVENT_CONTACT_SHARED, User.getInstance().getOid(), newContact.getOid());

            // Status starts as accepted, so any visibility other than PUBLIC or PRIVATE, including
            // null, still yields accepted; only PRIVATE profiles get requested, which
            // isAConfirmedContact then treats as unconfirmed.
            Contact.Status contactStatus = Contact.Status.accepted;
            if (contact.getProfileVisibility() == IContact.ProfileVisibility.PUBLIC) {
                contactStatus = Contact.Status.accepted;
            } else if (contact.getProfileVisibility() == IContact.ProfileVisibility.PRIVATE) {
                contactStatus = Contact.Status.requested;
            }

            // Saving comes first: the error callback in sendShareRequest deletes this same row on
            // any failure other than being offline, and if the save itself throws, the request is
            // never sent.
            try {
                newContact.setSharedOrReceived(Contact.SharedOrReceived.shared);
                newContact.saveWithStatus(contactStatus);
                if (DEBUG) {
                    CCLogger.log(String.format("Saved contact to database : contact oid: %s " +
                            "contact name: %s", newContact.getOid(), newContact.displayName()));
                }
                ContactShareSyncHelper.getInstance().sendShareRequest(contact, newContact);
            } catch (Exception e) {
                CCLogger.error(String.format("Error saving contact to database : " +
                                "contact oid: %s, contact name: %s,  status : %s", newContact.getOid(),
                        newContact.displayName(), newContact.getStatus()));
            }
        } else if (DEBUG) {
            CCLogger.log(String.format("Not Authtenticated. So did not save contact to database : " +
                            "contact oid: %s, contact name: %s,  status : %s", newContact.getOid(),
                    newContact.displayName(), newContact.getStatus()));
        }
    }

    public String getNxUrlForContact(String contactOid) {
        CompassUriBuilder builder = new CompassUriBuilder();
        builder.encodedPath("nx://detail");
        builder.appendQueryParameter("tableName", "contacts");
        builder.appendQueryParameter("oid", contactOid);
        String url = builder.toString();
        if (DEBUG) {
            CCLogger.log(String.format("ContactSharingHandler.getNxUrlforContact : nx url : %s", url));
        }
        return url;
    }



}
