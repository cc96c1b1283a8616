/*
 * Single shared object that builds the message for Android Beam NFC pushes and passes
 * push-complete events on to registered callbacks. setMessage must be called before the system
 * calls createNdefMessage, because that method reads the string directly. Each push contains a
 * MIME record holding the message bytes plus an Android application record.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.annotation.TargetApi;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;

import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.ArrayList;
import java.util.List;

@TargetApi(14)
public class Beam implements NfcAdapter.CreateNdefMessageCallback, NfcAdapter.OnNdefPushCompleteCallback
{
    private static final String TAG = Beam.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_NFC;
    
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static Beam instance;
    private String message;
    private List<BeamCallback> callbacks;
    
    private Beam()
    {
        callbacks = new ArrayList<BeamCallback>();
    }
    
    @Override
    @TargetApi(16)
    public NdefMessage createNdefMessage(NfcEvent event)
    {
        NdefMessage msg = new NdefMessage(
            NdefRecord.createMime("application/com.pelnenix.eventshortname", message.getBytes()), NdefRecord.createApplicationRecord("com.pelnenix.eventshortname"));
        
        if (DEBUG) CCLogger.log("NFC: createNdefMessage msg = " + msg.getByteArrayLength());
        
        return msg;
    }
    
    public static Beam getInstance()
    {
        if (instance == null)
        {
            instance = new Beam();
        }
        
        return instance;
    }
    
    public void setMessage(String message)
    {
        this.message = message;
    }
    
    @Override
    public void onNdefPushComplete(NfcEvent event)
    {
        if (DEBUG) CCLogger.log(TAG, "NFC: onNdefPushComplete called");
        
        // Callbacks are notified one by one in the order they are stored in the list.
        for (BeamCallback callback : callbacks)
        {
            callback.onBeamComplete();
        }
    }
}
