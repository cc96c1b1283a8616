/*
 * Detail screen for one schedule item. After the base class restores the active event, onCreate
 * shows the up button and starts a background task. That task copies the item's invitees into the
 * inherited invitation map. Only when it completes does showDetailFragment place a DetailFragment
 * for the item's schedule_items table and oid in the container.
 */
package com.pelnenix.bearing.client.eventguide.myschedule;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.bearing.client.CustomAsyncTask;
import com.pelnenix.bearing.client.eventguide.detail.DetailFragment;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.util.DebugConstants;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

public class MyScheduleItemController extends MyScheduleBaseController implements InvitationListContainer {
	private static final String TAG = MyScheduleItemController.class.getSimpleName();
    public static final boolean DEBUG = DebugConstants.DEBUG_SCHEDULE;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showUpButton();
        // The fragment is added in onPostExecute rather than here. This ensures it is created only
        // after the invitation map has been filled.
        CustomAsyncTask<Void, Void, Void> initInviteesListAsyncTask = new CustomAsyncTask<Void, Void, Void>(this) {
            @Override
            protected Void doInBackground(Void... voids) {
                initInviteesList();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                showDetailFragment();
            }
        };

        // The task takes no parameters, so an empty Void array is passed through the
        // instrumentation wrapper that runs it.
        AsyncTaskInstrumentation.execute(initInviteesListAsyncTask, new Void[0]);
    }

    private void showDetailFragment() {
        // The task finishes at some later point, and the activity may already be closing by then.
        // In that case no fragment is added.
        if (!isFinishing()) {
            ScheduleItem scheduleItem = getIntent().getExtras().getParcelable("schedule_item");
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            Bundle args = new Bundle();
            args.putString("tableName", "schedule_items");
            // The item is read again from the same intent extra that initInviteesList used. Only
            // its oid is passed to the fragment.
            args.putString("oid", scheduleItem.getOid());
            DetailFragment fragmentByTableName = new DetailFragment();
            fragmentByTableName.setArguments(args);
            transaction.replace(R.id.container, fragmentByTableName);
            // This can run after onSaveInstanceState, when a plain commit would throw
            // IllegalStateException. Allowing state loss avoids that.
            transaction.commitAllowingStateLoss();
        }
    }
}
