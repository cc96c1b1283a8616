/*
 * Converts contact sources into new Contact model objects for the sharing flow. Attendees are
 * copied field by field: name, job, organization, phone and email, links, avatar, address and
 * visibility. People, organizations and presenters yield only an oid and a display name. A
 * separate overload builds a Contact from a server JSON payload through Contact.fromJSON. Nothing
 * here calls save; ContactSharingHandler sets the status and saves.
 */
package com.pelnenix.bearing.client.contactsharing;

import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.Organization;
import com.pelnenix.bearing.client.model.Person;
import com.pelnenix.bearing.client.model.Presenter;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import org.json.JSONException;
import org.json.JSONObject;

public class DTOMapper {
    private static final String TAG = DTOMapper.class.getSimpleName();
    public static final boolean DEBUG = DebugConstants.DEBUG_CONTACT_LIST;

    public static com.pelnenix.bearing.client.model.Contact getContact(
            Attendee contact) {
        com.pelnenix.bearing.client.model.Contact newContact = new com.pelnenix.bearing.client.model.Contact();
        // The flag decides whether the Contact oid is the attendee's contact id or its own oid;
        // ContactShareSyncHelper.sendShareRequest tests the same flag when choosing the URL path,
        // so the two agree.
        if (ApplicationSettings.isFeatureEnabled("android_attendee_directory")) {
            newContact.setOid(contact.getContactId());
        } else {
            newContact.setOid(contact.getOid());
        }
        newContact.setDisplayName(contact.displayName());
        newContact.setFirstName(contact.getFirstName());
        newContact.setLastName(contact.getLastName());
        newContact.setJobTitle(contact.getJobTitle());
        newContact.setOrganizationName(contact.getOrganizationName());
        newContact.setDisplayEmail(contact.getDisplayEmail());
        newContact.setPhoneMobile(contact.getPhoneMobile());
        newContact.setPhoneWork(contact.getPhoneWork());
        newContact.setPhoneOther(contact.getPhoneOther());
        newContact.setPhoneOtherType(contact.getPhoneOtherType());
        newContact.setBio(contact.getBio());
        newContact.setWebsite(contact.getWebsite());
        newContact.setWebsite2(contact.getWebsite2());
        newContact.setCompassUrl(contact.getCompassUrl());
        newContact.setAvatarUrl(contact.getAvatarUrl());
        newContact.setIsPublic(contact.getIsPublic());
        newContact.setAddress(contact.getAddress());
        newContact.setAddress2(contact.getAddress2());
        newContact.setCity(contact.getCity());
        newContact.setZipcode(contact.getZipcode());
        newContact.setCountry(contact.getCountry());
        newContact.setSuffix(contact.getSuffix());

        return newContact;
    }

    public static com.pelnenix.bearing.client.model.Contact getContact(
            com.pelnenix.bearing.client.model.Person contact) {
        com.pelnenix.bearing.client.model.Contact newContact = new com.pelnenix.bearing.client.model.Contact();
        newContact.setOid(contact.getOid());
        newContact.setDisplayName(contact.displayName());
        return newContact;
    }

    public static com.pelnenix.bearing.client.model.Contact getContact(
            com.pelnenix.bearing.client.model.Organization contact) {
        com.pelnenix.bearing.client.model.Contact newContact = new com.pelnenix.bearing.client.model.Contact();
        newContact.setOid(contact.getOid());
        // The organization name serves as the display name.
        newContact.setDisplayName(contact.getOrganizationName());
        return newContact;
    }

    /**
     * The display name comes from the presenter's Person. If there is no such Person, the
     * display name stays unset.
     */
    public static com.pelnenix.bearing.client.model.Contact getContact(
            Presenter contact) {
        com.pelnenix.bearing.client.model.Contact newContact = new com.pelnenix.bearing.client.model.Contact();
        // The Contact keeps the presenter's own oid; the person oid is used only for the name
        // lookup below.
        newContact.setOid(contact.getOid());
        com.pelnenix.bearing.client.model.Person person = com.pelnenix.bearing.client.model.Person.findFirstByOid(
                com.pelnenix.bearing.client.model.Person.class, contact.getPersonOid());
        if (person != null) {
            newContact.setDisplayName(person.displayName());
        }
        return newContact;
    }

    /**
     * Expects the contact fields under a "contact" key: for {"contact": {...}} the inner object is
     * passed to fromJSON.
     */
    public static com.pelnenix.bearing.client.model.Contact getContact(JSONObject jsonObject) {
        com.pelnenix.bearing.client.model.Contact contact = null;
        try {
            // Because this runs before parsing, a JSONException leaves this empty Contact to
            // return rather than null; for example {} has no "contact" key, getJSONObject throws,
            // and the caller gets this blank object.
            contact = new com.pelnenix.bearing.client.model.Contact();
            if (DEBUG) {
                CCLogger.log(TAG, "getContact", String.format("jsonObject = %s", jsonObject));
            }
            contact = com.pelnenix.bearing.client.model.Contact.fromJSON(jsonObject.getJSONObject("contact"));
        } catch (JSONException e) {
            CCLogger.error(TAG, "getContact", String.format("Error getting contact from " +
                    "json!. jsonObject = %s. Error message = %s", jsonObject, e.getLocalizedMessage()), e);
        }

        return contact;
    }


}
