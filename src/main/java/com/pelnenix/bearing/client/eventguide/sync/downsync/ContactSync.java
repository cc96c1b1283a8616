package com.pelnenix.bearing.client.eventguide.sync.downsync;

import android.content.ContentResolver;
import android.os.AsyncTask;
import android.os.Messenger;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Brings the shared contacts of the selected event down from the hub: the contacts others shared
 * with the user (list_received/all: pending, accepted or ignored) and the ones the user shared
 * (list_shared: requested or accepted). Each list is a JSON array of {"contact": {...}} rows; every
 * row is inserted or updated locally by oid. Only an authenticated user has shared contacts.
 */
public class ContactSync implements ISyncTask {

    private static final String TAG = ContactSync.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_CONTACT_LIST;

    private final ISyncTaskCallback callback;
    private final AtomicBoolean interrupt;

    /**
     * @param callback told which tables changed; when null, observers of the contacts URI are
     *                 notified directly
     */
    public ContactSync(ISyncTaskCallback callback, AtomicBoolean interrupt) {
        this.callback = callback;
        this.interrupt = interrupt;
    }

    @Override
    public void sync() throws InterruptedException {
        sync(null);
    }

    @Override
    public void sync(Messenger replyTo) throws InterruptedException {
        checkInterrupt();

        if (AuthenticationHelper.isAuthenticated() && Event.getSelectedEvent() != null) {
            HubError error = fetchContacts();
            if (error != null) {
                CCLogger.warn(TAG, "sync", "contact sync failed. statusCode=" + error.getStatusCode() + " message=" + error.getHubErrorMessage());
            } else {
                notifyContactsChanged();
            }
        }

        SyncTaskHelper.sendDoneMessage(this, replyTo);
    }

    @Override
    public void interrupt() {
        interrupt.set(true);
    }

    public void checkInterrupt() throws InterruptedException {
        if (interrupt.get()) {
            throw new InterruptedException();
        }
    }

    private void notifyContactsChanged() {
        if (callback != null) {
            ArrayList<String> tables = new ArrayList<String>();
            tables.add("contacts");
            callback.sendMessage(tables);
        } else {
            Event event = Event.getSelectedEvent();
            if (event != null) {
                ContentResolver resolver = ApplicationDelegate.getContext().getContentResolver();
                resolver.notifyChange(EventContentProvider.buildEntityUri(event, "contacts").build(), null);
            }
        }
    }

    /**
     * Fetches and stores both lists. Blocks, so it must not run on the main thread.
     *
     * @return the first error met, or null when both lists were stored
     */
    static HubError fetchContacts() {
        HubError receivedError = fetchContacts(CompassUriBuilder.UrlType.V3_CONTACT_SHARING_LIST_RECIEVED_ALL_URL,
                Contact.SharedOrReceived.received);
        HubError sharedError = fetchContacts(CompassUriBuilder.UrlType.V3_CONTACT_SHARING_LIST_SHARED_URL,
                Contact.SharedOrReceived.shared);
        return receivedError != null ? receivedError : sharedError;
    }

    private static HubError fetchContacts(CompassUriBuilder.UrlType urlType, Contact.SharedOrReceived sharedOrReceived) {
        CompassUriBuilder builder = new CompassUriBuilder(urlType);
        if (!builder.isInitialized()) {
            CCLogger.warn(TAG, "fetchContacts", "no url for " + urlType);
            return null;
        }
        builder.appendAccessToken();
        String url = builder.toString();

        CompassHttpResult result = CompassHttpClient.getInstance().synchronousGet(url);
        if (result == null) {
            return null;
        }
        if (result.getError() != null) {
            return result.getError();
        }

        Object content = result.getResult() == null ? null : result.getResult().getObject();
        if (!(content instanceof JSONArray)) {
            CCLogger.warn(TAG, "fetchContacts", "unexpected response from " + url + ": " + content);
            return null;
        }

        JSONArray rows = (JSONArray) content;
        int stored = 0;
        for (int i = 0; i < rows.length(); i++) {
            try {
                JSONObject row = rows.getJSONObject(i);
                Contact contact = Contact.fromJSON(row.optJSONObject("contact"));
                if (contact != null) {
                    contact.setSharedOrReceived(sharedOrReceived);
                    contact.setUpdatedBy("S");
                    Contact.insertOrUpdateContact(contact);
                    stored++;
                }
            } catch (JSONException e) {
                CCLogger.error(TAG, "fetchContacts", "failed to parse contact at index " + i + " from " + url, e);
            } catch (Exception e) {
                CCLogger.error(TAG, "fetchContacts", "failed to store contact at index " + i + " from " + url, e);
            }
        }

        if (DEBUG) {
            CCLogger.log(TAG, "fetchContacts", String.format("stored %s of %s %s contacts", stored, rows.length(), sharedOrReceived));
        }
        return null;
    }

    /**
     * Fetches the contacts off the main thread and then tells the delegate on the main thread:
     * didFinishRequest(200, null, null) when both lists were stored, otherwise
     * didFinishWithError with the first error. Without an authenticated user nothing is fetched
     * and the delegate hears success.
     */
    public static class ContactsFetchAsync extends AsyncTask<Void, Void, Void> {

        private final HttpClientResultCallback delegate;
        private HubError error;

        public ContactsFetchAsync(HttpClientResultCallback delegate) {
            this.delegate = delegate;
        }

        @Override
        protected void onPreExecute() {
            if (delegate != null) {
                delegate.didStartRequest();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (AuthenticationHelper.isAuthenticated()) {
                error = fetchContacts();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (delegate != null) {
                if (error != null) {
                    delegate.didFinishWithError(error);
                } else {
                    delegate.didFinishRequest(200, null, null);
                }
            }
        }
    }
}
