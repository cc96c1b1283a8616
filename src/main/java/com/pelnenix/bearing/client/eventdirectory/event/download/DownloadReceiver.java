package com.pelnenix.bearing.client.eventdirectory.event.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class monitors the download queue and executes a callback interface when a change occurs.
 */
public class DownloadReceiver extends BroadcastReceiver {
    /**
     * This class monitors the download queue and executes a callback interface when a change
     * occurs. The delegate is held weakly, so the receiver does not keep it alive. Once it is
     * collected, every broadcast is ignored.
     */
    private String[] _intentFilters;
    private WeakReference<DownloadReceiverDelegate> _delegate;
    private String _downloadType;

    /**
     * Public constructor
     */
    public DownloadReceiver(DownloadReceiverDelegate delegate, String downloadType) {
        _delegate = new WeakReference<DownloadReceiverDelegate>(delegate);
        _downloadType = downloadType;
        // By default the receiver listens for all four actions of its download type.
        _intentFilters = new String[]{getStartAction(), getCompleteAction(), getUpdateAction(), getErrorAction()};
    }

    /**
     * Set the filter intents for the receiver
     */
    public void setIntentActionFilters(String... action) {
        // These actions replace the defaults entirely. onReceive still acts only on the four
        // actions of this type and logs a warning for any other.
        _intentFilters = action;
    }

    /**
     * Return the linked delegate
     */
    protected DownloadReceiverDelegate getDelegate() {
        return _delegate == null ? null : _delegate.get();
    }

    /**
     * Construct the download start action for this receiver's download type
     */
    public String getStartAction() {
        // Example: type "event" gives "com.pelnenix.event.DownloadStart". A null type falls
        // back to a name with an empty type segment.
        return _downloadType != null ? "com.pelnenix." + _downloadType + ".DownloadStart" : "com.pelnenix..DownloadStart";
    }

    /**
     * Lets a sender build the same action name as a receiver of that type. A null type becomes the
     * text "null" here, unlike the instance method.
     */
    public static String getStartAction(String downloadType) {
        return "com.pelnenix." + downloadType + ".DownloadStart";
    }

    /**
     * Construct the download update action for this receiver's download type
     */
    public String getUpdateAction() {
        return _downloadType != null ? "com.pelnenix." + _downloadType + ".DownloadUpdate" : "com.pelnenix..DownloadUpdate";
    }

    public static String getUpdateAction(String downloadType) {
        return "com.pelnenix." + downloadType + ".DownloadUpdate";
    }

    /**
     * Construct the download complete action for this receiver's download type
     */
    public String getCompleteAction() {
        return _downloadType != null ? "com.pelnenix." + _downloadType + ".DownloadComplete" : "com.pelnenix..DownloadComplete";
    }

    public static String getCompleteAction(String downloadType) {
        return "com.pelnenix." + downloadType + ".DownloadComplete";
    }

    /**
     * Construct the download error action for this receiver's download type
     */
    public String getErrorAction() {
        return _downloadType != null ? "com.pelnenix." + _downloadType + ".DownloadError" : "com.pelnenix..DownloadError";
    }

    public static String getErrorAction(String downloadType) {
        return "com.pelnenix." + downloadType + ".DownloadError";
    }

    /**
     * Return the supported intent filter based on download type
     */
    public IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter();
        for (String action : _intentFilters) {
            filter.addAction(action);
        }

        return filter;
    }

    /**
     * Respond to a broadcast event
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // No delegate or invalid intent, do nothing!
        if (getDelegate() == null || intent == null || intent.getExtras() == null) {
            return;
        }

        // "progress" reads as 0 when absent. The event has to arrive as JSON text under
        // "downloadJSONObject". Without it, no callback runs.
        int progInt = intent.getExtras().getInt("progress");
        JSONObject jsonObject = null;
        String object = intent.getExtras().getString("downloadJSONObject");

        try {
            if (object != null) {
                // Malformed text throws JSONException. That is caught below and logged, as are
                // JSONExceptions thrown by the delegate callbacks.
                jsonObject = JSONObjectInstrumentation.init(object);
            }

            if (jsonObject != null && intent.getAction() != null) {
                // Actions are matched against this receiver's own type, so broadcasts for another
                // type fall through to the warning.
                if (intent.getAction().contentEquals(getStartAction())) {
                    getDelegate().onDownloadStart(jsonObject);

                } else if (intent.getAction().contentEquals(getCompleteAction())) {
                    if (getDelegate() != null) {
                        getDelegate().onDownloadComplete(jsonObject);
                    }

                } else if (intent.getAction().contentEquals(getUpdateAction())) {
                    // listen for update progress updates
                    getDelegate().onDownloadUpdate(jsonObject, progInt);
                } else if (intent.getAction().contentEquals(getErrorAction())) {
                    // The error is null when the sender put no "error" extra.
                    String error = intent.getExtras().getString("error");

                    getDelegate().onDownloadError(jsonObject, error);

                } else {
                    CCLogger.warn("DownloadReceiver:onReceive not implemented for action type " + intent.getAction());
                }
            }
        } catch (JSONException ex) {
            CCLogger.error("DownloadReceiver:onReceive failed to parse JSON event " + ex.getMessage());
        }
    }

    /**
     * Delegate interface for monitoring broadcasts by the IntentService.
     */
    public interface DownloadReceiverDelegate {
        public void onDownloadStart(JSONObject jsonObject) throws JSONException;

        public void onDownloadUpdate(JSONObject jsonObject, int progressInt) throws JSONException;

        public void onDownloadError(JSONObject jsonObject, String error) throws JSONException;

        public void onDownloadComplete(JSONObject jsonObject) throws JSONException;
    }
}
