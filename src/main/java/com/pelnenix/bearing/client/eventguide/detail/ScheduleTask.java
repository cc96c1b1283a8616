package com.pelnenix.bearing.client.eventguide.detail;

import android.content.ContentResolver;
import android.content.Context;
import android.os.AsyncTask;

import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleUpdateStatus;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.EventContentProvider;

/**
 * Runs after a session was added to (or, as {@link UnscheduleTask}, removed from) the schedule from
 * its detail: marks My Schedule as changed and, once the change on the main thread is done, tells
 * the schedule lists and the activity feed of the active event to reload.
 */
class ScheduleTask extends AsyncTask<Void, Void, Void> {

    private final DetailFragment fragment;

    ScheduleTask(ScheduleClickListener listener) {
        this(listener.fragment);
    }

    ScheduleTask(DetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected Void doInBackground(Void... params) {
        MyScheduleUpdateStatus.getInstance().setUpdated(true);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Runs on the main thread after the click that started the task, so after the change.
        Context context = fragment.getActivity();
        Event event = ActiveEventHelper.getActiveEvent(context);
        if (context == null || event == null) {
            return;
        }
        ContentResolver resolver = context.getContentResolver();
        resolver.notifyChange(EventContentProvider.buildListUri(event, "my-schedule").build(), null);
        resolver.notifyChange(EventContentProvider.buildListUri(event, "activity-tracks").build(), null);
        resolver.notifyChange(EventContentProvider.buildListUri(event, "event-compass").build(), null);
    }
}
