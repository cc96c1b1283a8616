/*
 * Logs out one account in the background: each queued intent's "ident" extra names the account
 * handed to CCAccountManager.logout.
 */
package com.pelnenix.bearing.account;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.pelnenix.bearing.client.account.CCAccountManager;

public class CCAccountLogoutService extends IntentService {


    private static final String TAG = CCAccountLogoutService.class.getSimpleName();

    public CCAccountLogoutService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        Bundle extras = intent.getExtras();
        // The intent must carry extras, since getExtras returns null when it has none.
        String ident = extras.getString("ident");
        CCAccountManager.logout(ident);
    }

}
