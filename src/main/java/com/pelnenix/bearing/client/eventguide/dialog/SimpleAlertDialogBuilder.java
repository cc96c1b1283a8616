package com.pelnenix.bearing.client.eventguide.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.pelnenix.bearing.R;

/**
 * Plain alerts that need no state: shown straight on the given context, which must be able to show
 * a window (an Activity). Nothing is shown for a finishing activity.
 */
public class SimpleAlertDialogBuilder {

    private SimpleAlertDialogBuilder() {
    }

    /**
     * "No network" alert asking to check the device connectivity.
     */
    public static void showCheckConnectivityDialog(Context context) {
        show(context, new AlertDialog.Builder(context)
                .setTitle(R.string.cc_no_network)
                .setMessage(R.string.cc_event_check_device_connectivity)
                .setPositiveButton(android.R.string.ok, null));
    }

    /**
     * Alert for a link that cannot be opened.
     */
    public static void showInvalidURLDialog(Context context) {
        show(context, new AlertDialog.Builder(context)
                .setTitle(R.string.invalid_url_dialog_title)
                .setMessage(R.string.invalid_url_dialog_message)
                .setPositiveButton(android.R.string.ok, null));
    }

    /**
     * Alert for photos that failed to load; the retry button calls the listener.
     */
    public static void showFailedToLoadPhotosDialog(Context context, DialogInterface.OnClickListener retryListener) {
        show(context, new AlertDialog.Builder(context)
                .setTitle(R.string.failed_to_load_photos_dialog_title)
                .setMessage(R.string.failed_to_load_photos_dialog_message)
                .setPositiveButton(R.string.failed_to_load_photos_retry, retryListener)
                .setNegativeButton(android.R.string.cancel, null));
    }

    private static void show(Context context, AlertDialog.Builder builder) {
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        builder.show();
    }
}
