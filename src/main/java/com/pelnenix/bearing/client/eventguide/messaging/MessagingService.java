/*
 * Runs a polling loop on a private HandlerThread. start, suspend and stop only post work to that
 * thread, so running, seenUntil and startToken change there alone. While an event is selected and
 * the user is signed in, each poll fetches the user's channels and converts every message's send
 * date to a time token. It counts messages addressed to the user that are newer than what was
 * recorded for that channel, and it records the newest token per channel. A positive count is
 * added to the shared PendingNotificationsCount and shown in one notification quoting the newest
 * counted message. stop also clears that count and cancels the notification.
 */
package com.pelnenix.bearing.client.eventguide.messaging;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.pelnenix.bearing.GlobalNavigationReceiver;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.helper.NotificationHelper;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingChannel;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the user in touch with the event chat while event screens are in use. Bound by every
 * GuideActivity (through MessagingServiceConnection); while started it asks the chat host every
 * POLL_INTERVAL ms for the user's channels (GET chat/subscriptions?access_token=..., a JSON array
 * of MessagingChannel objects) and counts the messages sent to the user since it started or last
 * looked. New messages raise PendingNotificationsCount and update one notification that opens the
 * inbox. All work runs on the service's own thread.
 */
public class MessagingService extends Service {

    private static final String TAG = MessagingService.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_MESSAGING;

    /**
     * Measured from the end of one poll to the start of the next, because the delay is posted only
     * after poll returns.
     */
    static final long POLL_INTERVAL = 30000L;
    /**
     * Upper bound on one blocking GET; together with the interval, one cycle can take up to about
     * 60 s.
     */
    private static final long REQUEST_TIMEOUT_SECONDS = 30L;
    /**
     * Tag and id never change, so every notify replaces the same notification and stop can cancel
     * it.
     */
    private static final String NOTIFICATION_TAG = "com.pelnenix.messaging.notification";
    private static final int NOTIFICATION_ID = 1;

    public class MessagingBinder extends Binder {
        public MessagingService getService() {
            return MessagingService.this;
        }
    }

    /**
     * Clients get this service instance directly from getService, the local-binding pattern for
     * clients in the same process.
     */
    private final IBinder binder = new MessagingBinder();

    /**
     * Created in onCreate; start, suspend, stop and every poll run on this thread, and poll may
     * block it on network calls.
     */
    private HandlerThread thread;
    private Handler handler;

    // Touched on the service thread only.
    private boolean running;
    /**
     * Time token (milliseconds × 10000, as in MessageHistory) up to which each channel was seen.
     * Channels not yet seen count from the time the service was started.
     */
    private final Map<String, Long> seenUntil = new HashMap<String, Long>();
    /**
     * 0 means not started since creation or the last stop; start sets it only when it is 0, so a
     * suspend and restart keeps counting from the first start.
     */
    private long startToken;

    /**
     * Reschedules itself after each poll only while running; suspend and stop also remove the
     * queued run.
     */
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            if (running) {
                poll();
                handler.postDelayed(this, POLL_INTERVAL);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // A dedicated looper thread lets poll block on the network without holding up the main
        // thread.
        thread = new HandlerThread("MessagingThread");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Queued polls and control calls are dropped before the looper quits.
        handler.removeCallbacksAndMessages(null);
        thread.quit();
        super.onDestroy();
    }

    /**
     * Starts polling, unless it is already running.
     */
    void start() {
        // Posted, so the caller returns at once and the checks below run on the service thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A second start while running does nothing, so pollRunnable is not queued twice.
                if (!running) {
                    if (DEBUG) {
                        CCLogger.log(TAG, "start", "starting messaging");
                    }
                    running = true;
                    if (startToken == 0L) {
                        // Time token of the first start; on a channel seen for the first time,
                        // only messages sent after this can count.
                        startToken = new MessageHistory.TimeToken(System.currentTimeMillis()).convertFromSystemTime();
                    }
                    // The first poll runs at once, and the loop then repeats every POLL_INTERVAL.
                    handler.post(pollRunnable);
                }
            }
        });
    }

    /**
     * Pauses polling; what was seen is kept, so messages that arrive meanwhile are counted at the
     * next start.
     */
    void suspend() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (DEBUG) {
                    CCLogger.log(TAG, "suspend", "suspending messaging");
                }
                // seenUntil and startToken are kept, unlike in stop.
                running = false;
                handler.removeCallbacks(pollRunnable);
            }
        });
    }

    /**
     * Stops polling and forgets the user's channels and pending messages (log out).
     */
    void stop() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (DEBUG) {
                    CCLogger.log(TAG, "stop", "stopping messaging");
                }
                running = false;
                handler.removeCallbacks(pollRunnable);
                // Forgetting seenUntil and startToken means the next start counts only messages
                // sent after it.
                seenUntil.clear();
                startToken = 0L;
                // Because this runs on the service thread, it is ordered after any poll that was
                // already adding to the count.
                PendingNotificationsCount.getInstance().clear();
                NotificationManagerCompat.from(MessagingService.this).cancel(NOTIFICATION_TAG, NOTIFICATION_ID);
            }
        });
    }

    private void poll() {
        Event event = Event.getSelectedEvent();
        String myOid = User.getInstance().getOid();
        // In these cases only this round is skipped; pollRunnable still reposts itself and tries
        // again after the interval.
        if (event == null || myOid == null || !AuthenticationHelper.isAuthenticated()) {
            return;
        }

        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_MESSAGING_SUBSCRIPTIONS);
        // Without a configured messaging URL there is nothing to poll.
        if (!builder.isInitialized()) {
            return;
        }
        builder.appendAccessToken();
        String url = builder.toString();

        JSONArray channels;
        try {
            // get blocks this thread for up to REQUEST_TIMEOUT_SECONDS.
            channels = new JSONArray(get(url));
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            // A failed fetch skips the round with seenUntil unchanged, so its messages are counted
            // on a later poll.
            CCLogger.warn(TAG, "poll", "failed to fetch chat channels: " + e);
            return;
        } catch (JSONException e) {
            CCLogger.error(TAG, "poll", "unreadable chat channels", e);
            return;
        }

        int newMessages = 0;
        Message latest = null;
        long latestToken = Long.MIN_VALUE;
        for (int i = 0; i < channels.length(); i++) {
            JSONObject channelJson = channels.optJSONObject(i);
            if (channelJson == null) {
                continue;
            }
            MessagingChannel channel = new MessagingChannel(channelJson);
            Long seen = seenUntil.get(channel.getName());
            // A channel seen before counts from its recorded token and a new one from startToken:
            // if startToken is T and a new channel holds messages at T-5 and T+3, only the T+3 one
            // can count, and seenUntil becomes T+3.
            long since = seen != null ? seen : startToken;
            // Starting from since keeps the recorded token from going backwards when a channel
            // holds only older messages.
            long newest = since;

            List<Message> messages = channel.getHistory().getMessages();
            for (Message message : messages) {
                try {
                    long token = new MessageHistory.TimeToken(message.getSendDate()).convertFromSystemTime();
                    // The strict > keeps a message at exactly the recorded token from being
                    // counted twice; only messages addressed to the user count.
                    if (token > since && myOid.equals(message.getReceiverOid())) {
                        newMessages++;
                        // Tracks the newest counted message across all channels for the
                        // notification text.
                        if (token > latestToken) {
                            latestToken = token;
                            latest = message;
                        }
                    }
                    // Every dated message moves newest forward, counted or not, including the
                    // user's own.
                    newest = Math.max(newest, token);
                } catch (JSONException e) {
                    // A message without a send date neither counts nor moves newest.
                    CCLogger.warn(TAG, "poll", "skipping message without send date: " + message);
                }
            }
            seenUntil.put(channel.getName(), newest);
        }

        if (DEBUG) {
            CCLogger.log(TAG, "poll", String.format("%s channels, %s new messages", channels.length(), newMessages));
        }
        if (newMessages > 0) {
            // add returns the running total, so the number shown includes earlier counts not yet
            // cleared; latest is set here because any counted token is above Long.MIN_VALUE.
            showNotification(event, PendingNotificationsCount.getInstance().add(newMessages), latest);
        }
    }

    /**
     * Blocking GET through the app's request queue.
     */
    private String get(String url) throws InterruptedException, ExecutionException, TimeoutException {
        // The future serves as both success and error listener, so get returns the body or throws
        // ExecutionException when the request fails.
        RequestFuture<String> future = RequestFuture.newFuture();
        StringRequest request = new StringRequest(url, future, future) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Headers are passed through NetworkQueue.insertStandardHeaders before the request
                // is sent.
                return NetworkQueue.insertStandardHeaders(super.getHeaders());
            }
        };
        NetworkQueue.getInstance().addToRequestQueue(request);
        // Throws TimeoutException once REQUEST_TIMEOUT_SECONDS pass without a response.
        return future.get(REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    private void showNotification(Event event, int pendingCount, Message latest) {
        NotificationCompat.Builder builder = NotificationHelper.buildNotification(event, this);
        builder.setSubText(getString(com.pelnenix.bearing.R.string.cc_messages));
        // The newest counted message's text serves as both body and ticker.
        builder.setContentText(latest.getText());
        builder.setTicker(latest.getText());
        // The running total from PendingNotificationsCount, not just this poll's messages.
        builder.setNumber(pendingCount);
        builder.setAutoCancel(true);

        // Opens the inbox of this event through the app's cc:// links (addressed to the app's
        // receiver: an implicit broadcast reaches no receiver of the manifest).
        Uri inboxUri = GlobalNavigationReceiver.generateGlobalNavigationUri(Uri.parse("nx://inbox"), event.getOid());
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its data,
        // so a tap opens the inbox of the latest event notified.
        builder.setContentIntent(PendingIntent.getBroadcast(this, 0,
                new Intent(Intent.ACTION_VIEW).setData(inboxUri).setClass(this, GlobalNavigationReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT));

        NotificationManagerCompat.from(this).notify(NOTIFICATION_TAG, NOTIFICATION_ID, builder.build());
    }
}
