/*
 * Part of the stand-in server for the hosts the app talks to, which can't be had here: written
 * for this project from the app's callers. See stubs/server/README.md.
 */
package com.pelnenix.standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in server (not part of the app): the event-center host (cc_event_center_basesync).
 * <ul>
 * <li>POST notifications: push subscription of a device for an event (NotificationSyncHelper);</li>
 * <li>GET notifications?device_token&amp;resource_oid&amp;since&amp;ident: the event's
 * notifications for a subscribed device (NotificationSync);</li>
 * <li>DELETE notifications/&lt;device token&gt;?resource_oid: ends the subscription;</li>
 * <li>GET api/client/events/&lt;oid&gt;/theme (ThemeSync);</li>
 * <li>GET e/&lt;oid&gt;/synchronization/aggregate/&lt;date&gt;.js?schema_version, GET
 * e/&lt;oid&gt;/&lt;table&gt;/new_and_updated/&lt;date&gt;.js and .../deleted/&lt;date&gt;.js: the
 * delta sync (DownSyncHelper, DatabaseSync);</li>
 * <li>GET e/&lt;oid&gt;/database.zip: the event database (EventDownloadHelper,
 * AsyncDatabaseLoading through LargeFileDownloader), with Range; with current=1 (the full_database
 * answer of the aggregate) the database as it is now.</li>
 * </ul>
 */
final class EventCenterArea implements StandInServer.Area {

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private final StandInServer server;

    EventCenterArea(StandInServer server) {
        this.server = server;
    }

    @Override
    public boolean handle(Call call, Store store) throws IOException, JSONException {
        if (call.is("notifications") && "POST".equals(call.method)) {
            subscribe(call, store);
        } else if (call.is("notifications") && "GET".equals(call.method)) {
            notifications(call, store);
        } else if (call.is("notifications", "*") && "DELETE".equals(call.method)) {
            unsubscribe(call, store);
        } else if (call.is("api", "client", "events", "*", "theme") && "GET".equals(call.method)) {
            Store.EventData event = StandInServer.event(call, store, call.seg(3));
            if (event == null) {
                return true;
            }
            if (event.theme == null) {
                call.error(404, "not_found", "The event has no theme.");
            } else {
                call.json(200, event.theme);
            }
        } else if (call.is("e", "*", "synchronization", "aggregate", "*") && "GET".equals(call.method)) {
            aggregate(call, store);
        } else if (call.is("e", "*", "*", "new_and_updated", "*") && "GET".equals(call.method)) {
            newAndUpdated(call, store);
        } else if (call.is("e", "*", "*", "deleted", "*") && "GET".equals(call.method)) {
            deleted(call, store);
        } else if (call.is("e", "*", "database.zip") && ("GET".equals(call.method) || "HEAD".equals(call.method))) {
            databaseZip(call, store);
        } else {
            return false;
        }
        return true;
    }

    //region push notifications

    private void subscribe(Call call, Store store) throws IOException, JSONException {
        JSONObject body = call.json();
        if (body == null || Call.isEmpty(body.optString("device_token", null))
                || !"Event".equals(body.optString("resource_type"))) {
            call.error(422, "invalid_subscription", "A subscription needs a device_token and resource_type Event.");
            return;
        }
        Store.EventData event = StandInServer.event(call, store, body.optString("resource_oid"));
        if (event == null) {
            return;
        }
        JSONObject subscription = new JSONObject();
        subscription.put("device_token", body.getString("device_token"));
        subscription.put("resource_type", "Event");
        subscription.put("resource_oid", event.oid);
        subscription.put("platform", body.optString("platform"));
        subscription.put("app_oid", body.optString("app_oid"));
        if (body.has("ident")) {
            subscription.put("ident", body.getString("ident"));
        }
        subscription.put("created_at", Store.now());
        event.subscriptions.put(body.getString("device_token"), subscription);
        call.json(201, new JSONObject().put("subscription", subscription));
    }

    private void notifications(Call call, Store store) throws IOException, JSONException {
        Store.EventData event = StandInServer.event(call, store, call.param("resource_oid"));
        if (event == null) {
            return;
        }
        String token = call.param("device_token");
        if (token == null || !event.subscriptions.containsKey(token)) {
            call.error(404, "not_subscribed", "The device is not subscribed to the event.");
            return;
        }
        long since = call.param("since") != null ? Store.parseDate(call.param("since")) : 0;
        String ident = call.param("ident");
        long now = System.currentTimeMillis();
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (int i = 0; i < event.notifications.length(); i++) {
            JSONObject notification = event.notifications.getJSONObject(i);
            long created = Store.parseDate(notification.optString("created_at", notification.optString("published_at")));
            long published = Store.parseDate(notification.optString("published_at"));
            JSONArray idents = notification.optJSONArray("idents");
            if (created >= since && published <= now && (idents == null || Store.contains(idents, ident))) {
                found.add(notification);
            }
        }
        Collections.sort(found, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject left, JSONObject right) {
                return Long.compare(Store.parseDate(left.optString("created_at")), Store.parseDate(right.optString("created_at")));
            }
        });
        JSONArray answer = new JSONArray();
        for (JSONObject notification : found) {
            JSONObject item = new JSONObject(notification.toString());
            item.remove("idents");
            answer.put(new JSONObject().put("notification", item));
        }
        call.json(200, answer);
    }

    private void unsubscribe(Call call, Store store) throws IOException, JSONException {
        Store.EventData event = StandInServer.event(call, store, call.param("resource_oid"));
        if (event == null) {
            return;
        }
        JSONObject subscription = event.subscriptions.remove(call.seg(1));
        if (subscription == null) {
            call.error(404, "not_subscribed", "The device is not subscribed to the event.");
            return;
        }
        call.json(200, new JSONObject().put("subscription", subscription));
    }

    //endregion

    //region delta sync

    /** The date of the URL's last segment ("2015-03-01T17:05:00Z.js") in hub form, or null. */
    private static String sinceOf(Call call) throws IOException {
        String last = call.seg(call.path.size() - 1);
        String since = Store.normalizedDate(last.endsWith(".js") ? last.substring(0, last.length() - 3) : last);
        if (since == null) {
            call.error(422, "invalid_date", "The date " + last + " cannot be read.");
        }
        return since;
    }

    private void aggregate(Call call, Store store) throws IOException, JSONException {
        Store.EventData event = StandInServer.event(call, store, call.seg(1));
        String since = event != null ? sinceOf(call) : null;
        if (since == null) {
            return;
        }
        String snapshotAt = snapshotAt(event);
        String schemaVersion = event.server.optString("schema_version", "1");
        if (!schemaVersion.equals(call.param("schema_version")) || since.compareTo(snapshotAt) < 0) {
            // The device's database is of another schema or older than the snapshot: it needs the
            // whole database again, as it is now.
            String url = Store.databaseUrl(event);
            call.json(200, new JSONObject().put("full_database", url + (url.contains("?") ? "&" : "?") + "current=1"));
            return;
        }
        EventDatabase database = server.database(call, event);
        if (database == null) {
            return;
        }
        Map<String, Set<String>> deleted = deletedSince(event, since);
        Map<String, int[]> counts = database.counts(since, deleted);
        Set<String> tables = new java.util.TreeSet<String>(counts.keySet());
        tables.addAll(deleted.keySet());
        JSONArray answer = new JSONArray();
        String date = call.seg(call.path.size() - 1);
        for (String table : tables) {
            int[] count = counts.containsKey(table) ? counts.get(table) : new int[]{0, 0};
            JSONObject row = new JSONObject();
            row.put("table_name", table);
            row.put("new_count", count[0]);
            row.put("updated_count", count[1]);
            row.put("deleted_count", deleted.containsKey(table) ? deleted.get(table).size() : 0);
            row.put("deletions_url", call.url("e/" + event.oid + "/" + table + "/deleted/" + date));
            answer.put(new JSONObject().put("sync_row_count", row));
        }
        call.json(200, answer);
    }

    private void newAndUpdated(Call call, Store store) throws IOException, JSONException {
        Store.EventData event = StandInServer.event(call, store, call.seg(1));
        String since = event != null ? sinceOf(call) : null;
        if (since == null) {
            return;
        }
        EventDatabase database = server.database(call, event);
        if (database == null) {
            return;
        }
        String table = call.seg(2);
        JSONArray rows = database.newAndUpdated(table, since, deletedSince(event, "").get(table));
        if (rows == null) {
            call.error(404, "not_found", "The event has no table " + table + ".");
        } else {
            call.json(200, rows);
        }
    }

    private void deleted(Call call, Store store) throws IOException, JSONException {
        Store.EventData event = StandInServer.event(call, store, call.seg(1));
        String since = event != null ? sinceOf(call) : null;
        if (since == null) {
            return;
        }
        String table = call.seg(2);
        JSONArray answer = new JSONArray();
        JSONArray deletions = event.server.optJSONArray("deletions");
        for (int i = 0; deletions != null && i < deletions.length(); i++) {
            JSONObject deletion = deletions.getJSONObject(i);
            String deletedAt = Store.normalizedDate(deletion.optString("deleted_at"));
            if (table.equals(deletion.optString("table")) && deletedAt != null && deletedAt.compareTo(since) > 0) {
                JSONObject item = new JSONObject();
                item.put("oid", "deletion-" + table + "-" + deletion.getString("oid"));
                item.put("entity_table_name", table);
                item.put("entity_record_oid", deletion.getString("oid"));
                item.put("created_at", deletedAt);
                item.put("updated_at", deletedAt);
                answer.put(new JSONObject().put("deleted_item", item));
            }
        }
        call.json(200, answer);
    }

    /** The rows of server.json's deletions deleted after the date, by table. */
    private static Map<String, Set<String>> deletedSince(Store.EventData event, String since) throws JSONException {
        Map<String, Set<String>> deleted = new HashMap<String, Set<String>>();
        JSONArray deletions = event.server.optJSONArray("deletions");
        for (int i = 0; deletions != null && i < deletions.length(); i++) {
            JSONObject deletion = deletions.getJSONObject(i);
            String deletedAt = Store.normalizedDate(deletion.optString("deleted_at"));
            if (deletedAt != null && deletedAt.compareTo(since) > 0) {
                String table = deletion.getString("table");
                if (!deleted.containsKey(table)) {
                    deleted.put(table, new HashSet<String>());
                }
                deleted.get(table).add(deletion.getString("oid"));
            }
        }
        return deleted;
    }

    /** server.json's snapshot_at in hub form; without one, the snapshot is of the time the data was read. */
    static String snapshotAt(Store.EventData event) {
        String snapshotAt = Store.normalizedDate(event.server.optString("snapshot_at", null));
        if (snapshotAt == null) {
            snapshotAt = Store.hubDate(event.loadedAt);
        }
        return snapshotAt;
    }

    //endregion

    //region database download

    private void databaseZip(Call call, Store store) throws IOException, JSONException {
        Store.EventData event = StandInServer.event(call, store, call.seg(1));
        if (event == null) {
            return;
        }
        if (event.isPrivate() && !event.databaseKey.equals(call.param("key"))) {
            call.error(403, "forbidden", "The database of this event needs its key.");
            return;
        }
        EventDatabase database = server.database(call, event);
        if (database == null) {
            return;
        }
        long now = System.currentTimeMillis();
        byte[] zip = call.param("current") == null ? database.zip()
                : database.currentZip(deletedSince(event, ""), Store.hubDate(now), Store.restDate(now), event.server.optString("schema_version", "1"));
        call.setHeader("Accept-Ranges", "bytes");
        String range = call.header("Range");
        if (range == null) {
            call.send(200, "application/zip", zip);
            return;
        }
        Matcher matcher = RANGE.matcher(range.trim());
        long start;
        long end;
        if (!matcher.matches() || (matcher.group(1).length() == 0 && matcher.group(2).length() == 0)) {
            start = -1;
            end = -1;
        } else if (matcher.group(1).length() == 0) {
            // the last N bytes
            start = Math.max(0, zip.length - Long.parseLong(matcher.group(2)));
            end = zip.length - 1;
        } else {
            start = Long.parseLong(matcher.group(1));
            end = matcher.group(2).length() == 0 ? zip.length - 1 : Math.min(Long.parseLong(matcher.group(2)), zip.length - 1);
        }
        if (start < 0 || start >= zip.length || end < start) {
            call.setHeader("Content-Range", "bytes */" + zip.length);
            call.error(416, "range_not_satisfiable", "The range " + range + " is outside the " + zip.length + " bytes.");
            return;
        }
        byte[] part = new byte[(int) (end - start + 1)];
        System.arraycopy(zip, (int) start, part, 0, part.length);
        call.setHeader("Content-Range", "bytes " + start + "-" + end + "/" + zip.length);
        call.send(206, "application/zip", part);
    }

    //endregion
}
