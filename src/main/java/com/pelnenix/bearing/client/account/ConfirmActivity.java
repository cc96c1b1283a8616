/*
 * A consent screen that another app reaches to borrow this app's sign-in. The
 * accountAuthenticatorResponse field ties the steps together: onCreate takes it from the intent,
 * onAllowAccess answers it with the result, and finish answers it with a cancel error if nobody
 * has answered it yet. Each answering path sets the field to null, so the account manager gets
 * exactly one answer. The calling app's label and the user's email fill the header and account
 * line, and the user's icon is loaded over the network when the user has one.
 */
package com.pelnenix.bearing.client.account;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageRequest;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;

import butterknife.ButterKnife;

/**
 * Asks the signed-in user whether another app may use their account. Allowing hands the caller the
 * account name, type and access token as the activity result, and to the account manager when it
 * started this screen; cancelling hands back nothing.
 */
public class ConfirmActivity extends AppCompatActivity {

    private static final String TAG = ConfirmActivity.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_AUTHENTICATION;

    TextView accountEmail;
    TextView authorizeAppHeader;

    private AccountAuthenticatorResponse accountAuthenticatorResponse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.pelnenix.appDgLV2WgRoq.R.layout.authentication_confirm);
        ButterKnife.inject(this);

        // The extra is present only when the account manager started this screen through an
        // authenticator. onRequestContinued tells it the request now waits on the user.
        accountAuthenticatorResponse = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        if (accountAuthenticatorResponse != null) {
            accountAuthenticatorResponse.onRequestContinued();
        }

        authorizeAppHeader.setText(getString(R.string.cc_confirm_authorize_app, getCallingAppLabel()));
        accountEmail.setText(User.getInstance().getEmail());

        String iconUrl = User.getInstance().getUserIconUrl();
        if (!StringUtility.isNullOrEmpty(iconUrl)) {
            // A max width and height of 0 make Volley decode the icon at its full size.
            ImageRequest request = new ImageRequest(iconUrl, new AccountEmailIconListener(this), 0, 0,
                    ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.ARGB_8888, new AccountEmailErrorListener(this));
            NetworkQueue.getInstance().addToRequestQueue(request);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ButterKnife.reset(this);
    }

    /**
     * The label of the app that asked, or its package name when it has no label.
     */
    private String getCallingAppLabel() {
        // getCallingPackage is null unless the caller started this screen for a result, so the
        // header then names the app as unknown.
        String callingPackage = getCallingPackage();
        if (callingPackage == null) {
            return getString(R.string.unknown);
        }
        try {
            PackageManager packageManager = getPackageManager();
            ApplicationInfo info = packageManager.getApplicationInfo(callingPackage, 0);
            return packageManager.getApplicationLabel(info).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return callingPackage;
        }
    }

    public void onCancel(View view) {
        if (DEBUG) {
            CCLogger.log(TAG, "onCancel", String.format("calling package = %s", getCallingPackage()));
        }
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * A request the account manager is still waiting on, e.g. after back was pressed, is answered
     * as cancelled.
     */
    @Override
    public void finish() {
        // Nulling the response after onError keeps a repeated finish from answering twice.
        if (accountAuthenticatorResponse != null) {
            accountAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            accountAuthenticatorResponse = null;
        }
        super.finish();
    }

    /**
     * Without a signed-in user there is nothing to share, which counts as a cancel.
     */
    public void onAllowAccess(View view) {
        String token = AuthenticationHelper.getLocalAccessToken();
        if (StringUtility.isNullOrEmpty(token)) {
            CCLogger.warn(TAG, "onAllowAccess", "nobody is signed in");
            onCancel(view);
            return;
        }

        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, User.getInstance().getIdent());
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, CCAccountManager.ACCOUNT_TYPE);
        result.putString(AccountManager.KEY_AUTHTOKEN, token);

        if (DEBUG) {
            CCLogger.log(TAG, "onAllowAccess", String.format("calling package = %s", getCallingPackage()));
        }
        // The response is nulled before finish runs, so finish does not follow this result with a
        // cancel error.
        if (accountAuthenticatorResponse != null) {
            accountAuthenticatorResponse.onResult(result);
            accountAuthenticatorResponse = null;
        }
        // The same bundle also goes back as the activity result, for a caller that started this
        // screen with startActivityForResult and not through the account manager.
        setResult(RESULT_OK, new Intent().putExtras(result));
        finish();
    }
}
