package com.pelnenix.bearing.client;

import android.os.AsyncTask;

/**
 * An AsyncTask whose background thread carries the task's class name while it runs, so thread
 * dumps and logs show which task is working. Subclasses put their work in doNamedInBackground.
 */
public abstract class NamedAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    @Override
    protected Result doInBackground(Params... params) {
        Thread thread = Thread.currentThread();
        String previousName = thread.getName();
        thread.setName(getClass().getName());
        try {
            return doNamedInBackground(params);
        } finally {
            thread.setName(previousName);
        }
    }

    protected abstract Result doNamedInBackground(Params... params);
}
