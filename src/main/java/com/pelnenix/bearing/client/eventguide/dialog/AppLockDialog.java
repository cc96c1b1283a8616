package com.pelnenix.bearing.client.eventguide.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.navigator.Navigator;

/**
 * Asks for the password of the selected event (event setting "eventPassword"). The right password
 * stores the unlock time as "eventUnlockDate", which keeps the dialog away afterwards; a wrong one
 * keeps the dialog open. Cancel returns to the event directory.
 */
public class AppLockDialog extends DialogFragment {

    private EditText passwordField;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        passwordField = new EditText(getActivity());
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_lock_dialog_title)
                .setMessage(R.string.app_lock_dialog_message)
                .setView(passwordField)
                // The click is set again in onStart, so a wrong password does not close the dialog.
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Navigator.getInstance().returnToEventDirectory(getActivity());
                    }
                })
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submitPassword();
                }
            });
        }
    }

    void submitPassword() {
        String password = EventSetting.settingValueForName("eventPassword");
        String entered = passwordField.getText().toString();
        if (password != null && password.equals(entered)) {
            EventSetting.saveSettingValueForName(String.valueOf(System.currentTimeMillis()), "eventUnlockDate");
            dismissAllowingStateLoss();
        } else {
            passwordField.setError(getString(R.string.app_lock_dialog_wrong_password));
        }
    }
}
