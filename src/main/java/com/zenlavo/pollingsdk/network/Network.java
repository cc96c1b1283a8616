package com.zenlavo.pollingsdk.network;

import android.net.Uri;

import com.pelnenix.util.testing.CalabashHelper;
import com.zenlavo.pollingsdk.PollingSDK;
import com.zenlavo.pollingsdk.model.Answer;
import com.zenlavo.pollingsdk.model.AnswerSet;
import com.zenlavo.pollingsdk.sync.model.ResponseInstanceKey;
import com.zenlavo.pollingsdk.utils.Logger;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

/**
 * Calls to the survey server, blocking (run them off the main thread). All calls carry the
 * respondent token of the initialized SDK as "Authorization: Bearer <token>".
 *
 * Server API (below the base URL https://www.zenlavo.com/Surveys/APIs/polling):
 * - POST surveys/<survey id>/answer_sets: an answer set {"context", "meta_data"};
 * - PUT surveys/<survey id>/answer_sets/<context>/answers/<answer id>: an answer
 *   {"answer_choices": [{"choice_id", "value"}]};
 * - GET surveys/<survey id>: the survey's definition.
 * When the integration setting bearing.server is set (see CalabashHelper), the host maps to the
 * local stand-in server like the app's other hosts.
 */
public final class Network {

    private static final String TAG = "CVT_Polling" + Network.class;

    private static final String SCHEME = "https";
    private static final String HOST = "www.zenlavo.com";
    private static final String API_PATH = "Surveys/APIs/polling";
    private static final int TIMEOUT_MILLIS = 15000;

    private Network() {
    }

    /**
     * The base URL of the survey API, mapped to the stand-in server when the setting is on.
     */
    public static String getBaseUrl() {
        String mapped = CalabashHelper.TESTING_INTEGRATION ? CalabashHelper.mapUrl(SCHEME, HOST, API_PATH) : null;
        return mapped != null ? mapped : SCHEME + "://" + HOST + "/" + API_PATH;
    }

    private static Uri.Builder surveyUrl(String surveyId) {
        return Uri.parse(getBaseUrl()).buildUpon().appendPath("surveys").appendPath(surveyId);
    }

    public static NetworkResponse submitAnswerSet(AnswerSet answerSet, ResponseInstanceKey key) {
        String url = surveyUrl(key.getSurveyId()).appendPath("answer_sets").build().toString();
        try {
            return send("POST", url, answerSet.toJSON().toString());
        } catch (JSONException e) {
            return failed(url, e);
        }
    }

    public static NetworkResponse submitAnswers(UUID answerId, Answer answer, ResponseInstanceKey key) {
        String url = surveyUrl(key.getSurveyId()).appendPath("answer_sets").appendPath(key.getContext())
                .appendPath("answers").appendPath(answerId.toString()).build().toString();
        try {
            return send("PUT", url, answer.toJSON().toString());
        } catch (JSONException e) {
            return failed(url, e);
        }
    }

    /**
     * The survey's definition (JSON in the body when the code is 200).
     */
    public static NetworkResponse getSurvey(String surveyId) {
        return send("GET", surveyUrl(surveyId).build().toString(), null);
    }

    /**
     * Saves what the URL serves (when the code is 200) to the file; true on success. Server URLs
     * map to the stand-in server when the setting is on.
     */
    public static boolean downloadToFile(String url, File file) {
        HttpURLConnection connection = null;
        try {
            connection = open("GET", mapped(url));
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                copy(in, out);
            } finally {
                out.close();
                in.close();
            }
            return true;
        } catch (IOException e) {
            if (Logger.E) {
                Logger.e(TAG, "download failed: " + url, e);
            }
            file.delete();
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String mapped(String url) {
        if (!CalabashHelper.TESTING_INTEGRATION) {
            return url;
        }
        Uri uri = Uri.parse(url);
        String result = CalabashHelper.mapUrl(uri.getScheme(), uri.getEncodedAuthority(), uri.getPath());
        if (result != null && uri.getEncodedQuery() != null) {
            result += "?" + uri.getEncodedQuery();
        }
        return result != null ? result : url;
    }

    private static HttpURLConnection open(String method, String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        connection.setRequestProperty("Accept", "application/json");
        String token = PollingSDK.getRespondentToken();
        if (token != null) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        return connection;
    }

    /**
     * One request; a body is sent as JSON. An I/O failure gives code 0.
     */
    private static NetworkResponse send(String method, String url, String body) {
        HttpURLConnection connection = null;
        try {
            connection = open(method, url);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            }
            int code = connection.getResponseCode();
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String responseBody = null;
            if (in != null) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    copy(in, bytes);
                } finally {
                    in.close();
                }
                responseBody = bytes.toString("UTF-8");
            }
            if (Logger.V) {
                Logger.v(TAG, method + " " + url + " -> " + code);
            }
            return new NetworkResponse(code, responseBody);
        } catch (IOException e) {
            return failed(url, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static NetworkResponse failed(String url, Exception e) {
        if (Logger.E) {
            Logger.e(TAG, "request failed: " + url, e);
        }
        return new NetworkResponse(0, null);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
