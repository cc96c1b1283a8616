/*
 * Runs each request on the IntentService worker thread: it fetches every survey id the SDK serves
 * with Network.getSurvey and hands each 200 body to SurveyStorage.storeSurvey. It does nothing
 * when the SDK is not initialized or no network is connected. A failed download or save of one
 * survey is logged and skipped, so the remaining surveys are still tried.
 */
package com.zenlavo.pollingsdk.sync;

import android.app.IntentService;
import android.content.Intent;

import com.zenlavo.pollingsdk.PollingSDK;
import com.zenlavo.pollingsdk.exception.FailedToSave;
import com.zenlavo.pollingsdk.network.Network;
import com.zenlavo.pollingsdk.network.NetworkResponse;
import com.zenlavo.pollingsdk.network.NetworkUtil;
import com.zenlavo.pollingsdk.utils.Logger;

import java.net.HttpURLConnection;

/**
 * Downloads the definitions of the surveys the initialized SDK serves and keeps them in the
 * SDK's storage, when a network is connected.
 */
public class DownloadIntentService extends IntentService {

    private static final String TAG = "CVT_Polling" + DownloadIntentService.class;

    public DownloadIntentService() {
        super("DownloadIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!PollingSDK.initialized() || NetworkUtil.getConnectivityStatus(this) == NetworkUtil.TYPE_NOT_CONNECTED) {
            return;
        }
        SurveyStorage storage = new SurveyStorage(this);
        for (String surveyId : PollingSDK.getSurveyIds()) {
            NetworkResponse response = Network.getSurvey(surveyId);
            // Network.send reports an I/O failure as code 0, so an unreachable server lands here
            // just like a refused request; a 200 without a body is skipped too.
            if (response.getResponseCode() != HttpURLConnection.HTTP_OK || response.getBody() == null) {
                if (Logger.V) {
                    Logger.v(TAG, "survey " + surveyId + " not downloaded: " + response);
                }
                continue;
            }
            try {
                storage.storeSurvey(surveyId, response.getBody());
            } catch (FailedToSave failedToSave) {
                if (Logger.E) {
                    Logger.e(TAG, "failed to save survey " + surveyId, failedToSave);
                }
            }
        }
    }
}
