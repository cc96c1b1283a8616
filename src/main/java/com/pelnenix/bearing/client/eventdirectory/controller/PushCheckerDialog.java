/*
 * Asks the user once whether to receive push notifications and stores the answer. checkForPush
 * shows a yes/no dialog only when the app has not registered for push and a push key is present;
 * the dialog reports the choice back to this listener.
 */
package com.pelnenix.bearing.client.eventdirectory.controller;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper;

public class PushCheckerDialog extends AlertDialogFragment.DialogOnClickListener
{
    private FragmentActivity context;

    PushCheckerDialog(FragmentActivity context)
    {
        this.context = context;
    }

    // offer push registration when not yet registered and a push key is configured
    public void checkForPush()
    {
        boolean hasRegistered = NotificationSyncHelper.hasRegisteredForPush();
        if(!hasRegistered && NotificationSyncHelper.isUrbanAirshipKeyPresent()) {
            showRegisterForPushDialog();
        }
    }

    private void showRegisterForPushDialog()
    {
        Context cxt = ApplicationDelegate.getContext();

        // The message and the title both embed the app's display name.
        String msg = cxt.getString(R.string.cc_would_you_want_to_receive_push, context.getString(R.string.app_display_name));

        AlertDialogFragment dialog = AlertDialogFragment.newInstance();
        dialog.setDelegate(this);
        dialog.setArguments(
                String.format("%s %s", cxt.getString(R.string.app_display_name), cxt.getString(R.string.cc_wants_to_send_push) ),
                msg,
                cxt.getString(android.R.string.yes),
                cxt.getString(android.R.string.no)
        );

        // Skips showing the dialog while the activity is finishing.
        if( !context.isFinishing() ) {
            dialog.show(context.getSupportFragmentManager());
        }
    }

    @Override
    public void doPositiveClick(AlertDialogFragment dialog)
    {
        // Yes enables push notifications and No disables them.
        NotificationSyncHelper.enablePushNotifications(true);
    }

    @Override
    public void doNegativeClick(AlertDialogFragment dialog)
    {
        NotificationSyncHelper.enablePushNotifications(false);
    }
}
