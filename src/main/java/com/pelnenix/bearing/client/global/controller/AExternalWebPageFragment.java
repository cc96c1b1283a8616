/*
 * Builds a fresh WebView each time the view is created and keeps it in a field that the fragment's
 * lifecycle methods share with the inner WebViewClient. On first creation the page URL is loaded;
 * on re-creation the saved WebView state is restored instead. The client and the fragment also
 * share the progress dialog field, which dismissProgress always clears. Per page the client runs
 * onPageStarted, then possibly onReceivedError, then onPageFinished, and the pageFailed flag
 * carries the error from the second step to the third.
 */
package com.pelnenix.bearing.client.global.controller;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.bearing.client.eventguide.dialog.SmallProgressDialog;
import com.pelnenix.bearing.client.navigator.NavigationType;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

/**
 * Shows a web page of the account servers in a WebView. The page comes from
 * getWebPageUrl(urlCommand), where urlCommand is the "url" argument ("" when absent). Links back
 * into the app (nx URLs, such as a "redirect" to nx://eventDirectory) are opened by the Navigator
 * instead of the WebView. A finished page calls actionOnSuccess(), a failed one navigateOnError().
 */
public abstract class AExternalWebPageFragment extends Fragment {
    private static final String TAG = AExternalWebPageFragment.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_MYACCOUNT_WEBVIEW;

    private WebView webView;
    private SmallProgressDialog progressDialog;

    protected abstract String getWebPageUrl(String urlCommand);

    protected abstract void navigateOnError();

    protected abstract void actionOnSuccess();

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new WebView(getActivity());
        webView.setId(R.id.external_web_page);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Pages are always fetched from the network, never from the WebView cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebViewClient(new ExternalWebViewClient());
        return webView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A restored fragment gets its history and page back from the saved state, so
        // getWebPageUrl is not called again.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            Bundle args = getArguments();
            // Either a missing arguments bundle or a missing "url" gives "", so getWebPageUrl
            // never receives null.
            String urlCommand = args != null && args.getString("url") != null ? args.getString("url") : "";
            String url = getWebPageUrl(urlCommand);
            if (DEBUG) CCLogger.log(TAG, "onViewCreated", "loading " + url);
            webView.loadUrl(url);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // webView is null between onDestroyView and the next onCreateView, and a save can happen
        // in that window.
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    @Override
    public void onDestroyView() {
        // The dialog is dismissed first, and loading is stopped before destroy() so no further
        // client callbacks arrive for this view.
        dismissProgress();
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
        super.onDestroyView();
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            // A callback may arrive after the state is saved, where a plain dismiss would throw
            // IllegalStateException.
            progressDialog.dismissAllowingStateLoss();
            progressDialog = null;
        }
    }

    private class ExternalWebViewClient extends WebViewClient {
        /**
         * Reset per page in onPageStarted, so an error on an earlier page does not block the next
         * page's success.
         */
        private boolean pageFailed;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Without an attached activity the nx URL is not taken over, and false hands it back
            // to the WebView.
            if (url != null && NavigationType.isNXUrl(url) && getActivity() != null) {
                Navigator.getInstance().openUrl(url, getActivity());
                return true;
            }
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            pageFailed = false;
            // The null check keeps a single dialog across redirects, and isAdded() ensures
            // getFragmentManager() has a manager to show it on.
            if (progressDialog == null && isAdded()) {
                progressDialog = SmallProgressDialog.showDialog(getFragmentManager());
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            dismissProgress();
            // onPageFinished also fires after a failed load, so the flag stops actionOnSuccess
            // from following navigateOnError.
            if (!pageFailed) {
                actionOnSuccess();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            CCLogger.error(TAG, "onReceivedError", String.format("%d : %s : %s", errorCode, description, failingUrl));
            pageFailed = true;
            dismissProgress();
            navigateOnError();
        }
    }
}
