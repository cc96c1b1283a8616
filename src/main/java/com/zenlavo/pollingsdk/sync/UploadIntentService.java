/*
 * Runs on the IntentService worker thread, handling one start request at a time, so the blocking
 * uploads stay off the main thread. Each request checks connectivity first and returns without
 * uploading when offline. Otherwise it asks the process for what needs syncing and passes that to
 * sync.
 */
package com.zenlavo.pollingsdk.sync;

import android.app.IntentService;
import android.content.Intent;

import com.zenlavo.pollingsdk.network.NetworkUtil;
import com.zenlavo.pollingsdk.utils.Logger;

import java.net.MalformedURLException;

/**
 * Uploads the responses that the survey server has not acknowledged yet (see UploadSyncProcess),
 * when a network is connected.
 */
public class UploadIntentService extends IntentService {

    private static final String TAG = "CVT_Polling" + UploadIntentService.class;

    public UploadIntentService() {
        super("UploadIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (NetworkUtil.getConnectivityStatus(this) == NetworkUtil.TYPE_NOT_CONNECTED) {
            if (Logger.V) {
                Logger.v(TAG, "not connected; nothing uploaded");
            }
            return;
        }
        try {
            UploadSyncProcess process = UploadSyncProcess.getInstance(this);
            process.sync(process.getDataNeedingSync());
        } catch (MalformedURLException e) {
            if (Logger.E) {
                Logger.e(TAG, "bad survey server URL", e);
            }
        }
    }
}
