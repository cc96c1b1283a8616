package com.pelnenix.bearing.client.leadscanning;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.util.file.FilesystemUtil;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the lead scans that wait on the device. A waiting scan is a JSON file in the
 * "lead_scans" folder of the app's files: {"submit_url": <the lead gatherer's submit URL of the
 * event, User.getLeadSubmitUrl()>, "scan": <the scan>}. Each scan is posted to its submit URL
 * with the access token; an uploaded scan's file is deleted, a failed one stays for the next run
 * (the next start of the event directory or the next scan). Scans are made on the lead scanning
 * screen (LeadsListFragment).
 * Nothing is sent while offline or signed out, or when the app has no lead retrieval.
 */
public class ScansUploadingService extends IntentService {
    private static final String TAG = ScansUploadingService.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG;

    static final String SCANS_FOLDER = "lead_scans";

    /** Sent (local broadcast) after a run that uploaded scans. */
    static final String ACTION_SCANS_UPLOADED = "com.pelnenix.leadScansUploaded";

    public ScansUploadingService() {
        super(TAG);
    }

    public static void startService(Context context, String reason) {
        if (ApplicationSettings.isFeatureEnabled("lead_retrieval")) {
            Intent intent = new Intent(context, ScansUploadingService.class);
            intent.putExtra("reason", reason);
            context.startService(intent);
        }
    }

    /**
     * The folder of the waiting scans.
     */
    static File getScansFolder(Context context) {
        return new File(context.getFilesDir(), SCANS_FOLDER);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (DEBUG) CCLogger.log(TAG, "onHandleIntent", "reason = " + (intent != null ? intent.getStringExtra("reason") : null));

        File[] scans = getScansFolder(this).listFiles();
        if (scans == null || scans.length == 0) {
            return;
        }
        if (!NetworkAvailabilityCheck.isNetworkAvailable() || !AuthenticationHelper.isAuthenticated()) {
            CCLogger.warn(TAG, "onHandleIntent", String.format("%d scans wait for the network or a login", scans.length));
            return;
        }

        // Oldest first, by file name.
        Arrays.sort(scans);
        boolean uploaded = false;
        for (File scan : scans) {
            if (scan.isFile()) {
                uploaded |= upload(scan);
            }
        }
        if (uploaded) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_SCANS_UPLOADED));
        }
    }

    /** True when the scan was uploaded. */
    private boolean upload(File scanFile) {
        JSONObject pending;
        try {
            byte[] content = FilesystemUtil.readDataFromFile(scanFile.getPath());
            if (content == null) {
                throw new IOException("cannot read the file");
            }
            pending = JSONObjectInstrumentation.init(new String(content, "UTF-8"));
        } catch (IOException | JSONException e) {
            CCLogger.error(TAG, "upload", "unreadable scan " + scanFile.getName() + ", dropped", e);
            scanFile.delete();
            return false;
        }

        String submitUrl = pending.optString("submit_url", null);
        JSONObject scan = pending.optJSONObject("scan");
        if (submitUrl == null || scan == null) {
            CCLogger.error(TAG, "upload", "scan " + scanFile.getName() + " has no submit_url or scan, dropped");
            scanFile.delete();
            return false;
        }

        try {
            scan.put("access_token", AuthenticationHelper.getLocalAccessToken());
        } catch (JSONException e) {
            CCLogger.error(TAG, "upload", "failed to add the access token", e);
        }

        CompassHttpResult result = CompassHttpClient.getInstance().synchronousPost(submitUrl, scan);
        if (result != null && result.getError() == null) {
            scanFile.delete();
            return true;
        }
        CCLogger.warn(TAG, "upload", "scan " + scanFile.getName() + " not uploaded: " + (result != null ? result.getError() : null));
        return false;
    }
}
