/*
 * Shows the account or sharing settings web page in a WebView, choosing the page by the "url"
 * extra ("account" or "profile") and building its address with query parameters, an access token,
 * a done-callback redirect and an optional anchor or link_to. CompassWebViewClient watches
 * navigation: reaching the done-callback URL finishes the activity, the base dashboard URL opens
 * the native event directory, and a progress dialog covers each page load. CompassWebChromeClient
 * forwards load progress to the activity. A pending file-upload callback and the camera handler
 * are carried across configuration changes and completed in onActivityResult. Cookie syncing runs
 * between onResume and onPause.
 */
package com.pelnenix.bearing.client.global.controller;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.eventguide.dialog.SmallProgressDialog;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.widget.BaseToolbarActivity;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.CameraHandler;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Views my settings with focus on account/sharing section
 */
public class MyAccountController extends BaseToolbarActivity {

    /**
     * All logging in this activity and its nested clients is gated on this flag.
     */
    private final static boolean DEBUG = DebugConstants.DEBUG_MYACCOUNT_WEBVIEW;
    private final static String TAG = MyAccountController.class.getSimpleName();

    /**
     * The two "url" extra values that select a base page and a title; getWebPageBaseUriBuilder
     * returns null for any other value.
     */
    private static final String PROFILE = "profile";
    private static final String NATIVE_APPLICATION = "account";
    /**
     * Created lazily by getCookieSyncManager from the application context, so repeated
     * resume/pause cycles reuse one instance.
     */
    private CookieSyncManager cookieSyncManager;

    private CompassWebChromeClient compassWebChromeClient;

    /**
     * File-upload callback waiting for a picked file; onRetainCustomNonConfigurationInstance keeps
     * it with cameraHandler across rotation, and onActivityResult sets it to null after delivering
     * an OK result.
     */
    private ValueCallback<Uri> mUploadMessage;
    private CameraHandler cameraHandler;

    public CookieSyncManager getCookieSyncManager() {
        if (cookieSyncManager == null) {
            cookieSyncManager = CookieSyncManager.createInstance(ApplicationDelegate.getContext());
        }
        return cookieSyncManager;
    }

    /**
     * Returns the "url" extra, or null when the bundle is null or has no such key; callers treat
     * null as "nothing to load".
     */
    private String getUrlCommand(Bundle bundle) {
        String urlCommand = null;
        if (DEBUG) {
            CCLogger.log(TAG, "getUrlCommand", String.format("bundle : %s", bundle));
        }
        if (bundle != null) {
            urlCommand = bundle.getString("url");
        }
        if (DEBUG) {
            CCLogger.log(TAG, "getUrlCommand", String.format("urlCommand : %s", StringUtils.defaultIfBlank(urlCommand, "NULL")));
        }
        return urlCommand;
    }

    /**
     * Null when the bundle is null or lacks the key; getWebPageUrl then falls back to link_to or
     * the plain address.
     */
    private String getAnchor(Bundle bundle) {
        String anchor = null;
        if (bundle != null) {
            anchor = bundle.getString("anchor");
        }
        return anchor;
    }

    private String getLinkTo(Bundle bundle) {
        String linkTo = null;
        if (bundle != null) {
            linkTo = bundle.getString("link_to");
        }

        return linkTo;
    }

    /**
     * Calls equals on urlCommand, so callers must pass a non-null command; getWebPageUrl uses the
     * result directly.
     */
    protected CompassUriBuilder getWebPageBaseUriBuilder(String urlCommand) {
        CompassUriBuilder baseUriBuilder = null;
        if (urlCommand.equals(NATIVE_APPLICATION)) {
            baseUriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_COMPASS_USER_ACCOUNT_URL);
        } else if (urlCommand.equals(PROFILE)) {
            baseUriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_COMPASS_USER_PROFILE_URL);
        }
        return baseUriBuilder;
    }

    /**
     * Profile pages also get requested_event (only when an event is selected) and product=Android;
     * every page gets app_view=true, the access token and redirect_uri set to the done-callback
     * URL that CompassWebViewClient watches to close the activity.
     */
    protected Uri getWebPageUrl(String urlCommand, String anchor, String linkTo) {

        CompassUriBuilder baseUri = getWebPageBaseUriBuilder(urlCommand);
        if (urlCommand.equals(PROFILE)) {
            String requestedEventOid = Event.getSelectedEventOid();
            if (!StringUtility.isNullOrEmpty(requestedEventOid)) {
                baseUri.appendQueryParameter("requested_event", requestedEventOid);
            }
            baseUri.appendQueryParameter("product", "Android");
        }

        baseUri.appendQueryParameter("app_view", Boolean.toString(true));

        baseUri.appendAccessToken();

        baseUri.appendQueryParameter("redirect_uri", new CompassUriBuilder(CompassUriBuilder.UrlType.NX_WEBVIEWDONE_CALLBACK).toString());

        baseUri.appendAccessToken();
        if (DEBUG) {
            CCLogger.log(TAG, "getWebPageUrl", String.format("urlCommand = %s, Base URL : %s", urlCommand, baseUri.toString()));
        }
        // An anchor wins over linkTo: anchor "share" gives base + "#share" and linkTo is ignored;
        // with only linkTo "Email" the result is base + "&link_to=email"; with neither, the built
        // URI is returned as is. Locale.ENGLISH keeps the lowercasing independent of the device
        // locale.
        return !TextUtils.isEmpty(anchor) ? Uri.parse(baseUri.build() + "#" + anchor) : !TextUtils.isEmpty(linkTo) ? Uri.parse(baseUri.build() + "&link_to="
                + linkTo.toLowerCase(Locale.ENGLISH)) : baseUri.build();
    }

    /**
     * Only acts when the bundle has no "title" key; an unknown or null command leaves the current
     * title unchanged.
     */
    private void setTitle(Bundle bundle) {

        if (bundle != null && !bundle.containsKey("title")) {

            String urlCommand = getUrlCommand(bundle);

            if (urlCommand != null) {

                if (urlCommand.equals(NATIVE_APPLICATION)) {
                    setTitle(getString(R.string.cc_account_settings));
                } else if (urlCommand.equals(PROFILE)) {
                    setTitle(getString(R.string.cc_sharing_settings));
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (DEBUG) {
            CCLogger.log(TAG, "onCreate",
                    String.format("Bundle savedInstanceState : %s", savedInstanceState != null ? savedInstanceState.keySet() : "NONE"));
        }

        showUpButton();

        // Non-null only when the activity is recreated after a configuration change; the array
        // comes from onRetainCustomNonConfigurationInstance as [upload callback, camera handler],
        // so a file pick started before rotation can still be completed.
        Object[] saved = (Object[]) getLastCustomNonConfigurationInstance();
        if (saved != null) {
            mUploadMessage = (ValueCallback<Uri>) saved[0];
            cameraHandler = (CameraHandler) saved[1];
            if (DEBUG) {
                CCLogger.log(TAG, "onCreate", String.format("using camera handler from getLastCustomNonConfigurationInstance() : mUploadMessage = %s, cameraHandler = %s", mUploadMessage, cameraHandler));
            }
        } else {
            if (DEBUG) {
                CCLogger.log(TAG, "onCreate", String.format("creating new camera handler"));
            }
            cameraHandler = new CameraHandler(this);
        }

        // Restored state contributes only the "url" entry, so after recreation anchor and link_to
        // are null and the page reloads without them; a first launch uses all intent extras.
        Bundle bundle = null;
        if (savedInstanceState != null) {
            bundle = new Bundle();
            bundle.putString("url", savedInstanceState.getString("url"));
        } else {
            Intent intent = getIntent();
            bundle = intent.getExtras();
        }
        if (DEBUG) {
            CCLogger.log(TAG, "onCreate",
                    String.format("Bundle : %s", bundle != null ? bundle.keySet() : "NONE"));
        }
        onCreateView(bundle);
        setTitle(bundle);
    }

    @Override
    protected int specifyContentViewId() {
        return com.pelnenix.appDgLV2WgRoq.R.layout.view_my_account_settings;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        if (DEBUG) {
            CCLogger.log(TAG, "onRetainCustomNonConfigurationInstance", String.format("saving uploadMessage and cameraHandler"));
        }

        // Element order must match the indexes read back in onCreate.
        return new Object[] {
                mUploadMessage, cameraHandler
        };
    }

    /**
     * A non-OK result hands null to any waiting callback. An OK result with no waiting callback is
     * only logged. Otherwise the camera request code yields the URI from cameraHandler, any other
     * request code delivers null, and the callback is then cleared so it is answered once.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (DEBUG) {
            CCLogger.log(TAG, "onActivityResult", String.format("requestCode = %s, resultCode = %s, intent = %s", requestCode, resultCode, data));
        }

        Uri returnData = null;
        if (resultCode != Activity.RESULT_OK) {
            if (mUploadMessage != null) {
                mUploadMessage.onReceiveValue(null);
            }
        } else if (mUploadMessage == null) {
            if (DEBUG) {
                CCLogger.log(TAG, "onActivityResult", String.format("no mUploadMessage"));
            }
        } else {
            // camera capture request code
            if (requestCode == 2888) {
                returnData = cameraHandler.handleActivityResult(resultCode, data);
            }

            mUploadMessage.onReceiveValue(returnData);
            mUploadMessage = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cookie syncing runs only while the activity is in the foreground; onPause stops it.
        getCookieSyncManager().startSync();
    }

    @Override
    public void onPause() {
        super.onPause();
        getCookieSyncManager().stopSync();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (DEBUG) {
            CCLogger.log(TAG, "onStop", "");
        }
    }

    /**
     * Copies every intent extra into the saved state, although onCreate reads back only "url".
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            final Intent intent = getIntent();
            final Bundle bundle = intent.getExtras();
            if (bundle != null) {
                outState.putAll(bundle);
            }
        }
        if (DEBUG) {
            CCLogger.log(TAG, "onSaveInstanceState", String.format("outState = %s", outState));
        }
    }

    /**
     * Called from onReceivedError and when no url command is given; here it only logs, and being
     * protected lets subclasses react differently.
     */
    protected void navigateOnError() {
        if (DEBUG) {
            CCLogger.log(TAG, "navigateOnError", "Error navigating to the page");
        }
    }

    /**
     * Runs after every finished page load, clearing the first-load flag in preferences.
     */
    protected void actionOnSuccess() {
        PreferencesHelper.setIsFirstLoad(false);
    }

    /**
     * Without a network connection it shows a dialog whose positive button leaves via
     * onBackPressed and loads nothing; otherwise it configures the WebView and loads the built
     * address.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void onCreateView(Bundle bundle) {

        if (DEBUG) {
            CCLogger.log(TAG, "onCreateView", String.format("Bundle : %s", bundle));
        }

        final String urlCommand = getUrlCommand(bundle);
        final String anchor = getAnchor(bundle);
        final String linkTo = getLinkTo(bundle);

        if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
            AlertDialogFragment dialog = new AlertDialogFragment();
            dialog.setArgumentsWithDefaultButtons(R.string.cc_no_network, R.string.cc_no_network_connection_message);
            dialog.show(getSupportFragmentManager(), "dialog");
            dialog.setDelegate(new AlertDialogFragment.DialogOnClickListener() {

                @Override
                public void doPositiveClick(final AlertDialogFragment dialog) {
                    MyAccountController.this.onBackPressed();
                }
            });
        } else {

            // A missing command is reported through navigateOnError and no page is loaded.
            if (urlCommand == null) {
                navigateOnError();
            } else {

                WebView webview = (WebView) findViewById(com.pelnenix.appDgLV2WgRoq.R.id.external_web_page);

                // clearView is called only on API 18 and lower.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    webview.clearView();
                }
                WebSettings settings = webview.getSettings();
                settings.setJavaScriptEnabled(true);

                settings.setDomStorageEnabled(true);

                settings.setAllowFileAccess(true);
                // Pages are always fetched fresh; onPageFinished also clears the cache after each
                // load.
                settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                settings.setAppCacheEnabled(false);
                // this is disabling hardware acceleration for the WebView
                webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

                // setSavePassword is only called below API 18.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    settings.setSavePassword(false);
                }

                webview.getSettings().setAllowContentAccess(true);
                webview.setWebViewClient(new CompassWebViewClient(this));
                // Kept in a field as well as installed on the WebView.
                compassWebChromeClient = new CompassWebChromeClient(this);
                webview.setWebChromeClient(compassWebChromeClient);

                // A null command was handled above; an empty string is only logged and nothing
                // loads.
                if (!StringUtility.isNullOrEmpty(urlCommand)) {
                    webview.loadUrl(getWebPageUrl(urlCommand, anchor, linkTo).toString());
                } else {
                    if (DEBUG) {
                        CCLogger.log(TAG, "onCreateView", String.format("urlCommand was empty : %s", urlCommand));
                    }
                }
            }
        }
    }

    /**
     * Uses the event context when an event is selected, the app context otherwise.
     * 
     * @return EVENT or APP
     */
    @Override
    protected DBContext.DBContextType getDBContextType() {
        return (Event.getSelectedEvent() != null) ? DBContext.DBContextType.EVENT : DBContext.DBContextType.APP;
    };

    /**
     * Static, so it holds no implicit outer reference; the activity is passed in explicitly.
     */
    private static final class CompassWebViewClient extends WebViewClient {

        /**
         * Built once per client and compared as a prefix in shouldOverrideUrlLoading.
         */
        String webViewDoneUrl = (new CompassUriBuilder(CompassUriBuilder.UrlType.NX_WEBVIEWDONE_CALLBACK)).build().toString();
        private MyAccountController activity;

        private SmallProgressDialog dialog;

        public CompassWebViewClient(MyAccountController activity) {
            this.activity = activity;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (DEBUG) {
                CCLogger.log(TAG, "shouldOverrideUrlLoading", String.format("WebViewClient.shouldOverrideUrlLoading : url = %s, webViewDoneUrl = %s", url, webViewDoneUrl));
            }
            // A prefix match, so the done-callback URL with any query string also closes the
            // activity; returning true stops the WebView from loading it.
            if (url.startsWith(webViewDoneUrl)) {
                activity.finish();
                return true;
            } else {
                // a link to the user dashboard opens the native event directory instead
                final CompassUriBuilder baseUri = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_BASE_URL);
                final String userDashBoard = baseUri.build().toString();
                if (DEBUG) {
                    CCLogger.log(TAG, "onCreateView", String.format("WebViewClient.shouldOverrideUrlLoading : url = %s, userDashBoard = %s", url, userDashBoard));
                }

                // Only an exact string match with the base URL is redirected; any other URL,
                // including the dashboard with extra path or query, falls through to return false
                // and loads in the WebView.
                if (userDashBoard.compareTo(url) == 0) {
                    Navigator.getInstance().openUrl("nx://eventDirectory", activity);
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (DEBUG) {
                CCLogger.error(TAG, "onReceivedError", String.format("WebViewClient.onReceivedError %d : %s : %s", errorCode, description, failingUrl));
            }
            // Every load error is passed to the activity's error hook.
            activity.navigateOnError();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (DEBUG) {
                CCLogger.log(TAG, "onPageStarted", String.format("WebViewClient.onPageStarted : url = %s", url));
            }
            // One progress dialog at a time: shown on a page start unless one is already
            // showing.
            if (dialog == null) {
                // The field records the shown dialog so onPageFinished can dismiss it and a later
                // page start can show a new one.
                dialog = SmallProgressDialog.showDialog(activity.getSupportFragmentManager());
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Passing true also removes disk files, so nothing from this page stays cached.
            view.clearCache(true);
            if (DEBUG) {
                CCLogger.log(TAG, "onPageFinished", String.format("WebViewClient.onPageFinished : url = %s", url));
            }
            if (dialog != null) {
                // Allowing state loss lets the dialog close even if the page finishes after the
                // activity has saved its state.
                dialog.dismissAllowingStateLoss();
                dialog = null;
            }
            // Flushes the page's cookies to storage right after each load.
            CookieSyncManager.getInstance().sync();

            activity.actionOnSuccess();
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            if (DEBUG) {
                CCLogger.log(TAG, "onLoadResource", String.format("WebViewClient.onLoadResource : url = %s", url));
            }
            super.onLoadResource(view, url);
        }

        @Override
        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            if (DEBUG) {
                CCLogger.log(TAG, "shouldOverrideKeyEvent", String.format("WebViewClient.shouldOverrideKeyEvent : KeyEvent = %s", event));
            }
            return super.shouldOverrideKeyEvent(view, event);
        }

        @Override
        public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
            if (DEBUG) {
                CCLogger.log(TAG, "onUnhandledKeyEvent", String.format("WebViewClient.onUnhandledKeyEvent : KeyEvent = %s", event));
            }
            super.onUnhandledKeyEvent(view, event);
        }

        @Override
        @TargetApi(11)
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            if (DEBUG) {
                CCLogger.log(TAG, "shouldInterceptRequest", String.format("WebViewClient.shouldInterceptRequest : url = %s", url));
            }
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
            if (DEBUG) {
                CCLogger.log(TAG, "onFormResubmission", String.format("WebViewClient.onFormResubmission : dontResend = %s, resend = %s", dontResend, resend));
            }
            super.onFormResubmission(view, dontResend, resend);
        };

    }

    /**
     * An inner (non-static) class; its activity field refers to the same activity that created it.
     */
    private final class CompassWebChromeClient extends WebChromeClient {
        private MyAccountController activity;

        public CompassWebChromeClient(MyAccountController activity) {
            this.activity = activity;
        }

        // update the progress bar when the page changes and hit a new page
        @Override
        public void onProgressChanged(WebView view, int progress) {
            if (DEBUG) {
                CCLogger.log(TAG, "onProgressChanged", String.format("WebChromeClient.onProgressChanged : progress = %s", progress));
            }
            // The WebView's context is cast to Activity. Progress arrives as 0–100 and is
            // multiplied by 100 for the 0–10000 range of setProgress: 45 becomes 4500.
            Activity webViewActivity = (Activity) view.getContext();
            webViewActivity.setProgress(progress * 100);
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
            if (DEBUG) {
                CCLogger.log(TAG, "onCreateWindow", String.format("WebChromeClient.onCreateWindow : dialog = %s, userGesture = %s, , resultMsg = %s", dialog, userGesture, resultMsg));
            }
            return true;
        }

        @Override
        public void onConsoleMessage(String message, int lineNumber, String sourceID) {
            if (DEBUG) {
                CCLogger.log(TAG, "onConsoleMessage", String.format("WebChromeClient.onConsoleMessage : message = %s, lineNumber = %s, sourceID = %s", message, lineNumber, sourceID));
            }
            super.onConsoleMessage(message, lineNumber, sourceID);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) {
            if (DEBUG) {
                CCLogger.log(TAG, "onConsoleMessage", String.format("WebChromeClient.onConsoleMessage API 8: message = %s, lineNumber = %s, sourceID = %s", cm.message(), cm.lineNumber(),
                        cm.sourceId()));
            }
            // Returning true marks the message as handled, so the WebView does not log it itself.
            return true;
        }

    }

}
