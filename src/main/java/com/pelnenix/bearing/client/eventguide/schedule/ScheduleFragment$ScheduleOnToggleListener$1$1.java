package com.pelnenix.bearing.client.eventguide.schedule;

import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;

// Tells the user that an item was added to their schedule.
class AddedToScheduleToast implements Runnable
{
   @Override
   public void run()
   {
      // 0 is Toast.LENGTH_SHORT. The application context is used, so no activity is needed.
      Toast.makeText(ApplicationDelegate.getContext(), ApplicationDelegate.getContext().getResources().getString(R.string.cc_added_to_schedule), 0).show();
   }
}
