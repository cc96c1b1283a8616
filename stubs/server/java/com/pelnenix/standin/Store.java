/*
 * Part of the stand-in server for the hosts the app talks to, which can't be had here: written
 * for this project from the app's callers. See stubs/server/README.md.
 */
package com.pelnenix.standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Stand-in server (not part of the app): what it knows. Everything is read from the data folder
 * (see stubs/server/README.md for the files); what the app posts, puts and deletes is kept here in
 * memory until the next reset, which reads the folder again.
 */
final class Store {

    private static final SecureRandom RANDOM = new SecureRandom();

    final File dir;

    /** Users by oid, as in users.json (the server's copy, changed by what the app sends). */
    final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
    final Map<String, Token> tokens = new HashMap<String, Token>();
    /** Sign-in codes handed to the app's nx callback, by code. */
    final Map<String, JSONObject> codes = new HashMap<String, JSONObject>();
    final List<JSONObject> eventLogins = new ArrayList<JSONObject>();
    final Map<String, EventData> events = new LinkedHashMap<String, EventData>();
    final Map<String, JSONObject> surveys = new LinkedHashMap<String, JSONObject>();
    /** Survey respondents by respondent token: {"event_oid", "user_oid" (absent: anonymous)}. */
    final Map<String, JSONObject> respondents = new HashMap<String, JSONObject>();
    /** Answer sets by respondent token + survey id + context: {"answer_set", "answers": {id: answer}}. */
    final Map<String, JSONObject> answerSets = new LinkedHashMap<String, JSONObject>();
    /** What the form of the survey site received (Reg.aspx). */
    final List<JSONObject> surveyRegistrations = new ArrayList<JSONObject>();
    /** What users keep per event (bookmarks, ratings, schedule items, ...), by user oid + event oid. */
    final Map<String, Map<String, LinkedHashMap<String, JSONObject>>> userData =
            new HashMap<String, Map<String, LinkedHashMap<String, JSONObject>>>();
    /** Uploaded files (avatars) by path under files/. */
    final Map<String, byte[]> uploads = new HashMap<String, byte[]>();

    static final class Token {
        final String token;
        final String userOid;
        /** The one event a registration-code token is good for, or null. */
        final String limitedTo;

        Token(String token, String userOid, String limitedTo) {
            this.token = token;
            this.userOid = userOid;
            this.limitedTo = limitedTo;
        }
    }

    /** One event: what its folder holds and what the app did with it. */
    static final class EventData {
        String oid;
        File folder;
        JSONObject event;
        JSONObject server;
        JSONObject theme;
        JSONArray notifications;
        JSONArray feed;
        long feedModified;
        /** When the folder was read. */
        long loadedAt;
        JSONArray attendees;
        JSONArray photos;
        /** Chat channels by name: {"channel", "members": [oid, oid], "messages": [...]}. */
        final Map<String, JSONObject> channels = new LinkedHashMap<String, JSONObject>();
        /** Push subscriptions by device token: {"device_token", "platform", "app_oid", "ident"}. */
        final Map<String, JSONObject> subscriptions = new LinkedHashMap<String, JSONObject>();
        /** Users who joined the event through the app, by user oid: the time they joined. */
        final Map<String, String> joined = new LinkedHashMap<String, String>();
        /** Contact shares: {"from", "to", "to_user", "status", "updated_at"}. */
        final List<JSONObject> shares = new ArrayList<JSONObject>();
        final List<JSONObject> downloads = new ArrayList<JSONObject>();
        final List<JSONObject> attendanceRequests = new ArrayList<JSONObject>();
        final List<JSONObject> leads = new ArrayList<JSONObject>();
        /** Who holds each schedule item (its maker, then the invited users), by item oid. */
        final Map<String, Set<String>> scheduleHolders = new HashMap<String, Set<String>>();
        /** Key the database URL of a private event carries. */
        String databaseKey;
        /** Built lazily: the event database and its zip. */
        EventDatabase database;

        String setting(String name) {
            return server.optString(name, null);
        }

        boolean isPublished() {
            return event.optBoolean("published", true);
        }

        /** The database URL needs the key: unpublished events and events behind an access code. */
        boolean isPrivate() {
            return !isPublished() || server.has("access_code");
        }
    }

    Store(File dir) throws IOException {
        this.dir = dir;
        try {
            load();
        } catch (JSONException e) {
            throw new IOException("bad data in " + dir + ": " + e.getMessage(), e);
        }
    }

    //region loading

    private void load() throws IOException, JSONException {
        JSONObject usersFile = readObject(new File(dir, "users.json"));
        JSONArray userList = usersFile.optJSONArray("users");
        for (int i = 0; userList != null && i < userList.length(); i++) {
            JSONObject user = userList.getJSONObject(i);
            users.put(user.getString("oid"), user);
            JSONArray userTokens = user.optJSONArray("tokens");
            for (int t = 0; userTokens != null && t < userTokens.length(); t++) {
                String token = userTokens.getString(t);
                tokens.put(token, new Token(token, user.getString("oid"), null));
            }
        }
        JSONArray logins = usersFile.optJSONArray("event_logins");
        for (int i = 0; logins != null && i < logins.length(); i++) {
            eventLogins.add(logins.getJSONObject(i));
        }

        File surveysFile = new File(dir, "surveys.json");
        if (surveysFile.isFile()) {
            JSONArray list = readObject(surveysFile).optJSONArray("surveys");
            for (int i = 0; list != null && i < list.length(); i++) {
                surveys.put(list.getJSONObject(i).getString("id"), list.getJSONObject(i));
            }
        }

        File[] folders = new File(dir, "events").listFiles();
        List<EventData> loaded = new ArrayList<EventData>();
        for (File folder : folders != null ? folders : new File[0]) {
            if (new File(folder, "event.json").isFile()) {
                loaded.add(loadEvent(folder));
            }
        }
        Collections.sort(loaded, new Comparator<EventData>() {
            @Override
            public int compare(EventData left, EventData right) {
                int byDate = left.event.optString("start_date").compareTo(right.event.optString("start_date"));
                return byDate != 0 ? byDate : left.oid.compareTo(right.oid);
            }
        });
        for (EventData event : loaded) {
            events.put(event.oid, event);
        }

        // Data users keep per event (e.g. bookmarks made on another device).
        for (JSONObject user : users.values()) {
            JSONObject perEvent = user.optJSONObject("event_data");
            if (perEvent == null) {
                continue;
            }
            for (Iterator<String> eventOids = perEvent.keys(); eventOids.hasNext(); ) {
                String eventOid = eventOids.next();
                JSONObject collections = perEvent.getJSONObject(eventOid);
                for (Iterator<String> names = collections.keys(); names.hasNext(); ) {
                    String name = names.next();
                    JSONArray items = collections.getJSONArray(name);
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        collection(user.getString("oid"), eventOid, name).put(item.getString("oid"), item);
                    }
                }
            }
        }
    }

    private EventData loadEvent(File folder) throws IOException, JSONException {
        EventData data = new EventData();
        data.folder = folder;
        data.event = readObject(new File(folder, "event.json"));
        data.oid = data.event.getString("oid");
        File server = new File(folder, "server.json");
        data.server = server.isFile() ? readObject(server) : new JSONObject();
        File theme = new File(folder, "theme.json");
        data.theme = theme.isFile() ? readObject(theme) : null;
        data.notifications = readArray(new File(folder, "notifications.json"));
        data.feed = readArray(new File(folder, "feed.json"));
        data.loadedAt = System.currentTimeMillis();
        data.feedModified = data.loadedAt;
        JSONArray days = data.server.optJSONArray("days_from_today");
        if (days != null) {
            // An event that runs today: its first and last day move with the day the data is read.
            SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            day.setTimeZone(TimeZone.getTimeZone(data.event.optString("time_zone", "UTC")));
            data.event.put("start_date", day.format(new Date(data.loadedAt + days.getLong(0) * 86400000L)));
            data.event.put("end_date", day.format(new Date(data.loadedAt + days.getLong(1) * 86400000L)));
        }
        data.attendees = readArray(new File(folder, "attendees.json"));
        data.photos = readArray(new File(folder, "photos.json"));
        JSONArray chats = readArray(new File(folder, "chat.json"));
        for (int i = 0; i < chats.length(); i++) {
            JSONObject chat = chats.getJSONObject(i);
            JSONArray members = chat.getJSONArray("members");
            String name = channelName(data.oid, members.getString(0), members.getString(1));
            JSONObject channel = new JSONObject();
            channel.put("channel", name);
            channel.put("members", members);
            JSONArray messages = chat.optJSONArray("messages") != null ? chat.getJSONArray("messages") : new JSONArray();
            for (int m = 0; m < messages.length(); m++) {
                JSONObject message = messages.getJSONObject(m);
                if (message.has("send_after_seconds")) {
                    // sent that long after the data was read
                    message.put("send_date", data.loadedAt + message.getLong("send_after_seconds") * 1000L);
                    message.remove("send_after_seconds");
                }
            }
            channel.put("messages", messages);
            data.channels.put(name, channel);
        }
        data.databaseKey = newSecret();
        return data;
    }

    static String channelName(String eventOid, String oneOid, String otherOid) {
        List<String> pair = Arrays.asList(oneOid, otherOid);
        Collections.sort(pair);
        return "chat-" + eventOid + "-" + pair.get(0) + "-" + pair.get(1);
    }

    static JSONObject readObject(File file) throws IOException, JSONException {
        return new JSONObject(readText(file));
    }

    static JSONArray readArray(File file) throws IOException, JSONException {
        return file.isFile() ? new JSONArray(readText(file)) : new JSONArray();
    }

    static String readText(File file) throws IOException {
        return new String(Call.readAll(new FileInputStream(file)), "UTF-8");
    }

    /** Removes the files of the event databases made so far. */
    void close() {
        for (EventData event : events.values()) {
            if (event.database != null) {
                event.database.delete();
                event.database = null;
            }
        }
    }

    //endregion

    //region tokens and users

    static String newSecret() {
        return new BigInteger(130, RANDOM).toString(32);
    }

    Token issueToken(String userOid, String limitedTo) {
        Token token = new Token(newSecret(), userOid, limitedTo);
        tokens.put(token.token, token);
        return token;
    }

    /**
     * The signed-in user of the call. A token that is given but not known is answered with the
     * hub's 401 error; so is a missing token when one is required. In both cases null is
     * returned and the call is answered.
     */
    Token auth(Call call, boolean required) throws IOException {
        String value = call.token();
        if (value == null) {
            if (required) {
                call.error(401, "unauthorized", "An access token is required.");
            }
            return null;
        }
        Token token = tokens.get(value);
        if (token == null || !users.containsKey(token.userOid)) {
            call.error(401, "unauthorized", "The access token is not valid.");
            return null;
        }
        return token;
    }

    /** Like auth(call, true), also refusing a registration-code token of another event (403). */
    Token authForEvent(Call call, String eventOid) throws IOException {
        Token token = auth(call, true);
        if (token != null && token.limitedTo != null && !token.limitedTo.equals(eventOid)) {
            call.error(403, "forbidden", "The access token is not good for this event.");
            return null;
        }
        return token;
    }

    JSONObject userByEmail(String email) {
        for (JSONObject user : users.values()) {
            if (email != null && email.trim().equalsIgnoreCase(user.optString("email"))) {
                return user;
            }
        }
        return null;
    }

    JSONObject userByIdent(String ident) {
        for (JSONObject user : users.values()) {
            if (ident != null && ident.equals(user.optString("ident"))) {
                return user;
            }
        }
        return null;
    }

    static String displayName(JSONObject user) {
        String display = user.optString("display_name", "");
        if (display.length() == 0) {
            display = (user.optString("first_name", "") + " " + user.optString("last_name", "")).trim();
        }
        return display;
    }

    /**
     * The user as oauth/user.json answers it: {"md5", "info": {"email"}, "extra": {...}}, md5
     * being the digest of info and extra, so it changes with them.
     */
    JSONObject userJson(String userOid) throws JSONException {
        JSONObject user = users.get(userOid);
        JSONObject info = new JSONObject();
        info.put("email", user.optString("email"));

        JSONObject extra = new JSONObject();
        extra.put("oid", userOid);
        extra.put("ident", user.optString("ident"));
        extra.put("first_name", user.optString("first_name"));
        extra.put("last_name", user.optString("last_name"));
        extra.put("display_name", displayName(user));
        extra.put("avatar_url", user.optString("avatar_url", ""));
        extra.put("metric_id", user.optString("metric_id", userOid));
        extra.put("event_oids", copy(user.optJSONArray("event_oids")));
        extra.put("blocked_event_oids", copy(user.optJSONArray("blocked_event_oids")));
        extra.put("visible_on_attendee_list_event_oids", copy(user.optJSONArray("visible_on_attendee_list_event_oids")));
        extra.put("authentications", copy(user.optJSONArray("authentications")));
        if (user.has("admin") || user.has("admin_event_oids")) {
            JSONObject admin = new JSONObject();
            admin.put("admin", user.optBoolean("admin"));
            admin.put("admin_event_oids", copy(user.optJSONArray("admin_event_oids")));
            extra.put("admin_attributes", admin);
        }
        JSONArray roles = new JSONArray();
        JSONArray dataRoles = user.optJSONArray("roles");
        for (int i = 0; dataRoles != null && i < dataRoles.length(); i++) {
            JSONObject role = new JSONObject(dataRoles.getJSONObject(i).toString());
            if ("lead_gatherer".equals(role.optString("type")) && !role.has("submit_url")) {
                role.put("submit_url", "{server}/client/v3/user/events/" + role.optString("event_oid") + "/leads");
            }
            roles.put(role);
        }
        extra.put("roles", roles);
        extra.put("event_group_oids", user.optJSONObject("event_group_oids") != null
                ? user.getJSONObject("event_group_oids") : new JSONObject());

        JSONObject json = new JSONObject();
        json.put("md5", md5(info.toString() + extra.toString()));
        json.put("info", info);
        json.put("extra", extra);
        return json;
    }

    static JSONArray copy(JSONArray array) throws JSONException {
        return array == null ? new JSONArray() : new JSONArray(array.toString());
    }

    static boolean contains(JSONArray array, String value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (value != null && value.equals(array.optString(i))) {
                return true;
            }
        }
        return false;
    }

    /** Adds the value to the user's array field unless it is there. */
    static void addTo(JSONObject user, String field, String value) throws JSONException {
        JSONArray array = user.optJSONArray(field);
        if (array == null) {
            array = new JSONArray();
            user.put(field, array);
        }
        if (!contains(array, value)) {
            array.put(value);
        }
    }

    static void removeFrom(JSONObject user, String field, String value) throws JSONException {
        JSONArray array = user.optJSONArray(field);
        if (array == null) {
            return;
        }
        JSONArray kept = new JSONArray();
        for (int i = 0; i < array.length(); i++) {
            if (!value.equals(array.optString(i))) {
                kept.put(array.get(i));
            }
        }
        user.put(field, kept);
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            return String.format(Locale.US, "%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** True for site admins and for organizers of the event. */
    boolean canPreview(Token token, String eventOid) {
        JSONObject user = token != null ? users.get(token.userOid) : null;
        return user != null && (user.optBoolean("admin") || contains(user.optJSONArray("admin_event_oids"), eventOid));
    }

    //endregion

    //region events

    /** The events the app lists: of the app, not hidden, unpublished ones only for previewers. */
    List<EventData> eventsForApp(String appOid, Token token, boolean preview) {
        List<EventData> list = new ArrayList<EventData>();
        for (EventData event : events.values()) {
            if (contains(event.server.optJSONArray("apps"), appOid) && !event.event.optBoolean("is_hidden")
                    && isVisible(event, token, preview)) {
                list.add(event);
            }
        }
        return list;
    }

    boolean isVisible(EventData event, Token token, boolean preview) {
        return event.isPublished() || (preview && canPreview(token, event.oid));
    }

    /**
     * The event as the hub answers it: event.json with the database URL (withheld behind an
     * access code: check_access answers it), and the feed URLs when the event has a feed.
     */
    JSONObject eventJson(EventData event) throws JSONException {
        JSONObject json = new JSONObject(event.event.toString());
        if (!event.server.has("access_code")) {
            json.put("database_url", databaseUrl(event));
        }
        if (event.folder != null && new File(event.folder, "feed.json").isFile()) {
            JSONObject feeds = new JSONObject();
            feeds.put("common", "{server}/client/v3/events/" + event.oid + "/feeds");
            feeds.put("user", "{server}/client/v3/events/" + event.oid + "/feeds/users/:user_oid");
            json.put("feeds", feeds.toString());
        }
        return json;
    }

    /** Served by the event-center part; "{server}" is the host of the answer carrying it. */
    static String databaseUrl(EventData event) {
        return "{server}/e/" + event.oid + "/database.zip" + (event.isPrivate() ? "?key=" + event.databaseKey : "");
    }

    /** The attendee list of the event: its attendees.json and the users who joined it. */
    List<JSONObject> attendees(EventData event) throws JSONException {
        List<JSONObject> list = new ArrayList<JSONObject>();
        Set<String> idents = new LinkedHashSet<String>();
        for (int i = 0; i < event.attendees.length(); i++) {
            JSONObject attendee = event.attendees.getJSONObject(i);
            list.add(attendee);
            idents.add(attendee.optString("ident"));
        }
        for (Map.Entry<String, String> joined : event.joined.entrySet()) {
            JSONObject user = users.get(joined.getKey());
            if (user == null || idents.contains(user.optString("ident"))) {
                continue;
            }
            JSONObject attendee = new JSONObject();
            attendee.put("oid", "attendee-" + user.getString("oid"));
            attendee.put("ident", user.optString("ident"));
            attendee.put("contact_id", "attendee-" + user.getString("oid"));
            attendee.put("messaging_id", user.getString("oid"));
            attendee.put("messaging_activated", true);
            attendee.put("generation", user.optInt("generation", 1));
            attendee.put("updated_at", laterOf(joined.getValue(), user.optString("updated_at", "")));
            attendee.put("is_public", user.optBoolean("is_public", true));
            attendee.put("is_confirmed", true);
            attendee.put("visible", contains(user.optJSONArray("visible_on_attendee_list_event_oids"), event.oid));
            attendee.put("profile", profileOf(user));
            list.add(attendee);
        }
        return list;
    }

    static String laterOf(String one, String other) {
        return one.compareTo(other) >= 0 ? one : other;
    }

    /** The public profile of a user, in the form attendees carry it. */
    static JSONObject profileOf(JSONObject user) throws JSONException {
        JSONObject profile = new JSONObject();
        profile.put("first_name", user.optString("first_name"));
        profile.put("last_name", user.optString("last_name"));
        profile.put("email", user.optString("email"));
        for (String field : new String[]{"job_title", "organization_name", "avatar_url", "bio", "phone_work", "website"}) {
            if (user.has(field)) {
                profile.put(field, user.optString(field));
            }
        }
        return profile;
    }

    /** The attendee of the event with this oid or contact id, or null. */
    JSONObject attendee(EventData event, String oidOrContactId) throws JSONException {
        for (JSONObject attendee : attendees(event)) {
            if (!attendee.optBoolean("removed") && (oidOrContactId.equals(attendee.optString("oid"))
                    || oidOrContactId.equals(attendee.optString("contact_id", null)))) {
                return attendee;
            }
        }
        return null;
    }

    /** The attendee of the event that is this user, or null. */
    JSONObject attendeeOfUser(EventData event, String userOid) throws JSONException {
        JSONObject user = users.get(userOid);
        for (JSONObject attendee : attendees(event)) {
            if (user != null && !attendee.optBoolean("removed") && user.optString("ident").equals(attendee.optString("ident"))) {
                return attendee;
            }
        }
        return null;
    }

    /** The user joins the event: it is among the user's events, and the user on its attendee list. */
    void join(EventData event, String userOid) throws JSONException {
        addTo(users.get(userOid), "event_oids", event.oid);
        if (!event.joined.containsKey(userOid)) {
            event.joined.put(userOid, now());
        }
    }

    //endregion

    //region what users keep

    /** The user's items of one kind in the event, by oid (made on first use). */
    LinkedHashMap<String, JSONObject> collection(String userOid, String eventOid, String name) {
        String key = userOid + "|" + eventOid;
        Map<String, LinkedHashMap<String, JSONObject>> collections = userData.get(key);
        if (collections == null) {
            collections = new LinkedHashMap<String, LinkedHashMap<String, JSONObject>>();
            userData.put(key, collections);
        }
        LinkedHashMap<String, JSONObject> items = collections.get(name);
        if (items == null) {
            items = new LinkedHashMap<String, JSONObject>();
            collections.put(name, items);
        }
        return items;
    }

    /** All kinds the user keeps in the event, by name. */
    Map<String, LinkedHashMap<String, JSONObject>> collections(String userOid, String eventOid) {
        Map<String, LinkedHashMap<String, JSONObject>> collections = userData.get(userOid + "|" + eventOid);
        return collections != null ? collections : Collections.<String, LinkedHashMap<String, JSONObject>>emptyMap();
    }

    //endregion

    /**
     * The JSON key of a table's or collection's rows: each part of the name singular, e.g.
     * "activities" gives "activity", "schedule_items" "schedule_item", "people" "person".
     */
    static String singular(String table) {
        StringBuilder name = new StringBuilder();
        for (String part : table.split("_")) {
            if (name.length() > 0) {
                name.append('_');
            }
            if ("people".equals(part)) {
                name.append("person");
            } else if (part.endsWith("ies")) {
                name.append(part, 0, part.length() - 3).append('y');
            } else if (part.endsWith("s") && !part.endsWith("ss")) {
                name.append(part, 0, part.length() - 1);
            } else {
                name.append(part);
            }
        }
        return name.toString();
    }

    //region dates and data

    private static final String HUB_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    /** Now, as the hub writes dates: "yyyy-MM-dd HH:mm:ss.SSS", UTC. */
    static String now() {
        return hubDate(System.currentTimeMillis());
    }

    static String hubDate(long millis) {
        SimpleDateFormat format = new SimpleDateFormat(HUB_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /** "2015-03-01T17:05:00Z", the form dates take in the app's sync URLs. */
    static String restDate(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /**
     * Millis of a date the app sends or the data holds: ISO 8601 with a zone, the REST form, or a
     * hub date-time or date (UTC). -1 when it is none of these.
     */
    static long parseDate(String text) {
        if (text == null) {
            return -1;
        }
        String trimmed = text.trim();
        String[] patterns = {"yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", HUB_FORMAT,
                "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};
        for (String pattern : patterns) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(trimmed, position);
            if (date != null && position.getIndex() == trimmed.length()) {
                return date.getTime();
            }
        }
        return -1;
    }

    /** A date of the data or the app in the hub form, for comparing as text; null when unreadable. */
    static String normalizedDate(String text) {
        long millis = parseDate(text);
        return millis < 0 ? null : hubDate(millis);
    }

    /** Replaces "{server}" (in data and answers) with the base URL of the host answering. */
    static String expand(String text, String serverPrefix) {
        return text.replace("{server}", serverPrefix);
    }

    //endregion
}
