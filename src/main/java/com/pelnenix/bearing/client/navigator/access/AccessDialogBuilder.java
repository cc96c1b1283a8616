/*
 * Produces the dialog fragments that gate access to content: login prompts, invitation and sign-up
 * choices, attendee registration offers, access-revoked notices and a network failure notice. Each
 * concrete subclass implements build(), usually by fetching its listener through
 * getOnClickDelegate() and passing it, with a Type or with string resources, to one of the two
 * buildDialog helpers. The builder also carries a target URL, an argument Bundle and a
 * FinishAction that subclasses read once the user answers. It signals network progress through
 * local broadcasts rather than touching a progress view itself.
 */
package com.pelnenix.bearing.client.navigator.access;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.dialog.AccessDialog;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.model.AppSetting;

public abstract class AccessDialogBuilder {

    private static final String TAG = AccessDialogBuilder.class.getSimpleName();

    /**
     * May be null: Login, LoginToSync and Simple never supply one, so getFinishAction() returns
     * null for them.
     */
    private final FinishAction finishAction;
    private String urlString;
    /**
     * Set only through setOnClickDelegate; a subclass that overrides getOnClickDelegate can bypass
     * this field entirely.
     */
    private AlertDialogFragment.DialogOnClickListener listener;
    private final Bundle arguments;

    /**
     * Selects the resource set used by the static buildDialog; each of the nine constants has its
     * own case there.
     */
    public enum Type {
        LOGIN,
        LOGIN_TO_SYNC,
        WAS_INVITED_OR_REQUEST_ACCESS,
        SIGN_UP_OR_LOGIN_WITH_CC_USER,
        OPTIONALLY_REGISTER,
        ACCESS_REVOKED_PREVIEW,
        ACCESS_REVOKED_RESTRICTED_ACCESS,
        ACCESS_REVOKED,
        NETWORK_CONNECTION_FAILURE
    }

    public AccessDialogBuilder(String urlString, Bundle arguments, FinishAction finishAction){
        this(urlString, arguments, finishAction, null);
    }

    public AccessDialogBuilder(String urlString, Bundle arguments, FinishAction finishAction, AlertDialogFragment.DialogOnClickListener listener){
        this.urlString = urlString;
        this.arguments = arguments;
        this.finishAction = finishAction;
        // A null listener leaves the field at its default null, so both constructors end in the
        // same state when no listener is given.
        if(listener != null)
            setOnClickDelegate(listener);
    }

    /**
     * Reached only from Simple, so urlString, arguments and finishAction all stay null for that
     * subclass.
     */
    private AccessDialogBuilder()
    {
        this.arguments = null;
        this.finishAction = null;
    }

    FinishAction getFinishAction() {
        return finishAction;
    }

    String getUrlString() {
        return urlString;
    }

    protected void setUrl(String url) {
        this.urlString = url;
    }

    Bundle getArguments() {
        return arguments;
    }

    /**
     * Sends a local broadcast instead of showing anything, so the receivers registered for this
     * action decide what appears; each call should be paired with stopProgressDialog once the
     * network work ends.
     */
    void startProgressDialog() {

        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())
                .sendBroadcast(new Intent("com.pelnenix.networkActionStarted"));
    }

    void stopProgressDialog() {
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())
                .sendBroadcast(new Intent("com.pelnenix.networkActionFinished"));
    }

    /**
     * @return a new access dialog.
     *
     */
    public abstract DialogFragment build();

    /**
     * @param title the dialog title.
     * @param message the dialog message.
     * @param positiveButton the positive button text.
     * @param negativeButton the negative button text.
     * @param delegate the DialogOnClickListener.
     *
     * @return a new access dialog.
     */
    protected AlertDialogFragment buildDialog(int title, int message, int positiveButton, int negativeButton, AlertDialogFragment.DialogOnClickListener delegate) {

        // Returns a plain AlertDialogFragment rather than an AccessDialog, so no Type is attached;
        // MustRegisterAsAttendeeBuilder takes this path.
        AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstance();
        alertDialogFragment.setDelegate(delegate);
        alertDialogFragment.setArguments(title, message, positiveButton, negativeButton);

        return alertDialogFragment;
    }

    /**
     * @param type the builder Type.
     * @param listener the DialogOnClickListener.
     *
     * @return a new dialog.
     */
    protected static AccessDialog buildDialog(Type type, AlertDialogFragment.DialogOnClickListener listener) {

        AccessDialog dialog;
        // Each case maps a Type to title, message, positive and negative string resources plus a
        // trailing boolean; the four cases ACCESS_REVOKED_RESTRICTED_ACCESS, ACCESS_REVOKED,
        // ACCESS_REVOKED_PREVIEW and NETWORK_CONNECTION_FAILURE pass -1 as the negative argument,
        // and the boolean is false only for ACCESS_REVOKED and ACCESS_REVOKED_PREVIEW.
        switch (type) {
            case LOGIN:
                dialog = AccessDialog.buildDialog(
                        R.string.must_login_dialog_title,
                        R.string.must_login_dialog_message,
                        R.string.must_login_dialog_positive_button,
                        R.string.must_login_dialog_negative_button,
                        listener, true);
                    break;

            case LOGIN_TO_SYNC:
                    dialog = AccessDialog.buildDialog(
                            R.string.optionally_login_dialog_title,
                            R.string.optionally_login_dialog_message,
                            R.string.optionally_login_dialog_positive_button,
                            R.string.optionally_login_dialog_negative_button,
                            listener, true);
                    break;

            case WAS_INVITED_OR_REQUEST_ACCESS:
                    dialog = AccessDialog.buildDialog(
                            R.string.not_registered_for_event_dialog_title,
                            R.string.not_registered_for_event_dialog_message,
                            R.string.not_registered_for_event_dialog_positive_button,
                            R.string.not_registered_for_event_dialog_negative_button,
                            listener, true);
                    break;

            case SIGN_UP_OR_LOGIN_WITH_CC_USER:
                    dialog = AccessDialog.buildDialog(
                            R.string.login_or_signup_dialog_title,
                            R.string.login_or_signup_dialog_message,
                            R.string.login_or_signup_dialog_positive_button,
                            R.string.login_or_signup_dialog_negative_button,
                            listener, true);
                    break;

            case ACCESS_REVOKED_RESTRICTED_ACCESS:
                    dialog = AccessDialog.buildDialog(
                            R.string.restricted_access_dialog_title,
                            R.string.access_removed_contact_planner_dialog_message,
                            R.string.close,
                            -1,
                            listener, true);
                    break;

            case ACCESS_REVOKED:
                    dialog = AccessDialog.buildDialog(
                            R.string.notify_user_update_title,
                            R.string.notify_user_update_for_published_event,
                            R.string.notify_user_update_positive_button,
                            -1,
                            listener, false);
                    break;

            case ACCESS_REVOKED_PREVIEW:
                    dialog = AccessDialog.buildDialog(
                            R.string.notify_user_update_title,
                            R.string.notify_user_update_for_preview_event,
                            R.string.notify_user_update_positive_button,
                            -1,
                            listener, false);
                    break;

            case OPTIONALLY_REGISTER:
                    dialog = AccessDialog.buildDialog(
                            R.string.attendee_directory_join_list_dialog_title,
                            R.string.attendee_directory_join_list_dialog_message,
                            R.string.attendee_directory_join_list_dialog_positive_button,
                            R.string.attendee_directory_join_list_dialog_negative_button,
                            listener, true);
                    break;

            case NETWORK_CONNECTION_FAILURE:
                    dialog = AccessDialog.buildDialog(
                            R.string.cc_no_network,
                            R.string.cc_event_check_device_connectivity,
                            android.R.string.ok,
                            -1,
                            listener, true);
                    break;

            // No current constant reaches this branch; it returns null without calling setType. A
            // null type throws a NullPointerException at the switch instead.
            default:
                return null;
        }
        if(dialog != null)
            dialog.setType(type);

        return dialog;
    }

    public AlertDialogFragment.DialogOnClickListener getOnClickDelegate() {
        return listener;
    }

    /**
     * OptionallyRegisterAsAttendeeBuilder overrides getOnClickDelegate, so a listener stored here
     * never reaches that builder's dialog.
     */
    public void setOnClickDelegate(AlertDialogFragment.DialogOnClickListener listener) {
        this.listener = listener;
    }

    public static interface SyncableActionHandler {
        public boolean onPositiveButtonClick();
    }

    @Deprecated
    public static class LoginToSync extends AccessDialogBuilder {

        /**
         * Name of the AppSetting flag that records that this prompt was already built.
         */
        private String syncKey;

        public LoginToSync(String key, String urlString, Bundle arguments, AlertDialogFragment.DialogOnClickListener listener) {

            super(urlString, arguments, null, listener);

            syncKey = key;
        }

        @Override
        public DialogFragment build() {
            AccessDialog dialog = null;

            // Determine if this Sync dialog has already been displayed and the user has made their
            // 1st choice. If so, don't show again.
            boolean alreadyAsked = AppSetting.settingEnabledForKey(syncKey);

            if (!alreadyAsked) {
                // The flag is written as soon as build() runs, before the dialog is shown or
                // answered, so any later build() with the same key returns null whether or not the
                // user chose.
                AppSetting.saveSettingValueForName(Boolean.TRUE.toString(), syncKey);

                AlertDialogFragment.DialogOnClickListener delegate = getOnClickDelegate();

                dialog = buildDialog(Type.LOGIN_TO_SYNC, delegate);
            }

            // Null when the flag was already set; callers must check before showing.
            return dialog;
        }
    }

    static class Login extends AccessDialogBuilder {

        public Login(String urlString, Bundle arguments) {

            // Passes no FinishAction and no listener, so the dialog gets a null listener unless
            // setOnClickDelegate is called before build().
            super(urlString, arguments, null);
        }

        @Override
        public DialogFragment build() {

            AlertDialogFragment.DialogOnClickListener listener = getOnClickDelegate();

            return buildDialog(Type.LOGIN, listener);
        }
    }

    public static class Simple extends AccessDialogBuilder {

        private final Type type;

        public Simple(Type type) {

            // Uses the private constructor, so URL, Bundle and FinishAction are all null and only
            // the Type and any later listener matter.
            super();
            this.type = type;
        }

        @Override
        public DialogFragment build() {

            AlertDialogFragment.DialogOnClickListener listener = getOnClickDelegate();

            return buildDialog(type, listener);
        }
    }
}
