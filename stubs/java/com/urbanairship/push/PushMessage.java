/*
 * Stand-in for Urban Airship's PushMessage (com.urbanairship.push), which no registry serves.
 * Written for this project from its callers (Notification, PushNotificationReceiver,
 * CompassPushNotification); only the members they use.
 */
package com.urbanairship.push;

import android.os.Bundle;

/**
 * One push: its payload as a Bundle; the alert text is under "com.urbanairship.push.ALERT".
 */
public class PushMessage {

    public static final String EXTRA_ALERT = "com.urbanairship.push.ALERT";

    private final Bundle pushBundle;

    public PushMessage(Bundle pushBundle) {
        this.pushBundle = pushBundle != null ? pushBundle : new Bundle();
    }

    public String getAlert() {
        return pushBundle.getString(EXTRA_ALERT);
    }

    public Bundle getPushBundle() {
        return pushBundle;
    }

    @Override
    public String toString() {
        return "PushMessage{alert=" + getAlert() + ", bundle=" + pushBundle + "}";
    }
}
