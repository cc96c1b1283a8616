/*
 * Builds a dialog that explains Bluetooth's role in the event experience. When the device has an
 * adapter that is switched off, the dialog offers to turn it on; otherwise it shows only an
 * acknowledgement button. Each start of the fragment also starts beacon monitoring for the active
 * event. Start and stop are reported to the New Relic application state monitor around the
 * superclass lifecycle calls.
 */
package com.pelnenix.bearing.beacons;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;

@Instrumented
public class EnableBluetoothDialog extends DialogFragment implements TraceFieldInterface {
    /**
     * Holds whatever trace was last passed to _nr_setTrace.
     */
    public Trace _nr_trace;

    @Override
    public void _nr_setTrace(Trace trace) {
        this._nr_trace = trace;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setTitle(getString(R.string.bluetooth_custom_event_experience_title));

        b.setMessage(getString(R.string.bluetooth_custom_event_experience));

        // getDefaultAdapter returns null on devices without Bluetooth. Those devices, and devices
        // where Bluetooth is already on, take the acknowledgement-only branch.
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();

        if(bt != null && !bt.isEnabled()) {


            b.setPositiveButton(getString(R.string.enable_bluetooth),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The adapter is looked up again inside the listener; the outer check
                            // found one when the dialog was built.
                            BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
                            bt.enable();
                        }
                    });

            // The empty listener only gives the button its label, and the dialog dismisses without
            // changing anything.
            b.setNegativeButton(ApplicationDelegate.getContext().getString(R.string.no_thanks),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
        } else {
            b.setNegativeButton(ApplicationDelegate.getContext().getString(R.string.got_it),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    });
        }

        return b.create();
    }

    @Override
    public void onStart() {
        // The start is reported before the superclass start, and onStop reports the stop after the
        // superclass stop, so the two calls mirror each other.
        ApplicationStateMonitor.getInstance().activityStarted();

        super.onStart();

        // Runs each time the dialog starts, whichever button is later chosen. It is tagged with
        // the reason "dialog prompted" and the event found through ActiveEventHelper.
        BeaconMonitoringService.startService(getActivity(),"dialog prompted",
                ActiveEventHelper.getActiveEvent(this));
    }

    @Override public void onStop() {
        super.onStop();
        ApplicationStateMonitor.getInstance().activityStopped();
    }
}
