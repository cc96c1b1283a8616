/*
 * Feeds the contacts list: each position is either a pending-contacts header or a contact item,
 * and a contact's status picks one of three row layouts built as nested ContactItemView
 * subclasses. Rows are recycled through convertView. Avatars load through the ILoadableHandler
 * given to setHandler and the ImageBinder. Pending rows wire their accept and ignore buttons to
 * the shared ContactShareClickListener. As a SectionIndexer it rebuilds its letter sections from
 * the ContactsModel whenever the model finishes loading or changes.
 */
package com.pelnenix.bearing.client.eventguide.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.bearing.client.eventguide.contacts.item.ContactItem;
import com.pelnenix.bearing.client.eventguide.contacts.item.IContactItem;
import com.pelnenix.bearing.client.eventguide.contacts.item.PendingContactsHeader;
import com.pelnenix.bearing.client.global.controller.list.binder.ImageBinder;
import com.pelnenix.bearing.client.global.model.list.IModel;
import com.pelnenix.bearing.client.global.model.list.RefreshingDataSourceAdapter;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;
import com.pelnenix.view.LoadableImageView;
import com.pelnenix.view.StyledLinearLayout;
import com.pelnenix.view.StyledTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class ContactsDataSourceAdapter extends RefreshingDataSourceAdapter implements SectionIndexer {
    public static final String TAG = ContactsDataSourceAdapter.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_CONTACT_LIST;
    /**
     * Shared by every pending row; the buttons tell it which contact they belong to through their
     * tags.
     */
    private final ContactShareClickListener _sharedClickListener;
    private ILoadableHandler _handler;

    /**
     * Keys are section letters in the model's order; each value is taken as the number of items in
     * that section when start positions are computed.
     */
    private LinkedHashMap<String, Integer> sections;
    /**
     * Section key to the position of its first item, filled by setupAlphabeticalSections.
     */
    HashMap<String, Integer> sectionToItemMap = new HashMap<String, Integer>();
    ArrayList<String> sectionsList = new ArrayList<String>();

    ImageBinder _imageBinder;

    public ContactsDataSourceAdapter(ImageBinder binder, View loadingView, ContactShareClickListener listener) {
        super(loadingView);
        _imageBinder = binder;
        setupAlphabeticalSections();
        _sharedClickListener = listener;
    }

    /**
     * Returns null for a missing contact or an empty avatar URL, which leaves the thumbnail
     * without a loadable.
     */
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
        int type = getItemViewType(position);
        View view;

        // Type -1 is the pending-contacts header; it is inflated anew on every call and never
        // reuses convertView.
        if (-1 == type) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_pending_contacts_layout, parent, false);
            TextView tv = (TextView)view.findViewById(R.id.cc_pending_contact_count);
            PendingContactsHeader header = (PendingContactsHeader) getItem(position);
            tv.setText(header.getPendingCount());
        }
        else {
            ContactItem contactItem = (ContactItem) getModel().getItem(position);
            Contact contact = contactItem.getContact();

            if (DEBUG) CCLogger.log(TAG, 
                        "getView",
                        String.format("contact = %s, position = %s, convertView = %s, parent = %s", 
                                      contact,
                                      position,
                                      convertView,
                                      parent));

            ContactItemView row;
            // A convertView that is not a ContactItemView, such as a recycled header, cannot be
            // reused, so a fresh row is built for this type.
            if ((convertView == null) || !(convertView instanceof ContactItemView)) {
                row = setupViewDataByLayoutType(parent.getContext(), type, contact);
                row.contactThumbnail.setBitmapHandler(_handler);
                view = row;
            } 
            else {
                view = convertView;
                row = (ContactItemView) view;
                // a recycled pending row must point its buttons at the current contact
                if (row instanceof PendingContactView) {
                    ((PendingContactView) row).initializeButtonListener(_sharedClickListener, contact);
                }
            }

            // Runs for new and recycled rows alike, so every field shown is overwritten for the
            // current contact.
            row.setupView(contact);
            // Set on every bind, with null for contacts without an avatar, so a recycled row is
            // handed the current contact's loadable rather than keeping the old one.
            row.contactThumbnail.setLoadable(getLoadable(contact));
        }

        return view;
    }
    
    @Override
    public int getViewTypeCount() {
      // layout types pending, accepted and requested
      return 3;
    }
    
    @Override
    public int getItemViewType(int position)
    {
      // Stays -1 for the pending header and any item that is not a ContactItem; 0, 1 and 2 match
      // the cases in setupViewDataByLayoutType.
      int retval = -1;
      IContactItem contactItem = (IContactItem)getItem(position);
      if (contactItem instanceof ContactItem)
      {
        Contact contact = ((ContactItem)contactItem).getContact();
        Contact.Status status = contact.getStatusEnum();
         
        switch (status) {
          case pending:
            retval = 0;
            break;
          case accepted:
            retval = 1;
            break;
          case requested:
            retval = 2;
            break;
  }
      
      }
      return retval;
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

          // Out-of-range sections and keys with no recorded start position fall back to position
          // 0, the top of the list.
          if (section >= 0 && section < sectionsList.size()
                  && sectionToItemMap.get(sectionsList.get(section)) != null) {
              posForSection = sectionToItemMap.get(sectionsList.get(section));
          }

          return posForSection;
      }

      public int getSectionForPosition(int position) {
          int section = 0;

          if (getModel().getItem(position) instanceof PendingContactsHeader) {
            section = 0; 
          } else {
            ContactItem contactItem = (ContactItem) getModel().getItem(position);
            Contact contact = contactItem.getContact();
            String diplayName = contact.displayName();
            if (diplayName != null && diplayName.length() > 0) {
                // The section is the index of the name's first character in sectionsList. A first
                // letter that is not a key gives -1 from indexOf, and an empty or null name stays
                // in section 0.
                String sectionTitle = diplayName.substring(0, 1);
                section = sectionsList.indexOf(sectionTitle);
            }
          }

          return section;
      }

      /**
       * Sections are rebuilt after the superclass handles the load, so the indexer reflects the
       * newly loaded items.
       */
      public void modelDidFinishLoad(IModel model) {
          super.modelDidFinishLoad(model);

          setupAlphabeticalSections();
      }

      public void modelDidChange(IModel model) {
          super.modelDidChange(model);

          setupAlphabeticalSections();
      }

      /**
       * Reads the model's current name query so the sections describe the filtered list; does
       * nothing while getModel() returns null.
       */
      private void setupAlphabeticalSections() {
          ContactsModel model = (ContactsModel) getModel();
          if (getModel() != null) {
              String nameQuery = model.getQuery();
              sections = model.getAlphabeticalSections(nameQuery);

              if (sections != null) {
                  sectionsList = new ArrayList<String>(sections.keySet());
                  // Running start position: for sections A=3, B=2, D=4 the map gets A→0, B→3, D→5.
                  // A null key stays in sectionsList but gets no entry, so getPositionForSection
                  // returns 0 for it, and its count is not added.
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
       * Sets the data of a ContactItemView correctly for the given layout.
       * <br/></br>
       * pending -  Requested contacts that still need a response from this user.<br/>
       * accepted -  The user has accepted a contact request.<br/>
       * requested - The user has made a request for this contact.<br/>
       * 
       * @param Context context - The context of the current view.
       * @param int type - The type of layout to show the view with.
       * @param Contact contact - The contact to display.
       * @return ContactItemView - The view that will display the contact.
       */
       private ContactItemView setupViewDataByLayoutType(Context context, int type, Contact contact) {
           ContactItemView view;
           switch (type) {
               case 0:
                   PendingContactView v = new PendingContactView(context, _handler);
                   // Only pending rows have buttons; new rows are wired here and recycled ones in
                   // getView.
                   v.initializeButtonListener(_sharedClickListener, contact);

                   view = v;
                   break;
               case 1:
                   view = new AcceptedContactView(context, _handler);
                   break;
               case 2:
                   view = new RequestedContactView(context, _handler);
                   break;
               // Any type other than 0 to 2 falls back to the accepted layout.
               default:
                   view = new AcceptedContactView(context, _handler);
           }
           return view;
       }

    /**
     * Row for a request awaiting this user's answer; it adds accept and ignore buttons to the
     * shared contact fields.
     */
    public static class PendingContactView extends ContactItemView {

        /**
         * Static, because init runs from the ContactItemView constructor before this class's
         * instance fields would be set.
         */
        public static int LAYOUT_RESOURCE_ID = R.layout.list_item_my_contact_pending_contact;

        public Button accept;
        public Button ignore;

        public PendingContactView(Context context, ILoadableHandler handler){
            super(context, handler);
        }

        void init(Context context) {
            LayoutInflater.from(context).inflate(LAYOUT_RESOURCE_ID, this);
        }

        /**
         * Both buttons share one listener, which tells them apart by view id and finds the contact
         * by the oid stored in the tag; the buttons are looked up again on each call.
         */
        public void initializeButtonListener(OnClickListener listener, Contact contact) {
            accept = (Button) findViewById(R.id.cc_my_contact_pending_contact_accept_button);
            accept.setOnClickListener(listener);
            accept.setTag(contact.getOid());

            ignore = (Button) findViewById(R.id.cc_my_contact_pending_contact_ignore_button);
            ignore.setOnClickListener(listener);
            ignore.setTag(contact.getOid());
        }
    }

    public static class RequestedContactView extends ContactItemView {

        public static int LAYOUT_RESOURCE_ID = R.layout.list_item_my_contact_requested_contact;

        public RequestedContactView(Context context, ILoadableHandler handler){
            super(context, handler);
        }

        void init(Context context) {
            LayoutInflater.from(context).inflate(LAYOUT_RESOURCE_ID, this);
        }

        /**
         * Shows only the name; the job title and organization views keep whatever visibility and
         * text the layout gives them.
         */
        @Override
        public void setupView(Contact contact) {
            contactName.setText(contact.displayNameWithSuffix());
        }
    }

    public static class AcceptedContactView extends ContactItemView {

        public static int LAYOUT_RESOURCE_ID = R.layout.list_item_my_contact_accepted_contact;

        public AcceptedContactView(Context context, ILoadableHandler handler){
            super(context, handler);
        }

        void init(Context context) {
            LayoutInflater.from(context).inflate(LAYOUT_RESOURCE_ID, this);
        }
    }


    /**
     * Base row: a subclass's init inflates its layout into this view, then the shared child views
     * are found by id, so each layout must contain the four ids used in initializeViewItems.
     */
    public static abstract class ContactItemView extends StyledLinearLayout {
        public StyledTextView jobTitle;
        public StyledTextView organization;
        public StyledTextView contactName;
        public LoadableImageView contactThumbnail;

        public ContactItemView(Context context, ILoadableHandler handler) {
            super(context, null);
            // Must come before initializeViewItems, since the children exist only after inflation
            // and the thumbnail lookup would be null otherwise.
            init(context);
            initializeViewItems(handler);
        }

        abstract void init(Context context);

        public void setupView(Contact contact) {
            contactName.setText(contact.displayNameWithSuffix());

            // Each optional field is hidden when empty and made visible again otherwise, because a
            // recycled row may have hidden it for an earlier contact.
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

        void initializeViewItems(ILoadableHandler handler) {
            contactThumbnail = (LoadableImageView) findViewById(R.id.list_item_async_image);
            contactThumbnail.setBitmapHandler(handler);
            contactName = (StyledTextView) findViewById(R.id.cc_my_contact_contact_name);
            organization = (StyledTextView) findViewById(R.id.cc_my_contact_organization);
            jobTitle = (StyledTextView) findViewById(R.id.cc_my_contact_title);
        }
    }
}
