package com.pelnenix.bearing.client.navigator.access;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationActivity;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.detail.SyncableAction;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.eventguide.dialog.SmallProgressDialog;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigator.NavigationAccessController;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Headless fragment (tag "access_handler") of the event guide screens that leads the user through
 * the access steps: logging in (to sync, or because an action needs it), joining the attendee list,
 * asking to be let in to an invite-only event. It shows the access dialogs, remembers the action
 * the user wanted while the login runs, and performs it when the guide comes back
 * (completeLastAction). It shows a progress indicator between the local broadcasts
 * "com.pelnenix.networkActionStarted" and "com.pelnenix.networkActionFinished", and tells the user
 * once when a user update took away the rights for the selected event.
 *
 * Argument: "com.pelnenix.activeEvent", the event of the hosting screen.
 */
public class AccessHandler extends Fragment {
    private static final String TAG = AccessHandler.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_AUTHENTICATION;

    static final String ACCESS_DIALOG_TAG = "access_dialog";
    static final String PROGRESS_DIALOG_TAG = "access_progress";
    static final String SHOW_RIGHTS_CHANGE_DIALOG = "showRightsChangeDialog";

    private static final String STATE_PERFORM_LAST_ACTION = "performLastAction";
    private static final String STATE_LAST_ACTION_URL = "lastActionUrl";
    private static final String STATE_LAST_ACTION_ARGUMENTS = "lastActionArguments";

    private boolean performLastAction;
    private String lastActionUrl;
    private Bundle lastActionArguments;

    private BroadcastReceiver receiver;

    public AccessHandler() {
    }

    /**
     * Whether the rights-change notice may be shown (an app setting). Log-out turns it off, so the
     * rights lost by logging out are not announced.
     */
    public static void setShowRightsChangeDialogSetting(boolean show) {
        AppSetting.saveSettingValueForName(show ? "1" : "0", SHOW_RIGHTS_CHANGE_DIALOG);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            performLastAction = savedInstanceState.getBoolean(STATE_PERFORM_LAST_ACTION);
            lastActionUrl = savedInstanceState.getString(STATE_LAST_ACTION_URL);
            lastActionArguments = savedInstanceState.getBundle(STATE_LAST_ACTION_ARGUMENTS);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_PERFORM_LAST_ACTION, performLastAction);
        outState.putString(STATE_LAST_ACTION_URL, lastActionUrl);
        outState.putBundle(STATE_LAST_ACTION_ARGUMENTS, lastActionArguments);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A signed-in user has rights that can be taken away; a later loss is announced once.
        if (AuthenticationHelper.isAuthenticated() && !AppSetting.settingEnabledForKey(SHOW_RIGHTS_CHANGE_DIALOG)) {
            setShowRightsChangeDialogSetting(true);
        }
        if (receiver == null) {
            registerReceiver();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(receiver);
            receiver = null;
        }
    }

    private void registerReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.pelnenix.networkActionStarted".equals(action)) {
                    showProgress();
                } else if ("com.pelnenix.networkActionFinished".equals(action)) {
                    hideProgress();
                } else if ("com.pelnenix.userUpdated".equals(action)) {
                    checkRightsChange();
                }
            }
        };
        IntentFilter filter = new IntentFilter("com.pelnenix.networkActionStarted");
        filter.addAction("com.pelnenix.networkActionFinished");
        filter.addAction("com.pelnenix.userUpdated");
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(receiver, filter);
    }

    Event getEvent() {
        Bundle args = getArguments();
        Event event = args != null ? (Event) args.getParcelable("com.pelnenix.activeEvent") : null;
        return event != null ? event : Event.getSelectedEvent();
    }

    //==========================================================================
    // The action waiting for the login
    //==========================================================================

    /**
     * True while an action waits to be performed once the user is back from the login.
     */
    public boolean getPerformLastAction() {
        return performLastAction;
    }

    /**
     * Opens the URL of the action that waited for the login, if the login succeeded. The waiting
     * action is dropped either way.
     */
    public void completeLastAction() {
        boolean perform = performLastAction;
        String url = lastActionUrl;
        Bundle arguments = lastActionArguments;
        clearLastAction();

        if (perform && url != null && AuthenticationHelper.isAuthenticated() && getActivity() != null) {
            if (DEBUG) CCLogger.log(TAG, "completeLastAction", "opening " + url);
            Navigator.getInstance().openUrl(url, getActivity(), -1, arguments);
        }
    }

    private void clearLastAction() {
        performLastAction = false;
        lastActionUrl = null;
        lastActionArguments = null;
    }

    /**
     * Sends the user to the login; url (with its arguments) is opened once the user is back.
     */
    void startLogin(FragmentActivity activity, String url, Bundle arguments) {
        if (activity == null) {
            return;
        }
        lastActionUrl = url;
        lastActionArguments = arguments;
        performLastAction = url != null;
        // No destination for the login screen: completeLastAction opens url once the user is back.
        AuthenticationHelper.redirectToLoginPage(activity, null, arguments);
    }

    //==========================================================================
    // Log in
    //==========================================================================

    /**
     * For an action that syncs with the user's account (bookmarks, ratings, schedule): a signed-out
     * user is offered the login once per syncKey. Returns true when the login was offered, so the
     * caller holds the action back. Its positive button runs the handler; unless the handler
     * returns true (it handled everything) the user then goes to the login, and url opens after it.
     *
     * @param showDialog false to go to the login page straight away, without asking
     */
    public boolean redirectToLoginPage(boolean showDialog, String syncKey, final String url, final Bundle arguments,
                                       final AccessDialogBuilder.SyncableActionHandler handler) {
        if (AuthenticationHelper.isAuthenticated()) {
            return false;
        }
        if (!showDialog) {
            startLogin(getActivity(), url, arguments);
            return true;
        }

        AlertDialogFragment.DialogOnClickListener listener = new AlertDialogFragment.DialogOnClickListener() {
            @Override
            public void doPositiveClick(AlertDialogFragment dialogFragment) {
                if (handler == null || !handler.onPositiveButtonClick()) {
                    startLogin(dialogFragment.getActivity(), url, arguments);
                }
            }
        };
        DialogFragment dialog = new AccessDialogBuilder.LoginToSync(syncKey, url, arguments, listener).build();
        return showDialog(dialog);
    }

    public boolean redirectToLoginPage(boolean showDialog, String syncKey, String url, Bundle arguments) {
        return redirectToLoginPage(showDialog, syncKey, url, arguments, null);
    }

    //==========================================================================
    // Access to actions and content
    //==========================================================================

    /**
     * Leads the user through what is missing before an action or a content URL.
     *
     * For an action: a signed-in user may go ahead; a signed-out one is offered the login when the
     * action syncs with the account (see redirectToLoginPage), and is told to log in otherwise.
     *
     * For a content URL (action null) the NavigationAccessController decides: log in, join the
     * attendee list (required, or offered once), ask for an invitation, or the notice that the user
     * was removed from the event.
     *
     * Returns true when the user has to do something first; url (with arguments) opens once that
     * is done.
     */
    public boolean handleAccess(SyncableAction action, String url, Bundle arguments, AccessDialogBuilder.SyncableActionHandler handler) {
        if (action != null) {
            if (AuthenticationHelper.isAuthenticated()) {
                return false;
            }
            if (action.getSyncKey() != null) {
                return redirectToLoginPage(true, action.getSyncKey(), url, arguments, handler);
            }
            return showLoginDialog(url, arguments);
        }

        FragmentActivity activity = getActivity();
        if (url == null || activity == null) {
            return false;
        }
        NavigationAccessController.AuthenticationAction authenticationAction =
                new NavigationAccessController().getAuthenticationAction(url, activity, null);
        switch (authenticationAction) {
            case MUST_LOGIN_TO_PROCEED:
                return showLoginDialog(url, arguments);
            case MUST_REGISTER_TO_PROCEED:
                return showMustRegisterDialog(url, arguments, activity);
            case OPTIONALLY_REGISTER_TO_PROCEED:
                return showOptionallyRegisterDialog(url, arguments, activity);
            case MUST_BE_INVITED_TO_PROCEED:
                showIWasInvitedOrRequestAccessDialog(url, arguments, activity);
                return true;
            case REMOVED_FROM_EVENT:
                return showDialog(new AccessDialogBuilder.Simple(AccessDialogBuilder.Type.ACCESS_REVOKED_RESTRICTED_ACCESS).build());
            default:
                return false;
        }
    }

    /**
     * "You must log in" dialog; its positive button goes to the login.
     */
    boolean showLoginDialog(final String url, final Bundle arguments) {
        AccessDialogBuilder builder = new AccessDialogBuilder.Login(url, arguments);
        builder.setOnClickDelegate(new AlertDialogFragment.DialogOnClickListener() {
            @Override
            public void doPositiveClick(AlertDialogFragment dialogFragment) {
                startLogin(dialogFragment.getActivity(), url, arguments);
            }
        });
        return showDialog(builder.build());
    }

    /**
     * The user is not on the attendee list of the invite-only event: "I was invited" signs in to
     * the event with the invitation's registration code (AuthenticationActivity); the other button
     * asks the organizers to let the user in.
     */
    public void showIWasInvitedOrRequestAccessDialog(final String url, final Bundle arguments, final Context context) {
        AlertDialogFragment.DialogOnClickListener listener = new AlertDialogFragment.DialogOnClickListener() {
            @Override
            public void doPositiveClick(AlertDialogFragment dialogFragment) {
                lastActionUrl = url;
                lastActionArguments = arguments;
                performLastAction = url != null;
                dialogFragment.getActivity().startActivity(new Intent(dialogFragment.getActivity(), AuthenticationActivity.class)
                        .putExtra("com.pelnenix.activeEvent", getEvent()));
            }

            @Override
            public void doNegativeClick(AlertDialogFragment dialogFragment) {
                requestAttendance();
            }
        };
        AccessDialogBuilder builder = new AccessDialogBuilder.Simple(AccessDialogBuilder.Type.WAS_INVITED_OR_REQUEST_ACCESS);
        builder.setOnClickDelegate(listener);
        showDialog(builder.build());
    }

    /**
     * Asks the hub to let the user attend the selected event: POST request_attendance with
     * {event_oid, access_token}.
     */
    void requestAttendance() {
        Event event = getEvent();
        if (event == null) {
            return;
        }
        JSONObject post = new JSONObject();
        try {
            post.put("event_oid", event.getOid());
            post.put("access_token", AuthenticationHelper.getLocalAccessToken());
        } catch (JSONException e) {
            CCLogger.error(TAG, "requestAttendance", "failed to build the request", e);
        }
        final Context context = ApplicationDelegate.getContext();
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.pelnenix.networkActionStarted"));
        CompassHttpClient.getInstance().post(new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_REQUEST_ATTENDANCE).toString(), post,
                new HttpClientResultCallback() {
                    @Override
                    public void didStartRequest() {
                    }

                    @Override
                    public void didFinishRequest(int statusCode, Header[] headers, Object result) {
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.pelnenix.networkActionFinished"));
                    }

                    @Override
                    public void didFinishWithError(HubError hubError) {
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.pelnenix.networkActionFinished"));
                        CCLogger.warn(TAG, "requestAttendance", "request failed: " + (hubError != null ? hubError.getMessage() : null));
                        showDialog(new AccessDialogBuilder.Simple(AccessDialogBuilder.Type.NETWORK_CONNECTION_FAILURE).build());
                    }
                });
    }

    /**
     * The user must join the attendee list of the open event; joining opens url afterwards.
     */
    boolean showMustRegisterDialog(final String url, final Bundle arguments, final Context context) {
        MustRegisterAsAttendeeBuilder builder = new MustRegisterAsAttendeeBuilder(url, arguments, context, openUrlWhenFinished(url, arguments));
        return showDialog(builder.build());
    }

    /**
     * The user is offered to join the attendee list, once per event; declining still opens url.
     */
    boolean showOptionallyRegisterDialog(final String url, final Bundle arguments, final Context context) {
        if (EventSetting.settingEnabledForKey("didAskUserToJoinAttendee")) {
            return false;
        }
        OptionallyRegisterAsAttendeeBuilder builder = new OptionallyRegisterAsAttendeeBuilder(url, arguments, context, true, null,
                openUrlWhenFinished(url, arguments));
        return showDialog(builder.build());
    }

    private FinishAction openUrlWhenFinished(final String url, final Bundle arguments) {
        return new FinishAction() {
            @Override
            public void finishedWithSuccess() {
                if (url != null && getActivity() != null) {
                    Navigator.getInstance().openUrl(url, getActivity(), -1, arguments);
                }
            }

            @Override
            public void finishedWithFailure(HubError err) {
                CCLogger.warn(TAG, "finishedWithFailure", "could not join the attendee list: " + (err != null ? err.getMessage() : null));
                showDialog(new AccessDialogBuilder.Simple(AccessDialogBuilder.Type.NETWORK_CONNECTION_FAILURE).build());
            }
        };
    }

    /**
     * The account settings while an event is selected: a user who logged in for this event only
     * (registration code) has no account to set, and is asked to log in or sign up with an account;
     * the settings open after that. Anyone else gets the settings right away.
     */
    public void handleAccessToAccountSettings(final String url, final Context context) {
        User.AccessTokenInfo token = User.getInstance().getAccessTokenInfo();
        if (token != null && token.isRegCodeUser()) {
            AccessDialogBuilder builder = new AccessDialogBuilder.Simple(AccessDialogBuilder.Type.SIGN_UP_OR_LOGIN_WITH_CC_USER);
            builder.setOnClickDelegate(new AlertDialogFragment.DialogOnClickListener() {
                @Override
                public void doPositiveClick(AlertDialogFragment dialogFragment) {
                    startLogin(dialogFragment.getActivity(), url, null);
                }
            });
            showDialog(builder.build());
        } else {
            Navigator.getInstance().openUrl(url, context);
        }
    }

    //==========================================================================
    // Rights change
    //==========================================================================

    /**
     * After a user update: if the user is now blocked from the selected event, or lost a preview
     * event, the user is told once and taken back to the event directory.
     */
    void checkRightsChange() {
        if (!AppSetting.settingEnabledForKey(SHOW_RIGHTS_CHANGE_DIALOG) || !AuthenticationHelper.isAuthenticated()) {
            return;
        }
        Event event = Event.getSelectedEvent();
        if (event == null) {
            return;
        }
        User user = User.getInstance();
        AccessDialogBuilder.Type type = null;
        if (user.isBlockedFromEvent(event.getOid())) {
            type = AccessDialogBuilder.Type.ACCESS_REVOKED_RESTRICTED_ACCESS;
        } else if (Boolean.TRUE.equals(event.isPreview()) && !user.isAssociatedWithEvent(event.getOid())
                && !user.isOrganizerForEvent(event.getOid()) && !user.isAdmin()) {
            type = AccessDialogBuilder.Type.ACCESS_REVOKED_PREVIEW;
        }
        if (type == null) {
            return;
        }

        setShowRightsChangeDialogSetting(false);
        AccessDialogBuilder builder = new AccessDialogBuilder.Simple(type);
        builder.setOnClickDelegate(new AlertDialogFragment.DialogOnClickListener() {
            @Override
            public void doPositiveClick(AlertDialogFragment dialogFragment) {
                if (dialogFragment.getActivity() != null) {
                    Navigator.getInstance().returnToEventDirectory(dialogFragment.getActivity());
                }
            }
        });
        showDialog(builder.build());
    }

    //==========================================================================
    // Dialogs
    //==========================================================================

    /**
     * Shows the dialog unless it is null or the screen is going away; true when shown.
     */
    boolean showDialog(DialogFragment dialog) {
        FragmentActivity activity = getActivity();
        if (dialog == null || activity == null || activity.isFinishing() || !isAdded()) {
            return false;
        }
        getFragmentManager().beginTransaction().add(dialog, ACCESS_DIALOG_TAG).commitAllowingStateLoss();
        return true;
    }

    private void showProgress() {
        FragmentManager fm = getFragmentManager();
        if (fm != null && fm.findFragmentByTag(PROGRESS_DIALOG_TAG) == null) {
            SmallProgressDialog dialog = new SmallProgressDialog();
            dialog.setIndefinite(true);
            fm.beginTransaction().add(dialog, PROGRESS_DIALOG_TAG).commitAllowingStateLoss();
        }
    }

    private void hideProgress() {
        FragmentManager fm = getFragmentManager();
        Fragment dialog = fm != null ? fm.findFragmentByTag(PROGRESS_DIALOG_TAG) : null;
        if (dialog instanceof DialogFragment) {
            ((DialogFragment) dialog).dismissAllowingStateLoss();
        }
    }
}
