/*
 * Handles taps on the accept and ignore buttons of a pending-contact row. Each button carries the
 * contact's oid as its tag; the click looks the contact up by that oid, picks the action by the
 * button's view id, and passes the contact to a ContactSharingHandler. On success a toast confirms
 * the choice and the optional callback is told, so its owner can react. On any exception the error
 * is logged and an error toast is shown.
 */
package com.pelnenix.bearing.client.eventguide.contacts;

import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.bearing.client.contactsharing.ContactSharingHandler;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

public class ContactShareClickListener implements View.OnClickListener {
    private static final String TAG = ContactShareClickListener.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_CONTACT_LIST;

    /**
     * One handler is created per listener and reused for every click.
     */
    private ContactSharingHandler handler;
    private ContactShareListenerCallback callback;

    public ContactShareClickListener(ContactShareListenerCallback callback) {
        handler = new ContactSharingHandler();
        this.callback = callback;
    }

    public void onClick(View v) {
        // Runs only when debug logging is on; the cast assumes the clicked view is a Button.
        if (DEBUG)
            CCLogger.log(ContactsDataSourceAdapter.TAG, 
                         "onClick",
                         String.format("view = %s, ",
                                       ((Button) v).getText()));

        // The oid string comes from the tag set by PendingContactView.initializeButtonListener; a
        // missing contact makes both branches return without any feedback.
        Contact contact = (Contact) Contact.findFirstByOid(Contact.class, (String) v.getTag());

        switch (v.getId()) {
        case R.id.cc_my_contact_pending_contact_accept_button:
            if (contact == null) return;

            try {
                // Disabled before the request so a second tap cannot resend the accept. The
                // button is made clickable again if the request fails.
                v.setClickable(false);
                handler.acceptContactRequest(contact);
                Toast.makeText(v.getContext(), com.pelnenix.bearing.R.string.notification_pending_contact_accepted, Toast.LENGTH_SHORT).show();
                // Called only after the request returned without throwing, so the owner hears only
                // of a change that went through.
                if (callback != null) callback.onPendingContactClick(this);
            }
            catch (Exception e) {
                CCLogger.error(ContactsDataSourceAdapter.TAG,
                         "onClick",
                         String.format("Error - Could not set pending contact to accepted state. contact = %s, view = %s. Error message = %s",
                                       contact,
                                       v,
                                       e.getLocalizedMessage()),
                         e);

                v.setClickable(true);
                Toast.makeText(v.getContext(), com.pelnenix.bearing.R.string.notification_pending_contact_error, Toast.LENGTH_SHORT).show();
            }
            break;
           
        case R.id.cc_my_contact_pending_contact_ignore_button: 
            if (contact == null) return;

            try {
                // Unlike accept, the ignore button stays clickable while the request runs.
                handler.ignoreContactRequest(contact);
                Toast.makeText(v.getContext(), com.pelnenix.bearing.R.string.notification_pending_contact_ignored, Toast.LENGTH_SHORT).show();
                if (callback != null) callback.onPendingContactClick(this);
            }
            catch (Exception e) {
                CCLogger.error(ContactsDataSourceAdapter.TAG,
                         "onClick",
                         String.format("Error - Could not set pending contact to ignored state. contact = %s, view = %s. Error message = %s",
                                       contact,
                                       v,
                                       e.getLocalizedMessage()),
                         e);

                Toast.makeText(v.getContext(), com.pelnenix.bearing.R.string.notification_pending_contact_error, Toast.LENGTH_SHORT).show();
            }
            
            break;
            
        }
    }

    /**
     * Implemented by the list's owner to react once a pending request was accepted or ignored.
     */
    public interface ContactShareListenerCallback {
        public void onPendingContactClick(ContactShareClickListener listener);
    }
    
}
