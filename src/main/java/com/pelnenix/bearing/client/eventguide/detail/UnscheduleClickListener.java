/*
 * Click handler that removes a DetailFragment's item from the schedule, mirroring the schedule
 * listener. A subsession item opens a dialog (passed 3) offering the whole group or just this
 * item. The group choice unschedules only when the item is an Activity. Any other item starts an
 * UnscheduleTask and immediately calls removeFromSchedule. Every path then refreshes the schedule
 * button.
 */
package com.pelnenix.bearing.client.eventguide.detail;

import android.os.AsyncTask;
import android.view.View;

import com.pelnenix.bearing.client.model.Activity;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

class UnscheduleClickListener implements View.OnClickListener {

    final DetailFragment fragment;

    UnscheduleClickListener(DetailFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public void onClick(final View v) {

        if (SubsessionHelper.isSubsession(fragment.builder.getModelObject())) {
            // Captured as final so both dialog runnables can use the item.
            final SyncObject item = fragment.builder.getModelObject();
            SubsessionHelper.showSubsessionDialog(3, fragment.getActivity(), new Runnable() {
                        @Override
                        public void run() {
                            if (DetailFragment.DEBUG) CCLogger.verbose(DetailFragment.TAG, "run: ", "all schedule");
                            // A non-Activity item unschedules nothing on this path, but the button
                            // still refreshes.
                            if (item instanceof Activity)
                                SubsessionHelper.unScheduleGroup((Activity) item);
                            fragment.setupScheduleButtonVisibility();
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            if (DetailFragment.DEBUG) CCLogger.verbose(DetailFragment.TAG, "run: ", "single schedule");
                            fragment.removeFromSchedule(v);
                            fragment.setupScheduleButtonVisibility();
                        }
                    }
            );

        } else {
            UnscheduleTask unscheduleTask = new UnscheduleTask(this);
            Void[] params = new Void[0];
            if (!(unscheduleTask instanceof AsyncTask)) {
                unscheduleTask.execute(params);
            } else {
                AsyncTaskInstrumentation.execute((AsyncTask) unscheduleTask, params);
            }
            // Runs right after the task is started, without waiting for it to finish.
            fragment.removeFromSchedule(v);
            fragment.setupScheduleButtonVisibility();
        }

    }

}
