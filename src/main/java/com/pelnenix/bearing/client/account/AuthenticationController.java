/*
 * Runs a login or sign-up flow in a web view activity started for result, then uses the returned
 * callback URI to finish authentication and send the user back to the screen that started it.
 * Launch parameters arrive as intent extras, are read by initCallingFragmentNxUrl or restored from
 * saved state, and didLeaveApp makes onStart launch the web view only once. onActivityResult
 * passes the result to handleHubCallback, which either returns at once or runs an
 * ExchangeUrlStoryTask whose completion persists the payload and calls returnToApp. returnToApp
 * navigates to the destination and calls finish, which reports a result or a cancellation to the
 * account manager when the activity was started through it.
 */
package com.pelnenix.bearing.client.account;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.controller.IScreenLockable;
import com.pelnenix.bearing.client.eventguide.controller.ScreenLocker;
import com.pelnenix.bearing.client.eventguide.dialog.SmallProgressDialog;
import com.pelnenix.bearing.client.global.controller.AuthenticationWebViewController;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.analytics.TrackedParameterValue;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

/**
 * <p>
 * Activity used by the authenticator service to run the login and sign up flows.
 * </p>
 */
public class AuthenticationController extends AppCompatActivity implements IScreenLockable {

	/** The TAG */
	static final String TAG = AuthenticationController.class.getSimpleName();

    /**
     * Gates all the debug logging in this class.
     */
    public static final boolean DEBUG = DebugConstants.DEBUG_AUTHENTICATION;

    /**
     * Present only when the intent carried an authenticator response. finish reports to it once
     * and then clears it.
     */
    private AccountAuthenticatorResponse accountAuthenticatorResponse;
    /**
     * When this is still null at finish, the account manager request is reported as canceled.
     */
    private Bundle resultBundle;
    
    private String authenticationAction;
    private String authenticationChoice;
    private String selectedEventOid;
    /**
     * Destination URL to open after authentication. returnToApp takes it and then clears it.
     */
    private String nxUrlOfCallingFragment = null;
    /**
     * Becomes true when the web view is launched, so later onStart calls do not launch it again.
     * returnToApp navigates only while it is true.
     */
    private boolean didLeaveApp = false;
    /**
     * Created in didStartGetRequest but only shown from onResumeFragments.
     */
    private SmallProgressDialog dialog;
    /**
     * The value "from_authenticator" selects the plain exchange path in handleHubCallback.
     */
    private String mode;
    String environment;

    public final void setAccountAuthenticatorResult(Bundle result) {
    	resultBundle = result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DEBUG) {
        	CCLogger.log(TAG, "onCreate", String.format("savedInstanceState = %s", savedInstanceState));
        }
        
    	accountAuthenticatorResponse = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
    	if (accountAuthenticatorResponse != null) {
    		// Tells the account manager that this activity is now handling its request.
    		accountAuthenticatorResponse.onRequestContinued();
    	}

        // Without an action the activity shows a toast and finishes; finish only schedules the
        // close, so the steps below still run.
        if (getIntent().getStringExtra("auth_action") == null) {
            Toast.makeText(this, getString(R.string.account_action_unsupported), Toast.LENGTH_LONG)
                .show();
            finish();
        }

    	// Handle secondary entry from Hub callback
        Intent intent = getIntent();
        Uri data = intent.getData();
		// A data URI means the activity was opened by the callback itself. In a new instance
		// didLeaveApp is still false, so returnToApp only resets fields and finishes.
		if (data != null) {
            returnToApp(true);
		}
        
        // Restored values win over intent extras after recreation; a fresh start reads the extras.
        if (savedInstanceState != null) {
        	nxUrlOfCallingFragment = savedInstanceState.getString("source");
            authenticationAction = savedInstanceState.getString("auth_action");
            authenticationChoice = savedInstanceState.getString("choice");
            didLeaveApp = savedInstanceState.getBoolean("didLeaveApp");
            mode = savedInstanceState.getString("MODE");
            environment = savedInstanceState.getString("environment");
        } else {
            initCallingFragmentNxUrl();
        }
        
        updateLockState();

    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	if (DEBUG) {
    		CCLogger.log(TAG, "onDestroy");
    	}
    }

    /**
     * Reports the stored result bundle, or a canceled error when none was set. Clearing the
     * reference keeps a second finish from reporting again.
     */
    @Override
    public void finish() {
    	if (accountAuthenticatorResponse != null) {
    		if (resultBundle != null) {
    			accountAuthenticatorResponse.onResult(resultBundle);
    		} else {
    			accountAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
    		}
            accountAuthenticatorResponse = null;
    	}
    	super.finish();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        
        Intent theIntent = getIntent();
        if (DEBUG) {
        	CCLogger.log(TAG, "onStart", String.format("theIntent = %s", theIntent));
        }
        
        // onStart also runs on the return from the web view, so this flag keeps the web view from
        // launching again. With no action, only a warning is logged.
        if (!didLeaveApp) {
            if (authenticationAction == null) {
                CCLogger.warn(TAG, "onStart", "Unable to process undefined authentication action");
            } else { // authenticationAction != null
                didLeaveApp = true;

                String url;
                // "login" builds an authorization URL from the choice, event oid and environment.
                // Any other action opens the sign-up URL and logs a sign-up metric.
                if (authenticationAction.compareTo("login") == 0) {

                    // pass the selected event's oid if available
                    url = AuthenticationHelper.buildAuthorizationUrl(authenticationChoice, selectedEventOid, environment);
                } else {
                    url = AuthenticationHelper.buildSignUpUrl();

                    logMetrics(TrackedParameterValue.AUTH_ACTION_SIGN_UP);
                }

                Intent webIntent = new Intent(this, AuthenticationWebViewController.class);
                webIntent.putExtra("logInUrlKey", url);
                // onActivityResult does not check this request code; every result is handled the
                // same way.
                startActivityForResult(webIntent, 20);
            }
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        Intent intent = getIntent();
        Uri data = intent.getData();
        if (DEBUG) {
        	CCLogger.log(TAG, "onResume", String.format("data = %s", data));
        }
    }
    
    

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK hands the returned intent to the callback handling. Any other code finishes,
        // which reports a cancel unless a result bundle was set.
        if (resultCode == RESULT_OK) {
            // When the flag is false, the destination and action are re-read from the intent
            // before the callback is handled.
            if (!didLeaveApp) {
            	// Reconstruct the calling fragment's nxUrl from the intent extras
            	initCallingFragmentNxUrl();
            }
            handleHubCallback(data);
        } else {
            finish();
        }
    }
    
    
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        // The tag check keeps a second copy of the dialog from being shown after recreation, when
        // the fragment manager already holds one.
        if (dialog != null && getSupportFragmentManager() != null) {
            if (getSupportFragmentManager().findFragmentByTag("progress_indicator") == null) {
                dialog.show(getSupportFragmentManager(), "progress_indicator");
            }
        }
    }

    private void logMetrics(TrackedParameterValue action) {
        AnalyticsEngine.logAuthMetrics(action, null);
    }
    
    /**
     * Exit Story to return to app's default navigation
     * @param success whether authentication succeeded
     */
    public void returnToApp(boolean success) {
    	PreferencesHelper.setIsFirstLoad(false);
    	
    	// Reconstruct the destination url from the intent extras passed by the calling fragment
    	initCallingFragmentNxUrl();
		// The destination and action are taken and then cleared, so a later call cannot reuse
		// them.
		String nxUrlOfDestination = nxUrlOfCallingFragment;
    	nxUrlOfCallingFragment = null;
        authenticationAction = null;
    	
    	// Navigation happens only if the web view was launched; otherwise the activity just
    	// finishes.
    	if (didLeaveApp) {
    		didLeaveApp = false;
    		if (nxUrlOfDestination == null || !success) {
     	        // set activity result before finishing activity
	        	setResult(RESULT_OK);
	        	
	        	// we failed to get the destination source
	        	// just navigate to guide home screen
                if (nxUrlOfDestination != null && !"nx://eventDirectory".equalsIgnoreCase(nxUrlOfDestination)) {
                    Navigator.getInstance().openEventUrl(selectedEventOid, "nx://eventGuide", ApplicationDelegate.getContext());
                } else {
                    CCLogger.verbose(TAG, "returnToApp: ", "navigate to directory");
                }
    		} else {
    			// obtain the event oid (if available) from the destination nxUrl
    			String eventOid = AuthenticationHelper.getEventOidToSelect(nxUrlOfDestination);

    			if (eventOid != null && !eventOid.equals(selectedEventOid)) {
     	        	Event.setSelectedEvent(eventOid);
    			}
	        	
    			if (DEBUG) {
    				CCLogger.log(TAG, String.format("returnToApp : nxUrlOfDestination : %s", nxUrlOfDestination));
        			CCLogger.log(TAG, "returnToApp", String.format("event oid = %s, destinationFragment = %s", eventOid, nxUrlOfDestination));
    			}
    	        // Opens the destination in a new task with single-top, using the application
    	        // context because this activity is about to finish.
    	        boolean success2 = Navigator.getInstance().openUrl(nxUrlOfDestination, ApplicationDelegate.getContext(), Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP, null, null);
    	        if (!success2 && DEBUG) {
    	        	CCLogger.warn(TAG, "returnToApp: failed to navigate to calling fragment.");
    	        }
    		}
    	}
    	
    	finish();
    }
    
    protected void handleHubCallback(Intent intent) {
    	// A missing result intent or URI counts as failure: returnToApp(false).
    	if (intent == null) {
        	returnToApp(false);
        	return;
        }
    	
        Uri data = intent.getData();
        if (DEBUG) {
        	CCLogger.log(TAG, "handleHubCallback", String.format("Intent = %s, data = %s", intent, data));
        }
        
        if (data == null) {
        	returnToApp(false);
        	return;
        } else if ("from_authenticator".equals(mode)) {
            // In authenticator mode the exchanged payload is stored on a successful exchange, and
            // returnToApp receives that same success flag.
            ExchangeUrlStoryTask exit = new ExchangeUrlStoryTask(data) {
    			
    			@Override
    			protected void onPostExecute(ExchangeTokenResponse exchangeTokenResponse) {
    				if (exchangeTokenResponse.isSuccess()) {
    	    			AuthenticationPayload authPayload = exchangeTokenResponse.getAuthenticationPayload();
    					authPayload.persist();
    				}
                    returnToApp(exchangeTokenResponse.isSuccess());
    			}
    		};
            Void[] params = new Void[0];
            // The check chooses between a plain execute and the instrumentation helper's execute;
            // both run with an empty parameter array.
            if (!(exit instanceof AsyncTask)) {
                exit.execute(params);
            } else {
                AsyncTaskInstrumentation.execute((AsyncTask) exit, params);
            }
            return;
        } else {
            // Check for special cases where we want to complete the user signup or login process BEFORE
            // switching back to the source fragment. So far, these are:
            // - The user needs to fill out a Registration Code
            // - The user needed to choose one of multiple names associated with their email address
            String authMethod = data.getQueryParameter("auth_method");
            String code = data.getQueryParameter("code");
            String eventOid = Event.getSelectedEventOid();

            // 'authenticationAction' tells whether the flow was started from the login button or the sign-up button.
            boolean loginStarted = authenticationAction != null && authenticationAction.compareTo("login") == 0;
            boolean signupStarted = authenticationAction != null && authenticationAction.compareTo("signup") == 0;

            // Example: a login callback with a code parameter sets codeNeeded. A sign-up with
            // auth_method "pelnenix" and a code sets none of the four and goes straight back.
            boolean codeNeeded = loginStarted && code != null;
            // A profile is only looked up when login was started and an event is selected;
            // nameNeeded requires an auth method other than "pelnenix", and emailNeeded any
            // sign-up without a code.
            boolean profileAvailable = loginStarted && eventOid != null && User.getInstance().hasProfileForEvent(eventOid);
            boolean nameNeeded = signupStarted && authMethod != null && !authMethod.equals("pelnenix");
            boolean emailNeeded = signupStarted && code == null;

            // If any flag is set, the URI is exchanged, and on success favorites are migrated and
            // the payload persisted before returnToApp. If none is set, returnToApp(true) runs
            // with no exchange.
            if (codeNeeded || profileAvailable || nameNeeded || emailNeeded) {
                // enter guide and refresh tokens, returning to guide if tokens are refreshed successfully
                ExchangeUrlStoryTask exit = new ExchangeUrlStoryTask(data) {
                    @Override
                    protected void onPostExecute(ExchangeTokenResponse exchangeTokenResponse) {
                        if (exchangeTokenResponse.isSuccess()) {
                            // migrate favorites if we may have not currently signed in before
                            AuthenticationPayload authPayload = exchangeTokenResponse.getAuthenticationPayload();
                            authPayload.migratePreviousFavorites();
                            authPayload.persist();
                        }
                        returnToApp(exchangeTokenResponse.isSuccess());
                    }
                };
                Void[] params = new Void[0];
                if (!(exit instanceof AsyncTask)) {
                    exit.execute(params);
                } else {
                    AsyncTaskInstrumentation.execute((AsyncTask) exit, params);
                }
            } else {
                returnToApp(true);
                return;
            }
            
        }
    }

    /**
     * "source", "auth_action" and "choice" only change when the extra is present, so restored
     * values survive. "event_oid", "MODE" and "environment" are always overwritten and become null
     * when absent. For example, an intent without "MODE" resets mode to null.
     */
    public void initCallingFragmentNxUrl() {
    	Intent intent = getIntent();
    	if (intent.hasExtra("source")) {
    		nxUrlOfCallingFragment = intent.getStringExtra("source");
    	}
    	
    	if (intent.hasExtra("auth_action")) {
    		authenticationAction = intent.getStringExtra("auth_action");
    	}

        if (intent.hasExtra("choice")) {
            authenticationChoice = intent.getStringExtra("choice");
        }

        if (intent.hasExtra("event_oid")) {
            selectedEventOid = intent.getStringExtra("event_oid");
        } else {
            selectedEventOid = null;
        }

        mode = intent.getStringExtra("MODE");
        environment = intent.getStringExtra("environment");
    	
    	if (DEBUG) {
    		CCLogger.verbose(TAG, "initCallingFragmentNxUrl", String.format("nxUrlOfCallingFragment = %s, authenticationAction = %s", nxUrlOfCallingFragment, authenticationAction));
    	}
    }
    
    /**
     * Only creates and titles the dialog; onResumeFragments shows it.
     */
    public void didStartGetRequest() {
        if (DEBUG) {
            CCLogger.log(TAG, "didStartGetRequest", "Showing progress dialog");
        }

        dialog = new SmallProgressDialog();
        dialog.setTitle(getString(R.string.dialog_authenticating));
    }
    
    public void didFinishGetRequest(boolean success) {
        if (DEBUG) {
            CCLogger.log(TAG, "didFinishGetRequest", "Dismissing progress dialog");
        }

        // Dismisses only when the dialog is visible, attached, and no configuration change is
        // under way; otherwise the reference is kept.
        if (!isChangingConfigurations() && dialog != null && dialog.isVisible() && dialog.getFragmentManager() != null) {
            dialog.dismiss();
            dialog = null;
        }
        
        // Failure shows a toast and stays on this screen; success goes straight to
        // returnToApp(true).
        if (!success) {
        	Toast.makeText(this, R.string.cc_authentication_failed, Toast.LENGTH_SHORT).show();
        } else {
	        returnToApp(true);
        }
    }

    public void updateLockState() {
        ScreenLocker.updateLockState(this);
    }
    
    @Override  
    protected void onSaveInstanceState(Bundle outState) {  
        super.onSaveInstanceState(outState);
        
        // "source", "auth_action" and "choice" are saved from the intent extras rather than from
        // the fields. didLeaveApp, mode and environment are saved from the fields.
        Intent intent = getIntent();
        if (intent.hasExtra("source")) {
        	outState.putString("source", intent.getStringExtra("source"));
        }
        if (getIntent().hasExtra("auth_action")) {
        	outState.putString("auth_action", intent.getStringExtra("auth_action"));
        }
        if (getIntent().hasExtra("choice")) {
            outState.putString("choice", intent.getStringExtra("choice"));
        }
        outState.putBoolean("didLeaveApp", didLeaveApp);
        outState.putString("MODE", mode);
        outState.putString("environment", environment);
        
        if (DEBUG) {
        	CCLogger.log(TAG, "onSaveInstanceState", String.format("outState = %s", outState));
        }
    }  
    
}
