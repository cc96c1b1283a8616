/*
 * Part of the stand-in server for the hosts the app talks to, which can't be had here: written
 * for this project from the app's callers. See stubs/server/README.md.
 */
package com.pelnenix.standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Stand-in server (not part of the app): one request and its answer. The app reaches the stand-in
 * as {@code http://<this machine>:<port>/<host>/<path>} (see the app's CalabashHelper), so the
 * first path segment is the host the app meant and the rest is the path that host serves.
 */
final class Call {

    private static final String UTF8 = "UTF-8";

    final HttpExchange exchange;
    final String method;
    /** The host the app meant, e.g. hub.example.com. */
    final String host;
    /** The decoded path segments after the host. */
    final List<String> path;
    private final Map<String, String> query;
    private byte[] body;
    private JSONObject json;
    private boolean jsonRead;
    boolean answered;

    Call(HttpExchange exchange) {
        this.exchange = exchange;
        this.method = exchange.getRequestMethod().toUpperCase(Locale.US);
        String rawPath = exchange.getRequestURI().getRawPath();
        List<String> segments = new ArrayList<String>();
        for (String segment : rawPath.split("/")) {
            if (segment.length() > 0) {
                segments.add(decode(segment));
            }
        }
        this.host = segments.isEmpty() ? "" : segments.remove(0);
        this.path = Collections.unmodifiableList(segments);
        this.query = parseForm(exchange.getRequestURI().getRawQuery());
    }

    //region request

    /** The path segment at index, or null. */
    String seg(int index) {
        return index < path.size() ? path.get(index) : null;
    }

    /** True when the path is exactly these segments; "*" matches any one segment. */
    boolean is(String... segments) {
        return segments.length == path.size() && startsWith(segments);
    }

    /** True when the path starts with these segments; "*" matches any one segment. */
    boolean startsWith(String... segments) {
        if (segments.length > path.size()) {
            return false;
        }
        for (int i = 0; i < segments.length; i++) {
            if (!"*".equals(segments[i]) && !segments[i].equals(path.get(i))) {
                return false;
            }
        }
        return true;
    }

    String param(String name) {
        return query.get(name);
    }

    String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    byte[] body() throws IOException {
        if (body == null) {
            body = readAll(exchange.getRequestBody());
        }
        return body;
    }

    String bodyText() throws IOException {
        return new String(body(), UTF8);
    }

    /** The body as a JSON object, or null when it is empty or no JSON object. */
    JSONObject json() throws IOException {
        if (!jsonRead) {
            jsonRead = true;
            String text = bodyText().trim();
            if (text.startsWith("{")) {
                try {
                    json = new JSONObject(text);
                } catch (JSONException e) {
                    json = null;
                }
            }
        }
        return json;
    }

    /** The form fields of an application/x-www-form-urlencoded body. */
    Map<String, String> form() throws IOException {
        return parseForm(bodyText());
    }

    /**
     * The access token the request carries: the access_token query parameter, the Access-Token
     * header, an "Authorization: Bearer" header, or access_token in a JSON body, in that order.
     */
    String token() throws IOException {
        String token = param("access_token");
        if (isEmpty(token)) {
            token = header("Access-Token");
        }
        if (isEmpty(token)) {
            String authorization = header("Authorization");
            if (authorization != null && authorization.regionMatches(true, 0, "Bearer ", 0, 7)) {
                token = authorization.substring(7).trim();
            }
        }
        if (isEmpty(token) && ("POST".equals(method) || "PUT".equals(method))) {
            JSONObject body = json();
            token = body != null ? body.optString("access_token", null) : null;
        }
        return isEmpty(token) || "null".equals(token) ? null : token;
    }

    /** http://&lt;the address the app used&gt; */
    String base() {
        String hostHeader = header("Host");
        if (isEmpty(hostHeader)) {
            hostHeader = "localhost:" + exchange.getLocalAddress().getPort();
        }
        return "http://" + hostHeader;
    }

    /** The path after the host, its segments encoded again, as the app's URL has it. */
    String encodedPath() {
        StringBuilder text = new StringBuilder();
        for (String segment : path) {
            text.append(text.length() > 0 ? "/" : "").append(encode(segment));
        }
        return text.toString();
    }

    /** The URL of a path on the host of this request, as the app reaches it. */
    String url(String relativePath) {
        return base() + "/" + host + "/" + relativePath;
    }

    /** What "{server}" in the data stands for: the base of this request's host. */
    String serverPrefix() {
        return base() + "/" + host;
    }

    //endregion

    //region answers

    void json(int status, Object value) throws IOException {
        String text = value == null ? "" : Store.expand(value.toString(), serverPrefix());
        send(status, "application/json; charset=utf-8", text.getBytes(UTF8));
    }

    /**
     * The hub's error JSON, as the app's CompassHttpClient.parseError reads it ("message", else
     * "error").
     */
    void error(int status, String code, String message) throws IOException {
        JSONObject error = new JSONObject();
        try {
            error.put("error", code);
            error.put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        json(status, error);
    }

    void html(int status, String html) throws IOException {
        send(status, "text/html; charset=utf-8", html.getBytes(UTF8));
    }

    void redirect(int status, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        send(status, null, new byte[0]);
    }

    void setHeader(String name, String value) {
        exchange.getResponseHeaders().set(name, value);
    }

    /** An answer without a body (204, 304). */
    void empty(int status) throws IOException {
        answered = true;
        commonHeaders();
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    void send(int status, String contentType, byte[] bytes) throws IOException {
        answered = true;
        commonHeaders();
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        boolean head = "HEAD".equals(method);
        exchange.sendResponseHeaders(status, head || bytes.length == 0 ? -1 : bytes.length);
        if (!head && bytes.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }
        exchange.close();
    }

    private void commonHeaders() {
        Headers headers = exchange.getResponseHeaders();
        headers.set("Date", httpDate(System.currentTimeMillis()));
        if (!headers.containsKey("Cache-Control")) {
            headers.set("Cache-Control", "no-cache");
        }
    }

    //endregion

    //region helpers

    static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    static String decode(String text) {
        try {
            return URLDecoder.decode(text.replace("+", "%2B"), UTF8);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    static String encode(String text) {
        try {
            return java.net.URLEncoder.encode(text, UTF8).replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** name=value pairs joined by '&amp;'; the first value of a name wins. */
    static Map<String, String> parseForm(String text) {
        Map<String, String> values = new LinkedHashMap<String, String>();
        if (text == null) {
            return values;
        }
        for (String pair : text.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int equals = pair.indexOf('=');
            String name = formDecode(equals < 0 ? pair : pair.substring(0, equals));
            String value = equals < 0 ? "" : formDecode(pair.substring(equals + 1));
            if (!values.containsKey(name)) {
                values.put(name, value);
            }
        }
        return values;
    }

    private static String formDecode(String text) {
        try {
            return URLDecoder.decode(text, UTF8);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        in.close();
        return out.toByteArray();
    }

    /** RFC 1123 date, as HTTP headers carry it. */
    static String httpDate(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /** Millis of an RFC 1123 date, or -1. */
    static long parseHttpDate(String text) {
        if (isEmpty(text)) {
            return -1;
        }
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(text.trim()).getTime();
        } catch (java.text.ParseException e) {
            return -1;
        }
    }

    static JSONArray array(Object... values) {
        return new JSONArray(Arrays.asList(values));
    }

    /** A plain HTML page with the title as its heading. */
    static String page(String title, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + htmlEscape(title)
                + "</title></head>\n<body><h1>" + htmlEscape(title) + "</h1>\n" + body + "</body></html>\n";
    }

    static String htmlEscape(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    //endregion
}
