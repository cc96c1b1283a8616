/*
 * Builds the list of settings actions for the side navigation menu, picking the entries by whether
 * the user is signed in and whether the active event has lead scanning. The constructor calls
 * reload at once, and reload can be called again to rebuild the list in place after the sign-in
 * state changes. Each entry pairs a menu action id with a title string from resources.
 */
package com.pelnenix.bearing.client.eventguide.eventextras;

import android.content.Context;

import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Event;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The model class for Settings list in the side navigation menu
 */
public class SideNavSettingsModel extends ArrayList<SideNavSettingsModel.SideNavSetting> {
   
   /**
    * Held weakly, so once the context is collected get() returns null and reload passes that null
    * to getActiveEvent.
    */
   private WeakReference<Context> contextRef;
   
   public SideNavSettingsModel(Context context) {
      contextRef = new WeakReference<Context>(context);
      reload();
   }

   /**
    * Reloads the list items.
    * 
    */
   public void reload() {
      // Clearing first keeps repeated reload calls from stacking duplicate entries.
      clear();
      // A signed-out user gets just two entries, sign in and back to all events.
      if (!AuthenticationHelper.isAuthenticated()) {
         add(new SideNavSetting(R.id.action_signin, com.pelnenix.bearing.R.string.cc_sign_in));
         add(new SideNavSetting(R.id.action_back_to_all_events, com.pelnenix.bearing.R.string.cc_back_to_all_events));
      }
      else {
         Event event = ActiveEventHelper.getActiveEvent(contextRef.get());
         // My Badge is added only when the lead_retrieval feature is on and the active event
         // exists and has lead scanning.
         if (ApplicationSettings.isFeatureEnabled("lead_retrieval") && event != null 
               && event.featureEnabled(Event.Feature.LEAD_SCANNING)) {
            add(new SideNavSetting(R.id.action_my_badge, com.pelnenix.bearing.R.string.cc_my_badge));
         }
         add(new SideNavSetting(R.id.action_profile_setting, com.pelnenix.bearing.R.string.cc_sharing_settings));
         add(new SideNavSetting(R.id.action_account_setting, com.pelnenix.bearing.R.string.cc_account_settings));
         add(new SideNavSetting(R.id.action_edit_profile_photo, com.pelnenix.bearing.R.string.edit_profile_photo));
         add(new SideNavSetting(R.id.action_signout, com.pelnenix.bearing.R.string.cc_sign_out));
         // Back to all events is the last entry in both branches.
         add(new SideNavSetting(R.id.action_back_to_all_events, com.pelnenix.bearing.R.string.cc_back_to_all_events));
      }
   }
   
   /**
    * A class to represent each menu item in the side navigation settings list.
    *
    */
   public static class SideNavSetting {
      private int action;
      private String title;
      
      public SideNavSetting(int action, int titleId) {
         this.action = action;
         // The title is looked up once, through the application context rather than the stored
         // one, so later changes to the resources do not reach it.
         this.title = ApplicationDelegate.getContext().getResources().getString(titleId);
      }
      
      public int getAction() {
         return action;
      }
      
      public String getTitle() {
         return title;
      }
   }
}
