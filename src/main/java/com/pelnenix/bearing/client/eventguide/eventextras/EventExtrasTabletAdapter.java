package com.pelnenix.bearing.client.eventguide.eventextras;

import android.content.Context;

import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.bearing.client.global.controller.list.binder.ImageBinder;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.view.LoadableImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter for the tablet Event Extras list, built on {@link EventExtrasAdapter}.
 */
public class EventExtrasTabletAdapter extends EventExtrasAdapter {
   private static boolean DEBUG = DebugConstants.DEBUG_LAUNCH_ICONS;
   private static String TAG = EventExtrasAdapter.class.getSimpleName();

   public EventExtrasTabletAdapter(Context context, Model<JSONArray> dataModel, String[] from, int[] to,
         ImageBinder imageBinder) throws RuntimeException {
      // The layout is fixed. Its thumbnail must be a LaunchIconImageView because loadThumbnail
      // casts to it.
      super(context, dataModel, R.layout.list_item_event_extras_launch_item, from, to, imageBinder);
   }

   /**
    * Load the thumbnail for the event extra row item.  Launch items are loaded by their icon key, all other list items
    * are loaded by the parent adapter.
    * 
    * @param thumbnail
    *       The thumbnail view we are loading.
    * @param data
    *       The JSONObject holding all information about the item.
    */
   @Override
   protected void loadThumbnail(LoadableImageView thumbnail, JSONObject data) {
      // Throws ClassCastException if the row's thumbnail is any other LoadableImageView.
      LaunchIconImageView launchIconImageView = (LaunchIconImageView) thumbnail;

      if (isLaunchItem(data)) {
         if (DEBUG) {
            CCLogger.log(TAG, "loadThumbnail", "Loading launch item");
         }

         // If it is a launch item, then set the key so the view loads the matching icon
         String key = null;
         try {
            // A missing image_name leaves the key null, and setKey then keeps whatever loadable
            // the view already has.
            key = (String) data.get("image_name");
         }
         catch (JSONException e) {
            // A missing key leaves the key null
         }
         launchIconImageView.setKey(key);
      }
      else {
         if (DEBUG) {
            CCLogger.log(TAG, "loadThumbnail", "Loading event extra");
         }

         // Otherwise, we're loading an event extra so clear the key and let the parent adapter load the thumbnail
         launchIconImageView.setKey(null);
         super.loadThumbnail(thumbnail, data);
      }
   }

   private boolean isLaunchItem(JSONObject data) {
      boolean isLaunchItem = false;

      try {
         // Rows built from a title and resource id have no launch_item key, so the exception path
         // yields false.
         isLaunchItem = data.getBoolean("launch_item");
      }
      catch (JSONException e) {
         // We can eat this exception since it just means that the item is not a launch item
      }

      return isLaunchItem;
   }
}
