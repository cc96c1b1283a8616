package com.pelnenix.bearing.client.account;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.dialog.SmallProgressDialog;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

/**
 * Runs LogOutCleanupManager.clean off the main thread, then tells the delegate. While it runs, a
 * progress dialog is shown over the activity, if one is given.
 */
public class CleanupLogoutTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = CleanupLogoutTask.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_AUTHENTICATION;

    private final Activity activity;
    private final CleanupLogoutTaskDelegate delegate;
    private SmallProgressDialog dialog;

    /**
     * @param activity the activity to show progress over; may be null
     * @param delegate told when the cleanup is done; may be null
     */
    public CleanupLogoutTask(Activity activity, CleanupLogoutTaskDelegate delegate) {
        this.activity = activity;
        this.delegate = delegate;
    }

    @Override
    protected void onPreExecute() {
        if (activity instanceof FragmentActivity && !activity.isFinishing()) {
            dialog = new SmallProgressDialog();
            dialog.setTitle(activity.getString(R.string.cc_sign_out));
            dialog.setIndefinite(true);
            // The logout request may end after the activity saved its state.
            ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction()
                    .add(dialog, TAG).commitAllowingStateLoss();
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (DEBUG) {
            CCLogger.log(TAG, "doInBackground", "cleaning up after logout");
        }
        try {
            new LogOutCleanupManager().clean();
        } catch (Exception e) {
            CCLogger.error(TAG, "doInBackground", String.format("logout cleanup failed. Error message = %s", e.getLocalizedMessage()), e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (dialog != null && dialog.getFragmentManager() != null) {
            dialog.dismissAllowingStateLoss();
        }
        dialog = null;

        if (delegate != null) {
            delegate.cleanupFinished();
        }
    }
}
