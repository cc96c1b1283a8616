package com.pelnenix.bearing.client.eventguide.dialog;

import android.os.Bundle;

import com.pelnenix.bearing.client.navigator.access.AccessDialogBuilder;

/**
 * Alert shown when the user needs to log in, register or be invited to reach something. It keeps
 * the AccessDialogBuilder.Type that produced it in its arguments.
 */
public class AccessDialog extends AlertDialogFragment {

    private static final String ARG_TYPE = "accessDialogType";

    public AccessDialog() {
    }

    /**
     * Texts are string resource ids, -1 for none.
     */
    public static AccessDialog buildDialog(int title, int message, int positiveButton, int negativeButton, DialogOnClickListener listener, boolean cancelable) {
        AccessDialog dialog = new AccessDialog();
        dialog.setArguments(title, message, positiveButton, negativeButton);
        dialog.setDelegate(listener);
        dialog.setCancelable(cancelable);
        return dialog;
    }

    public void setType(AccessDialogBuilder.Type type) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
            setArguments(args);
        }
        args.putSerializable(ARG_TYPE, type);
    }
}
