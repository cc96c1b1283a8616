/*
 * Activity that signs the user in through a WebView. onCreate clears all cookies, enables
 * JavaScript and DOM storage, disables caching, then loads the url passed in the "logInUrlKey"
 * extra. AuthenticationWebViewClient watches navigation: a url starting with "nx" is returned to
 * the caller as the result data with RESULT_OK and the activity finishes. Other urls load
 * normally, with a small progress dialog shown while each page loads. Leaving through back or home
 * logs an ignored-auth analytics event and finishes without setting a result.
 */
package com.pelnenix.bearing.client.global.controller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.eventguide.controller.IScreenLockable;
import com.pelnenix.bearing.client.eventguide.controller.ScreenLocker;
import com.pelnenix.bearing.client.eventguide.dialog.SmallProgressDialog;
import com.pelnenix.util.analytics.TrackedParameterValue;

/**
 * AuthenticationWebViewController shows the sign-in page in a WebView and
 * returns the "nx" callback url as its result.
 */
public class AuthenticationWebViewController extends AppCompatActivity
							 	   implements IScreenLockable{

	//*********************************************************************************
	//Overridden Activity methods
	//*********************************************************************************


	@Override @SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.authentication_web_view);

		// updates the orientation lock
		this.updateLockState();

		final WebView webview = (WebView) this.findViewById(R.id.external_web_page);

		webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		//Set client for WebView
		webview.setWebViewClient(new AuthenticationWebViewClient(this));

		//Remove existing cookies
		CookieSyncManager.createInstance(this);
		// Clears every stored cookie so the sign-in page starts without an earlier session.
		CookieManager.getInstance().removeAllCookie();

		final WebSettings settings = webview.getSettings();
		settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAppCacheEnabled(false);
        settings.setAllowContentAccess(true);

        // Password saving is turned off only on API 18 and below.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			settings.setSavePassword(false);
		}

		Bundle queryBundle = this.getIntent().getExtras();

        // Without extras, no page is loaded and the activity shows an empty WebView.
        if(queryBundle != null) {
            webview.loadUrl(queryBundle.getString("logInUrlKey"));
        }

		if (this.getSupportActionBar() != null) {
			this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		this.getSupportActionBar().setIcon(com.pelnenix.bearing.R.drawable.ic_authenticator);
		this.setTitle(com.pelnenix.bearing.R.string.cc_sign_in);
	}

	public void updateLockState() {
		ScreenLocker.updateLockState(this);
	}


	//*********************************************************************************
	//Navigation Handling
	//*********************************************************************************

	/**
	 * Handles the home button as a back press
	 *
	 * @param item {@link android.view.MenuItem MenuItem}
	 * subclass tapped by user
	 * @return boolean value whether event should be consumed
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		switch(item.getItemId()) {
			case android.R.id.home:
				// Routed through onBackPressed so the home button also logs the ignored-auth
				// event.
				this.onBackPressed();

				handled = true;
				break;

			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}

		return handled;
	}

	@Override
	public void onBackPressed() {
		// No result was set on this path, so the caller receives the default RESULT_CANCELED.
		super.onBackPressed();

		// log the back button was hit
		AnalyticsEngine.logAuthMetrics(TrackedParameterValue.AUTH_ACTION_IGNORE, null);
	}
	
	//*********************************************************************************
	//Inner Class
	//*********************************************************************************

	private final class AuthenticationWebViewClient extends WebViewClient {
		
		private AuthenticationWebViewController activity;
		private SmallProgressDialog dialog;

		/**
		 * Holds the activity so it can reach the fragment manager and the configuration-change
		 * flag.
		 */
		public AuthenticationWebViewClient(AuthenticationWebViewController activity) { this.activity = activity; }

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean loadRequestUrl = false;

			// For example, a callback starting with "nx" becomes the result Intent's data.
			// Returning true stops the WebView from loading it; any other url returns false and
			// loads in place.
			if (url.startsWith("nx")) {
				Intent intent = new Intent();
				intent.setData(Uri.parse(url));
				setResult(Activity.RESULT_OK, intent);
				finish();

				loadRequestUrl = true;
			}

			return loadRequestUrl;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Only one dialog at a time. None is shown while the activity is being recreated for a
			// configuration change.
			if((dialog == null) && !activity.isChangingConfigurations()){
				dialog = SmallProgressDialog.showDialog(activity.getSupportFragmentManager());
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Skipped when no dialog exists or it is not attached. The state-loss variant still
			// dismisses after the activity's state has been saved.
			if(dialog != null && dialog.getFragmentManager() != null) {
				dialog.dismissAllowingStateLoss();
				dialog = null;
			}
		}
		
	}

}
