/*
 * Shows a restricted-access prompt asking the user to join the attendee list. A positive click
 * registers the user for the selected event, wraps the request in progress broadcasts and reports
 * the result to the FinishAction. The listener is created in the constructor and fetched back in
 * build().
 */
package com.pelnenix.bearing.client.navigator.access;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.global.service.HubError;

public class MustRegisterAsAttendeeBuilder extends AccessDialogBuilder {

    public MustRegisterAsAttendeeBuilder(String urlString, Bundle arguments, Context context, FinishAction finishAction) {

        super(urlString, arguments, finishAction);

        // Created after super() because the anonymous class captures this builder, which Java does
        // not allow inside the super call; its callbacks rely on getFinishAction() returning a
        // non-null action.
        AlertDialogFragment.DialogOnClickListener delegate = new AlertDialogFragment.DialogOnClickListener() {
            @Override
            public void doPositiveClick(AlertDialogFragment dialogFragment) {
                // On both success and failure the progress broadcast is stopped before
                // FinishAction is notified.
                new RegisterAttendeeHelper() {

                    @Override
                    public void didStart() {
                        startProgressDialog();
                    }

                    @Override
                    protected void didFinish() {
                        stopProgressDialog();
                        getFinishAction().finishedWithSuccess();
                    }

                    @Override
                    protected void didFail(HubError error) {
                        stopProgressDialog();
                        getFinishAction().finishedWithFailure(error);
                    }
                }.registerAttendee(true);
            }
        };

        setOnClickDelegate(delegate);
    }

    /**
     * @return a new dialog.
     */
    @Override
    public DialogFragment build() {

        AlertDialogFragment.DialogOnClickListener delegate = getOnClickDelegate();

        // Uses the resource-id buildDialog, so the result is an AlertDialogFragment with no Type,
        // and its buttons reuse the join-list strings.
        return buildDialog(R.string.attendee_directory_restricted_access_dialog_title,
                R.string.attendee_directory_restricted_access_dialog_message,
                R.string.attendee_directory_join_list_dialog_positive_button,
                R.string.attendee_directory_join_list_dialog_negative_button,
                delegate);
    }
}
