package com.pelnenix.bearing.client.eventguide.detail;

import android.os.AsyncTask;

/**
 * Runs after a session was removed from the schedule from its detail: marks My Schedule as
 * changed and, once the removal on the main thread is done, tells the schedule lists to reload.
 */
class UnscheduleTask extends AsyncTask<Void, Void, Void> {

    private final UnscheduleClickListener listener;

    UnscheduleTask(UnscheduleClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... params) {
        DetailFragment.markScheduleChanged();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Runs on the main thread after the click that started the task, so after the removal.
        DetailFragment.notifyScheduleLists(listener.fragment.getActivity());
    }
}
