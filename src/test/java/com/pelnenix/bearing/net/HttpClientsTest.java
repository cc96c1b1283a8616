package com.pelnenix.bearing.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.pelnenix.bearing.AppRunner;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventdirectory.event.helper.UserEventFetchHelper;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.global.helper.WebServiceClientHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder.UrlType;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Bookmark;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SettingsHelper;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.bearing.net.queue.CompassHubHandler;
import com.pelnenix.bearing.net.queue.QueuedShareItem;
import com.pelnenix.net.ILongRunningProcessDelegate;
import com.pelnenix.net.LargeFileDownloader;
import com.pelnenix.standin.StandInServer;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.pelnenix.bearing.FreshAppRunner;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's HTTP clients against the in-process stand-in: loopj (async and blocking), Volley on
 * OkHttp, the resumable download, and the hub handler with its offline queue.
 */
@RunWith(FreshAppRunner.class)
public class HttpClientsTest {
    private final AppRunner runner = new AppRunner();

    @Before
    public void start() {
        StandInServer.resetShared();
        runner.launch();
        assertTrue(runner.runUntil(PreferencesHelper::getIsAppStartupTaskFinished, 20000));
    }

    @Test
    public void loopjAsyncAndBlocking() throws Exception {
        // One check-access URL for partner-summit-2027 serves both the refused async POST and the
        // granted blocking POST below.
        String checkAccess = new CompassUriBuilder(UrlType.V3_CHECK_EVENT_ACCESS, "partner-summit-2027").toString();
        Recorder list = new Recorder();
        Recorder refused = new Recorder();
        CompassHttpClient.getInstance().get(new CompassUriBuilder(UrlType.V3_EVENT_FETCH_SCOPED_URL).toString(), list);
        CompassHttpClient.getInstance().post(checkAccess, new JSONObject().put("short_code", "WRONG"), refused);
        // Both calls run asynchronously, so the test polls for up to 10 s until each recorder has
        // either a status or an error.
        assertTrue(runner.runUntil(() -> list.done() && refused.done(), 10000));
        assertEquals(200, list.status);
        assertEquals(3, ((JSONArray) list.result).length());
        // Through loopj a wrong code comes back as GENERIC_EXCEPTION carrying the hub's message.
        // The Volley test shows the same refusal as a raw 403.
        assertEquals(HubError.HubErrorCode.GENERIC_EXCEPTION, refused.error.getStatusCode());
        assertEquals("The event code is not valid.", refused.error.getHubErrorMessage());

        // Blocking: a refused call carries the hub's error, and the next call none of it.
        CompassHttpResult notFound = CompassHttpClient.getInstance().synchronousGet(new UserEventFetchHelper().buildEventFetchUrl("roadmap-preview-2027", false));
        assertEquals(404, notFound.getStatusCode());
        assertEquals(HubError.HubErrorCode.ITEM_NOT_FOUND, notFound.getError().getStatusCode());
        CompassHttpResult granted = CompassHttpClient.getInstance().synchronousPost(checkAccess, new JSONObject().put("short_code", "PARTNERS"));
        assertNull(granted.getError());
        assertTrue(((JSONObject) granted.getResult().getObject()).getString("database_url").contains("partner-summit-2027/database.zip?key="));
        // Unauthenticated, the blocking fetch of the preview event yields null. After signing in
        // with alan-token, the same fetch with the flag set to true returns the event JSON.
        assertNull(new UserEventFetchHelper().synchronouslyFetchEventInfo("roadmap-preview-2027", false));
        AppRunner.signIn("alan-token");
        JSONObject preview = (JSONObject) new UserEventFetchHelper().synchronouslyFetchEventInfo("roadmap-preview-2027", true);
        assertEquals("Roadmap Preview 2027", preview.getJSONObject("event").getString("name"));
    }

    @Test
    public void volleyOnOkHttp() throws Exception {
        String checkAccess = new CompassUriBuilder(UrlType.V3_CHECK_EVENT_ACCESS, "partner-summit-2027").toString();
        List<Object> answers = new ArrayList<>();
        // Two POSTs, one good code and one wrong code, go into the Volley queue. Their answers may
        // arrive in either order, so the lines after the wait pick each answer by type rather than
        // by index.
        for (String code : new String[]{"PARTNERS", "WRONG"}) {
            NetworkQueue.getInstance().addToRequestQueue(new NetworkQueue.CCJsonObjectRequest(Request.Method.POST, checkAccess,
                    new JSONObject().put("short_code", code), answers::add, answers::add));
        }
        // The success and error listeners both append to the list, so a size of 2 means each
        // request has answered once.
        assertTrue(runner.runUntil(() -> answers.size() == 2, 10000));
        JSONObject granted = (JSONObject) (answers.get(0) instanceof JSONObject ? answers.get(0) : answers.get(1));
        VolleyError refused = (VolleyError) (answers.get(0) instanceof VolleyError ? answers.get(0) : answers.get(1));
        assertTrue(granted.getString("database_url").contains("key="));
        // Volley exposes the refusal as the raw HTTP response: status 403 with the hub's message
        // in the body bytes.
        assertEquals(403, refused.networkResponse.statusCode);
        assertTrue(new String(refused.networkResponse.data, "UTF-8").contains("The event code is not valid."));
    }

    @Test
    public void standardHeadersOnEveryStack() throws Exception {
        // A concurrent map is used because the probe server's handler writes from its own thread
        // while the test thread polls the size.
        Map<String, Headers> seen = new ConcurrentHashMap<>();
        // Port 0 lets the system choose a free loopback port, which is read back when the URL is
        // built.
        HttpServer probe = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Each request's headers are stored under its path, and the reply is a 200 with "{}" so
        // every client gets a parseable body.
        probe.createContext("/", exchange -> {
            seen.put(exchange.getRequestURI().getPath(), exchange.getRequestHeaders());
            byte[] body = "{}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        probe.start();
        try {
            String url = "http://localhost:" + probe.getAddress().getPort();
            CompassHttpClient.getInstance().synchronousGet(url + "/loopj");
            // The listeners are empty because only the headers the request sends are under test.
            NetworkQueue.getInstance().addToRequestQueue(new NetworkQueue.CCJsonObjectRequest(Request.Method.GET, url + "/volley", null, r -> { }, e -> { }));
            new LargeFileDownloader(url + "/download", new File(runner.app().getCacheDir(), "probe").getAbsolutePath()).downloadFile();
            assertTrue(runner.runUntil(() -> seen.size() == 3, 10000));
        } finally {
            // Stopping in finally frees the port even when the wait or a client throws.
            probe.stop(0);
        }
        WebServiceClientHelper identity = WebServiceClientHelper.getInstance();
        // User-Agent is checked on all three stacks, but Udid and the release header only on loopj
        // and Volley, not on the downloader.
        for (Headers headers : seen.values()) {
            assertEquals(identity.userAgent(), headers.getFirst("User-Agent"));
        }
        for (String path : new String[]{"/loopj", "/volley"}) {
            assertEquals(identity.getDeviceUdid(), seen.get(path).getFirst("Udid"));
            assertEquals(runner.app().getString(R.string.cc_api_release), seen.get(path).getFirst("PelneNix-Release"));
        }
    }

    @Test
    public void largeFileDownloadResumesWithRange() throws Exception {
        // The devcon-2027 database URL comes from an unauthenticated event fetch and carries its
        // own key query.
        JSONObject event = (JSONObject) new UserEventFetchHelper().synchronouslyFetchEventInfo("devcon-2027", false);
        String url = event.getJSONObject("event").getString("database_url");
        File whole = new File(runner.app().getCacheDir(), "whole.zip");
        assertEquals(whole.getAbsolutePath(), new LargeFileDownloader(url, whole.getAbsolutePath()).downloadFile());
        byte[] bytes = Files.readAllBytes(whole.toPath());

        File part = new File(runner.app().getCacheDir(), "part.zip");
        // The partial file holds the first third of the full download; for 900 bytes that is 300.
        // The second download must finish byte-identical to the whole file, which is what the test
        // name ties to a Range request.
        Files.write(part.toPath(), Arrays.copyOf(bytes, bytes.length / 3));
        assertEquals(part.getAbsolutePath(), new LargeFileDownloader(url, part.getAbsolutePath()).downloadFile());
        assertArrayEquals(bytes, Files.readAllBytes(part.toPath()));

        // The stand-in refuses a private event's database without its key: the delegate hears it.
        List<String> errors = new ArrayList<>();
        // Only the slug is swapped, so the partner-summit-2027 path is requested with devcon's key
        // query.
        LargeFileDownloader refused = new LargeFileDownloader(url.replace("devcon-2027", "partner-summit-2027"),
                new File(runner.app().getCacheDir(), "refused.zip").getAbsolutePath());
        ILongRunningProcessDelegate delegate = new ILongRunningProcessDelegate() {
            public void processDidBeginTask(Object o, String message) { }
            public void processDidUpdateToPercentComplete(Object o, int percent) { }
            public void processDidError(Object o, String message, Exception e) { errors.add(message); }
            public void processDidComplete(Object o, String message) { }
        };
        refused.setDelegate(delegate);
        // On failure downloadFile returns null, and the delegate's error callback must fire
        // exactly once.
        assertNull(refused.downloadFile());
        assertEquals(1, errors.size());
    }

    @Test
    public void hubHandlerRefusedOrOffline() throws Exception {
        // The bookmark needs a selected event and a signed-in user, and it is saved locally before
        // the hub handler is asked to create it.
        Event.setSelectedEvent("sample-conference");
        AppRunner.signIn("ada-token");
        Bookmark bookmark = Bookmark.createBookmarkWithTableNameAndEntityOid("activities", "activity-keynote");
        bookmark.save();
        String url = new CompassUriBuilder(UrlType.V3_BOOKMARK_URL).toString();

        // The stand-in does not hold the event (404): the caller gets its message, no retry is queued.
        Recorder refused = new Recorder();
        // Online, doCreate returns true once the request is sent; the outcome arrives later
        // through the recorder.
        assertTrue(new CompassHubHandler().doCreate(url, bookmark, refused));
        assertTrue(runner.runUntil(refused::done, 10000));
        assertEquals(HubError.HubErrorCode.ITEM_NOT_FOUND, refused.error.getStatusCode());
        assertEquals("No event sample-conference.", refused.error.getHubErrorMessage());
        // The oid is checked against the cache text, so a refused request must leave no queued
        // item.
        assertFalse(queued().contains(bookmark.getOid()));

        // Offline nothing is sent: the caller hears so and the POST waits in the up-sync queue,
        // from which the replay reloads the bookmark.
        runner.setNetwork(false);
        // Offline, doCreate returns false and sets the error before it returns, so the assertions
        // that follow need no runUntil.
        Recorder offline = new Recorder();
        assertFalse(new CompassHubHandler().doCreate(url, bookmark, offline));
        assertEquals(HubError.HubErrorCode.DEVICE_OFFLINE, offline.error.getStatusCode());
        JSONArray queue = new JSONArray(queued());
        JSONObject item = null;
        // The queue may hold other items, so the entry is found by matching its oid to the
        // bookmark's.
        for (int i = 0; i < queue.length(); i++) {
            if (bookmark.getOid().equals(queue.getJSONObject(i).getString("oid"))) {
                item = queue.getJSONObject(i);
            }
        }
        assertEquals("POST", item.getString("method"));
        assertEquals("bookmarks", item.getString("table_name"));
        assertEquals(url, item.getString("url"));
        // Rebuilding the queued item from its JSON must reload the same bookmark by oid, which is
        // what a later replay relies on.
        assertEquals(bookmark.getOid(), QueuedShareItem.fromJson(item).getItem().getOid());
    }

    /**
     * An absent setting becomes "[]", so both the contains check and the JSONArray parse work when
     * the queue is empty.
     */
    private static String queued() {
        Object queue = SettingsHelper.settingJSONForName("upSyncCache", DBContext.DBContextType.EVENT);
        return queue == null ? "[]" : queue.toString();
    }

    /** What an HttpClientResultCallback was told. */
    private static class Recorder implements HttpClientResultCallback {
        volatile int status;
        volatile Object result;
        volatile HubError error;

        /**
         * A finish with status 0 and no error never counts as done, so runUntil would keep waiting
         * until its timeout.
         */
        boolean done() {
            return status != 0 || error != null;
        }

        @Override
        public void didStartRequest() {
        }

        @Override
        public void didFinishRequest(int statusCode, Header[] headers, Object result) {
            this.result = result;
            this.status = statusCode;
        }

        @Override
        public void didFinishWithError(HubError error) {
            this.error = error;
        }
    }
}
