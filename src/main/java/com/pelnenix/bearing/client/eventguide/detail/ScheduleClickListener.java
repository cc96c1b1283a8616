/*
 * Click handler that adds a DetailFragment's item to the schedule. A subsession item opens a
 * dialog (passed 1) offering the whole group or just this item. The group choice schedules only
 * when the item is an Activity. Any other item starts a ScheduleTask and immediately calls
 * addToSchedule. Every path then refreshes the schedule button.
 */
package com.pelnenix.bearing.client.eventguide.detail;

import android.os.AsyncTask;
import android.view.View;

import com.pelnenix.bearing.client.model.Activity;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

class ScheduleClickListener implements View.OnClickListener {

    final DetailFragment fragment;

    ScheduleClickListener(DetailFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public void onClick(final View v) {

        if (SubsessionHelper.isSubsession(fragment.builder.getModelObject())) {
            // Captured as final so both dialog runnables can use the item.
            final SyncObject item = fragment.builder.getModelObject();
            SubsessionHelper.showSubsessionDialog(1, fragment.getActivity(), new Runnable() {
                        @Override
                        public void run() {
                            if (DetailFragment.DEBUG) CCLogger.verbose(DetailFragment.TAG, "run: ", "all schedule");
                            // A non-Activity item schedules nothing on this path, but the button
                            // still refreshes.
                            if (item instanceof Activity)
                                SubsessionHelper.scheduleGroup((Activity) item);
                            fragment.setupScheduleButtonVisibility();

                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            if (DetailFragment.DEBUG) CCLogger.verbose(DetailFragment.TAG, "run: ", "single schedule");
                            fragment.addToSchedule(v);
                            fragment.setupScheduleButtonVisibility();
                        }
                    }
            );

        } else {
            ScheduleTask scheduleTask = new ScheduleTask(this);
            Void[] params = new Void[0];
            if (!(scheduleTask instanceof AsyncTask)) {
                scheduleTask.execute(params);
            } else {
                AsyncTaskInstrumentation.execute((AsyncTask) scheduleTask, params);
            }
            // Runs right after the task is started, without waiting for it to finish.
            fragment.addToSchedule(v);
            fragment.setupScheduleButtonVisibility();
        }


    }

}
