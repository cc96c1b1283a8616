package com.pelnenix.bearing.client.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorDescription;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login and logout on top of Android's AccountManager. A login uses the account that an
 * authenticator app keeps on the device when there is one, and the web login of
 * AuthenticationController otherwise. A logout pushed by another app removes that app's account
 * and signs its user out here.
 */
public final class CCAccountManager {

    private static final String TAG = CCAccountManager.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_AUTHENTICATION;

    /**
     * The device account type shared by the apps that sign in against the same accounts host.
     */
    static final String ACCOUNT_TYPE = "com.pelnenix.account";
    static final String AUTH_TOKEN_TYPE = "access_token";

    private CCAccountManager() {
    }

    /**
     * Signs the user in.
     *
     * @param signUp            open the sign-up form instead of the login form
     * @param forSelectedEvent  log in for the selected event, if one is selected
     * @param fromAuthenticator run the web login in authenticator mode
     * @param source            nx url to open after login; null stays on the current screen
     * @param activity          the activity that starts the login
     */
    public static void login(final boolean signUp, final boolean forSelectedEvent, final boolean fromAuthenticator,
                             final String source, final Activity activity) {
        final String eventOid = forSelectedEvent ? Event.getSelectedEventOid() : null;

        Account account = (signUp || fromAuthenticator) ? null : findSystemAccount(activity);
        if (account == null) {
            startWebLogin(signUp, eventOid, fromAuthenticator, source, activity);
            return;
        }

        if (DEBUG) {
            CCLogger.log(TAG, "login", String.format("using device account %s", account.name));
        }

        // The authenticator may show its own screen; the answer arrives on the main thread.
        AccountManager.get(activity).getAuthToken(account, AUTH_TOKEN_TYPE, null, activity,
                new AccountManagerCallback<Bundle>() {
                    @Override
                    public void run(AccountManagerFuture<Bundle> future) {
                        String token = null;
                        try {
                            token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
                        } catch (Exception e) {
                            CCLogger.error(TAG, "login", String.format("device account gave no token. Error message = %s", e.getLocalizedMessage()), e);
                        }

                        if (StringUtility.isNullOrEmpty(token)) {
                            startWebLogin(signUp, eventOid, fromAuthenticator, source, activity);
                        } else {
                            loginWithSystemToken(token, eventOid);
                            if (source != null) {
                                Navigator.getInstance().openUrl(source, activity);
                            }
                        }
                    }
                }, null);
    }

    /**
     * Another app signed the account ident out: removes the device accounts of this type named
     * ident (a null ident removes all of them; only the app whose authenticator holds the accounts
     * may remove them), and when the signed-in user is ident, signs this app out as a log-out does
     * (LogOutCleanupManager). Runs off the main thread.
     */
    public static void logout(String ident) {
        Context context = ApplicationDelegate.getContext();
        AccountManager accountManager = AccountManager.get(context);

        try {
            for (Account account : accountManager.getAccountsByType(ACCOUNT_TYPE)) {
                if (ident == null || ident.equals(account.name)) {
                    CCLogger.log(TAG, "logout", String.format("removing device account %s", account.name));
                    accountManager.removeAccount(account, null, null);
                }
            }
        } catch (SecurityException e) {
            CCLogger.error(TAG, "logout", String.format("cannot remove device account. Error message = %s", e.getLocalizedMessage()), e);
        }

        User user = User.getInstance();
        if (user.isAuthenticatedAsAppUser() && (ident == null || ident.equals(user.getIdent()))) {
            new LogOutCleanupManager().clean();
        }
    }

    /**
     * The first device account of this type, or null.
     */
    static Account findSystemAccount(Context context) {
        Account[] accounts;
        try {
            accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
        } catch (SecurityException e) {
            CCLogger.warn(TAG, "findSystemAccount", "not allowed to read device accounts");
            return null;
        }
        return accounts.length > 0 ? accounts[0] : null;
    }

    /**
     * Stores a token handed out by the device account and notes which app holds that account, so
     * that a logout can be sent to it.
     */
    private static void loginWithSystemToken(String token, String eventOid) {
        JSONObject tokenInfo = new JSONObject();
        try {
            tokenInfo.put("access_token", token);
        } catch (JSONException e) {
            CCLogger.error(TAG, "loginWithSystemToken", e.getLocalizedMessage(), e);
            return;
        }

        Context context = ApplicationDelegate.getContext();
        for (AuthenticatorDescription description : AccountManager.get(context).getAuthenticatorTypes()) {
            if (ACCOUNT_TYPE.equals(description.type)) {
                PreferencesHelper.setAuthenticatorPackageName(description.packageName);
                break;
            }
        }

        AuthenticationPayload payload = new AuthenticationPayload(eventOid, null);
        payload.setTokenInfo(tokenInfo);
        payload.migratePreviousFavorites();
        payload.persist();
        AppSetting.saveSettingValueForName(Boolean.TRUE.toString(), "using_system_account");
    }

    /**
     * Hands the login to AuthenticationController, which runs it in a web view.
     */
    static void startWebLogin(boolean signUp, String eventOid, boolean fromAuthenticator, String source, Activity activity) {
        Context context = (activity != null) ? activity : ApplicationDelegate.getContext();

        Intent intent = new Intent(context, AuthenticationController.class);
        intent.putExtra("auth_action", signUp ? "signup" : "login");
        if (source != null) {
            intent.putExtra("source", source);
        }
        if (eventOid != null) {
            intent.putExtra("event_oid", eventOid);
        }
        if (fromAuthenticator) {
            intent.putExtra("MODE", "from_authenticator");
        }
        if (activity == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        if (DEBUG) {
            CCLogger.log(TAG, "startWebLogin", String.format("extras = %s", intent.getExtras()));
        }
        context.startActivity(intent);
    }
}
