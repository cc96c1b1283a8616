/*
 * Offers an optional prompt to join an event's attendee list. build() shows the
 * OPTIONALLY_REGISTER dialog with a listener from the overridden getOnClickDelegate. That listener
 * registers an authenticated user, sends an unauthenticated one to login, and forwards each click
 * to an optional external delegate. The stored URL serves both as the login return target and as
 * the page opened after a declined prompt when showNextActions is set.
 */
package com.pelnenix.bearing.client.navigator.access;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.util.CCLogger;

class OptionallyRegisterAsAttendeeBuilder extends AccessDialogBuilder {

    private static final String TAG = OptionallyRegisterAsAttendeeBuilder.class.getSimpleName();

    private AlertDialogFragment.DialogOnClickListener externalDelegate;
    private boolean showNextActions;

    public OptionallyRegisterAsAttendeeBuilder(String urlString,
                                               Bundle arguments,
                                               Context context,
                                               boolean showNextActions,
                                               AlertDialogFragment.DialogOnClickListener externalDelegate,
                                               FinishAction finishAction) {

        super(urlString, arguments, finishAction);
        this.showNextActions = showNextActions;
        this.externalDelegate = externalDelegate;
    }

    @Override
    public DialogFragment build() {

        AlertDialogFragment.DialogOnClickListener delegate = getOnClickDelegate();

        return buildDialog(Type.OPTIONALLY_REGISTER, delegate);
    }

    /**
     * Returns a new listener on every call and never reads the inherited listener field, so
     * setOnClickDelegate has no effect on this builder's dialog.
     */
    @Override
    public AlertDialogFragment.DialogOnClickListener getOnClickDelegate() {

        return new AlertDialogFragment.DialogOnClickListener() {

            public void doPositiveClick(AlertDialogFragment dialogFragment) {
                try {
                    if (AuthenticationHelper.isAuthenticated()) {
                        // The ask-once flag is saved before the request, so it stays set even if
                        // registration fails.
                        saveAskToJoinAttendeeListSetting();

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

                        // Forwarded right after the request is started, not after it finishes, so
                        // the external delegate cannot rely on registration having succeeded.
                        if (externalDelegate != null) {
                            externalDelegate.doPositiveClick(dialogFragment);
                        }
                    } else {

                        String urlString = externalDelegate != null ? OptionallyRegisterAsAttendeeBuilder.this.getUrlString() : "nx://home";
                        OptionallyRegisterAsAttendeeBuilder.this.setUrl(urlString);
                        AuthenticationHelper.redirectToLoginPage(dialogFragment.getActivity(), urlString, OptionallyRegisterAsAttendeeBuilder.this.getArguments());
                    }
                } catch (Exception e) {
                    // An exception from either branch is logged, and the click otherwise has no
                    // effect.
                    CCLogger.error(TAG, "showJoinAttendeeListDialog", "Exception occurred while saving user as attendee", e);
                }
            }

            public void doNegativeClick(AlertDialogFragment dialogFragment) {
                // Declining also records the flag; only an unauthenticated positive click leaves
                // it unset.
                saveAskToJoinAttendeeListSetting();

                if (externalDelegate != null) {
                    externalDelegate.doNegativeClick(dialogFragment);
                }

                // Opens the stored URL only when showNextActions was true, whether or not an
                // external delegate exists.
                if (showNextActions) {
                    Navigator.getInstance().openUrl(OptionallyRegisterAsAttendeeBuilder.this.getUrlString(), dialogFragment.getActivity());
                }
            }

            public void doNeutralClick(AlertDialogFragment dialogFragment) {

                if (externalDelegate != null) {
                    externalDelegate.doNeutralClick(dialogFragment);
                }
            }
        };
    }

    /**
     * Stored through EventSetting, unlike the AppSetting flag used by LoginToSync.
     */
    private void saveAskToJoinAttendeeListSetting() {
        EventSetting.saveSettingValueForName(Boolean.TRUE.toString(), "didAskUserToJoinAttendee");
    }
}
