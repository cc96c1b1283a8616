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
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in server (not part of the app): the people of an event. The attendee list of an event is
 * its attendees.json plus the users who joined it through the app.
 * <ul>
 * <li>GET client/v3/events/&lt;oid&gt;/attendee_directory?event_secret&amp;per_page&amp;offset&amp;since
 * (hub): a page of the attendee list, {"attendee_directory": [{"attendee": {...}}]}, with a
 * "Paging" header {"total", "next"} (AttendeeSync, the older form);</li>
 * <li>GET attendee_directory/&lt;oid&gt;/sync?secret[&amp;page][&amp;since] (attendee-directory
 * host): {"attendees", "remaining": [page URLs], "next_sync": URL for the next changes,
 * "search_view"} (AttendeeSync with android_attendee_directory); attendees removed since "since"
 * come as {"oid", "removed": true};</li>
 * <li>client/v3/user/events/&lt;oid&gt;/contacts/ (hub): POST share_contact/&lt;contact oid&gt;
 * shares the user's contact with an attendee (accepted at once when the attendee's profile is
 * public, else requested until the attendee accepts), presenter, person or organization; PUT
 * accept/&lt;oid&gt; and ignore/&lt;oid&gt; answer a share received; GET list_received/all and
 * list_shared list them as [{"contact": {...}}] (ContactShareSyncHelper, ContactSync).</li>
 * </ul>
 * Event secrets: when the event has an event_secret, the attendee lists need it.
 */
final class PeopleArea implements StandInServer.Area {

    private final StandInServer server;

    PeopleArea(StandInServer server) {
        this.server = server;
    }

    @Override
    public boolean handle(Call call, Store store) throws IOException, JSONException {
        if (call.is("client", "v3", "events", "*", "attendee_directory") && "GET".equals(call.method)) {
            hubDirectory(call, store);
        } else if (call.is("attendee_directory", "*", "sync") && "GET".equals(call.method)) {
            directorySync(call, store);
        } else if (call.startsWith("client", "v3", "user", "events", "*", "contacts")) {
            return contacts(call, store);
        } else {
            return false;
        }
        return true;
    }

    //region attendee lists

    /** The event when it exists and the secret is right; null after answering. */
    private static Store.EventData eventWithSecret(Call call, Store store, String oid, String secret) throws IOException {
        Store.EventData event = StandInServer.event(call, store, oid);
        if (event == null) {
            return null;
        }
        store.auth(call, false);
        if (call.answered) {
            return null;
        }
        String expected = event.event.optString("event_secret", "");
        if (expected.length() > 0 && !expected.equals(secret)) {
            call.error(403, "invalid_secret", "The attendee list of this event needs its secret.");
            return null;
        }
        return event;
    }

    private void hubDirectory(Call call, Store store) throws IOException, JSONException {
        Store.EventData event = eventWithSecret(call, store, call.seg(3), call.param("event_secret"));
        if (event == null) {
            return;
        }
        String since = call.param("since") != null ? Store.normalizedDate(call.param("since")) : null;
        List<JSONObject> changed = new ArrayList<JSONObject>();
        for (JSONObject attendee : store.attendees(event)) {
            String updated = Store.normalizedDate(attendee.optString("updated_at"));
            if (!attendee.optBoolean("removed") && (since == null || updated == null || updated.compareTo(since) > 0)) {
                changed.add(attendee);
            }
        }
        int perPage = parse(call.param("per_page"), 500);
        int offset = parse(call.param("offset"), 0);
        JSONArray page = new JSONArray();
        for (int i = offset; i < Math.min(changed.size(), offset + perPage); i++) {
            page.put(new JSONObject().put("attendee", hubAttendee(changed.get(i))));
        }
        JSONObject paging = new JSONObject();
        paging.put("total", changed.size());
        if (offset + perPage < changed.size()) {
            StringBuilder next = new StringBuilder(call.url("client/v3/events/" + event.oid + "/attendee_directory"));
            next.append("?offset=").append(offset + perPage).append("&per_page=").append(perPage);
            if (call.param("since") != null) {
                next.append("&since=").append(Call.encode(call.param("since")));
            }
            paging.put("next", next.toString());
        }
        call.setHeader("Paging", paging.toString());
        call.json(200, new JSONObject().put("attendee_directory", page));
    }

    private static int parse(String text, int fallback) {
        try {
            return text != null ? Math.max(0, Integer.parseInt(text)) : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** An attendee in the hub's older form: public_attributes instead of profile. */
    private static JSONObject hubAttendee(JSONObject attendee) throws JSONException {
        JSONObject profile = attendee.optJSONObject("profile") != null ? attendee.getJSONObject("profile") : new JSONObject();
        JSONObject json = new JSONObject();
        json.put("oid", attendee.getString("oid"));
        json.put("ident", attendee.optString("ident"));
        json.put("display_name", (profile.optString("first_name") + " " + profile.optString("last_name")).trim());
        json.put("updated_at", Store.normalizedDate(attendee.optString("updated_at")) != null
                ? Store.normalizedDate(attendee.optString("updated_at")) : JSONObject.NULL);
        json.put("is_public", attendee.optBoolean("is_public", true));
        json.put("visible_on_attendee_list", attendee.optBoolean("visible", true));
        json.put("is_confirmed", attendee.optBoolean("is_confirmed"));
        JSONObject attributes = new JSONObject(profile.toString());
        if (profile.has("email")) {
            attributes.put("display_email", profile.getString("email"));
        }
        json.put("public_attributes", attributes);
        return json;
    }

    private void directorySync(Call call, Store store) throws IOException, JSONException {
        Store.EventData event = eventWithSecret(call, store, call.seg(1), call.param("secret"));
        if (event == null) {
            return;
        }
        String since = call.param("since") != null ? Store.normalizedDate(call.param("since")) : null;
        if (call.param("since") != null && since == null) {
            call.error(422, "invalid_date", "since cannot be read.");
            return;
        }
        List<JSONObject> changed = new ArrayList<JSONObject>();
        for (JSONObject attendee : store.attendees(event)) {
            String updated = Store.normalizedDate(attendee.optString("updated_at"));
            boolean isNew = since == null || updated == null || updated.compareTo(since) > 0;
            if (attendee.optBoolean("removed") ? since != null && isNew : isNew) {
                changed.add(attendee);
            }
        }
        int size = Math.max(1, event.server.optInt("attendee_page_size", 500));
        int page = Math.max(1, parse(call.param("page"), 1));
        int pages = Math.max(1, (changed.size() + size - 1) / size);

        JSONArray attendees = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(changed.size(), page * size); i++) {
            attendees.put(directoryAttendee(changed.get(i)));
        }
        JSONObject answer = new JSONObject();
        answer.put("attendees", attendees);
        if (event.server.has("search_view")) {
            answer.put("search_view", event.server.getString("search_view"));
        }
        if (call.param("page") == null) {
            String base = call.url("attendee_directory/" + event.oid + "/sync") + "?"
                    + (call.param("secret") != null ? "secret=" + Call.encode(call.param("secret")) + "&" : "");
            JSONArray remaining = new JSONArray();
            for (int p = 2; p <= pages; p++) {
                remaining.put(base + (call.param("since") != null ? "since=" + Call.encode(call.param("since")) + "&" : "") + "page=" + p);
            }
            answer.put("remaining", remaining);
            answer.put("next_sync", base + "since=" + Call.encode(Store.restDate(System.currentTimeMillis())));
        }
        call.json(200, answer);
    }

    private static JSONObject directoryAttendee(JSONObject attendee) throws JSONException {
        if (attendee.optBoolean("removed")) {
            JSONObject removed = new JSONObject();
            removed.put("oid", attendee.getString("oid"));
            removed.put("ident", attendee.optString("ident"));
            removed.put("removed", true);
            return removed;
        }
        JSONObject json = new JSONObject(attendee.toString());
        json.put("generation", attendee.optInt("generation", 1));
        json.put("visible", attendee.optBoolean("visible", true));
        json.put("is_public", attendee.optBoolean("is_public", true));
        if (!json.has("profile")) {
            json.put("profile", new JSONObject());
        }
        return json;
    }

    //endregion

    //region contact sharing

    private boolean contacts(Call call, Store store) throws IOException, JSONException {
        String action = call.seg(6);
        boolean share = "share_contact".equals(action) && call.path.size() == 8 && "POST".equals(call.method);
        boolean answer = ("accept".equals(action) || "ignore".equals(action)) && call.path.size() == 8 && "PUT".equals(call.method);
        boolean list = ("GET".equals(call.method) && (call.is("client", "v3", "user", "events", "*", "contacts", "list_received", "all")
                || call.is("client", "v3", "user", "events", "*", "contacts", "list_shared")));
        if (!share && !answer && !list) {
            return false;
        }
        Store.EventData event = StandInServer.event(call, store, call.seg(4));
        Store.Token token = event != null ? store.authForEvent(call, event.oid) : null;
        if (token == null) {
            return true;
        }
        if (share) {
            shareContact(call, store, event, token.userOid, call.seg(7));
        } else if (answer) {
            answerShare(call, store, event, token.userOid, call.seg(7), "accept".equals(action) ? "accepted" : "ignored");
        } else {
            boolean received = "list_received".equals(call.seg(6));
            JSONArray rows = new JSONArray();
            for (JSONObject shareRecord : event.shares) {
                if (received && token.userOid.equals(shareRecord.optString("to_user"))) {
                    rows.put(new JSONObject().put("contact", sharerContact(store, event, shareRecord)));
                } else if (!received && token.userOid.equals(shareRecord.optString("from"))) {
                    rows.put(new JSONObject().put("contact", targetContact(shareRecord)));
                }
            }
            call.json(200, rows);
        }
        return true;
    }

    private void shareContact(Call call, Store store, Store.EventData event, String userOid, String contactOid) throws IOException, JSONException {
        for (JSONObject existing : event.shares) {
            if (userOid.equals(existing.optString("from")) && contactOid.equals(existing.optString("to"))) {
                call.json(200, new JSONObject().put("contact", targetContact(existing)));
                return;
            }
        }
        JSONObject contact = null;
        String toUser = null;
        String status = "accepted";
        JSONObject attendee = store.attendee(event, contactOid);
        if (attendee != null) {
            JSONObject attendeeUser = store.userByIdent(attendee.optString("ident"));
            toUser = attendeeUser != null ? attendeeUser.getString("oid") : null;
            if (userOid.equals(toUser)) {
                call.error(422, "own_contact", "Users do not share their contact with themselves.");
                return;
            }
            contact = contactOf(contactOid, attendee.optJSONObject("profile"), attendee.optBoolean("is_public", true));
            status = attendee.optBoolean("is_public", true) ? "accepted" : "requested";
        } else {
            contact = databaseContact(call, event, contactOid);
            if (call.answered) {
                return;
            }
        }
        if (contact == null) {
            call.error(404, "not_found", "No attendee, presenter, person or organization " + contactOid + ".");
            return;
        }
        JSONObject record = new JSONObject();
        record.put("from", userOid);
        record.put("to", contactOid);
        if (toUser != null) {
            record.put("to_user", toUser);
        }
        record.put("contact", contact);
        record.put("status", status);
        record.put("updated_at", Store.now());
        event.shares.add(record);
        call.json(201, new JSONObject().put("contact", targetContact(record)));
    }

    /** A presenter, person or organization of the event database as a contact; null when none. */
    private JSONObject databaseContact(Call call, Store.EventData event, String oid) throws IOException, JSONException {
        EventDatabase database = server.database(call, event);
        if (database == null) {
            return null;
        }
        JSONObject row = database.row("presenters", oid);
        if (row != null) {
            row = database.row("people", row.optString("person_oid"));
        }
        if (row == null) {
            row = database.row("people", oid);
        }
        if (row != null) {
            JSONObject profile = new JSONObject();
            profile.put("first_name", row.optString("first_name"));
            profile.put("last_name", row.optString("last_name"));
            profile.put("job_title", row.optString("title"));
            profile.put("organization_name", row.optString("organization_name"));
            return contactOf(oid, profile, true);
        }
        row = database.row("organizations", oid);
        if (row != null) {
            JSONObject profile = new JSONObject();
            profile.put("organization_name", row.optString("organization_name"));
            JSONObject contact = contactOf(oid, profile, true);
            contact.put("display_name", row.optString("organization_name"));
            return contact;
        }
        return null;
    }

    private void answerShare(Call call, Store store, Store.EventData event, String userOid, String contactOid, String status)
            throws IOException, JSONException {
        for (JSONObject record : event.shares) {
            if (userOid.equals(record.optString("to_user"))
                    && contactOid.equals(sharerContact(store, event, record).optString("oid"))) {
                record.put("status", status);
                record.put("updated_at", Store.now());
                call.json(200, new JSONObject().put("contact", sharerContact(store, event, record)));
                return;
            }
        }
        call.error(404, "not_found", "No contact " + contactOid + " was shared with the user.");
    }

    /** What the share's maker sees: the contact they shared, accepted or still requested. */
    private static JSONObject targetContact(JSONObject record) throws JSONException {
        JSONObject contact = new JSONObject(record.getJSONObject("contact").toString());
        contact.put("status", "accepted".equals(record.optString("status")) ? "accepted" : "requested");
        contact.put("updated_at", record.optString("updated_at"));
        return contact;
    }

    /** What the receiver sees: the maker's contact card, pending until answered. */
    private static JSONObject sharerContact(Store store, Store.EventData event, JSONObject record) throws JSONException {
        JSONObject sharer = store.users.get(record.optString("from"));
        JSONObject attendee = store.attendeeOfUser(event, record.optString("from"));
        JSONObject contact = attendee != null
                ? contactOf(attendee.getString("oid"), attendee.optJSONObject("profile"), attendee.optBoolean("is_public", true))
                : contactOf(sharer.getString("oid"), Store.profileOf(sharer), sharer.optBoolean("is_public", true));
        String status = record.optString("status");
        contact.put("status", "requested".equals(status) ? "pending" : status);
        contact.put("updated_at", record.optString("updated_at"));
        return contact;
    }

    /** A contact as the app's Contact.fromJSON reads it. */
    private static JSONObject contactOf(String oid, JSONObject profile, boolean isPublic) throws JSONException {
        JSONObject attributes = profile != null ? new JSONObject(profile.toString()) : new JSONObject();
        if (attributes.has("email")) {
            attributes.put("display_email", attributes.getString("email"));
        }
        for (Iterator<String> keys = attributes.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (attributes.isNull(key)) {
                keys.remove();
            }
        }
        JSONObject contact = new JSONObject();
        contact.put("oid", oid);
        contact.put("display_name", (attributes.optString("first_name") + " " + attributes.optString("last_name")).trim());
        contact.put("is_public", isPublic);
        contact.put("public_attributes", attributes);
        return contact;
    }

    //endregion
}
