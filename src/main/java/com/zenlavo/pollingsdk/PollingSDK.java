package com.zenlavo.pollingsdk;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.zenlavo.pollingsdk.init.SDKInitializedCallback;
import com.zenlavo.pollingsdk.sync.DownloadIntentService;
import com.zenlavo.pollingsdk.sync.NetworkChangeReciever;
import com.zenlavo.pollingsdk.sync.UploadIntentService;
import com.zenlavo.pollingsdk.sync.UploadSyncProcess;
import com.zenlavo.pollingsdk.utils.Logger;
import com.zenlavo.pollingsdk.view.SurveyActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Entry point of the survey SDK. While initialized for a respondent (by respondent token) and a
 * set of surveys it keeps those surveys' definitions downloaded and uploads the respondent's
 * responses, now and whenever the device gets a connection (NetworkChangeReciever).
 */
public final class PollingSDK {

    private static final String TAG = "CVT_Polling" + PollingSDK.class;

    private static Context context;
    private static String respondentToken;
    private static Collection<String> surveyIds = Collections.emptyList();
    private static NetworkChangeReciever networkReceiver;
    private static volatile boolean initialized;

    private PollingSDK() {
    }

    /**
     * Starts the SDK for the respondent and surveys (replacing an earlier start), then runs the
     * callback, if any.
     */
    public static synchronized void init(Context appContext, String token, Collection<String> ids,
                                         SDKInitializedCallback callback) {
        if (initialized) {
            shutdown();
        }
        if (token != null && !token.equals(respondentToken)) {
            // Responses cached for another respondent must be reloaded from storage.
            UploadSyncProcess.dirtyInstance();
        }
        context = appContext.getApplicationContext() != null ? appContext.getApplicationContext() : appContext;
        respondentToken = token;
        surveyIds = ids != null ? new ArrayList<String>(ids) : Collections.<String>emptyList();
        networkReceiver = new NetworkChangeReciever();
        context.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        initialized = true;
        if (Logger.V) {
            Logger.v(TAG, "initialized for surveys " + surveyIds);
        }
        context.startService(new Intent(context, DownloadIntentService.class));
        context.startService(new Intent(context, UploadIntentService.class));
        if (callback != null) {
            callback.sdkInitialized();
        }
    }

    public static boolean initialized() {
        return initialized;
    }

    /**
     * Stops the SDK: connection changes no longer start syncs. Stored responses stay.
     */
    public static synchronized void shutdown() {
        if (!initialized) {
            return;
        }
        initialized = false;
        try {
            context.unregisterReceiver(networkReceiver);
        } catch (IllegalArgumentException e) {
            // not registered any more; nothing to undo
        }
        networkReceiver = null;
        surveyIds = Collections.emptyList();
    }

    /** The context given at init, or null before. */
    public static Context getContext() {
        return context;
    }

    /** The respondent token given at init, or null. */
    public static String getRespondentToken() {
        return respondentToken;
    }

    /** The ids of the surveys the SDK serves (empty when not initialized). */
    public static synchronized Collection<String> getSurveyIds() {
        return new ArrayList<String>(surveyIds);
    }

    /**
     * Opens the survey's screen (SurveyActivity) for the response context. The answers are kept on
     * the device and uploaded for the current respondent. False when it cannot be opened.
     */
    public static boolean launchSurvey(Context launchContext, String surveyId, String responseContext) {
        Intent intent = new Intent(launchContext, SurveyActivity.class);
        intent.putExtra(SurveyActivity.EXTRA_SURVEY_ID, surveyId);
        intent.putExtra(SurveyActivity.EXTRA_CONTEXT, responseContext);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            launchContext.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            if (Logger.E) {
                Logger.e(TAG, "cannot open survey " + surveyId, e);
            }
            return false;
        }
    }
}
