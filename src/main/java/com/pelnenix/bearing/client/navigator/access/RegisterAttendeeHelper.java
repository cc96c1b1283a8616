/*
 * Associates the current user with the selected event and reports the outcome through three hooks
 * a subclass supplies. didStart runs synchronously before the request. didFinish or didFail then
 * runs from the HTTP callback.
 */
package com.pelnenix.bearing.client.navigator.access;

import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import org.apache.http.Header;

public abstract class RegisterAttendeeHelper {

    private static final String TAG = RegisterAttendeeHelper.class.getSimpleName();

    protected void registerAttendee(boolean showNextActions) {

        // Called before the request is issued, so the start hook always precedes either completion
        // hook.
        didStart();

        HttpClientResultCallback callback = new HttpClientResultCallback() {

            @Override
            public void didStartRequest() {
            }

            @Override
            public void didFinishRequest(int statusCode, Header[] headers, Object result) {

                if (DebugConstants.DEBUG) {
                    CCLogger.log(TAG, "didFinishRequest: result" + result);
                }

                RegisterAttendeeHelper.this.didFinish();
            }

            @Override
            public void didFinishWithError(HubError hubError) {

                CCLogger.error(TAG, "didFinishWithError: " + hubError.getMessage());

                RegisterAttendeeHelper.this.didFail(hubError);
            }
        };

        // Uses whichever event is currently selected, not an event passed in.
        User.getInstance().associateEvent(Event.getSelectedEventOid(), callback);
    }

    public abstract void didStart();

    protected abstract void didFail(HubError error);

    protected abstract void didFinish();
}
