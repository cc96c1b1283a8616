/*
 * Click handler for a DetailFragment's send-message button. Unless the fragment redirects
 * SEND_MESSAGE, users not on the attendee list get a short toast. Everyone else starts a
 * ShowMessagesTask, which produces a MessagingChannel in the background.
 */
package com.pelnenix.bearing.client.eventguide.detail;

import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingChannel;
import com.pelnenix.bearing.client.navigator.NavigationAccessController;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

class MessagesClickListener implements View.OnClickListener {

    final DetailFragment fragment;

    MessagesClickListener(DetailFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public void onClick(final View v) {

        if (!fragment.actionRedirected(SyncableAction.SEND_MESSAGE, v)) {

            if (!NavigationAccessController.isUserOnAttendeeList()) {
                Toast.makeText(fragment.getActivity(), R.string.messaging_not_on_attendee_list, Toast.LENGTH_SHORT).show();

            } else {

                // The task is created with this listener, through which it can reach the fragment.
                AsyncTask<Void, Void, MessagingChannel> showMessagesTask = new ShowMessagesTask(this);
                Void[] params = new Void[0];
                if (!(showMessagesTask instanceof AsyncTask)) {
                    showMessagesTask.execute(params);
                } else {
                    AsyncTaskInstrumentation.execute((AsyncTask) showMessagesTask, params);
                }

            }
        }

    }

}
