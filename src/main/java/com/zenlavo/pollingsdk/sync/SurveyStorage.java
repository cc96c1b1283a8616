/*
 * Turns response instance keys and survey ids into paths under the app's files directory and moves
 * JSON text in and out of them as UTF-8, without parsing it. Reads give null for an absent or
 * unreadable file instead of throwing, while writes report any failure as FailedToSave after
 * deleting their temporary file. getResponseKeys rebuilds keys from directory and file names, so
 * it finds only instances whose responses file exists; a network-state file alone is not listed.
 */
package com.zenlavo.pollingsdk.sync;

import android.content.Context;

import com.zenlavo.pollingsdk.exception.FailedToSave;
import com.zenlavo.pollingsdk.sync.model.ResponseInstanceKey;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;

/**
 * The survey SDK's files, as JSON text under <files dir>/pollingsdk:
 * - responses/<survey id>/c<context>.r.json: the respondent's responses (an RSurvey of
 *   RAnswerSet/RAnswer) for one response instance;
 * - responses/<survey id>/c<context>.n.json: their network state (an RSurvey of
 *   NAnswerSet/NAnswer);
 * - surveys/<survey id>.json: a downloaded survey definition.
 * Survey ids and contexts are URL-encoded in the names. Files are replaced whole, through a
 * temporary file, so a reader never sees half a file.
 */
public class SurveyStorage {

    private static final String ROOT = "pollingsdk";
    private static final String RESPONSES = "responses";
    private static final String SURVEYS = "surveys";
    private static final String RESPONSE_SUFFIX = ".r.json";
    private static final String NETWORK_SUFFIX = ".n.json";

    /**
     * Holds the application context when there is one, so a stored instance does not hold on to an
     * activity; the given context is used when getApplicationContext returns null.
     */
    private Context context;

    public SurveyStorage(Context context) {
        setContext(context);
    }

    public void setContext(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private File root() {
        return new File(context.getFilesDir(), ROOT);
    }

    /**
     * URL-encoding keeps an id or context to one name component: "a/b" becomes "a%2Fb" and a space
     * becomes "+", so no id adds a directory level. Every Java platform supports UTF-8, so the
     * catch is not reached in practice.
     */
    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private File responseFile(ResponseInstanceKey key, String suffix) {
        File surveyDir = new File(new File(root(), RESPONSES), encode(key.getSurveyId()));
        // The "c" prefix keeps the name from being the bare suffix when the context is empty: key
        // ("s1", "") maps to responses/s1/c.r.json.
        return new File(surveyDir, "c" + encode(key.getContext()) + suffix);
    }

    /**
     * Every response instance that has stored responses.
     */
    public Collection<ResponseInstanceKey> getResponseKeys() {
        Collection<ResponseInstanceKey> keys = new ArrayList<ResponseInstanceKey>();
        // listFiles gives null before anything was stored, because there is no responses directory
        // yet, and the result is then an empty collection.
        File[] surveyDirs = new File(root(), RESPONSES).listFiles();
        if (surveyDirs == null) {
            return keys;
        }
        for (File surveyDir : surveyDirs) {
            File[] files = surveyDir.listFiles();
            if (files == null) {
                continue;
            }
            for (File file : files) {
                String name = file.getName();
                // ".tmp" and ".n.json" files fail the suffix test and are skipped. Example:
                // "cab%2Fc.r.json" keeps characters 1 to length-7, which is "ab%2Fc" and decodes
                // to the context "ab/c".
                if (name.startsWith("c") && name.endsWith(RESPONSE_SUFFIX)) {
                    String context = name.substring(1, name.length() - RESPONSE_SUFFIX.length());
                    keys.add(new ResponseInstanceKey(decode(surveyDir.getName()), decode(context)));
                }
            }
        }
        return keys;
    }

    /** The stored responses' JSON, or null. */
    public String getRSurvey(ResponseInstanceKey key) {
        return read(responseFile(key, RESPONSE_SUFFIX));
    }

    /** The stored network state's JSON, or null. */
    public String getNSurvey(ResponseInstanceKey key) {
        return read(responseFile(key, NETWORK_SUFFIX));
    }

    /** When the responses were last written (ms since 1970), 0 when there are none. */
    public long getRSurveyLastModified(ResponseInstanceKey key) {
        // File.lastModified yields 0 for a missing file, which is where the 0 comes from.
        return responseFile(key, RESPONSE_SUFFIX).lastModified();
    }

    /** When the network state was last written (ms since 1970), 0 when there is none. */
    public long getNSurveyLastModified(ResponseInstanceKey key) {
        return responseFile(key, NETWORK_SUFFIX).lastModified();
    }

    /**
     * The text replaces the whole file, so callers pass the complete serialized RSurvey each time.
     */
    public void storeRSurvey(ResponseInstanceKey key, String json) throws FailedToSave {
        write(responseFile(key, RESPONSE_SUFFIX), json);
    }

    public void storeNSurvey(ResponseInstanceKey key, String json) throws FailedToSave {
        write(responseFile(key, NETWORK_SUFFIX), json);
    }

    public void storeSurvey(String surveyId, String json) throws FailedToSave {
        write(surveyFile(surveyId), json);
    }

    /** The downloaded definition's JSON, or null. */
    public String getSurvey(String surveyId) {
        return read(surveyFile(surveyId));
    }

    private File surveyFile(String surveyId) {
        return new File(new File(root(), SURVEYS), encode(surveyId) + ".json");
    }

    private static String read(File file) {
        if (!file.isFile()) {
            return null;
        }
        try {
            InputStream in = new FileInputStream(file);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, read);
                }
                // Bytes are collected first and decoded once, so a multi-byte UTF-8 character
                // split between two 8192-byte reads still decodes correctly.
                return bytes.toString("UTF-8");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // An I/O error also gives null, so callers cannot tell a damaged file from a missing
            // one.
            return null;
        }
    }

    private static void write(File file, String text) throws FailedToSave {
        File directory = file.getParentFile();
        // The temporary file sits beside the target, e.g. c.r.json.tmp, so the rename stays within
        // one directory.
        File temporary = new File(directory, file.getName() + ".tmp");
        try {
            // The first store for a survey creates responses/<survey id>. isDirectory is checked
            // first because mkdirs returns false when the directory already exists.
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("cannot create " + directory);
            }
            OutputStream out = new FileOutputStream(temporary);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            // A false rename becomes an IOException, so it ends in FailedToSave like the other
            // failures.
            if (!temporary.renameTo(file)) {
                throw new IOException("cannot replace " + file);
            }
        } catch (IOException e) {
            // The temporary file is deleted on every failure path, including a failed rename.
            temporary.delete();
            throw new FailedToSave("failed to save " + file, e);
        }
    }
}
