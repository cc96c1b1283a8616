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
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in server (not part of the app): the hub (cc_hub_basesync), except the attendee list and
 * contact sharing (PeopleArea).
 * <ul>
 * <li>GET client/v3/apps/&lt;app oid&gt;/events[?access_token&amp;preview=1]: the app's events (EventDirectoryFragment);</li>
 * <li>GET client/v3/events/&lt;oid&gt;[?access_token&amp;preview]: {"event", "has_hidden_events"}
 * (EventSync, UserEventFetchHelper);</li>
 * <li>POST client/v3/events/&lt;oid&gt;/check_access {short_code}: {"database_url"} for the right
 * code, else 403 (EventCodeClickListener);</li>
 * <li>POST client/v3/events/&lt;oid&gt;/respondents [{access_token}]: a survey respondent token
 * (SurveyRespondentAccessToken);</li>
 * <li>GET client/v3/events/&lt;oid&gt;/activities.json?activity_oids=a'b: how many users have each
 * session in their schedule (ActivityExtrasFetcher);</li>
 * <li>GET client/v3/events/&lt;oid&gt;/feeds[/users/&lt;user oid&gt;][/all][?page]: the social wall,
 * with Last-Modified / If-Modified-Since (SocialWallModel); POST and DELETE
 * .../feeds/items/&lt;item oid&gt;/likes (SocialWallAdapter);</li>
 * <li>POST client/v3/user/event_associations?event_oid: the user joins the event (User.associateEvent);</li>
 * <li>POST client/v3/user/request_attendance {event_oid}: a request to attend (AccessHandler);</li>
 * <li>POST and DELETE client/v3/user/apps/&lt;app oid&gt;/event_downloads (EventRegistration);</li>
 * <li>client/v3/user/events/&lt;oid&gt;/bookmarks (POST, DELETE /&lt;oid&gt;), ratings (POST),
 * schedule_items (POST, PUT and DELETE /&lt;oid&gt;, POST /&lt;oid&gt;/invitees, PUT
 * /&lt;oid&gt;/invitees/&lt;oid&gt;), notes (DELETE /&lt;oid&gt;), checkins (POST): what the user keeps
 * (Bookmark, Rating, MyScheduleSyncHelper, MyNotesFragment, DetailFragment's check-in, through
 * CompassHubHandler and UpSyncHelper); an
 * invitation also reaches the invited user;</li>
 * <li>GET client/v3/user/event/&lt;oid&gt;/aggregate?since: all of it changed since the date, and the
 * user's badge (UserAggregateSync);</li>
 * <li>GET client/v3/user/events/&lt;oid&gt;/photos/for_entity/&lt;type&gt;/&lt;oid&gt;: photos of a
 * session (ActivityUserPhotosFetcher);</li>
 * <li>POST client/v3/user/events/&lt;oid&gt;/leads: a lead scan of a lead gatherer
 * (ScansUploadingService, the submit_url of the user's role).</li>
 * </ul>
 */
final class HubArea implements StandInServer.Area {

    /** The collections the app posts to, by URL name: their JSON key and model class. */
    private static final Map<String, String[]> KINDS = new HashMap<String, String[]>();

    static {
        KINDS.put("bookmarks", new String[]{"bookmark", "Bookmark"});
        KINDS.put("ratings", new String[]{"rating", "Rating"});
        KINDS.put("schedule_items", new String[]{"schedule_item", "ScheduleItem"});
        KINDS.put("schedule_item_invitees", new String[]{"schedule_item_invitee", "ScheduleItemInvitee"});
        KINDS.put("notes", new String[]{"note", "notes"}); // deleted compass items name their kind (CompassItem)
        KINDS.put("checkins", new String[]{"checkin", "checkins"});
    }

    /** The kinds the aggregate always lists, even empty. */
    private static final List<String> AGGREGATE_KINDS = Arrays.asList(
            "bookmarks", "ratings", "schedule_items", "schedule_item_invitees", "deleted_items");

    @Override
    public boolean handle(Call call, Store store) throws IOException, JSONException {
        if (!call.startsWith("client", "v3")) {
            return false;
        }
        String method = call.method;
        if (call.is("client", "v3", "apps", "*", "events") && "GET".equals(method)) {
            eventList(call, store);
        } else if (call.is("client", "v3", "events", "*") && "GET".equals(method)) {
            event(call, store);
        } else if (call.is("client", "v3", "events", "*", "check_access") && "POST".equals(method)) {
            checkAccess(call, store);
        } else if (call.is("client", "v3", "events", "*", "respondents") && "POST".equals(method)) {
            respondent(call, store);
        } else if (call.is("client", "v3", "events", "*", "activities.json") && "GET".equals(method)) {
            activityExtras(call, store);
        } else if (call.startsWith("client", "v3", "events", "*", "feeds")) {
            return feeds(call, store);
        } else if (call.is("client", "v3", "user", "event_associations") && "POST".equals(method)) {
            associate(call, store);
        } else if (call.is("client", "v3", "user", "request_attendance") && "POST".equals(method)) {
            requestAttendance(call, store);
        } else if (call.is("client", "v3", "user", "apps", "*", "event_downloads")
                && ("POST".equals(method) || "DELETE".equals(method))) {
            eventDownload(call, store);
        } else if (call.is("client", "v3", "user", "event", "*", "aggregate") && "GET".equals(method)) {
            aggregate(call, store);
        } else if (call.startsWith("client", "v3", "user", "events", "*", "photos", "for_entity") && call.path.size() == 9
                && "GET".equals(method)) {
            photos(call, store);
        } else if (call.is("client", "v3", "user", "events", "*", "leads") && "POST".equals(method)) {
            lead(call, store);
        } else if (call.startsWith("client", "v3", "user", "events", "*") && call.path.size() >= 6
                && Arrays.asList("bookmarks", "ratings", "schedule_items", "notes", "checkins").contains(call.seg(5))) {
            return userItems(call, store);
        } else {
            return false;
        }
        return true;
    }

    //region events

    private void eventList(Call call, Store store) throws IOException, JSONException {
        Store.Token token = store.auth(call, false);
        if (call.answered) {
            return;
        }
        JSONArray events = new JSONArray();
        for (Store.EventData event : store.eventsForApp(call.seg(3), token, !Call.isEmpty(call.param("preview")))) {
            events.put(store.eventJson(event));
        }
        call.json(200, events);
    }

    private void event(Call call, Store store) throws IOException, JSONException {
        Store.Token token = store.auth(call, false);
        if (call.answered) {
            return;
        }
        boolean preview = !Call.isEmpty(call.param("preview"));
        Store.EventData event = store.events.get(call.seg(3));
        if (event == null || !store.isVisible(event, token, preview)) {
            call.error(404, "not_found", "No event " + call.seg(3) + ".");
            return;
        }
        boolean hidden = false;
        for (Store.EventData other : store.events.values()) {
            if (sharesAnApp(event, other) && (other.event.optBoolean("is_hidden") || !store.isVisible(other, token, preview))) {
                hidden = true;
            }
        }
        JSONObject answer = new JSONObject();
        answer.put("event", store.eventJson(event));
        answer.put("has_hidden_events", hidden);
        call.json(200, answer);
    }

    private static boolean sharesAnApp(Store.EventData one, Store.EventData other) {
        JSONArray apps = one.server.optJSONArray("apps");
        for (int i = 0; apps != null && i < apps.length(); i++) {
            if (Store.contains(other.server.optJSONArray("apps"), apps.optString(i))) {
                return true;
            }
        }
        return false;
    }

    private void checkAccess(Call call, Store store) throws IOException, JSONException {
        Store.EventData event = StandInServer.event(call, store, call.seg(3));
        if (event == null) {
            return;
        }
        store.auth(call, false);
        if (call.answered) {
            return;
        }
        JSONObject body = call.json();
        String code = body != null ? body.optString("short_code").trim() : "";
        String expected = event.setting("access_code");
        if (expected != null && !expected.equalsIgnoreCase(code)) {
            call.error(403, "invalid_code", "The event code is not valid.");
            return;
        }
        call.json(200, new JSONObject().put("database_url", Store.databaseUrl(event)));
    }

    private void respondent(Call call, Store store) throws IOException, JSONException {
        Store.EventData event = StandInServer.event(call, store, call.seg(3));
        if (event == null) {
            return;
        }
        Store.Token token = store.auth(call, false);
        if (call.answered) {
            return;
        }
        String respondentToken = Store.newSecret();
        JSONObject respondent = new JSONObject();
        respondent.put("event_oid", event.oid);
        if (token != null) {
            respondent.put("user_oid", token.userOid);
        }
        store.respondents.put(respondentToken, respondent);
        call.json(201, new JSONObject().put("access_token", respondentToken));
    }

    /** Per session: how many users have it in their schedule. */
    private void activityExtras(Call call, Store store) throws IOException, JSONException {
        Store.EventData event = StandInServer.event(call, store, call.seg(3));
        if (event == null) {
            return;
        }
        String oids = call.param("activity_oids");
        if (Call.isEmpty(oids)) {
            call.error(422, "missing_activity_oids", "activity_oids names no session.");
            return;
        }
        JSONArray answer = new JSONArray();
        for (String activityOid : oids.split("'")) {
            int count = 0;
            for (String userOid : store.users.keySet()) {
                LinkedHashMap<String, JSONObject> items = store.collections(userOid, event.oid).get("schedule_items");
                for (JSONObject item : items != null ? items.values() : new ArrayList<JSONObject>()) {
                    if (activityOid.equals(item.optString("activity_oid")) && !"deleted".equals(item.optString("status"))) {
                        count++;
                        break;
                    }
                }
            }
            JSONObject activity = new JSONObject();
            activity.put("oid", activityOid);
            activity.put("attendee_count", count);
            answer.put(new JSONObject().put("activity", activity));
        }
        call.json(200, answer);
    }

    //endregion

    //region social wall

    private boolean feeds(Call call, Store store) throws IOException, JSONException {
        Store.EventData event = store.events.get(call.seg(3));
        List<String> rest = call.path.subList(5, call.path.size());
        boolean likes = rest.size() == 3 && "items".equals(rest.get(0)) && "likes".equals(rest.get(2));
        boolean all = !rest.isEmpty() && "all".equals(rest.get(rest.size() - 1));
        List<String> who = all ? rest.subList(0, rest.size() - 1) : rest;
        boolean list = who.isEmpty() || (who.size() == 2 && "users".equals(who.get(0)));
        if (likes && ("POST".equals(call.method) || "DELETE".equals(call.method))) {
            if (event != null || StandInServer.event(call, store, call.seg(3)) != null) {
                like(call, store, event, rest.get(1));
            }
            return true;
        }
        if (!list || !"GET".equals(call.method)) {
            return false;
        }
        if (event == null || !new java.io.File(event.folder, "feed.json").isFile()) {
            call.error(404, "not_found", "The event has no social feed.");
            return true;
        }
        String userOid = who.size() == 2 ? who.get(1) : null;
        String page = call.param("page");
        long modifiedSeconds = event.feedModified / 1000;
        if (page == null && Call.parseHttpDate(call.header("If-Modified-Since")) / 1000 >= modifiedSeconds) {
            call.setHeader("Last-Modified", Call.httpDate(event.feedModified));
            call.empty(304);
            return true;
        }

        List<JSONObject> items = new ArrayList<JSONObject>();
        for (int i = 0; i < event.feed.length(); i++) {
            JSONObject item = event.feed.getJSONObject(i);
            if (all || !item.optBoolean("hidden")) {
                items.add(item);
            }
        }
        Collections.sort(items, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject left, JSONObject right) {
                return Long.compare(Store.parseDate(right.optString("published")), Store.parseDate(left.optString("published")));
            }
        });
        int size = Math.max(1, event.server.optInt("feed_page_size", 20));
        int number;
        try {
            number = page != null ? Math.max(1, Integer.parseInt(page)) : 1;
        } catch (NumberFormatException e) {
            call.error(422, "invalid_page", "page must be a number.");
            return true;
        }
        JSONArray answerItems = new JSONArray();
        for (int i = (number - 1) * size; i < Math.min(items.size(), number * size); i++) {
            answerItems.put(feedItem(call, event, items.get(i), userOid));
        }
        JSONObject answer = new JSONObject();
        answer.put("items", answerItems);
        if (number * size < items.size()) {
            answer.put("next", call.url(call.encodedPath() + "?page=" + (number + 1)));
        }
        call.setHeader("Last-Modified", Call.httpDate(event.feedModified));
        call.json(200, answer);
        return true;
    }

    /** The item as the app reads it, with its likes as seen by the user (or nobody). */
    private static JSONObject feedItem(Call call, Store.EventData event, JSONObject item, String userOid) throws JSONException {
        JSONObject copy = new JSONObject(item.toString());
        copy.remove("hidden");
        copy.remove("liked_by");
        JSONObject object = copy.optJSONObject("object");
        if (object == null) {
            object = new JSONObject();
            copy.put("object", object);
        }
        object.put("likes", likes(call, event, item, userOid));
        return copy;
    }

    private static JSONObject likes(Call call, Store.EventData event, JSONObject item, String userOid) throws JSONException {
        JSONArray likedBy = item.optJSONArray("liked_by");
        JSONObject likes = new JSONObject();
        likes.put("url", call.url("client/v3/events/" + event.oid + "/feeds/items/" + Call.encode(item.getString("oid")) + "/likes"));
        likes.put("totalItems", likedBy != null ? likedBy.length() : 0);
        likes.put("includesYou", userOid != null && Store.contains(likedBy, userOid));
        return likes;
    }

    private void like(Call call, Store store, Store.EventData event, String itemOid) throws IOException, JSONException {
        Store.Token token = store.authForEvent(call, event.oid);
        if (token == null) {
            return;
        }
        JSONObject item = null;
        for (int i = 0; i < event.feed.length(); i++) {
            if (itemOid.equals(event.feed.getJSONObject(i).optString("oid"))) {
                item = event.feed.getJSONObject(i);
            }
        }
        if (item == null) {
            call.error(404, "not_found", "No feed item " + itemOid + ".");
            return;
        }
        if ("POST".equals(call.method)) {
            Store.addTo(item, "liked_by", token.userOid);
        } else {
            Store.removeFrom(item, "liked_by", token.userOid);
        }
        event.feedModified = System.currentTimeMillis();
        call.json("POST".equals(call.method) ? 201 : 200, new JSONObject().put("likes", likes(call, event, item, token.userOid)));
    }

    //endregion

    //region the user and the event

    private void associate(Call call, Store store) throws IOException, JSONException {
        String eventOid = call.param("event_oid");
        Store.EventData event = StandInServer.event(call, store, eventOid);
        Store.Token token = event != null ? store.authForEvent(call, eventOid) : null;
        if (token == null) {
            return;
        }
        JSONObject user = store.users.get(token.userOid);
        if (Store.contains(user.optJSONArray("blocked_event_oids"), eventOid)) {
            call.error(403, "blocked", "The user is blocked from this event.");
            return;
        }
        JSONArray invitees = event.server.optJSONArray("invitees");
        boolean invited = Store.contains(invitees, user.getString("oid")) || Store.contains(invitees, user.optString("email"));
        if (event.event.optBoolean("invite_only") && !invited && !store.canPreview(token, eventOid)) {
            call.error(403, "not_invited", "The event is open to invited guests only.");
            return;
        }
        store.join(event, token.userOid);
        JSONObject association = new JSONObject();
        association.put("event_oid", eventOid);
        association.put("user_oid", token.userOid);
        call.json(200, new JSONObject().put("event_association", association));
    }

    private void requestAttendance(Call call, Store store) throws IOException, JSONException {
        JSONObject body = call.json();
        Store.EventData event = StandInServer.event(call, store, body != null ? body.optString("event_oid", null) : null);
        Store.Token token = event != null ? store.auth(call, true) : null;
        if (token == null) {
            return;
        }
        JSONObject request = null;
        for (JSONObject existing : event.attendanceRequests) {
            if (token.userOid.equals(existing.optString("user_oid"))) {
                request = existing;
            }
        }
        if (request == null) {
            request = new JSONObject();
            request.put("event_oid", event.oid);
            request.put("user_oid", token.userOid);
            request.put("status", "pending");
            request.put("created_at", Store.now());
            event.attendanceRequests.add(request);
        }
        call.json(202, new JSONObject().put("attendance_request", request));
    }

    private void eventDownload(Call call, Store store) throws IOException, JSONException {
        JSONObject body = "POST".equals(call.method) ? call.json() : null;
        String eventOid = body != null ? body.optString("event_oid", null) : call.param("event_oid");
        String platform = body != null ? body.optString("platform", null) : call.param("platform");
        Store.EventData event = StandInServer.event(call, store, eventOid);
        Store.Token token = event != null ? store.auth(call, true) : null;
        if (token == null) {
            return;
        }
        JSONObject existing = null;
        for (JSONObject download : event.downloads) {
            if (token.userOid.equals(download.optString("user_oid")) && String.valueOf(platform).equals(download.optString("platform"))
                    && call.seg(4).equals(download.optString("app_oid"))) {
                existing = download;
            }
        }
        if ("DELETE".equals(call.method)) {
            if (existing == null) {
                call.error(404, "not_found", "The event is not registered as downloaded.");
            } else {
                event.downloads.remove(existing);
                call.json(200, new JSONObject().put("event_download", existing));
            }
            return;
        }
        if (existing == null) {
            existing = new JSONObject();
            existing.put("app_oid", call.seg(4));
            existing.put("event_oid", event.oid);
            existing.put("user_oid", token.userOid);
            existing.put("platform", platform);
            existing.put("created_at", Store.now());
            event.downloads.add(existing);
        }
        call.json(201, new JSONObject().put("event_download", existing));
    }

    private void photos(Call call, Store store) throws IOException, JSONException {
        Store.EventData event = StandInServer.event(call, store, call.seg(4));
        if (event == null || store.authForEvent(call, event.oid) == null) {
            return;
        }
        JSONArray photos = new JSONArray();
        for (int i = 0; i < event.photos.length(); i++) {
            JSONObject photo = event.photos.getJSONObject(i);
            if (call.seg(8).equals(photo.optString("entity_oid")) && call.seg(7).equalsIgnoreCase(photo.optString("entity_type"))) {
                photos.put(photo);
            }
        }
        call.json(200, new JSONObject().put("photos", photos));
    }

    private void lead(Call call, Store store) throws IOException, JSONException {
        Store.EventData event = StandInServer.event(call, store, call.seg(4));
        Store.Token token = event != null ? store.authForEvent(call, event.oid) : null;
        if (token == null) {
            return;
        }
        JSONObject role = null;
        JSONArray roles = store.users.get(token.userOid).optJSONArray("roles");
        for (int i = 0; roles != null && i < roles.length(); i++) {
            JSONObject candidate = roles.getJSONObject(i);
            if ("lead_gatherer".equals(candidate.optString("type")) && event.oid.equals(candidate.optString("event_oid"))) {
                role = candidate;
            }
        }
        if (role == null) {
            call.error(403, "not_a_lead_gatherer", "The user gathers no leads at this event.");
            return;
        }
        JSONObject scan = call.json();
        if (scan == null) {
            call.error(422, "no_scan", "The body holds no scan.");
            return;
        }
        scan.remove("access_token");
        JSONObject lead = new JSONObject();
        lead.put("oid", "lead-" + Store.newSecret().substring(0, 12));
        lead.put("event_oid", event.oid);
        lead.put("organization_oid", role.optString("organization_oid"));
        lead.put("submitted_by", token.userOid);
        lead.put("created_at", Store.now());
        lead.put("scan", scan);
        event.leads.add(lead);
        call.json(201, new JSONObject().put("lead", lead));
    }

    //endregion

    //region what the user keeps

    private boolean userItems(Call call, Store store) throws IOException, JSONException {
        String kind = call.seg(5);
        int size = call.path.size();
        String method = call.method;
        boolean collection = size == 6 && "POST".equals(method);
        boolean item = size == 7 && ("DELETE".equals(method)
                || ("PUT".equals(method) && "schedule_items".equals(kind)));
        boolean invitees = "schedule_items".equals(kind) && "invitees".equals(call.seg(7))
                && ((size == 8 && "POST".equals(method)) || (size == 9 && "PUT".equals(method)));
        if ("bookmarks".equals(kind) && "PUT".equals(method) || "ratings".equals(kind) && size != 6
                || "notes".equals(kind) && !"DELETE".equals(method) || "checkins".equals(kind) && size != 6) {
            return false;
        }
        if (!collection && !item && !invitees) {
            return false;
        }
        Store.EventData event = StandInServer.event(call, store, call.seg(4));
        Store.Token token = event != null ? store.authForEvent(call, event.oid) : null;
        if (token == null) {
            return true;
        }
        if (invitees) {
            invitee(call, store, event, token);
        } else if (collection) {
            create(call, store, event, token, kind);
        } else if ("DELETE".equals(method)) {
            delete(call, store, event, token.userOid, kind, call.seg(6), true);
        } else {
            updateScheduleItem(call, store, event, token);
        }
        return true;
    }

    /** The posted object under its key, cleaned of what only the device keeps; null after 422. */
    private static JSONObject posted(Call call, String key) throws IOException, JSONException {
        JSONObject body = call.json();
        JSONObject inner = body != null ? body.optJSONObject(key) : null;
        if (inner == null || Call.isEmpty(inner.optString("oid", null))) {
            call.error(422, "invalid_" + key, "The body needs a \"" + key + "\" object with an oid.");
            return null;
        }
        JSONObject clean = new JSONObject(inner.toString());
        for (String local : new String[]{"pk", "last_sync", "updated_by", "access_token"}) {
            clean.remove(local);
        }
        return clean;
    }

    private static void stamp(JSONObject item, JSONObject before) throws JSONException {
        String now = Store.now();
        String created = before != null ? before.optString("created_at", "") : item.optString("created_at", "");
        item.put("created_at", created.length() > 0 && !"null".equals(created) ? created : now);
        item.put("updated_at", now);
    }

    private void create(Call call, Store store, Store.EventData event, Store.Token token, String kind) throws IOException, JSONException {
        String key = KINDS.get(kind)[0];
        JSONObject item = posted(call, key);
        if (item == null) {
            return;
        }
        LinkedHashMap<String, JSONObject> items = store.collection(token.userOid, event.oid, kind);
        if ("ratings".equals(kind)) {
            // One rating per rated row: a new rating replaces the user's earlier one.
            for (Iterator<JSONObject> it = items.values().iterator(); it.hasNext(); ) {
                JSONObject earlier = it.next();
                if (!earlier.optString("oid").equals(item.optString("oid"))
                        && earlier.optString("entity_oid").equals(item.optString("entity_oid"))
                        && earlier.optString("entity_type").equals(item.optString("entity_type"))) {
                    it.remove();
                }
            }
        }
        JSONObject before = items.get(item.getString("oid"));
        stamp(item, before);
        items.put(item.getString("oid"), item);
        if ("schedule_items".equals(kind)) {
            holders(event, item.getString("oid")).add(token.userOid);
        }
        call.json(before == null ? 201 : 200, new JSONObject().put(key, item));
    }

    private void updateScheduleItem(Call call, Store store, Store.EventData event, Store.Token token) throws IOException, JSONException {
        JSONObject changed = posted(call, "schedule_item");
        if (changed == null) {
            return;
        }
        String oid = call.seg(6);
        JSONObject before = store.collection(token.userOid, event.oid, "schedule_items").get(oid);
        if (before == null) {
            call.error(404, "not_found", "No schedule item " + oid + ".");
            return;
        }
        JSONObject item = new JSONObject(before.toString());
        for (Iterator<String> keys = changed.keys(); keys.hasNext(); ) {
            String name = keys.next();
            if (!"oid".equals(name)) {
                item.put(name, changed.get(name));
            }
        }
        stamp(item, before);
        for (String holder : holders(event, oid)) {
            JSONObject copy = new JSONObject(item.toString());
            if (!holder.equals(token.userOid)) {
                copy.put("is_editable", false);
            }
            store.collection(holder, event.oid, "schedule_items").put(oid, copy);
        }
        store.collection(token.userOid, event.oid, "schedule_items").put(oid, item);
        call.json(200, new JSONObject().put("schedule_item", item));
    }

    private void delete(Call call, Store store, Store.EventData event, String userOid, String kind, String oid, boolean answer)
            throws IOException, JSONException {
        JSONObject removed = store.collection(userOid, event.oid, kind).remove(oid);
        if (removed == null) {
            if (answer) {
                call.error(404, "not_found", "No " + KINDS.get(kind)[0] + " " + oid + ".");
            }
            return;
        }
        JSONObject deleted = new JSONObject();
        deleted.put("oid", "deleted-" + Store.newSecret().substring(0, 12));
        deleted.put("entity_type", KINDS.get(kind)[1]);
        deleted.put("entity_oid", oid);
        deleted.put("created_at", Store.now());
        deleted.put("updated_at", Store.now());
        store.collection(userOid, event.oid, "deleted_items").put(deleted.getString("oid"), deleted);

        if ("schedule_items".equals(kind)) {
            // The invitations of the item go with it, also for everyone who holds a copy.
            Set<String> holders = holders(event, oid);
            for (String holder : new ArrayList<String>(holders)) {
                if (!holder.equals(userOid)) {
                    delete(call, store, event, holder, kind, oid, false);
                }
                for (JSONObject invitee : new ArrayList<JSONObject>(store.collection(holder, event.oid, "schedule_item_invitees").values())) {
                    if (oid.equals(invitee.optString("schedule_item_oid"))) {
                        delete(call, store, event, holder, "schedule_item_invitees", invitee.getString("oid"), false);
                    }
                }
            }
            holders.clear();
        }
        if (answer) {
            call.json(200, new JSONObject().put(KINDS.get(kind)[0], removed));
        }
    }

    /**
     * POST schedule_items/&lt;item&gt;/invitees invites an attendee; when the attendee is a user,
     * the item and the invitation reach that user's aggregate too. PUT
     * schedule_items/&lt;item&gt;/invitees/&lt;oid&gt; changes an invitation (e.g. accepted) for all
     * who hold the item.
     */
    private void invitee(Call call, Store store, Store.EventData event, Store.Token token) throws IOException, JSONException {
        String itemOid = call.seg(6);
        JSONObject scheduleItem = store.collection(token.userOid, event.oid, "schedule_items").get(itemOid);
        if (scheduleItem == null) {
            call.error(404, "not_found", "No schedule item " + itemOid + ".");
            return;
        }
        JSONObject invitee = posted(call, "schedule_item_invitee");
        if (invitee == null) {
            return;
        }
        invitee.put("schedule_item_oid", itemOid);
        Set<String> holders = holders(event, itemOid);
        holders.add(token.userOid);
        if ("PUT".equals(call.method)) {
            String oid = call.seg(8);
            JSONObject before = store.collection(token.userOid, event.oid, "schedule_item_invitees").get(oid);
            if (before == null) {
                call.error(404, "not_found", "No invitation " + oid + ".");
                return;
            }
            invitee.put("oid", oid);
            stamp(invitee, before);
        } else {
            stamp(invitee, null);
            JSONObject attendee = store.attendee(event, invitee.optString("attendee_oid"));
            JSONObject invited = attendee != null ? store.userByIdent(attendee.optString("ident")) : null;
            if (invited != null && !invited.getString("oid").equals(token.userOid) && holders.add(invited.getString("oid"))) {
                JSONObject copy = new JSONObject(scheduleItem.toString());
                copy.put("is_editable", false);
                copy.put("organizer", Store.displayName(store.users.get(token.userOid)));
                stamp(copy, copy);
                store.collection(invited.getString("oid"), event.oid, "schedule_items").put(itemOid, copy);
            }
        }
        for (String holder : holders) {
            store.collection(holder, event.oid, "schedule_item_invitees").put(invitee.getString("oid"), new JSONObject(invitee.toString()));
        }
        call.json("PUT".equals(call.method) ? 200 : 201, new JSONObject().put("schedule_item_invitee", invitee));
    }

    /** The users who hold the schedule item (its maker and the invited users), made on first use. */
    private static Set<String> holders(Store.EventData event, String itemOid) {
        Set<String> holders = event.scheduleHolders.get(itemOid);
        if (holders == null) {
            holders = new LinkedHashSet<String>();
            event.scheduleHolders.put(itemOid, holders);
        }
        return holders;
    }

    private void aggregate(Call call, Store store) throws IOException, JSONException {
        Store.EventData event = StandInServer.event(call, store, call.seg(4));
        Store.Token token = event != null ? store.authForEvent(call, event.oid) : null;
        if (token == null) {
            return;
        }
        String since = call.param("since") != null ? Store.normalizedDate(call.param("since")) : null;
        if (call.param("since") != null && since == null) {
            call.error(422, "invalid_date", "since cannot be read.");
            return;
        }
        JSONObject aggregate = new JSONObject();
        Map<String, LinkedHashMap<String, JSONObject>> collections = store.collections(token.userOid, event.oid);
        Set<String> kinds = new LinkedHashSet<String>(AGGREGATE_KINDS);
        kinds.addAll(collections.keySet());
        for (String kind : kinds) {
            JSONArray rows = new JSONArray();
            LinkedHashMap<String, JSONObject> items = collections.get(kind);
            for (JSONObject item : items != null ? items.values() : new ArrayList<JSONObject>()) {
                String updated = Store.normalizedDate(item.optString("updated_at", item.optString("created_at")));
                if (since == null || (updated != null && updated.compareTo(since) > 0)) {
                    rows.put(new JSONObject().put(Store.singular(kind), item));
                }
            }
            aggregate.put(kind, rows);
        }
        JSONObject answer = new JSONObject();
        answer.put("aggregate", aggregate);
        JSONObject badges = store.users.get(token.userOid).optJSONObject("badges");
        if (badges != null && badges.optJSONObject(event.oid) != null) {
            answer.put("badge", badges.getJSONObject(event.oid));
        }
        call.json(200, answer);
    }

    //endregion
}
