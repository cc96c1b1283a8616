package com.pelnenix.bearing.client.account;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Static entry points for the signed-in state: the token in use, the OAuth urls of the accounts
 * host, server logout and local logout cleanup. The token itself is kept by User.
 */
public final class AuthenticationHelper {

    private static final String TAG = AuthenticationHelper.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_AUTHENTICATION;

    /**
     * Set while a cleanup started by cleanupLogout runs, so a burst of 401 answers cleans up once.
     */
    private static final AtomicBoolean cleanupRunning = new AtomicBoolean(false);

    private AuthenticationHelper() {
    }

    /**
     * True when User has a token for the current context: the selected event's reg-code profile
     * when there is one, otherwise the app token.
     */
    public static boolean isAuthenticated() {
        return !StringUtility.isNullOrEmpty(getLocalAccessToken());
    }

    /**
     * The access token requests should carry, or null when nobody is signed in.
     */
    public static String getLocalAccessToken() {
        return User.getInstance().getAccessToken();
    }

    /**
     * Removes the stored app token. User's in-memory copy is refreshed by the caller through
     * User.updateAppAccessTokenInfo.
     */
    public static void clearAccessToken() {
        AppSetting.deleteSettingForName("tokenInfo");
    }

    /**
     * Checks a sign-in that came from a device account. When that account is no longer on the
     * device, the local session is ended too.
     */
    public static void validateSystemLogin(Activity activity) {
        if (!AppSetting.settingEnabledForKey("using_system_account")) {
            return;
        }

        if (!User.getInstance().isAuthenticatedAsAppUser()) {
            return;
        }

        if (CCAccountManager.findSystemAccount(activity) == null) {
            CCLogger.warn(TAG, "validateSystemLogin", "device account is gone, logging out");
            // Removed first, so the onStart and onResume checks do not both start a cleanup.
            AppSetting.deleteSettingForName("using_system_account");
            new CleanupLogoutTask(activity, null).execute();
        }
    }

    /**
     * Ends the local session without calling the server, e.g. after the server refused the token.
     * Does nothing when nobody is signed in or a cleanup from here is still running.
     */
    public static void cleanupLogout() {
        if (!isAuthenticated() || !cleanupRunning.compareAndSet(false, true)) {
            return;
        }

        if (DEBUG) {
            CCLogger.log(TAG, "cleanupLogout", "cleaning up the local session");
        }

        new CleanupLogoutTask(null, new CleanupLogoutTaskDelegate() {
            @Override
            public void cleanupFinished() {
                cleanupRunning.set(false);
            }
        }).execute();
    }

    /**
     * Tells the accounts host to end the session of the current token. The local cleanup is left
     * to the callback, which is told about success and failure alike; a null callback only sends
     * the request.
     */
    public static void logOut(HttpClientResultCallback callback) {
        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_OAUTH_LOGOUT_URL);
        builder.appendAccessToken();

        if (DEBUG) {
            CCLogger.log(TAG, "logOut", String.format("url = %s", builder.toString()));
        }

        CompassHttpClient.getInstance().post(builder.toString(), callback);
    }

    /**
     * The authorize url of the accounts host, for one event when eventOid is given. A non-empty
     * environment selects that environment's accounts host. choice, when given, is passed on.
     */
    public static String buildAuthorizationUrl(String choice, String eventOid, String environment) {
        CompassUriBuilder builder;
        if (!StringUtility.isNullOrEmpty(environment)) {
            builder = CompassUriBuilder.buildUpon(CompassUriBuilder.BaseUrlType.ACCOUNTS, environment);
            if (StringUtility.isNullOrEmpty(eventOid)) {
                builder.path(CompassUriBuilder.UrlType.V3_OAUTH_AUTHENTICATE_URL);
            } else {
                builder.path(CompassUriBuilder.UrlType.V3_OAUTH_AUTHENTICATE_EVENT_URL, eventOid);
            }
        } else if (StringUtility.isNullOrEmpty(eventOid)) {
            builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_OAUTH_AUTHENTICATE_URL);
        } else {
            // oauth/event_site/authorize becomes oauth/event_site/<oid>/authorize. The mapped url is
            // kept as it is up to its last segment, so a host mapping that prefixes the path
            // still applies.
            Uri authorizeUri = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_OAUTH_AUTHENTICATE_URL).build();
            List<String> segments = authorizeUri.getPathSegments();
            Uri.Builder eventUri = authorizeUri.buildUpon().path(null);
            for (int i = 0; i < segments.size() - 1; i++) {
                eventUri.appendPath(segments.get(i));
            }
            eventUri.appendPath(eventOid);
            eventUri.appendPath(segments.isEmpty() ? "authorize" : segments.get(segments.size() - 1));
            builder = new CompassUriBuilder(eventUri.build().toString());
        }

        appendAuthorizationParameters(builder);

        if (!StringUtility.isNullOrEmpty(choice)) {
            builder.appendQueryParameter("choice", choice);
        }

        String url = builder.toString();
        if (DEBUG) {
            CCLogger.log(TAG, "buildAuthorizationUrl", String.format("url = %s", url));
        }
        return url;
    }

    /**
     * The authorize url of the accounts host opened on its sign-up form.
     */
    public static String buildSignUpUrl() {
        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_OAUTH_AUTHENTICATE_URL);
        appendAuthorizationParameters(builder);
        builder.appendQueryParameter("signup", Boolean.toString(true));

        String url = builder.toString();
        if (DEBUG) {
            CCLogger.log(TAG, "buildSignUpUrl", String.format("url = %s", url));
        }
        return url;
    }

    /**
     * The app asks for a code that comes back on the nx callback, where the web view hands it to
     * AuthenticationController.
     */
    private static void appendAuthorizationParameters(CompassUriBuilder builder) {
        builder.appendQueryParameter("client_id", CompassUriBuilder.getAppOid());
        builder.appendQueryParameter("response_type", "code");
        builder.appendQueryParameter("redirect_uri", getRedirectUri());
    }

    /**
     * The nx callback the accounts host sends the code to.
     */
    static String getRedirectUri() {
        return new CompassUriBuilder(CompassUriBuilder.UrlType.NX_AUTHENTICATE_CALLBACK).toString();
    }

    /**
     * The event oid an nx url names in its event_oid parameter, or null.
     */
    public static String getEventOidToSelect(String nxUrl) {
        if (StringUtility.isNullOrEmpty(nxUrl)) {
            return null;
        }

        Uri uri = Uri.parse(nxUrl);
        if (!uri.isHierarchical()) {
            return null;
        }

        String eventOid = uri.getQueryParameter("event_oid");
        return StringUtility.isNullOrEmpty(eventOid) ? null : eventOid;
    }

    /**
     * Starts the web login for the selected event. After login, url is opened; with a null url the
     * user comes back to the current screen. arguments are not carried: AuthenticationController
     * reopens the destination by its url alone.
     */
    public static void redirectToLoginPage(Activity activity, String url, Bundle arguments) {
        if (DEBUG) {
            CCLogger.log(TAG, "redirectToLoginPage", String.format("url = %s, arguments = %s", url, arguments));
        }
        CCAccountManager.login(false, true, false, url, activity);
    }
}
