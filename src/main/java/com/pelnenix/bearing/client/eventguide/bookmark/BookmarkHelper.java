/*
 * Adds bookmark toggling to list rows. initButton tags a button with a BookmarkMetadata;
 * loadBookmark fills that tag with the row's oid and position, sets the selected state from the
 * row JSON's favoriteOid and attaches a BookmarkListener, so initButton must run first or the
 * button is left unbound. On click the listener finds an AccessHandler fragment by tag and calls
 * redirectToLoginPage; when that returns false, the bookmark is toggled in the table named by
 * tableName, analytics are logged and the row JSON and adapter are updated. Otherwise the handler
 * passed along runs the same toggle from its positive-button callback.
 */
package com.pelnenix.bearing.client.eventguide.bookmark;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageButton;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;
import com.pelnenix.bearing.client.model.Bookmark;
import com.pelnenix.bearing.client.navigator.access.AccessDialogBuilder;
import com.pelnenix.bearing.client.navigator.access.AccessHandler;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterContext;

import org.json.JSONException;
import org.json.JSONObject;

public class BookmarkHelper {
   private static final String TAG = BookmarkHelper.class.getSimpleName();
   private static final boolean DEBUG = DebugConstants.DEBUG_LIST;

   /*
    * To support bookmarking in lists
    */
   private String tableName;
   private int buttonResource;

   /*
    * To sync bookmarks
    */
   public FragmentActivity _context;
   /**
    * Looked up by fragment tag on the first click that finds it null, then reused.
    */
   public AccessHandler _accessHandler;

   public BookmarkHelper(FragmentActivity context, String entityTableName, int bookmarkButtonResource){
      super();
      this._context = context;
      setTableName(entityTableName);
      setButtonResource(bookmarkButtonResource);
   }

   public void setTableName(String entityTableName) {
      tableName = entityTableName;
   }

   public int getButtonResource() {
      return buttonResource;
   }
   
   public void setButtonResource(int buttonResource) {
      this.buttonResource = buttonResource;
   }

   /**
    * A row counts as bookmarked when favoriteOid holds anything but JSONObject.NULL; a missing key
    * throws JSONException, which is swallowed, so it reads as not bookmarked.
    */
   private boolean isBookmark(JSONObject jsonDict) {
      boolean isBookmark = false;
      if (jsonDict != null) {
         try {
            if (jsonDict.get("favoriteOid") != JSONObject.NULL) {
               isBookmark = true;
            }
         } catch (JSONException e) {
         }
      }
      return isBookmark;
   }
   
   public boolean toggleBookmark(final String oid) {

      boolean isBookmarked = false;
      if (oid != null) {

         // Returns the new state reported by Bookmark.toggleBookmark; a null oid skips the toggle
         // and reports false.
         isBookmarked = Bookmark.toggleBookmark(tableName, oid);
      }

      return isBookmarked;
   }

   public void initButton(ImageButton bookmarkBtn) {

      // A fresh tag per button, whose fields loadBookmark fills each time it binds a row.
      BookmarkMetadata metadata = new BookmarkMetadata();
      bookmarkBtn.setTag(metadata);

   }

   /**
    * Also attaches the listener for the button
    */
   public boolean loadBookmark(ImageButton bookmark, JSONObject jsonDict,
         int position, ADataSourceAdapter dataSource) {

      boolean result = false;
      // Rows without a favoriteOid key return false without touching the button.
      if ((bookmark != null) && (jsonDict != null)
            && (jsonDict.has("favoriteOid"))) {

         BookmarkMetadata bookmarkTag = (BookmarkMetadata) bookmark.getTag();

         if (bookmarkTag != null) {

            bookmarkTag.oid = jsonDict.optString("oid");
            bookmarkTag.position = position;

            boolean isBookmark = isBookmark(jsonDict);
            if (isBookmark) {
               bookmark.setSelected(true);
            } else {
               bookmark.setSelected(false);
            }

            // A new listener on each bind, so it holds this row's JSON object and adapter.
            BookmarkListener listener = new BookmarkListener(dataSource,
                  jsonDict);
            bookmark.setOnClickListener(listener);

            result = true;
         }

      }

      return result;

   }

   public static class BookmarkMetadata {
      public String oid;
      public int position;
   }

   class BookmarkListener implements View.OnClickListener {

      ADataSourceAdapter adapter;
      JSONObject jsonDict;

      BookmarkListener(ADataSourceAdapter adapter, JSONObject jsonDict) {
         this.adapter = adapter;
         this.jsonDict = jsonDict;
      }

      public void onClick(View v) {

         if (DEBUG)
            CCLogger.log(TAG,"onClick: bookmark clicked!");

         BookmarkMetadata metadata = (BookmarkMetadata) v.getTag();

         if (metadata == null) {
            if (DEBUG)
               CCLogger.log(TAG,"onClick: nothing to do");
         } else {

            // Attempt to sync the bookmark, if allowed:
            if (_accessHandler == null && _context != null) {
               _accessHandler = (AccessHandler) _context.getSupportFragmentManager().findFragmentByTag("access_handler");
            }

            // Stays false when no AccessHandler fragment is found, so nothing is toggled.
            boolean success = false;
            if (_accessHandler != null) {
              // The toggle runs right away only when redirectToLoginPage returns false; when it
              // returns true, the handler from getButtonClickDelegate covers the deferred case.
              success = !_accessHandler.redirectToLoginPage(true,
                  "loginToSyncBookmarks", null, null, 
                  getButtonClickDelegate(v));
            } 
            
            if(success){
              handleBookmarkSelection(v);
            
            //Update the status after the sync operation.

               try {
                  // Flips favoriteOid between true and JSONObject.NULL so the next bind shows the
                  // new state, e.g. NULL becomes true.
                  if (this.jsonDict.opt("favoriteOid") == JSONObject.NULL) {
                     this.jsonDict.remove("favoriteOid");
                     this.jsonDict.put("favoriteOid", true);
                  } else {

                     this.jsonDict.remove("favoriteOid");
                     this.jsonDict.put("favoriteOid", JSONObject.NULL);
                  }
               } catch (JSONException e) {

               }

               // Redraws the list so loadBookmark rebinds rows from the updated JSON.
               adapter.notifyDataSetChanged();
            }
            }
         }
      
      protected AccessDialogBuilder.SyncableActionHandler getButtonClickDelegate(final View v){
        return new AccessDialogBuilder.SyncableActionHandler(){
          @Override
          public boolean onPositiveButtonClick() {
            handleBookmarkSelection(v);
            try {
               // Here favoriteOid is set from the button's new selected state instead of being
               // flipped.
               jsonDict.put("favoriteOid", v.isSelected() ? Boolean.TRUE : JSONObject.NULL);
            } catch (JSONException e) {
            }
            adapter.notifyDataSetChanged();
            return false;
          }
        };
        
      }
      
      protected void handleBookmarkSelection(View v){
        ImageButton ib = (ImageButton) v;

        BookmarkMetadata metadata = (BookmarkMetadata) v.getTag();

        if (metadata == null) {
           if (DEBUG)
              CCLogger.log(TAG,"onClick: nothing to do");
        } else {

           // The toggle result drives both the analytics call and the button's selected state.
           boolean isBookmarked = toggleBookmark(metadata.oid);
           logMetric(isBookmarked, TrackedParameterContext.ACTION_CONTEXT_LIST,
                 tableName, metadata.oid);
           ib.setSelected(isBookmarked);
        }
      }

   }

   /**
    * Convenience method for logging metrics
    */
   public static TrackedActionType logMetric(boolean isCheck,
         TrackedParameterContext context, String tableName, String itemOid) {
      // Only a newly created bookmark is logged and returned; a removal logs nothing and returns
      // null.
      TrackedActionType actionType = null;

      if (isCheck) {
         actionType = TrackedActionType.EVENT_BOOKMARK_CREATED;
      }

      if (isCheck) {
         // Log metric for the bookmark added event
         AnalyticsEngine.logBookmarkMetrics(actionType, context, tableName,
               itemOid);
      }

      return actionType;
   }

}
