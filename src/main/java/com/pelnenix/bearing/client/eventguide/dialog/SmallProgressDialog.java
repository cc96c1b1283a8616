package com.pelnenix.bearing.client.eventguide.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

/**
 * A small progress indicator with an optional title, shown as a dialog. Title and mode are kept in
 * the arguments, so set them before the dialog is shown.
 */
public class SmallProgressDialog extends DialogFragment {

    public static final String TAG = SmallProgressDialog.class.getSimpleName();

    private static final String ARG_TITLE = "title";
    private static final String ARG_INDEFINITE = "indefinite";

    public SmallProgressDialog() {
    }

    /**
     * Creates an indefinite progress dialog and shows it right away.
     */
    public static SmallProgressDialog showDialog(FragmentManager fragmentManager) {
        SmallProgressDialog dialog = new SmallProgressDialog();
        dialog.setIndefinite(true);
        dialog.show(fragmentManager, TAG);
        return dialog;
    }

    public void setTitle(String title) {
        getOrCreateArguments().putString(ARG_TITLE, title);
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setTitle(title);
        }
    }

    /**
     * true for a spinner with no percentage.
     */
    public void setIndefinite(boolean indefinite) {
        getOrCreateArguments().putBoolean(ARG_INDEFINITE, indefinite);
    }

    private Bundle getOrCreateArguments() {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
            setArguments(args);
        }
        return args;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        Bundle args = getArguments();
        String title = args != null ? args.getString(ARG_TITLE) : null;
        if (title != null) {
            dialog.setTitle(title);
        }
        boolean indefinite = args == null || args.getBoolean(ARG_INDEFINITE, true);
        dialog.setIndeterminate(indefinite);
        dialog.setProgressStyle(indefinite ? ProgressDialog.STYLE_SPINNER : ProgressDialog.STYLE_HORIZONTAL);
        return dialog;
    }
}
