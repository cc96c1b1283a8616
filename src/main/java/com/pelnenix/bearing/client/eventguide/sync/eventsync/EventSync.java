package com.pelnenix.bearing.client.eventguide.sync.eventsync;

import android.net.Uri;
import android.os.Messenger;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncTaskHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.AppContentProvider;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.date.DateUtility;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class keeps syncing the event details. In the other words, all the metadata
 * of the event such as event name, start date, etc. All of this things belongs
 * to event, or can set to event such as event image.
 */
public class EventSync implements ISyncTask {

    private static final String TAG = EventSync.class.getSimpleName();
    /**
     * Read by the response listeners when the response arrives, not when the request is made. A
     * later sync call therefore changes which messenger an earlier pending request notifies.
     */
    private Messenger replyTo; // your DoneMessage
    /**
     * Only the preview request sends this timeframe; the public request sends "all".
     */
    String TIMEFRAME_VALUE_TIMELINE = "timeline";
    String TIMEFRAME = "timeframe";
    private final AtomicBoolean interrupt; //in case your sync is interrupted


    //constructor
    public EventSync(AtomicBoolean interrupt) {
        this.interrupt = interrupt;
    }
    @Override
    public void sync() throws InterruptedException {

        sync(null);
    }

    @Override
    public void sync(Messenger replyTo) throws InterruptedException {
        // When no event is selected, nothing is queued and the done message is sent at once.
        this.replyTo = replyTo;

        Event event = Event.getSelectedEvent();
        if (event!=null) {
            try {
                // Public requests carry no access token. Preview requests add the token and
                // preview=preview.
                if (event!=null && !event.isPreview() ) {  //public event
                    CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_URL);
                    builder.appendPath(event.getOid());
                    builder.appendQueryParameter("timeframe", "all");

                    Date lastSyncedDate = Event.getLastEventDirectorySyncDate(false);
                    String lastSyncDateString = DateUtility.formatDatetimeForRESTURL(lastSyncedDate);
                    builder.appendQueryParameter("since", lastSyncDateString);

                    String url = builder.toString();
                    updateEvents(url);
                } else {//preview event
                    // If the user cannot preview, or no event is selected, no request is queued
                    // and the done message is sent at once.
                    if (!loadPreviewEvents()) {
                        SyncTaskHelper.sendDoneMessage(this, replyTo);
                    }
                }


                // The request has already been queued, so an interrupt here does not cancel it.
                // The exception is swallowed, so sync returns normally either way.
                checkInterrupt();
            } catch (InterruptedException e) {
            }
        } else {
            SyncTaskHelper.sendDoneMessage(this, replyTo);
        }
    }

    @Override
    public void interrupt() {
        interrupt.set(true);
    }

    //load private preview
    protected boolean loadPreviewEvents() throws InterruptedException {
        boolean loaded = false;
        if (User.getInstance().canPreviewEvents()) {
            Event event = Event.getSelectedEvent();
            if (event != null) {
                CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_URL);
                builder.appendPath(event.getOid());
                builder.appendAccessToken().appendQueryParameter("preview", "preview");

                Date lastSyncedDate = Event.getLastEventDirectorySyncDate(false);
                String lastSyncDateString = DateUtility.formatDatetimeForRESTURL(lastSyncedDate);
                builder.appendQueryParameter("since", lastSyncDateString);
                builder.appendQueryParameter(TIMEFRAME, TIMEFRAME_VALUE_TIMELINE);
                // Passing true makes the response store has_hidden_events under the preview
                // setting name.
                updateEvents(builder.toString(), true);

                loaded = true;
            }

        }
        return loaded;
    }

    private void updateEvents(String url) throws InterruptedException {
        updateEvents(url, false);
    }

    /**
     * Helper methods for updating events.
     *
     * @param url                 A url with the proper top level domain for public or preview that doesn't contain a secondary host.
     * @param loadingPreviewEvents If true, this event is loading preview data.
     * @throws InterruptedException
     */
    private void updateEvents(String url, final boolean loadingPreviewEvents) throws InterruptedException {
        //build request
        Request<String> request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try {
                    //deserialize it to Event object
                    JSONObject object = JSONObjectInstrumentation.init(response);
                    Event event = Event.fromJSON(object.getJSONObject("event"));
                    event.setUpdatedBy("S"); //S-SERVER ; L-LOCAL
                    //mark the event has hidden ?
                    String hasHiddenEvents = object.optString("has_hidden_events");

                    // Separate setting names keep public and preview results from overwriting each
                    // other.
                    if (loadingPreviewEvents) {
                        AppSetting.saveSettingValueForName(hasHiddenEvents, "has_hidden_events_in_preview");
                    } else {
                        AppSetting.saveSettingValueForName(hasHiddenEvents, "has_hidden_events_in_public");
                    }

                    // The event is saved and listeners are notified only when updateSelectedEvent
                    // returns true.
                    if (Event.updateSelectedEvent(event)) {
                        // save event
                        event.save();
                        //notify the event change to listeners
                        Uri uri = AppContentProvider.getEventUri(event);
                        ApplicationDelegate.getContext().getContentResolver().notifyChange(uri, null);

                    }

                } catch (JSONException aE) {
                    CCLogger.error(TAG,"updateEvents",String.format("Error converting json to event object - %s", response),aE);
                }

                //sending doneMessage
                SyncTaskHelper.sendDoneMessage(EventSync.this, replyTo);

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures also send the done message, so a caller waiting on replyTo is released
                // either way.
                SyncTaskHelper.sendDoneMessage(EventSync.this, replyTo);
            }
        });

        // The request runs asynchronously, so this method returns before any response is handled.
        NetworkQueue.getInstance().addToRequestQueue(request);
    }

    /**
     * Support for interrupting.
     * @throws InterruptedException
     */
    public void checkInterrupt() throws InterruptedException{
        // The flag is never cleared here, so once it is set every later check throws.
        if(interrupt.get()) {
            throw new InterruptedException();
        }
    }
}
