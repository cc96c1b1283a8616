package com.pelnenix.bearing.client.eventguide.detail;

import android.os.AsyncTask;

/**
 * Runs after a session was added to the schedule from its detail: marks My Schedule as changed
 * and, once the add on the main thread is done, tells the schedule lists to reload.
 */
class ScheduleTask extends AsyncTask<Void, Void, Void> {

    private final ScheduleClickListener listener;

    ScheduleTask(ScheduleClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... params) {
        DetailFragment.markScheduleChanged();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Runs on the main thread after the click that started the task, so after the add.
        DetailFragment.notifyScheduleLists(listener.fragment.getActivity());
    }
}
