/*
 * Feeds a list of contacts shown for export, all in one row layout, using a holder kept in each
 * row's tag instead of a custom view class. getView inflates a row only when no convertView is
 * given and wraps it in an AcceptedContactView holder that finds the child views once. It then
 * binds name, job title, organization and avatar on every call. As a SectionIndexer it keeps
 * letter sections built from the ContactsModel for the current query, rebuilt after a load
 * finishes or fails, or after the model changes.
 */
package com.pelnenix.bearing.client.eventguide.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;

import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.bearing.client.eventguide.contacts.item.ContactItem;
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;
import com.pelnenix.bearing.client.global.controller.list.binder.ImageBinder;
import com.pelnenix.bearing.client.global.model.list.IModel;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;
import com.pelnenix.view.LoadableImageView;
import com.pelnenix.view.StyledTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class ContactsExportDataSourceAdapter extends ADataSourceAdapter implements SectionIndexer {
    public static final String TAG = ContactsExportDataSourceAdapter.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_CONTACT_LIST;
    private ILoadableHandler _handler;

    private LinkedHashMap<String, Integer> sections;
    HashMap<String, Integer> sectionToItemMap = new HashMap<String, Integer>();
    ArrayList<String> sectionsList = new ArrayList<String>();
    /**
     * Taken from the constructor's context once and reused for every inflation.
     */
    private LayoutInflater mInflater; 

    ImageBinder _imageBinder;

    public ContactsExportDataSourceAdapter(Context context, ImageBinder binder) {
        super();
        _imageBinder = binder;
        setupAlphabeticalSections();
        mInflater= (LayoutInflater)context.getSystemService
        (Context.LAYOUT_INFLATER_SERVICE);
    }

    ILoadable getLoadable(Contact item) {
        return (!isLoadable(item)) ? null : _imageBinder.getLoadable(item);
    }

    public void setHandler(ILoadableHandler handler) {
        _handler = handler;
    }

    private boolean isLoadable(Contact item) {
        return item != null && !StringUtility.isNullOrEmpty(item.getAvatarUrl());
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every position is assumed to hold a ContactItem; unlike the main contacts adapter there
        // is no header row.
        ContactItem contactItem = (ContactItem) getModel().getItem(position);
        Contact contact = contactItem.getContact();
        AcceptedContactView row;

        if (DEBUG) CCLogger.log(TAG, 
                    "getView",
                    String.format("contact = %s, position = %s, convertView = %s, parent = %s", 
                                  contact,
                                  position,
                                  convertView,
                                  parent));

        // A new row gets its holder stored as the tag; a recycled row reuses the holder found
        // there, so findViewById runs once per row.
        if (convertView == null) {
            convertView = createViewFromResource(convertView, parent, AcceptedContactView.LAYOUT_RESOURCE_ID);
            row = new AcceptedContactView(convertView, _handler);
            row.contactThumbnail.setBitmapHandler(_handler);
            convertView.setTag(row);
        }
        else {
            row = (AcceptedContactView) convertView.getTag();
        }

        // Binding happens for new and recycled rows alike, replacing the previous contact's text
        // and loadable.
        row.setupView(contact);
        row.contactThumbnail.setLoadable(getLoadable(contact));
        
        return convertView;
    }

    /**
     * Returns the given view when there is one; getView only calls it with null, so it always
     * inflates there, without attaching to the parent.
     */
    private View createViewFromResource(View convertView, ViewGroup parent, int resource) {
        View view;
        if (convertView == null) {
            view = mInflater.inflate(resource, parent, false);
        } else {
            view = convertView;
        }
        return view;
    }
    
    public Object[] getSections() {
        return sectionsList.toArray();
      }

      public int getPositionForSection(int section) {
          if (DEBUG) CCLogger.log(TAG,  
                                  "getPositionForSection",
                                  String.format("section = %s",
                                                section));

          int posForSection = 0;

          // Out-of-range sections and keys with no recorded start fall back to position 0.
          if (section >= 0 && section < sectionsList.size()
                  && sectionToItemMap.get(sectionsList.get(section)) != null) {
              posForSection = sectionToItemMap.get(sectionsList.get(section));
          }

          return posForSection;
      }

      public int getSectionForPosition(int position) {
          int section = 0;

          ContactItem contactItem = (ContactItem) getModel().getItem(position);
          Contact contact = contactItem.getContact();
          String diplayName = contact.displayName();
          if (diplayName != null && diplayName.length() > 0) {
              // Uses the first character of the display name. One that is not a section key makes
              // indexOf return -1, and an empty or null name gives section 0.
              String sectionTitle = diplayName.substring(0, 1);
              section = sectionsList.indexOf(sectionTitle);
          } 

          return section;
      }

      @Override
public void modelDidFinishLoad(IModel model) {
          super.modelDidFinishLoad(model);

          setupAlphabeticalSections();
      }

      /**
       * A failed load also rebuilds the sections, so the indexer follows whatever the model holds
       * afterwards.
       */
      @Override
public void modelDidFailLoadWithError(IModel model, String message) {
          super.modelDidFailLoadWithError(model, message);
          
          setupAlphabeticalSections();
      }
      
      @Override
public void modelDidChange(IModel model) {
          super.modelDidChange(model);

          setupAlphabeticalSections();
      }

      /**
       * Does nothing while getModel() returns null; the name query keeps the sections aligned with
       * the filtered list.
       */
      private void setupAlphabeticalSections() {
          ContactsModel model = (ContactsModel) getModel();
          if (getModel() != null) {
              String nameQuery = model.getQuery();
              sections = model.getAlphabeticalSections(nameQuery);

              if (sections != null) {
                  sectionsList = new ArrayList<String>(sections.keySet());
                  // Start positions accumulate the counts: sections A=2, C=5, M=1 give A→0, C→2,
                  // M→7. A null key stays in sectionsList without a map entry.
                  int index = 0;
                  for (String key : sections.keySet()) {
                      int nextIndex = sections.get(key);
                      if (key != null) {
                          sectionToItemMap.put(key, index);
                          index += nextIndex;
                      }
                  }
              }
          }
      }
      
    /**
     * Plain holder, not a View: it keeps references to the children of an inflated export row and
     * binds a contact into them.
     */
    public static class AcceptedContactView {

        public static int LAYOUT_RESOURCE_ID = R.layout.list_item_my_contact_export_contact;

        public StyledTextView jobTitle;
        public StyledTextView organization;
        public StyledTextView contactName;
        public LoadableImageView contactThumbnail;

        private View container;
        
        public AcceptedContactView(View container, ILoadableHandler handler){
            this.container = container;
            initializeViewItems(handler);
        }
        
        /**
         * Optional fields are hidden when empty and shown again otherwise, since the holder's row
         * may have been used for another contact.
         */
        public void setupView(Contact contact) {
            contactName.setText(contact.displayNameWithSuffix());

            if (StringUtility.isNullOrEmpty(contact.getJobTitle())){
                jobTitle.setVisibility(View.GONE);
            }
            else {
                jobTitle.setVisibility(View.VISIBLE);
                jobTitle.setText(contact.getJobTitle());
            }

            if (StringUtility.isNullOrEmpty(contact.getOrganizationName())){
                organization.setVisibility(View.GONE);
            }
            else {
                organization.setVisibility(View.VISIBLE);
                organization.setText(contact.getOrganizationName());
            }
        }

        /**
         * Looks the children up inside the container; the export layout must provide all four ids.
         */
        void initializeViewItems(ILoadableHandler handler) {
            contactThumbnail = (LoadableImageView) container.findViewById(R.id.list_item_async_image);
            contactThumbnail.setBitmapHandler(handler);
            contactName = (StyledTextView) container.findViewById(R.id.cc_my_contact_contact_name);
            organization = (StyledTextView) container.findViewById(R.id.cc_my_contact_organization);
            jobTitle = (StyledTextView) container.findViewById(R.id.cc_my_contact_title);
        }

    }

}
