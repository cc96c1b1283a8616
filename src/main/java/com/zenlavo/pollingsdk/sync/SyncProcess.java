package com.zenlavo.pollingsdk.sync;

import android.content.Context;

import com.zenlavo.pollingsdk.network.Network;
import com.zenlavo.pollingsdk.utils.Logger;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Base of the SDK's sync processes: the storage they work on, and the survey server they talk to.
 * A process whose storage was marked dirty is replaced by its owner.
 */
public abstract class SyncProcess {

    private static final String TAG = "CVT_Polling" + SyncProcess.class;

    protected final SurveyStorage storageManager;

    /** The survey server's API base; checked when the process is made. */
    protected final URL serverUrl;

    private boolean dirtyStorage;

    /**
     * @throws MalformedURLException when the survey server's URL (see Network) is not a URL
     */
    public SyncProcess(Context context) throws MalformedURLException {
        storageManager = new SurveyStorage(context);
        serverUrl = new URL(Network.getBaseUrl());
        if (Logger.V) {
            Logger.v(TAG, "survey server " + serverUrl);
        }
    }

    public boolean isDirtyStorage() {
        return dirtyStorage;
    }

    public void setDirtyStorage(boolean dirtyStorage) {
        this.dirtyStorage = dirtyStorage;
    }
}
