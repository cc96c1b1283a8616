/*
 * Turns a Bitmap delivered by a Volley request into a drawable and shows it as the leading icon of
 * the ConfirmActivity's accountEmail text view.
 */
package com.pelnenix.bearing.client.account;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.android.volley.Response;

class AccountEmailIconListener implements Response.Listener<Bitmap> {

    final private ConfirmActivity activity;

    AccountEmailIconListener(ConfirmActivity activity) {
        this.activity = activity;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public void onResponse(Bitmap response) {
        // Passing the activity's resources lets the drawable take the screen's density when it
        // scales the bitmap.
        Drawable icon = new BitmapDrawable(activity.getResources(), response);
        // Start-relative placement exists only from API 17, so older devices put the icon on the
        // left instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            activity.accountEmail.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);
        } else {
            activity.accountEmail.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        }
    }
}
