/*
 * Part of the stand-in server for the hosts the app talks to, which can't be had here: written
 * for this project from the app's callers. See stubs/server/README.md.
 */
package com.pelnenix.standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in server (not part of the app): signing in, a plain stand-in. The accounts host
 * (cc_hub_accounts), the event login host (cc_authentication_service) and the hub's credential
 * check.
 * <ul>
 * <li>GET oauth/event_site[/&lt;event oid&gt;]/authorize?client_id&amp;response_type=code&amp;redirect_uri[&amp;signup=true]:
 * the sign-in (or sign-up) form the app's web view shows (AuthenticationHelper); POST of the form:
 * right email and password (or a new account) redirect to redirect_uri?code=...&amp;auth_method=pelnenix,
 * a wrong one shows the form again (401);</li>
 * <li>POST oauth/access_token {grant_type: authorization_code, code, client_id, redirect_uri}: the
 * token of the code's user, once per code (ExchangeUrlStoryTask); a wrong code answers 400;</li>
 * <li>POST oauth/logout?access_token: the token stops working (AuthenticationHelper.logOut);</li>
 * <li>GET oauth/user.json?access_token: the user (User.update);</li>
 * <li>GET oauth/&lt;event oid&gt;/check.json?access_token: {"status": "ok" | "invalid"} (User.checkUserCredentials);</li>
 * <li>GET/POST user/edit and user/profile: the account and profile pages of the web view
 * (MyAccountController); the form saves and redirects to redirect_uri;</li>
 * <li>POST client/v3/user/avatar?access_token, multipart part "data": the user's new picture
 * (ProfilePhotoUploader);</li>
 * <li>GET/POST login/e/&lt;event oid&gt;/login: the event login by challenges (AuthenticationActivity):
 * "regcode" (the registration code), then "names" when several attendees share the code; the
 * answer is a token limited to the event.</li>
 * </ul>
 */
final class AccountsArea implements StandInServer.Area {

    private static final long CODE_LIFETIME_MILLIS = 10 * 60 * 1000L;

    @Override
    public boolean handle(Call call, Store store) throws IOException, JSONException {
        if (call.is("oauth", "event_site", "authorize")) {
            authorize(call, store, null);
        } else if (call.is("oauth", "event_site", "*", "authorize")) {
            if (StandInServer.event(call, store, call.seg(2)) != null) {
                authorize(call, store, call.seg(2));
            }
        } else if (call.is("oauth", "access_token") && "POST".equals(call.method)) {
            accessToken(call, store);
        } else if (call.is("oauth", "logout") && "POST".equals(call.method)) {
            Store.Token token = store.auth(call, true);
            if (token != null) {
                store.tokens.remove(token.token);
                call.json(200, new JSONObject());
            }
        } else if (call.is("oauth", "user.json") && "GET".equals(call.method)) {
            Store.Token token = store.auth(call, true);
            if (token != null) {
                call.json(200, store.userJson(token.userOid));
            }
        } else if (call.is("oauth", "*", "check.json") && "GET".equals(call.method)) {
            if (StandInServer.event(call, store, call.seg(1)) != null) {
                String value = call.token();
                Store.Token token = value != null ? store.tokens.get(value) : null;
                boolean ok = token != null && (token.limitedTo == null || token.limitedTo.equals(call.seg(1)));
                call.json(200, new JSONObject().put("status", ok ? "ok" : "invalid"));
            }
        } else if ((call.is("user", "edit") || call.is("user", "profile"))
                && ("GET".equals(call.method) || "POST".equals(call.method))) {
            accountPage(call, store, "profile".equals(call.seg(1)));
        } else if (call.is("client", "v3", "user", "avatar") && "POST".equals(call.method)) {
            avatar(call, store);
        } else if (call.is("login", "e", "*", "login") && ("GET".equals(call.method) || "POST".equals(call.method))) {
            eventLogin(call, store);
        } else {
            return false;
        }
        return true;
    }

    //region web sign-in

    private void authorize(Call call, Store store, String eventOid) throws IOException, JSONException {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        for (String name : new String[]{"client_id", "response_type", "redirect_uri", "choice", "signup"}) {
            if (call.param(name) != null) {
                fields.put(name, call.param(name));
            }
        }
        Map<String, String> form = "POST".equals(call.method) ? call.form() : new LinkedHashMap<String, String>();
        fields.putAll(form);
        boolean signup = "true".equals(fields.get("signup"));

        // A response_type other than code gets a 400 page here even when client_id and
        // redirect_uri are given. OAuth 2.0 instead redirects to redirect_uri with
        // error=unsupported_response_type, and keeps an error page for a missing or bad client_id
        // or redirect_uri only.
        if (Call.isEmpty(fields.get("client_id")) || Call.isEmpty(fields.get("redirect_uri"))
                || !"code".equals(fields.get("response_type"))) {
            call.html(400, Call.page("Sign in", "<p>The request needs client_id, redirect_uri and response_type=code.</p>"));
            return;
        }
        if (!"POST".equals(call.method)) {
            call.html(200, signInForm(call, fields, signup, null));
            return;
        }

        String email = form.get("email") != null ? form.get("email").trim() : "";
        String password = form.get("password") != null ? form.get("password") : "";
        JSONObject user;
        if (signup) {
            if (email.length() == 0 || password.length() == 0 || Call.isEmpty(form.get("first_name"))
                    || Call.isEmpty(form.get("last_name"))) {
                call.html(422, signInForm(call, fields, true, "Please fill in every field."));
                return;
            }
            if (store.userByEmail(email) != null) {
                call.html(409, signInForm(call, fields, true, "There is an account for this email already."));
                return;
            }
            user = new JSONObject();
            String oid = "user-" + Store.newSecret().substring(0, 12);
            user.put("oid", oid);
            user.put("ident", oid);
            user.put("email", email);
            user.put("password", password);
            user.put("first_name", form.get("first_name").trim());
            user.put("last_name", form.get("last_name").trim());
            user.put("event_oids", new JSONArray());
            user.put("updated_at", Store.now());
            store.users.put(oid, user);
        } else {
            user = store.userByEmail(email);
            if (user == null || !password.equals(user.optString("password", null))) {
                call.html(401, signInForm(call, fields, false, "The email or the password is wrong."));
                return;
            }
        }

        String code = Store.newSecret();
        JSONObject grant = new JSONObject();
        grant.put("user_oid", user.getString("oid"));
        grant.put("client_id", fields.get("client_id"));
        grant.put("redirect_uri", fields.get("redirect_uri"));
        grant.put("created", System.currentTimeMillis());
        if (eventOid != null) {
            grant.put("event_oid", eventOid);
        }
        store.codes.put(code, grant);

        String redirect = fields.get("redirect_uri");
        // Any state parameter of the authorization request is not among the kept fields, so this
        // redirect carries only code and auth_method. OAuth 2.0 requires the client's state to
        // come back unchanged on the redirect.
        redirect += (redirect.contains("?") ? "&" : "?") + "code=" + Call.encode(code) + "&auth_method=pelnenix";
        call.redirect(302, redirect);
    }

    private static String signInForm(Call call, Map<String, String> fields, boolean signup, String error) {
        StringBuilder form = new StringBuilder();
        if (error != null) {
            form.append("<p class=\"error\">").append(Call.htmlEscape(error)).append("</p>\n");
        }
        form.append("<form method=\"post\" action=\"").append(Call.htmlEscape(call.url(call.encodedPath()))).append("\">\n");
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (Arrays.asList("client_id", "response_type", "redirect_uri", "choice", "signup").contains(field.getKey())) {
                form.append(hidden(field.getKey(), field.getValue()));
            }
        }
        if (signup) {
            form.append(input("First name", "first_name", "text", fields.get("first_name")));
            form.append(input("Last name", "last_name", "text", fields.get("last_name")));
        }
        form.append(input("Email", "email", "email", fields.get("email")));
        form.append(input("Password", "password", "password", null));
        form.append("<button type=\"submit\">").append(signup ? "Sign up" : "Sign in").append("</button>\n</form>\n");
        return Call.page(signup ? "Sign up" : "Sign in", form.toString());
    }

    private void accessToken(Call call, Store store) throws IOException, JSONException {
        // A JSON body is tried first, and form fields are read only when there is none. OAuth 2.0
        // token requests are form-encoded, and that case goes through the fallback.
        JSONObject request = call.json();
        if (request == null) {
            request = new JSONObject();
            for (Map.Entry<String, String> field : call.form().entrySet()) {
                request.put(field.getKey(), field.getValue());
            }
        }
        if (!"authorization_code".equals(request.optString("grant_type"))) {
            call.error(400, "unsupported_grant_type", "Only grant_type authorization_code is served.");
            return;
        }
        String code = request.optString("code");
        JSONObject grant = store.codes.get(code);
        if (grant == null
                || !grant.optString("client_id").equals(request.optString("client_id"))
                || !grant.optString("redirect_uri").equals(request.optString("redirect_uri"))
                || System.currentTimeMillis() - grant.getLong("created") > CODE_LIFETIME_MILLIS
                || !store.users.containsKey(grant.optString("user_oid"))) {
            call.error(400, "invalid_grant", "The code is not valid, used or expired, or is not for this client.");
            return;
        }
        // Removing the code makes a second exchange of it fail with invalid_grant. The token
        // already issued from it is left alone, whereas OAuth 2.0 advises revoking tokens issued
        // from a reused code.
        store.codes.remove(code);
        Store.Token token = store.issueToken(grant.getString("user_oid"), null);
        JSONObject answer = new JSONObject();
        answer.put("access_token", token.token);
        // The answer has no expires_in and no refresh_token, which OAuth 2.0 lists as recommended
        // and optional.
        answer.put("token_type", "bearer");
        call.json(200, answer);
    }

    //endregion

    //region account pages

    private void accountPage(Call call, Store store, boolean profile) throws IOException, JSONException {
        Map<String, String> form = "POST".equals(call.method) ? call.form() : new LinkedHashMap<String, String>();
        String tokenValue = form.get("access_token") != null ? form.get("access_token") : call.token();
        Store.Token token = tokenValue != null ? store.tokens.get(tokenValue) : null;
        if (token == null) {
            call.html(401, Call.page("Account", "<p>Please sign in again.</p>"));
            return;
        }
        JSONObject user = store.users.get(token.userOid);
        String redirect = form.get("redirect_uri") != null ? form.get("redirect_uri") : call.param("redirect_uri");
        String requestedEvent = form.get("requested_event") != null ? form.get("requested_event") : call.param("requested_event");

        if ("POST".equals(call.method)) {
            String[] fields = profile ? new String[]{"job_title", "organization_name"} : new String[]{"first_name", "last_name", "email"};
            for (String field : fields) {
                if (form.containsKey(field)) {
                    user.put(field, form.get(field).trim());
                }
            }
            if (!profile && form.containsKey("first_name")) {
                user.remove("display_name");
            }
            if (profile) {
                user.put("is_public", form.containsKey("is_public"));
                if (!Call.isEmpty(requestedEvent) && store.events.containsKey(requestedEvent)) {
                    if (form.containsKey("visible_on_attendee_list")) {
                        Store.addTo(user, "visible_on_attendee_list_event_oids", requestedEvent);
                    } else {
                        Store.removeFrom(user, "visible_on_attendee_list_event_oids", requestedEvent);
                    }
                }
            }
            user.put("updated_at", Store.now());
            user.put("generation", user.optInt("generation", 1) + 1);
            if (!Call.isEmpty(redirect)) {
                call.redirect(303, redirect);
            } else {
                call.html(200, Call.page("Account", "<p>Saved.</p>"));
            }
            return;
        }

        StringBuilder form2 = new StringBuilder();
        form2.append("<form method=\"post\" action=\"").append(Call.htmlEscape(call.url(call.encodedPath()))).append("\">\n");
        form2.append(hidden("access_token", tokenValue));
        if (redirect != null) {
            form2.append(hidden("redirect_uri", redirect));
        }
        if (profile) {
            if (requestedEvent != null) {
                form2.append(hidden("requested_event", requestedEvent));
            }
            form2.append(input("Job title", "job_title", "text", user.optString("job_title")));
            form2.append(input("Organization", "organization_name", "text", user.optString("organization_name")));
            form2.append(checkbox("Others may see my profile", "is_public", user.optBoolean("is_public", true)));
            if (requestedEvent != null) {
                form2.append(checkbox("Show me on the attendee list", "visible_on_attendee_list",
                        Store.contains(user.optJSONArray("visible_on_attendee_list_event_oids"), requestedEvent)));
            }
        } else {
            form2.append(input("First name", "first_name", "text", user.optString("first_name")));
            form2.append(input("Last name", "last_name", "text", user.optString("last_name")));
            form2.append(input("Email", "email", "email", user.optString("email")));
        }
        form2.append("<button type=\"submit\">Save</button>\n</form>\n");
        call.html(200, Call.page(profile ? "Profile" : "Account", form2.toString()));
    }

    private void avatar(Call call, Store store) throws IOException, JSONException {
        Store.Token token = store.auth(call, true);
        if (token == null) {
            return;
        }
        String contentType = call.header("Content-Type");
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType != null ? contentType : "");
        byte[] picture = boundary.find() ? multipart(call.body(), boundary.group(1)).get("data") : null;
        if (picture == null || picture.length == 0) {
            call.error(422, "no_picture", "The upload needs a multipart part named data.");
            return;
        }
        JSONObject user = store.users.get(token.userOid);
        // One address per user: the app reloads the picture from the address it knows (User.updateAvatar).
        String path = "avatars/" + token.userOid + ".jpg";
        store.uploads.put(path, picture);
        user.put("avatar_url", "{server}/files/" + path);
        user.put("updated_at", Store.now());
        user.put("generation", user.optInt("generation", 1) + 1);
        call.json(200, new JSONObject().put("avatar_url", user.getString("avatar_url")));
    }

    /** The parts of a multipart/form-data body by name. */
    static Map<String, byte[]> multipart(byte[] body, String boundary) {
        Charset latin = Charset.forName("ISO-8859-1");
        Map<String, byte[]> parts = new LinkedHashMap<String, byte[]>();
        byte[] delimiter = ("--" + boundary).getBytes(latin);
        byte[] next = ("\r\n--" + boundary).getBytes(latin);
        byte[] headersEnd = "\r\n\r\n".getBytes(latin);
        int position = indexOf(body, delimiter, 0);
        while (position >= 0) {
            int start = position + delimiter.length;
            if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) {
                break;
            }
            int contentStart = indexOf(body, headersEnd, start);
            if (contentStart < 0) {
                break;
            }
            String headers = new String(body, start, contentStart - start, latin);
            contentStart += headersEnd.length;
            int end = indexOf(body, next, contentStart);
            if (end < 0) {
                break;
            }
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                parts.put(name.group(1), Arrays.copyOfRange(body, contentStart, end));
            }
            position = end + 2;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    //endregion

    //region event login

    private void eventLogin(Call call, Store store) throws IOException, JSONException {
        Store.EventData event = StandInServer.event(call, store, call.seg(2));
        if (event == null) {
            return;
        }
        String self = call.url("login/e/" + event.oid + "/login");
        JSONObject request = "POST".equals(call.method) ? call.json() : null;
        JSONObject answers = request != null ? request.optJSONObject("answers") : null;
        JSONObject regcode = answers != null ? answers.optJSONObject("regcode") : null;
        if (regcode == null) {
            call.json(200, challenge("regcode", self, "reg_code"));
            return;
        }

        String code = regcode.optString("reg_code").trim();
        List<JSONObject> candidates = new ArrayList<JSONObject>();
        for (JSONObject login : store.eventLogins) {
            if (event.oid.equals(login.optString("event_oid")) && code.length() > 0
                    && code.equalsIgnoreCase(login.optString("reg_code")) && store.users.containsKey(login.optString("user_oid"))) {
                candidates.add(login);
            }
        }
        if (candidates.isEmpty()) {
            call.error(422, "invalid_answer", "The registration code is not valid for this event.");
            return;
        }

        JSONObject chosen = null;
        if (candidates.size() == 1) {
            chosen = candidates.get(0);
        } else {
            JSONObject names = answers.optJSONObject("names");
            if (names == null) {
                call.json(200, challenge("names", self, "first_name", "last_name"));
                return;
            }
            for (JSONObject candidate : candidates) {
                JSONObject user = store.users.get(candidate.getString("user_oid"));
                if (names.optString("first_name").trim().equalsIgnoreCase(user.optString("first_name"))
                        && names.optString("last_name").trim().equalsIgnoreCase(user.optString("last_name"))) {
                    chosen = candidate;
                }
            }
            if (chosen == null) {
                call.error(422, "invalid_answer", "No attendee with this registration code has these names.");
                return;
            }
        }

        String userOid = chosen.getString("user_oid");
        store.join(event, userOid);
        Store.Token token = store.issueToken(userOid, event.oid);
        JSONObject answer = new JSONObject();
        answer.put("access_token", token.token);
        answer.put("limited_to", event.oid);
        answer.put("token_type", "bearer");
        call.json(200, answer);
    }

    private static JSONObject challenge(String id, String url, String... requiredFields) throws JSONException {
        JSONObject challenge = new JSONObject();
        challenge.put("id", id);
        challenge.put("url", url);
        challenge.put("required_fields", new JSONArray(Arrays.asList(requiredFields)));
        return new JSONObject().put("challenge", challenge);
    }

    //endregion

    //region html

    private static String hidden(String name, String value) {
        return "<input type=\"hidden\" name=\"" + Call.htmlEscape(name) + "\" value=\"" + Call.htmlEscape(value) + "\">\n";
    }

    private static String input(String label, String name, String type, String value) {
        return "<p><label>" + Call.htmlEscape(label) + " <input type=\"" + type + "\" name=\"" + name + "\" value=\""
                + Call.htmlEscape(value) + "\"></label></p>\n";
    }

    private static String checkbox(String label, String name, boolean checked) {
        return "<p><label><input type=\"checkbox\" name=\"" + name + "\" value=\"1\"" + (checked ? " checked" : "") + "> "
                + Call.htmlEscape(label) + "</label></p>\n";
    }

    //endregion
}
