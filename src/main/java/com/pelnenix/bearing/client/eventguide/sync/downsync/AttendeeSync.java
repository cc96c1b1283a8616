/*
 * Downloads the attendee list for the selected event from the server and stores it in the local
 * event database. AttendeeSync is the sync task: it allows one run at a time and hands the work to
 * AttendeeHandler, which follows one of two paths chosen by the "android_attendee_directory"
 * feature flag. With the flag on, pages are fetched one after another through Volley callbacks,
 * using a list of remaining URLs and a next-sync URL kept in EventSetting. With the flag off,
 * offset pages are fetched on the calling thread until the Paging header has no next link. Both
 * paths parse attendees, replace rows with the same ident in one transaction and report completion
 * to the Messenger given to sync.
 */
package com.pelnenix.bearing.client.eventguide.sync.downsync;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Messenger;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.DBTransaction;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.date.DateFormatterConstants;
import com.pelnenix.util.date.DateUtility;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sync task for attendees; the real work and its state live in the nested AttendeeHandler, which
 * holds a back reference to this task so it can send the done message.
 */
public class AttendeeSync implements ISyncTask {

    private static final boolean DEBUG = DebugConstants.DEBUG_SYNC;
    private static final String TAG = AttendeeSync.class.getSimpleName();
    /**
     * Static, so the one-at-a-time guard in sync covers every AttendeeSync instance in the
     * process, not just this object.
     */
    private static final AtomicBoolean isRunning = new AtomicBoolean();

    /**
     * Interrupt flag checked by checkInterrupt; it can be shared with the caller through the
     * one-argument constructor, so setting it from outside stops a sync that has not yet started
     * loading.
     */
    private final AtomicBoolean interrupt;
    private AttendeeHandler handler;

    public AttendeeSync() {
        this(new AtomicBoolean());
    }

    /**
     * The handler is created here with this task as its owner, so every done message it sends
     * names this sync task.
     */
    public AttendeeSync(AtomicBoolean threadKilled) {
        this.interrupt = threadKilled;
        handler = new AttendeeHandler(this);
    }

    @Override
    public void sync() throws InterruptedException {
        sync(null);
    }

    @Override
    public void sync(Messenger replyTo) throws InterruptedException {

        // isRunning is static, so only one attendee sync runs at a time across all instances. A
        // second call only logs a warning, loads nothing and reports done at once.
        if (!isRunning.getAndSet(true)) {
            try {
                loadRemoteData(replyTo);
            } finally {
                isRunning.set(false);
            }
        } else {
            CCLogger.warn(TAG, "sync: ", "attendee sync already running.");
            SyncTaskHelper.sendDoneMessage(this, replyTo);
            return;
        }

        // Only the synchronous route reports completion here; on the directory route the handler's
        // callbacks report it, and sending it here too would report done twice.
        if (!ApplicationSettings.isFeatureEnabled("android_attendee_directory")) {
            SyncTaskHelper.sendDoneMessage(this, replyTo);
        }
    }

    /**
     * Throws when the shared flag is set; it is checked once, just before loading starts, not
     * between pages.
     */
    public void checkInterrupt() throws InterruptedException {
        if (interrupt.get()) {
            throw new InterruptedException();
        }
    }

    @Override
    public void interrupt() {
        interrupt.set(true);
    }

    /**
     * Last HTTP status seen by the handler: 200 after a directory page succeeds, the server's code
     * on an error response, or -1 when no response came back.
     */
    public int getStatusCode() {
        return handler.getStatusCode();
    }


    /**
     * Checks for an interrupt first, so an interrupted task makes no network request at all.
     */
    private void loadRemoteData(Messenger replyTo) throws InterruptedException {
        // Check if the thread was interrupted before loading
        checkInterrupt();
        handler.getEntireAttendeeList(replyTo);
    }

    /**
     * Fetches pages, parses them and saves attendees; its fields carry the paging state between
     * requests, and getEntireAttendeeList resets part of it at the start of each run.
     */
    public static class AttendeeHandler {
        private static final String TAG = AttendeeHandler.class.getSimpleName();

        /**
         * Written by Volley's parse step or callbacks on other threads and read afterwards, for
         * example after future.get returns in loadNextPageOld.
         */
        int statusCode;
        Map<String, String> responseHeader;
        /**
         * Drives the synchronous paging loop; it is cleared when a page has no next link, when the
         * URL builder is not initialized, or when a request fails.
         */
        private boolean hasMore;
        private String nextPageUrl;
        /**
         * Stays -1 until a Paging header carries a "total" value.
         */
        private int totalRecords = -1;
        /**
         * Offset used by the synchronous route; each Paging header with a next link moves it to
         * that link's "offset" parameter.
         */
        private Integer currentOffset = 0;
        private Messenger replyTo; //the Messenger passed to sync, used to report completion
        private AttendeeSync attendeeSync;
        /**
         * Once set, it stops further directory page loads and stops later error callbacks from
         * reporting again; it is cleared at the start of every run.
         */
        boolean hasFailure;
        /**
         * Taken from the per_page parameter of the next link in the Paging header.
         */
        private Integer querPageSize;

        public AttendeeHandler() {
        }

        public AttendeeHandler(AttendeeSync attendeeSync) {
            this.attendeeSync = attendeeSync;
        }

        public int getTotalRecords() {
            return totalRecords;
        }

        /**
         * Resets the failure and paging state, then takes one of two routes. With the directory
         * flag on it only starts the first request and returns. With the flag off it loops on
         * loadNextPageOld until hasMore is cleared, adding up the saved row counts.
         */
        public void getEntireAttendeeList(Messenger replyTo) {
            this.replyTo = replyTo;
            currentOffset = 0;
            hasFailure = false;
            hasMore = true;

            long totalAttendees = 0;
            // Computed here even on the directory route; if no sync date is stored yet, this call
            // computes one and saves it.
            String sinceDate = getSinceDate();

            if (DEBUG) {
                CCLogger.log(TAG,  "getEntireAttendeeList", "since " + sinceDate);
            }

            long start = System.nanoTime();
            if (DEBUG) {
                CCLogger.verbose(TAG, "getEntireAttendeeList: ", "performance start " + start);
            }

            if (ApplicationSettings.isFeatureEnabled("android_attendee_directory")) {
                loadNextPage();
            }
            else {
                while (hasMore){
                    totalAttendees += loadNextPageOld(sinceDate);
                }

                // Observers of the event's attendees URI are told of a change only when at least
                // one row was saved, so a run that brings nothing new causes no reload.
                if (totalAttendees > 0) {

                    if (DEBUG) {
                        long end = System.nanoTime();
                        CCLogger.verbose(TAG, "getEntireAttendeeList: ",
                                String.format("attendee sync finished after %s seconds", TimeUnit.NANOSECONDS.toSeconds(end - start)));
                    }

                    ContentResolver resolver = ApplicationDelegate.getContext().getContentResolver();
                    Uri url = EventContentProvider.buildEntityUri(Event.getSelectedEvent(), "attendees").build();

                    if (DEBUG) {
                        CCLogger.verbose(TAG, "getEntireAttendeeList",
                                "notifying " + totalAttendees + " records updated since " + sinceDate + " to " + url);
                    }

                    resolver.notifyChange(url, null);
                }
            }
        }

        public int getStatusCode() {
            return statusCode;
        }

        /**
         * Queues one GET for a directory page. loadRemainingUrls is true for the first or
         * next-sync URL, whose response may bring a "remaining" list to store. It is false for a
         * URL taken from that stored list, which is then removed from the list after it is
         * processed.
         */
        private void loadNextPage(final String url, final boolean loadRemainingUrls) {

            NetworkQueue.CCJsonObjectRequest request = new NetworkQueue.CCJsonObjectRequest(Request.Method.GET, url, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(final JSONObject response) {
                            // Success is recorded as 200 because this listener gets only the
                            // parsed JSON, not the status line.
                            statusCode = 200;
                            // parse and store the page off the main thread
                            new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... params) {
                                    // handleResult deletes and saves rows on a pool thread;
                                    // onPostExecute then decides the next step on the main thread,
                                    // only after the page is stored.
                                    handleResult(response, null, loadRemainingUrls);
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result) {
                                    // For example, if the first response lists remaining URLs [A,
                                    // B], toAttendeeList has already saved them, so loadNextPage()
                                    // picks A next. With no remaining URLs the run is complete.
                                    if (loadRemainingUrls) {
                                        JSONArray remaining = response.optJSONArray("remaining");
                                        if (remaining != null && remaining.length() > 0) {
                                            loadNextPage();
                                        } else {
                                            SyncTaskHelper.sendDoneMessage(attendeeSync, replyTo);
                                        }
                                    } else {
                                        removeProcessedUrlFromRemaining(url);
                                    }
                                }
                            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Volley may call this more than once per run, for example once for
                            // each request still in flight, but only the first failure reports
                            // done with a status.
                            if (!hasFailure) {
                                if (error.networkResponse != null) {
                                    statusCode = error.networkResponse.statusCode;
                                    CCLogger.error(TAG, "onErrorResponse:", "encountered error requesting attendee directory from server. message=" + error.getMessage() + " statusCode=" + error.networkResponse.statusCode);
                                    onPageFailure(statusCode);
                                } else {
                                    // -1 marks a failure with no HTTP response, such as a timeout
                                    // or a connection error.
                                    onPageFailure(-1);
                                }
                            }
                        }
                }
            );

            // The access token header is sent only when the user is authenticated; otherwise the
            // request goes out without it.
            if (AuthenticationHelper.isAuthenticated()) {
                request.addHeader("Access-Token", AuthenticationHelper.getLocalAccessToken());
            }

            int socketTimeout = 10000;//10 seconds
            // Volley's default policy adds the timeout times the multiplier on each retry, so this
            // allows one retry: 10 s for the first try, then 20 s.
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1.0f);
            request.setRetryPolicy(policy);

            NetworkQueue.getInstance().addToRequestQueue(request);
        }

        /**
         * Reports done to the caller with the failing status, then sets hasFailure, which stops
         * the loops in loadNextPage and removeProcessedUrlFromRemaining.
         */
        private void onPageFailure(int statusCode) {
            CCLogger.error(TAG, "onPageFailure: ", "attendee sync failed. status=" + statusCode);
            SyncTaskHelper.sendDoneMessage(attendeeSync, replyTo, statusCode);
            hasFailure = true;
        }

        /**
         * Queues the URL that follows processedUrl in the stored list and saves the list without
         * processedUrl. For example, with [A, B, C] stored and A processed, it loads B and saves
         * [B, C]. When C is processed the list has one entry, so done is sent and [] is saved. A
         * missing setting also ends the run.
         */
        protected void removeProcessedUrlFromRemaining(String processedUrl) {

            String remainingUrlsString = EventSetting.settingValueForName("attendeeRemainingUrls");

            if (remainingUrlsString == null) {
                SyncTaskHelper.sendDoneMessage(attendeeSync, replyTo);
            } else {
                try {
                    JSONArray remainingUrls = new JSONArray(remainingUrlsString);
                    JSONArray updatedRemainingUrls = new JSONArray();

                    // One entry or none means processedUrl was the last stored URL, so the run is
                    // reported done; the loop below still runs, so the empty list gets saved.
                    if (remainingUrls.length() <= 1) {
                        SyncTaskHelper.sendDoneMessage(attendeeSync, replyTo);
                    }

                    for (int i = 0; i < remainingUrls.length() && !hasFailure; i++) {
                        if (remainingUrls.getString(i).equals(processedUrl)) {
                            //kick off download of the next url
                            if (i + 1 < remainingUrls.length()) {
                                loadNextPage(remainingUrls.getString(i + 1), false);
                            }
                        } else {
                            //add each remaining url to a new JSONArray to save away
                            updatedRemainingUrls.put(remainingUrls.getString(i));
                        }
                    }
                    // After a failure the stored list is left as it was, so the next sync starts
                    // again from the URLs that are still unprocessed.
                    if (!hasFailure) {
                        EventSetting.saveSettingValueForName(updatedRemainingUrls, "attendeeRemainingUrls");
                    }
                } catch (JSONException e) {
                    //JSONArray was invalid, simply ignore it.
                }
            }
        }

        /**
         * Picks the next directory URL in order of priority: first the head of the stored
         * remaining list, then the saved next-sync URL, then a freshly built directory URL. An
         * uninitialized builder ends the run with a done message and no request.
         */
        private void loadNextPage() {
            if (hasFailure) {
                CCLogger.warn(TAG, "loadNextPage: ", "called to load next page but we are in a failure state.");
            }
            else {

                String remainingUrlsString = EventSetting.settingValueForName("attendeeRemainingUrls");
                if (remainingUrlsString != null) {
                    try {
                        JSONArray remainingUrls = new JSONArray(remainingUrlsString);

                        // A stored but empty list, such as the [] saved after the last remaining
                        // URL, falls through to the next-sync URL.
                        if (remainingUrls.length() > 0) {
                            loadNextPage(remainingUrls.getString(0), false);
                            return;
                        }
                    } catch (JSONException e) {
                        // A malformed stored list is logged and skipped, and loading carries on
                        // with the next-sync URL.
                        CCLogger.error(TAG, "loadNextPage", "error creating JSONArray. message=" + e.getMessage());
                    }
                }

                String url = EventSetting.settingValueForName("attendeeNextSync");

                if (url == null) {
                    CompassUriBuilder urlBuilder = getAttendeeListUrl();

                    if (!urlBuilder.isInitialized()) {
                        SyncTaskHelper.sendDoneMessage(attendeeSync, replyTo);
                        return;
                    }

                    url = urlBuilder.toString();
                }

                loadNextPage(url, true);
            }
        }

        /**
         * Fetches one offset page on the calling thread and blocks on a RequestFuture until Volley
         * delivers the result or the error. It returns the number of attendees saved, and 0 when
         * no event is selected or the request failed.
         */
        long loadNextPageOld(String sinceDate) {
            long totalAttendees = 0;

            CompassUriBuilder attendeeListURLBuilder = getAttendeeListUrlOld(sinceDate);

            if (!attendeeListURLBuilder.isInitialized()) {
                hasMore = false;

            } else {
                String url = attendeeListURLBuilder.toString();

                RequestFuture<JSONObject> future = RequestFuture.newFuture();
                JsonObjectRequest request =
                        new JsonObjectRequest(url, null, future, future) {
                            @Override
                            public Map<String, String> getHeaders() throws AuthFailureError {
                                // Adds the standard headers from NetworkQueue to the ones the base
                                // request builds.
                                return NetworkQueue.insertStandardHeaders(super.getHeaders());
                            }

                            @Override
                            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                                // Captured during parsing, before the future completes, so
                                // handleResult can read the Paging header right after future.get
                                // returns.
                                statusCode = response.statusCode;
                                responseHeader = response.headers;
                                return super.parseNetworkResponse(response);
                            }
                        };

                NetworkQueue.getInstance().addToRequestQueue(request);

                try {
                    JSONObject updatedUserInfo = future.get();
                    if (Event.getSelectedEvent() != null) {
                        totalAttendees = handleResult(updatedUserInfo, responseHeader, false);
                    }
                } catch (InterruptedException | ExecutionException e) {
                    // if the exception was caused by the server returning an error code, handle it gracefully
                    // i.e. we received a bad response
                    Throwable cause = e;
                    // Every failure, including an interrupt while waiting, ends the paging loop;
                    // the status is left at -1 unless a Volley error carries an HTTP response.
                    statusCode = -1; // default to unknown
                    responseHeader = null;
                    if (e instanceof ExecutionException) {
                        cause = ((ExecutionException) e).getCause();
                        if (cause instanceof VolleyError && ((VolleyError) cause).networkResponse != null) {
                            statusCode = ((VolleyError) cause).networkResponse.statusCode;
                            responseHeader = ((VolleyError) cause).networkResponse.headers;
                        }
                    }
                    hasMore = false;
                }
            }
            return totalAttendees;
        }

        /**
         * Builds an offset-paged list URL with 500 per page, the current offset and the since
         * date. An empty sinceDate is replaced by getSinceDate, and the event secret is added only
         * when the selected event has one.
         */
        protected CompassUriBuilder getAttendeeListUrlOld(String sinceDate) {
            CompassUriBuilder attendeeListURLBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_ATTENDEE_LIST_URL);
            sinceDate = TextUtils.isEmpty(sinceDate) ? getSinceDate() : sinceDate;

            attendeeListURLBuilder.appendAccessToken();

            Event event = SyncObject.findFirstByOid(Event.class, Event.getSelectedEventOid());

            if (null != event && !TextUtils.isEmpty(event.getEventSecret())) {
                attendeeListURLBuilder.appendQueryParameter("event_secret", event.getEventSecret());
            }

            attendeeListURLBuilder.appendQueryParameter("per_page", String.valueOf(500));
            attendeeListURLBuilder.appendQueryParameter("offset", String.valueOf(currentOffset));
            attendeeListURLBuilder.appendQueryParameter("since", sinceDate);
            // A millisecond timestamp, which makes each request URL different from the one before.
            attendeeListURLBuilder.appendQueryParameter("cache-bypass", String.valueOf(System.currentTimeMillis()));

            return attendeeListURLBuilder;
        }

        /**
         * Directory URL with no paging parameters; later pages come from the "remaining" and
         * "next_sync" values in the responses.
         */
        protected CompassUriBuilder getAttendeeListUrl() {
            CompassUriBuilder attendeeListURLBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_ATTENDEE_DIRECTORY_URL);

            Event event = SyncObject.findFirstByOid(Event.class, Event.getSelectedEventOid());

            if (null != event && !TextUtils.isEmpty(event.getEventSecret())) {
                attendeeListURLBuilder.appendQueryParameter("secret", event.getEventSecret());
            }

            return attendeeListURLBuilder;
        }


        /**
         * Returns the stored last-sync date. With none stored, it uses the newest updated_at among
         * local attendees and saves that value. If that still yields an empty string, for example
         * when the table has no rows, it returns the epoch date, which is not saved.
         */
        String getSinceDate() {

            String sinceDate = EventSetting.settingValueForName("attendeesLastSyncDate");

            if (TextUtils.isEmpty(sinceDate)) {
                // no stored sync date: fall back to the most recent update in the local attendee table
                Date date = SyncObject.getMaxDate(Attendee.class, "updated_at", DateFormatterConstants.UTC_TZ, null);
                sinceDate = DateUtility.formatDatetimeForRESTURL(date);
                EventSetting.saveSettingValueForName(sinceDate, "attendeesLastSyncDate");
                if (TextUtils.isEmpty(sinceDate)) {
                    sinceDate = DateUtility.formatDatetimeForRESTURL(new Date(0));
                }
            }
            return sinceDate;
        }

        /**
         * Parses one page and, in a single EVENT transaction, deletes rows with the incoming
         * idents and then saves each attendee. A broadcast is sent when the signed-in user is
         * among them, and the paging state is updated from the header. It returns the number of
         * attendees saved, which is what the synchronous route adds up.
         */
        final long handleResult(final JSONObject result, Map<String, String> responseHeader, boolean loadRemainingUrls) {
            final DatabaseQueryHelper queryHelper = new DatabaseQueryHelper();
            // Runs on every page before anything is saved, so the attendees table has whatever
            // shape alterAttendeesTable sets up before the rows are written.
            queryHelper.alterAttendeesTable();
            final List<Attendee> attendees = parseResponse(result,loadRemainingUrls);
            final String userIdent = User.getInstance().getIdent();
            boolean userAdded = false;
            final List<String> idents = new ArrayList<String>();
            for (Attendee attendee : attendees) {
                idents.add(attendee.getIdent());
                if (attendee.getIdent().equals(userIdent)) {
                    userAdded = true;
                }
            }

            StorageManager.getInstance().getDatabaseQueryHelper().executeInTransaction(DBContext.DBContextType.EVENT, new DBTransaction() {
                @Override
                public boolean runWithDb(SQLiteDatabaseHolder db) {
                    // Deleting first inside the same transaction means an attendee is never stored
                    // twice and never left missing if the transaction fails.
                    cleanDuplicates(idents);
                    //set updated at with a date 10 mins earlier
                    Date updatedAt = new Date(System.currentTimeMillis() - 10 * 60 * 1000);
                    for (Attendee attendee : attendees) {
                        attendee.setUpdatedBy("S");
                        if (attendee.getUpdatedAt() == null) {
                            attendee.setUpdatedAt(updatedAt);
                        }
                        attendee.save();
                        // Lets other threads waiting on the database run between row saves in a
                        // long page.
                        db.yieldIfContendedSafely();
                    }
                    return true;
                }
            });
            // If the logged in user is in the attendee list, notify listeners
            if (userAdded) {
                LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(new Intent("com.pelnenix.userAddedToAttendeeList"));
            }
            // On the directory route the header is null, so this clears nextPageUrl and hasMore
            // and stores the newest updated_at as the last sync date.
            prepareNextPage(responseHeader);
            return attendees.size();
        }

        /**
         * Builds an "ident in (...)" clause with one placeholder for each ident. For three idents
         * "ident in (?,?,?,)" becomes "ident in (?,?,?)" once the trailing comma is removed. The
         * empty check avoids an invalid "in ()" clause.
         */
        void cleanDuplicates(List<String> idents) {
            //remove existing rows with the same idents before they are saved again
            if (!idents.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                sb.append("ident").append(" in (");
                for (int i = 0; i < idents.size(); i++) {
                    sb.append("?,");
                }
                sb.append(")");
                String selection = sb.toString().replace(",)", ")");
                String[] ids = idents.toArray(new String[idents.size()]);
                new DatabaseQueryHelper().delete(DBContext.DBContextType.EVENT, "attendees", selection, ids);
            }
        }

        /**
         * Anything that is not a JSONObject is treated as null, and both parsers return an empty
         * list for null.
         */
        public List<Attendee> parseResponse(Object result,boolean loadRemainingUrls) {
            JSONObject json = null;
            if (null != result && result instanceof JSONObject) {
                json = (JSONObject) result;
            }

            return ApplicationSettings.isFeatureEnabled("android_attendee_directory")
                    ? toAttendeeList(json,loadRemainingUrls)
                    : toAttendeeListOld(json != null ? json.optJSONArray("attendee_directory") : null);
        }

        /**
         * Only a "Paging" header key is used; a missing header is handled like a last page.
         */
        public void prepareNextPage(Map<String, String> responseHeader) {
            if ((null != responseHeader) && (responseHeader.containsKey("Paging"))) {
                String pagingInfo = responseHeader.get("Paging");
                setupNextPageInfo(pagingInfo);
            } else {
                setupNextPageInfo(null);
            }
        }

        /**
         * Saves the paging and display values from the response, then keeps only attendees that
         * are new locally or have a higher generation. For example, a stored generation of 3
         * against 5 from the server is parsed again, but 3 against 3 is skipped. Entries flagged
         * "removed" are deleted by oid in one call after the loop.
         */
        protected List<Attendee> toAttendeeList(JSONObject result,boolean loadRemainingUrls) {
            List<Attendee> data = new ArrayList<Attendee>();

            if (null != result) {

                // Remaining URLs are stored only from the first or next-sync response; pages
                // loaded from the stored list do not overwrite it.
                if(loadRemainingUrls) {
                    JSONArray remaining = result.optJSONArray("remaining");

                    if (null != remaining && remaining.length() > 0) {
                        EventSetting.saveSettingValueForName(remaining, "attendeeRemainingUrls");
                    }
                }
                String nextSync = result.optString("next_sync");

                if (!StringUtility.isNullOrEmpty(nextSync)) {
                    EventSetting.saveSettingValueForName(nextSync, "attendeeNextSync");
                }

                String defaultdisplaymode = result.optString("search_view");
                if (TextUtils.isEmpty(defaultdisplaymode)) {
                    // if we did not get a default, remove so we use hardcoded default
                    EventSetting.deleteSettingForName("attendee_list_display_mode");
                } else {
                    EventSetting.saveSettingValueForName(defaultdisplaymode, "attendee_list_display_mode");
                }

                JSONArray attendees = result.optJSONArray("attendees");

                if (null != attendees) {
                    List<String> attendeesToDelete = new ArrayList<String>();
                    for (int i = 0; i < attendees.length(); i++) {
                        try {
                            JSONObject rawAttendeeJson = attendees.getJSONObject(i);
                            String oid = rawAttendeeJson.optString("oid");
                            boolean removed = rawAttendeeJson.optBoolean("removed");
                            if (removed) {
                                attendeesToDelete.add(oid);
                            } else {
                                // optInt gives 0 when "generation" is missing, so such an entry
                                // replaces nothing already stored, since 0 is not greater than any
                                // stored generation.
                                int generation = rawAttendeeJson.optInt("generation");
                                boolean newerGeneration = false;
                                Attendee attendee = Attendee.findFirstByOid(Attendee.class, oid);
                                if (attendee != null && attendee.getGeneration() < generation) {
                                    //the server has a newer generation than the stored attendee
                                    newerGeneration = true;
                                }
                                if (attendee == null || newerGeneration) {
                                    //only delete and insert attendees with generation greater than or newly created
                                    attendee = Attendee.parseAttendee(rawAttendeeJson);
                                    if (attendee != null) {
                                        data.add(attendee);
                                    }
                                }
                            }
                        } catch (final JSONException jsonException) {
                            // A malformed entry is logged and skipped, and the rest of the page is
                            // still parsed.
                            CCLogger.error(TAG, "toAttendeeList", "Error parsing Attendee JSON received from server "
                                    + jsonException.getMessage());
                        }
                    }
                    if (attendeesToDelete.size() > 0) {
                        Attendee.delete(Attendee.class, attendeesToDelete.toArray(new String[attendeesToDelete.size()]));
                    }
                }
            }

            return data;
        }

        /**
         * Parses the synchronous route's "attendee_directory" array with the current sort order;
         * entries that fail to parse or return null are dropped.
         */
        protected List<Attendee> toAttendeeListOld(JSONArray result) {
            List<Attendee> data = new ArrayList<Attendee>();
            JSONObject rawAttendeeJson;
            Attendee attendee;

            if (null != result) {
                if (DEBUG) {
                    CCLogger.log(TAG, "toAttendeeListOld", String.format("downloaded attendee list - %s, totalRecords = %s", result.length(), getTotalRecords()));
                }
                Attendee.AttendeeSortOrder sortOrder = Attendee.AttendeeSortOrder.get();
                for (int i = 0; i < result.length(); i++) {
                    try {
                        rawAttendeeJson = result.getJSONObject(i);
                        attendee = Attendee.parseAttendee(rawAttendeeJson, sortOrder);
                        if (attendee != null) {
                            data.add(attendee);
                        }
                    } catch (final JSONException jsonException) {
                        CCLogger.error(TAG, "toAttendeeListOld", "Error parsing Attendee JSON received from server "
                                + jsonException.getMessage());
                    }
                }
            }

            return data;
        }

        /**
         * Reads the JSON Paging header. "total" sets totalRecords, and a "next" link sets
         * nextPageUrl plus the offset and page size from its query string; for example, a next
         * link with offset=500&per_page=500 sets currentOffset to 500. With no next link the
         * newest updated_at becomes the last sync date and paging stops.
         */
        private void setupNextPageInfo(String pagingHeader) {
            if (DEBUG) CCLogger.log(TAG, "setupNextPageInfo", String.format("has paging info - %s ", (pagingHeader != null)));
            JSONObject pageInfo;
            try {
                pageInfo = (pagingHeader != null) ? new JSONObject(pagingHeader) : new JSONObject();
                // isNull is true for a missing key too, so a header without "total" leaves
                // totalRecords at its last value.
                if (!pageInfo.isNull("total"))
                    totalRecords = Integer.valueOf(pageInfo.getString("total"));
                if (!pageInfo.isNull("next")) {
                    nextPageUrl = pageInfo.getString("next");
                    for (NameValuePair nameValuePair : URLEncodedUtils.parse(new URI(nextPageUrl), null)) {
                        if (nameValuePair.getName().compareTo("offset") == 0) {
                            currentOffset = Integer.valueOf(nameValuePair.getValue());
                        }
                        if (nameValuePair.getName().compareTo("per_page") == 0) {
                            querPageSize = Integer.valueOf(nameValuePair.getValue());
                        }
                    }

                } else {
                    nextPageUrl = null;
                }
            } catch (final JSONException jsonException) {
                // After a parse error, nextPageUrl keeps whatever value it had before this call.
                CCLogger.error(TAG, "setupNextPageInfo",
                        String.format("Unable to parse page info for pagingHeader = %s", pagingHeader), jsonException);
            } catch (URISyntaxException e) {
                CCLogger.error(TAG, "setupNextPageInfo",
                        String.format("Invalid parameters for nextPageUrl = %s", nextPageUrl), e);
            }
            if (DEBUG) CCLogger.log(TAG, "setupNextPageInfo", String.format("totalRecords = %s nextPageUrl = %s, " +
                    "currentOffset = %s, querPageSize = %s", getTotalRecords(), nextPageUrl, currentOffset, querPageSize));
            // An empty next link marks the last page, so the since date for the next sync is taken
            // from the rows saved in this run.
            if (TextUtils.isEmpty(nextPageUrl)) {
                EventSetting.saveSettingValueForName(DateUtility
                        .formatDatetimeForRESTURL(SyncObject.getMaxDate(Attendee.class, "updated_at", DateFormatterConstants.UTC_TZ, null)), "attendeesLastSyncDate");
                hasMore = false;
            }
        }
    }
}
