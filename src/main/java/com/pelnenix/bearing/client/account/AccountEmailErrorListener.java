/*
 * Receives Volley request failures on behalf of a ConfirmActivity, keeping the activity passed in
 * at construction for use when handling them.
 */
package com.pelnenix.bearing.client.account;

import com.android.volley.Response;
import com.android.volley.VolleyError;

class AccountEmailErrorListener implements Response.ErrorListener {

        final private ConfirmActivity activity;

        AccountEmailErrorListener(ConfirmActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onErrorResponse(VolleyError error) {

        }
    }
