/*
 * Sends contact-sharing requests to the server and starts the contact download for the selected
 * event, through one lazily created shared instance. Each request builds a URL with
 * CompassUriBuilder from a contact oid and hands it, with the local Contact, to the single
 * CompassHubHandler the instance holds. Every request method does nothing when the user is not
 * authenticated. ContactSharingHandler is the caller: it saves the Contact with its new status
 * first and then calls sendShareRequest, acceptShareRequest or ignoreShareRequest here.
 */
package com.pelnenix.bearing.client.contactsharing;

import android.os.AsyncTask;

import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ContactSync;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.IContact;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.queue.CompassHubHandler;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import org.apache.http.Header;

public class ContactShareSyncHelper {

    private static ContactShareSyncHelper _instance;
    /**
     * One handler is shared by every request made through the singleton.
     */
    private CompassHubHandler handler = new CompassHubHandler();
    private static final String TAG = ContactShareSyncHelper.class.getSimpleName();
    public static final boolean DEBUG = DebugConstants.DEBUG_CONTACT_LIST;

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized ContactShareSyncHelper getInstance() {
        if (_instance == null) {
            _instance = new ContactShareSyncHelper();
        }

        return _instance;
    }

    /**
     * Starts ContactSync.ContactsFetchAsync with the caller's delegate; when no event is selected
     * nothing is started and the delegate is never called.
     */
    public void getAllContacts(HttpClientResultCallback delegate) {
        Event curr_event = Event.getSelectedEvent();
        if (curr_event != null) {
            //  updating contacts
            AsyncTask<Void, Void, Void> syncContactsTask = new ContactSync.ContactsFetchAsync(delegate);
            // syncContactsTask is always a newly created AsyncTask here, so the instanceof test
            // holds and the task runs through AsyncTaskInstrumentation.execute.
            if (!(syncContactsTask instanceof AsyncTask)) {
                syncContactsTask.execute();
            } else {
                AsyncTaskInstrumentation.execute((AsyncTask) syncContactsTask, new Void[0]);
            }
        }
    }


    /**
     * contactDTO is the source record and only decides the URL path; newContact is what is sent,
     * and it is the local row removed if the server reports an error.
     */
    protected void sendShareRequest(final IContact contactDTO, final Contact newContact) {
        if (DEBUG) {
            CCLogger.log(TAG, "sendShareRequest", String.format("contact = %s", newContact));
        }
        if (AuthenticationHelper.isAuthenticated()) {
            CompassUriBuilder builder = new CompassUriBuilder(
                    CompassUriBuilder.UrlType.V3_CONTACT_SHARING_SHARE_CONTACT_URL);
            // With the attendee directory flag on, DTOMapper also uses the attendee's contact id
            // as the Contact oid, so for a Contact built there the path equals newContact's oid in
            // either branch.
            if ((contactDTO instanceof Attendee) && ApplicationSettings.isFeatureEnabled("android_attendee_directory")) {
                builder.appendEncodedPath(((Attendee) contactDTO).getContactId());
            } else {
                builder.appendEncodedPath(newContact.getOid());
            }

            handler.doCreate(builder.toString(), newContact, new HttpClientResultCallback() {
                @Override
                public void didStartRequest() {
                }

                @Override
                public void didFinishRequest(int statusCode, Header[] headers, Object object) {
                }

                @Override
                public void didFinishWithError(HubError hubError) {
                    // Delete the contact unless the request failed because the device is offline.
                    if(hubError.getStatusCode() != HubError.HubErrorCode.DEVICE_OFFLINE) {
                        CCLogger.error(TAG, "sendShareRequest", String.format(
                                "HttpClientResultCallback.didFinishWithError: failed to add contact.  Contact will be removed. hubError = %s",
                                hubError));
                        // A failed delete is swallowed so the error callback cannot throw back
                        // into the handler.
                        try {
                            newContact.delete();
                        } catch (Exception e) {
                            // Ignore failures to delete
                        }
                    }
                }
            });
        }
    }

    protected void acceptShareRequest(final Contact contact) {
        if (AuthenticationHelper.isAuthenticated()) {
            CompassUriBuilder builder = new CompassUriBuilder(
                    CompassUriBuilder.UrlType.V3_CONTACT_SHARING_ACCEPT_URL);
            builder.appendEncodedPath(contact.getOid());
            // Unlike the share and ignore URLs, the accept URL also carries the access token.
            builder.appendAccessToken();

            if (DEBUG) {
                CCLogger.log(TAG, "acceptShareRequest", String.format("url : %s, contact= %s", builder.toString(),
                        contact.toString()));
            }
            handler.doUpdate(builder.toString(), contact);
        }
    }

    protected void ignoreShareRequest(final Contact contact) {
        if (AuthenticationHelper.isAuthenticated()) {
            CompassUriBuilder builder = new CompassUriBuilder(
                    CompassUriBuilder.UrlType.V3_CONTACT_SHARING_IGNORE_URL);
            builder.appendEncodedPath(contact.getOid());
            if (DEBUG) {
                CCLogger.log(TAG, "ignoreShareRequest", String.format("url : %s, contact= %s", builder.toString(),
                        contact.toString()));
            }
            handler.doUpdate(builder.toString(), contact);
            // The local Contact is deleted as soon as doUpdate returns, without waiting for the
            // server's answer.
            contact.delete();
        }
    }


}
