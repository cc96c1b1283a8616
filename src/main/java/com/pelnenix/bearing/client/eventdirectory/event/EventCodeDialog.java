package com.pelnenix.bearing.client.eventdirectory.event;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.navigator.access.EventCodeClickListener;

import org.json.JSONObject;

/**
 * Asks for the access code of an invite-only event whose database the hub gives out only for that
 * code (EventCodeClickListener posts it to check_access). A right code stores the event's database
 * URL, closes the dialog and queues the download with the event directory's download manager (tag
 * "download_manager"); a wrong one is refused on the field and the dialog stays.
 *
 * Argument: "com.pelnenix.activeEvent", the event.
 */
public class EventCodeDialog extends DialogFragment implements EventCodeClickListener.ListenerCallback {

    private EditText codeField;
    private EventCodeClickListener listener;

    public static EventCodeDialog newInstance(Event event) {
        EventCodeDialog dialog = new EventCodeDialog();
        Bundle args = new Bundle();
        args.putParcelable("com.pelnenix.activeEvent", event);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Event event = getArguments().getParcelable("com.pelnenix.activeEvent");
        listener = new EventCodeClickListener(event, this);
        codeField = new EditText(getActivity());
        codeField.setSingleLine(true);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.event_code_dialog_title)
                .setMessage(R.string.event_code_dialog_message)
                .setView(codeField)
                // The click is set again in onStart, so the dialog stays open until the code is checked.
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.performSubmitEventCode(EventCodeDialog.this, codeField.getText().toString().trim());
                }
            });
        }
    }

    @Override
    public void onStart(EventCodeClickListener eventCodeClickListener, Event currentEvent) {
        codeField.setError(null);
    }

    @Override
    public void onSuccess(EventCodeClickListener eventCodeClickListener, JSONObject response, Event currentEvent) {
        Fragment helper = getFragmentManager() != null ? getFragmentManager().findFragmentByTag("download_manager") : null;
        if (helper instanceof EventDownloadHelper) {
            ((EventDownloadHelper) helper).downloadEvent(currentEvent);
        }
    }

    @Override
    public void onFailure(EventCodeClickListener eventCodeClickListener, Throwable throwable, Event currentEvent) {
        codeField.setError(getString(R.string.event_code_dialog_wrong_code));
    }

    @Override
    public void onConnectionError(EventCodeClickListener eventCodeClickListener, int statusCode, Throwable throwable, Event currentEvent) {
        codeField.setError(getString(R.string.cc_event_check_device_connectivity));
    }
}
