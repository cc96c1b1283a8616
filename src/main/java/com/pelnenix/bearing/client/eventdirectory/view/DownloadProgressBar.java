/*
 * A progress bar that tracks one download, identified by an oid, by listening for local broadcasts
 * through a DownloadReceiver that calls back into it. The download type and oid come from XML
 * attributes, and setOid can replace the oid. The receiver is created lazily and registered while
 * the view is attached to a window. Update events change progress only when their oid matches,
 * while start events set progress without that check.
 */
package com.pelnenix.bearing.client.eventdirectory.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventdirectory.event.download.DownloadReceiver;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadProgressBar extends ProgressBar implements DownloadReceiver.DownloadReceiverDelegate
{
    private static final String TAG = DownloadProgressBar.class.getSimpleName();
    /**
     * Gates the verbose logging in onDownloadUpdate.
     */
    private static final boolean DEBUG = DebugConstants.DEBUG_EVENT_DOWNLOADER;

    /**
     * Created once on first use and reused, so register and unregister act on the same instance.
     */
    private DownloadReceiver _receiver;
    private String _oid;
    private String _downloadType;

    public DownloadProgressBar(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public DownloadProgressBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Skips init, so the download type stays null and the oid stays null until setOid is called.
     */
    public DownloadProgressBar(Context context)
    {
        super(context);
    }

    /* This will be called during initialization of the ProgressBar */
    protected void init(Context context, AttributeSet attrs)
    {
        if (context != null && attrs != null)
        {
            // Styleable entries are read by position, index 0 as the download type and 1 as the
            // oid, so the attribute declaration order must match.
            TypedArray typedAttributes = context.obtainStyledAttributes(attrs, R.styleable.DownloadProgressBar);
            _downloadType = typedAttributes.getString(0);
            _oid = typedAttributes.getString(1);
            typedAttributes.recycle();            
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Pairs with the registration in onAttachedToWindow so the receiver does not outlive the
        // view's attachment.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(getDownloadReceiver());
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(getDownloadReceiver(), getDownloadReceiver().getIntentFilter());
    }

    public void setOid(String oid)
    {
        _oid = oid;
    }

    public String getOid()
    {
        return _oid;
    }

    protected DownloadReceiver getDownloadReceiver()
    {
        if (_receiver == null)
        {
            // The download type is captured at creation, so it must be set by init before the
            // first attach.
            _receiver = new DownloadReceiver(this, _downloadType);
            // The intent filter is limited to the receiver's update action.
            _receiver.setIntentActionFilters(_receiver.getUpdateAction());
        }
        return _receiver;
    }

    @Override
    public void onDownloadStart(JSONObject oid) throws JSONException
    {
        // optInt yields 0 when "progress" is absent, which resets the bar.
        this.setProgress(oid.optInt("progress"));
    }

    @Override
    public void onDownloadUpdate(JSONObject oid, int progress) throws JSONException
    {
        if (DEBUG) CCLogger.log(TAG, "onDownloadUpdate: progress! " + (!(oid instanceof JSONObject)?oid.toString():JSONObjectInstrumentation.toString((JSONObject)oid)));
        // getString throws JSONException when "oid" is missing, and that exception reaches the
        // receiver. A null _oid ignores every update.
        if (_oid != null && _oid.equals(oid.getString("oid")))
        {
            this.setProgress(progress);
        }
    }

    @Override
    public void onDownloadError(JSONObject oid, String errorCode) throws JSONException
    {
    }

    @Override
    public void onDownloadComplete(JSONObject oid) throws JSONException
    {
    }
}
