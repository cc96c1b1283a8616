/*
 * Builds a dialog with the signed-in user's name and, below it, either the QR image from the
 * user's cached badge or a text saying the badge is unavailable. findBadge looks the badge up by
 * the user's ident in MyBadgeCache's cache object, and qrCodeUrl pulls the image url out of that
 * badge. Both helpers return null instead of failing at any missing step, so onCreateDialog only
 * has to test the final url to choose between the image and the text.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.user.MyBadgeCache;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.view.LoadableImageView;

import org.json.JSONObject;

/**
 * Shows the signed-in user's event badge: the user's name over the badge's QR code, from the
 * badge cached at the last user sync (so it works offline). Without a cached badge the dialog
 * says the badge is not available yet.
 */
public class MyBadgeDialogFragment extends DialogFragment {
    private static final String TAG = MyBadgeDialogFragment.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_USER_SYNC;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // User.getInstance() may give null. findBadge and the name text both accept that: there is
        // then no badge and no name text.
        User user = User.getInstance();
        JSONObject badge = findBadge(user);

        LinearLayout content = new LinearLayout(getActivity());
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        // The same standard padding is applied on all four sides of the column.
        int padding = getResources().getDimensionPixelSize(com.pelnenix.appDgLV2WgRoq.R.dimen.padding_standard);
        content.setPadding(padding, padding, padding, padding);

        TextView name = new TextView(getActivity());
        name.setGravity(Gravity.CENTER);
        name.setText(user != null ? user.displayName() : null);
        content.addView(name);

        // A null url here means there was no user, no ident, no cache entry, no "qrcode" object or
        // an empty url. Each of these picks the unavailable text below.
        String qrCodeUrl = qrCodeUrl(badge);
        if (qrCodeUrl != null) {
            LoadableImageView qrCode = new LoadableImageView(getActivity());
            qrCode.setAdjustViewBounds(true);
            qrCode.setScaleType(ImageView.ScaleType.FIT_CENTER);
            qrCode.setBitmapHandler(new BitmapHandlerFactory(getActivity()).getBitmapHandler());
            qrCode.setLoadable(new ListLoadable(qrCodeUrl));
            // MATCH_PARENT width, together with adjustViewBounds and FIT_CENTER, lets the code
            // scale to the dialog's width; the height follows the image's aspect ratio.
            content.addView(qrCode, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            TextView unavailable = new TextView(getActivity());
            unavailable.setGravity(Gravity.CENTER);
            unavailable.setText(R.string.my_badge_unavailable);
            content.addView(unavailable);
        }

        // The OK button is given a null listener, so it only dismisses the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.cc_my_badge)
                .setView(content)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    /**
     * @return the cached badge of the user, or null.
     */
    static JSONObject findBadge(User user) {
        String ident = user != null ? user.getIdent() : null;
        // Without an ident there is no key into the cache, so the cache is not read at all.
        if (TextUtils.isEmpty(ident)) {
            return null;
        }
        JSONObject badges = new MyBadgeCache().getCache();
        // The cache is a JSON object keyed by ident: for {"u1": {...}} and ident "u1" the inner
        // object is the badge. A missing cache, a missing key or a non-object value gives null.
        JSONObject badge = badges != null ? badges.optJSONObject(ident) : null;
        if (DEBUG) CCLogger.log(TAG, "findBadge", "badge for " + ident + " = " + badge);
        return badge;
    }

    /**
     * The badge's QR code image, kept at "qrcode" / "url".
     */
    static String qrCodeUrl(JSONObject badge) {
        JSONObject qrCode = badge != null ? badge.optJSONObject("qrcode") : null;
        // optString with a null fallback yields null for a missing key. The empty test then also
        // turns "" into null, so callers check a single case.
        String url = qrCode != null ? qrCode.optString("url", null) : null;
        return TextUtils.isEmpty(url) ? null : url;
    }
}
