package com.pelnenix.bearing.client.eventguide.eventextras;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.global.model.list.ISectionedModel;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LaunchButtonDataSource;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.model.SettingsHelper;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The model class for Event Extras list.
 * 
 */
public class EventExtrasModel extends Model<JSONArray> implements ISectionedModel {
   /**
    * Entries in data are mixed: a String is a section header and a JSONObject is a row.
    * getHeaderStringForPosition and the adapters rely on this split.
    */
   private static final String TAG = EventExtrasModel.class.getSimpleName();
   private boolean isTablet = false;
   private Resources resources;
   private JSONArray data;
   private String eventGuideSection;
   private String eventExtrasSection;
   /**
    * Keyed by launch item oid and rebuilt on every initEventGuide call. It only holds the items
    * from the most recent event guide load.
    */
   private Map<String, LaunchItem> launchItemMap = new ConcurrentHashMap<String, LaunchItem>();
   Event event;

   /**
    * Creates the {@code EventExtras} model object.
    * 
    * @param context
    *       Context will be used to resolve String resources
    */
   public EventExtrasModel(Context context, boolean isTablet, JSONArray data) {
      this.isTablet = isTablet;

      // With a null context, resources and both section titles stay null, and the title getters
      // fall back to fixed English text.
      if (null != context) {
         resources = context.getResources();
         eventGuideSection = resources.getString(R.string.cc_event_guide);
         // The side_nav feature changes the extras section header from "Event Extras" to "My
         // Items".
         if (ApplicationSettings.isFeatureEnabled("side_nav")) {
            eventExtrasSection = resources.getString(R.string.cc_my_items);
         }
         else {
            eventExtrasSection = resources.getString(R.string.cc_event_extras);
         }
      }
      
      // Reuse previously saved data instead of reloading it from scratch.
      if (null != data) {
         this.data = data;
         // Marking the model loaded makes loadWithMore skip the rebuild unless more data is
         // requested.
         setState(ModelState.loaded);
      }

      event = ActiveEventHelper.getActiveEvent(context);
   }
   
   public void setEvent(Event event) {
      this.event = event;
   }

   /**
    * The home row is labelled with the active event's name, or with the Event Guide string when
    * there is no event.
    */
   public JSONObject getHomeButtonItem() {
      JSONObject buttonItem;

      if (null != event) {
         buttonItem = buildListItem(event.getName(), R.drawable.house_icon, "nx://home");
      }
      else {
         buttonItem = buildListItem(resources.getString(R.string.cc_event_guide), R.drawable.house_icon, "nx://home");
      }
      return buttonItem;
   }

   public JSONArray getData() {
      return data;
   }

   /* (non-Javadoc)
    * @see com.pelnenix.bearing.client.global.model.list.Model#getCount()
    */
   @Override
   public int getCount() {
      int count = 0;

      if (null != data) {
         count = data.length();
      }

      return count;
   }

   /* (non-Javadoc)
    * @see com.pelnenix.bearing.client.global.model.list.Model#getItem(int)
    */
   @Override
   public Object getItem(int position) {
      // Returns null when data is null or the position is out of range, since JSONArray.get throws
      // JSONException there.
      Object item = null;

      try {
         if (null != data) {
            item = data.get(position);
         }
      }
      catch (JSONException e) {
         CCLogger.error(this.getClass(), "getData", "encountered exception " + e.getMessage());
      }

      return item;
   }

   @Override
   public void loadWithMore(boolean isMoreRetrieval) {
      // A rebuild runs only when nothing is loaded yet or more data is asked for. Even then, the
      // list is replaced rather than appended to. With no event, data is left untouched.
      if (ModelState.loaded != getState() || isMoreRetrieval) {
         if (event != null) {
            // Initialize the data set
            data = new JSONArray();

            // Resulting order with side_nav: home header (phones only), My Items header and rows,
            // then the Event Guide. Without it, tablets get the Event Guide and then a headed
            // extras section, and phones get extras rows with no header.
            if (ApplicationSettings.isFeatureEnabled("side_nav")) {
               if (showHomeButton()) {
                  initHomeButton();
               }
               initEventExtras(true);
               initEventGuide();
            }
            else {
               // If we are looking at eventExtras on tablet we need to show user the Event Guide
               if (isTablet) {
                  initEventGuide();
               }

               initEventExtras(isTablet);
            }
         }
      }
   }

   private void initHomeButton() {
      // Stored as a plain String, so it is treated as a header position.
      data.put("home_header");
   }

   private void initEventGuide() {
      // Retrieve list of Launch Item objects
      LaunchButtonDataSource launchbuttonDataSource = new LaunchButtonDataSource();
      List<?> launchItems = launchbuttonDataSource.getLaunchItems();

      // Clear launch items map
      this.launchItemMap.clear();

      // Check if there are any launch items
      if (launchItems.size() > 0) {
         // The section header is added only when the data source returns at least one item.
         data.put(eventGuideSection);
      }

      // Add launch item to our list
      for (Object object : launchItems) {
         if (object instanceof LaunchItem) {
            LaunchItem item = (LaunchItem) object;
            // A duplicate oid replaces the map entry, but both rows are still added to data.
            launchItemMap.put(item.getOid(), item);

            JSONObject jsonItem = buildListItem(item);
            data.put(jsonItem);
         }
      }
   }

   private void initEventExtras(boolean showHeaders) {
      if (showHeaders) {
         data.put(eventExtrasSection);
      }
      
      // Lead scanning needs the app feature, the event feature, and the user being a lead gatherer
      // for this event.
      if(ApplicationSettings.isFeatureEnabled("lead_retrieval") && event != null 
            && event.featureEnabled(Event.Feature.LEAD_SCANNING) && User.getInstance().isLeadGathererForSelectedEvent()) {
         CompassUriBuilder leadsBuilder = new CompassUriBuilder();
         leadsBuilder.encodedPath("nx://leadsList");
         data.put(buildListItem(getLeadScanningTitle(), R.drawable.leadretrieval, leadsBuilder.toString()));
      }
      
      // Without the side navigation the Event Guide is listed as an item
      if(!ApplicationSettings.isFeatureEnabled("side_nav")) {
         data.put(buildListItem(resources.getString(R.string.cc_event_guide), R.drawable.ic_extra_eventguide, "nx://home"));
      }
      
      // The put calls below set the display order of the fixed rows.
      initActivityFeedItem();
      
      CompassUriBuilder scheduleBuilder = new CompassUriBuilder();
      scheduleBuilder.encodedPath("nx://mySchedule");
      data.put(buildListItem(getMyScheduleTitle(), R.drawable.myschedule, scheduleBuilder.toString()));
      CompassUriBuilder inboxBuilder = new CompassUriBuilder();
      inboxBuilder.encodedPath("nx://inbox");
      data.put(buildListItem(getMyMessagesTitle(), R.drawable.mymessages, inboxBuilder.toString()));
      CompassUriBuilder contactsBuilder = new CompassUriBuilder();
      contactsBuilder.encodedPath("nx://contacts");
      contactsBuilder.appendQueryParameter("listName", resources.getString(R.string.cc_contacts));
      contactsBuilder.appendQueryParameter("contactsList", "acceptedContacts");
      data.put(buildListItem(getMyContactsTitle(), R.drawable.mycontacts, contactsBuilder.toString()));
      CompassUriBuilder notesBuilder = new CompassUriBuilder();
      notesBuilder.encodedPath("nx://notes");
      notesBuilder.appendQueryParameter("listName", resources.getString(R.string.cc_notes));
      data.put(buildListItem(getMyNotesTitle(), R.drawable.mynotes, notesBuilder.toString()));
      // This row appears only without side_nav. With side_nav, the side-nav settings list offers
      // My Badge instead.
      if (ApplicationSettings.isFeatureEnabled("lead_retrieval") && event != null 
            && event.featureEnabled(Event.Feature.LEAD_SCANNING) && !ApplicationSettings.isFeatureEnabled("side_nav")) {
         CompassUriBuilder badgeBuilder = new CompassUriBuilder();
         badgeBuilder.encodedPath("nx://myBadge");
         badgeBuilder.appendQueryParameter("listName", resources.getString(R.string.cc_my_badge));
         data.put(buildListItem(resources.getString(R.string.cc_my_badge), R.drawable.ic_extra_mybadge, badgeBuilder.toString()));
      }
        
      final String twitterQuery = SettingsHelper.settingValueForName("default_inbound_twitter_query", DBContext.DBContextType.EVENT);
      final String twitterUser = SettingsHelper.settingValueForName("default_inbound_twitter_user", DBContext.DBContextType.EVENT);
      if (!TextUtils.isEmpty(twitterQuery) || !TextUtils.isEmpty(twitterUser)) { // only show the item if at least one of the settings is present
         data.put(buildListItem(resources.getString(R.string.cc_twitter), R.drawable.ic_extra_twitter, "nx://twitter"));
      }
   }
   
   private void initActivityFeedItem() {
      CompassUriBuilder builder = new CompassUriBuilder();
      builder.encodedPath("nx://eventCompass");
      data.put(buildListItem(getActivityFeedTitle(), R.drawable.activityfeed, builder.toString()));
   }

   /* (non-Javadoc)
    * @see com.pelnenix.bearing.client.global.model.list.Model#isEmpty()
    */
   @Override
   public boolean isEmpty() {
      boolean empty = true;

      if (null != data) {
         // Header strings count as entries, so a list holding only a header is not empty.
         empty = data.length() <= 0;
      }
      return empty;
   }

   @Override
   public String getHeaderStringForPosition(int position) {
      // Any String entry counts as a header, including "home_header".
      Object item = getItem(position);
      String header = null;

      if (item instanceof String) {
         header = (String) item;
      }

      return header;
   }

   /**
    * Check whether we should show the home button in the Event Extras list.
    * 
    * @return true when this is a phone device, false otherwise.
    */
   public boolean showHomeButton() {
      return !isTablet;
   }

   /**
    * Helper method for building the JSONObject which represents a launch list item.
    * 
    * @param item
    *       The launch item that will be represented in the list.
    * @return The JSONObject representing the list item.
    */
   JSONObject buildListItem(LaunchItem item) {
      // launch_item and image_name let the tablet adapter load the icon by key instead of by
      // resource id. A null URL leaves the builder with no path.
      JSONObject jsonItem = new JSONObject();
      try {
         // Store launch item data into the list item
         jsonItem.put("oid", item.getOid());
         jsonItem.put("title", item.getDisplayName());
         jsonItem.put("image_name", item.getIconName());
         jsonItem.put("launch_item", true);
         CompassUriBuilder builder = new CompassUriBuilder();
         if (item.getUrl() != null) {
            builder.encodedPath(item.getUrl());
         }
         jsonItem.put("nxurl", builder);
      }
      catch (JSONException e) {
         CCLogger.error(getClass().getSimpleName() + ":getData encountered exception " + e.getMessage());
      }
      return jsonItem;
   }

   /**
    * Helper method for building the JSONObject which represents a list item item.
    * 
    * @param title
    *       The title of the item.
    * @param resId
    *       The resourceId for the icon image of the item.
    * @param nxurl
    *       The URL for when the list item is clicked.
    * @return The JSONObject representing the list item.
    */
   public static JSONObject buildListItem(String title, int resId, String nxurl) {
      // A null or empty nxurl omits the "nxurl" key entirely rather than storing an empty value.
      JSONObject jsonItem = new JSONObject();

      try {
         jsonItem.put("title", title);
         jsonItem.put("res_id", resId);
         if (!StringUtility.isNullOrEmpty(nxurl)) {
            CompassUriBuilder builder = new CompassUriBuilder();
            builder.encodedPath(nxurl);
            jsonItem.put("nxurl", builder.toString());
         }
      }
      catch (JSONException e) {
         CCLogger.error(TAG, "buildListItem", "encountered exception " + e.getMessage());
      }

      return jsonItem;
   }

   /**
    * Each title getter falls back to an English literal when no Resources were available at
    * construction.
    */
   private String getLeadScanningTitle() {
      return null != resources ? resources.getString(R.string.cc_lead_scanning) : "Lead Scanning";
   }
   
   private String getMyScheduleTitle() {
      return null != resources ? resources.getString(R.string.cc_my_schedule) : "My Schedule";
   }

   private String getMyMessagesTitle() {
      return null != resources ? resources.getString(R.string.cc_messages) : "My Messages";
   }

   private String getMyContactsTitle() {
      return null != resources ? resources.getString(R.string.cc_contacts) : "My Contacts";
   }

   private String getMyNotesTitle() {
      return null != resources ? resources.getString(R.string.cc_notes) : "My Notes";
   }

   private String getActivityFeedTitle() {
      return null != resources ? resources.getString(R.string.cc_event_compass) : "Activity Feed";
   }
   
   /**
    * Compares against the same titles used to build the rows. For example, a title equal to the
    * cc_my_schedule string matches. Event Guide, badge and Twitter titles never match.
    */
   public boolean isMyItem(String title) {
      return getLeadScanningTitle().equals(title) || getMyScheduleTitle().equals(title) || getMyMessagesTitle().equals(title) || getMyContactsTitle().equals(title)
            || getMyNotesTitle().equals(title) || getActivityFeedTitle().equals(title);
   }

   /**
    * Get launch item based on OID - if it's in our map.
    * 
    * @param oid
    *       The oid of the launch item.
    * @return LaunchItem corresponding to OID.
    */
   public LaunchItem getLaunchItem(String oid) {
      // Returns null for an oid not present in the last event guide load.
      return launchItemMap.get(oid);
   }
}
