package com.pelnenix.util;

import android.content.ActivityNotFoundException;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * A LinkMovementMethod that does not crash when no app can open a tapped link (for example a
 * mailto: link on a device without a mail app); the tap is logged and consumed instead.
 */
public class SafeLinkMovementMethod extends LinkMovementMethod {

    private static final String TAG = SafeLinkMovementMethod.class.getSimpleName();

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        try {
            return super.onTouchEvent(widget, buffer, event);
        } catch (ActivityNotFoundException e) {
            CCLogger.warn(TAG, "onTouchEvent", "no activity to open link: " + e.getMessage());
            return true;
        }
    }
}
