/*
 * Turns one exported Contact into a list of ContentProviderOperation inserts for the Android
 * contacts provider. The first operation always inserts the raw contact, either under the chosen
 * account or with a null account name and type for the phone account. Every later operation
 * inserts one data row and links to that raw contact by a back reference to its index in the list.
 * Most field builders return null when their values are empty, and the caller skips those rows.
 * The nickname, email and address rows are always added. Back references resolve only when the
 * list is applied as one batch in this order.
 */
package com.pelnenix.bearing.client.eventguide.contacts.export;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.graphics.Bitmap;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.BitmapTransformer;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * This class builds the List<ContactProviderOperation> objects required for a contact with attributes.
 * There are several methods to accommodate building attributes separately
 */
public class ContactContentProviderBuilder {
  /**
   * Builds the operations that insert a contact with its attributes.
   * @param accountIn - The account to save to; a phone account saves the contact locally
   * @param contact - The contact that's exporting
   * @param groupid - The group id to save to
   * @return the insert operations, starting with the raw contact
   */
  ArrayList<ContentProviderOperation> generateContentProviderContactOperation(Account accountIn, Contact contact, long groupid) {
    ArrayList<ContentProviderOperation> updates = new ArrayList<ContentProviderOperation>();
    // The list is new, so startIndex is 0. The raw contact insert lands at index 0, and every back
    // reference below points to it; adding anything before it would break that link.
    int startIndex = updates.size();

    /*
     * This block add the account for the contact to be added to.
     */
    if (isPhone(accountIn)) {
      updates.add( buildAccount( null) );
    } else {
      updates.add( buildAccount( accountIn) );
    }

    /*
     * Each field is a separate insert operation that refers back to the raw contact;
     * optional fields are only added when present.
     */
    ContentProviderOperation fullName = buildFullName( startIndex, contact.getFirstName(), contact.getLastName() );
    if(fullName != null) {
      updates.add(fullName);
    }

    ContentProviderOperation group = buildGroup( startIndex, groupid );
    if (group != null) updates.add(group);
    // Added even when the display name is empty; in that case the row carries only the raw contact
    // link and the mime type.
    updates.add( buildNickname( startIndex, contact.getDisplayName() ) );

    ContentProviderOperation organization = buildOrganization(startIndex, contact.getOrganizationName(), contact.getJobTitle());
    if(organization != null) {
      updates.add(organization);
    }

    ContentProviderOperation mobilePhoneOperation = buildPhoneNumberOperation(startIndex, contact.getPhoneMobile(), Phone.TYPE_MOBILE);
    if (mobilePhoneOperation != null)
      updates.add(mobilePhoneOperation);

    ContentProviderOperation workPhoneOperation = buildPhoneNumberOperation(startIndex, contact.getPhoneWork(), Phone.TYPE_WORK);
    if (workPhoneOperation != null)
      updates.add(workPhoneOperation);
    
    // A custom type whose label is the contact's own name for the other phone, when one is set.
    ContentProviderOperation otherPhoneOperation = buildPhoneNumberOperation(startIndex, contact.getPhoneOther(), Phone.TYPE_CUSTOM, contact.getPhoneOtherType());
    if (otherPhoneOperation != null)
      updates.add(otherPhoneOperation);

    updates.add( buildDisplayEmail(startIndex, contact.getDisplayEmail() ) );

    // Joins the two street lines with a space. For example, "12 Main St" and "Suite 4" give "12
    // Main St Suite 4". A missing second line leaves a trailing space, and two missing lines give
    // an empty street.
    StringBuilder addressBuilder = new StringBuilder();
    if (contact.getAddress() != null) {
      addressBuilder.append(contact.getAddress());
      addressBuilder.append(" ");
    }
    if (contact.getAddress2() != null) {
      addressBuilder.append(contact.getAddress2());
    }
    // The address row is always added, even when every part is empty or null.
    updates.add( buildAddress(startIndex, addressBuilder.toString(), contact.getCity(), contact.getState(), contact.getZipcode(), contact.getCountry()) );

    if (!StringUtility.isNullOrEmpty(contact.getBio())){
      updates.add( buildNote(startIndex, contact.getBio() ));
    }

    if (!StringUtility.isNullOrEmpty(contact.getWebsite())) {
      updates.add( buildWebsite(startIndex, contact.getWebsite()) );
    }

    if (!StringUtility.isNullOrEmpty(contact.getWebsite2())) {
      updates.add( buildWebsite(startIndex, contact.getWebsite2()) );
    }

    // Each social URL becomes a website row with a custom type, labelled with a localized network
    // name from the app resources.
    if (!StringUtility.isNullOrEmpty(contact.getTwitterUrl())){
      updates.add( buildSocialLink(startIndex, contact.getTwitterUrl(),
                                   ApplicationDelegate.getContext().getResources().getString(R.string.cc_twitter))); }
    if (!StringUtility.isNullOrEmpty(contact.getFacebookUrl())){
      updates.add( buildSocialLink(startIndex, contact.getFacebookUrl(),
                                   ApplicationDelegate.getContext().getResources().getString(R.string.cc_facebook))); }
    if (!StringUtility.isNullOrEmpty(contact.getLinkedinUrl())){
      updates.add( buildSocialLink(startIndex, contact.getLinkedinUrl(),
                                   ApplicationDelegate.getContext().getResources().getString(R.string.cc_linkedin))); }

    /*
     * The photo is only exported if the contact has an icon.
     */
    ILoadable icon = contact.getIcon();
    // buildThumbnailOperation scales and encodes the icon's asset path. It returns null when the
    // path is empty or no bitmap can be made, and then no photo row is added.
    if (icon != null) {
      ContentProviderOperation thumbnailPathOperation =  buildThumbnailOperation(startIndex, icon.getAssetPath());
      if(thumbnailPathOperation != null) {
        updates.add(thumbnailPathOperation);
      }
    }

    return updates;
  }

  /**
   * Adds a group membership row only while an event is selected. The event is not used beyond that
   * check, and groupid is written as the group row id.
   */
  private ContentProviderOperation buildGroup(int startIndex, long groupid) {
    Event event = Event.getSelectedEvent();
    if (event != null) {
      return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
              .withValueBackReference(Organization.RAW_CONTACT_ID, startIndex)
              .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)
              .withValue(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, groupid)
              .build();
    }
    return null;
  }

  /**
   * Both website fields use the work website type.
   */
  private ContentProviderOperation buildWebsite(int startIndex, String website) {
      return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
      .withValueBackReference(Organization.RAW_CONTACT_ID, startIndex)

          .withValue(ContactsContract.Data.MIMETYPE, Website.CONTENT_ITEM_TYPE)
          .withValue(ContactsContract.CommonDataKinds.Website.URL, website)
          .withValue(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_WORK)
      .build();
    
  }

  private ContentProviderOperation buildSocialLink(int startIndex, String socialLink, String socialNeworkType) {
      return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
              .withValueBackReference(Organization.RAW_CONTACT_ID, startIndex)
              .withValue(ContactsContract.Data.MIMETYPE, Website.CONTENT_ITEM_TYPE)
              .withValue(ContactsContract.CommonDataKinds.Website.URL, socialLink)
              .withValue(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_CUSTOM)
              .withValue(ContactsContract.CommonDataKinds.Website.LABEL, socialNeworkType)
          .build();
  }

  /**
   * The bio is stored as the note text in the generic DATA1 column.
   */
  private ContentProviderOperation buildNote(int startIndex, String bio) {
      return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
          .withValueBackReference(Organization.RAW_CONTACT_ID, startIndex)
          .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
          .withValue(ContactsContract.CommonDataKinds.Note.DATA1, bio)
          .build();

  }
  
  /**
   * Compares the account type with "phone"; any other type, including null, is treated as a real
   * account.
   */
  private boolean isPhone(Account account) {
    return "phone".equals(account.type);
  }

  /**
   * All address parts go into one structured postal row, and null parts are written as null
   * values.
   */
  private ContentProviderOperation buildAddress(int startIndex, String address, String city,
                                                 String state, String zipcode, String country) {
    return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
        .withValueBackReference(Organization.RAW_CONTACT_ID, startIndex)
        .withValue(ContactsContract.Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE)
        .withValue(StructuredPostal.STREET, address)
        .withValue(ContactsContract.Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE)
        .withValue(StructuredPostal.CITY, city)
        .withValue(ContactsContract.Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE)
        .withValue(StructuredPostal.REGION, state)
        .withValue(ContactsContract.Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE)
        .withValue(StructuredPostal.POSTCODE, zipcode)
        .withValue(ContactsContract.Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE)
        .withValue(StructuredPostal.COUNTRY, country)
        .build();
  }

  /**
   * The email is written even when null or empty, and is always typed as work.
   */
  private ContentProviderOperation buildDisplayEmail(int startIndex, String email) {
      return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
          .withValueBackReference(Organization.RAW_CONTACT_ID, startIndex)
          .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
          .withValue(ContactsContract.CommonDataKinds.Email.DATA, email)
          .withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK)
          .build();
  }

  /**
   * Method to set up the injection for the specific account; a null account inserts a local contact.
   */
    private ContentProviderOperation buildAccount(Account account) {
        ContentProviderOperation update;
        // Neither branch has a back reference, because this is the row that every other operation
        // refers to.
        if(account == null) {
            update = ContentProviderOperation.
                    newInsert(ContactsContract.RawContacts.CONTENT_URI).
                    withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).
                    withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null).
                    build();
        } else {
            update = ContentProviderOperation.
                    newInsert(ContactsContract.RawContacts.CONTENT_URI).
                    withValue(ContactsContract.RawContacts.ACCOUNT_NAME, account.name).
                    withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type).
                    build();
        }

        return update;
    }

  /**
   * For organization name and job title; returns null if both are empty.
   */
  private ContentProviderOperation buildOrganization(int startIndex, String organizationName, String jobTitle) {
    ContentProviderOperation update = null;

    // The row is skipped only when both values are empty. For example, a blank company with the
    // title "Engineer" still gives a row holding only the title.
    if(!(StringUtility.isNullOrEmpty(organizationName) && StringUtility.isNullOrEmpty(jobTitle))) {
        ContentProviderOperation.Builder updateBuilder = ContentProviderOperation.newInsert(Data.CONTENT_URI).
                withValueBackReference(Organization.RAW_CONTACT_ID, startIndex).
                withValue(ContactsContract.Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE);

      if(!StringUtility.isNullOrEmpty(organizationName)) {
        updateBuilder.withValue(Organization.COMPANY, organizationName);
      }

      if(!StringUtility.isNullOrEmpty(jobTitle)) {
        updateBuilder.withValue(Organization.TITLE, jobTitle);
      }

      update = updateBuilder.build();
    }

    return update;
  }

  private ContentProviderOperation buildNickname(int startIndex, String displayName) {
    ContentProviderOperation.Builder updateBuilder =  ContentProviderOperation.newInsert(Data.CONTENT_URI).
          withValueBackReference(Nickname.RAW_CONTACT_ID, startIndex).
          withValue(ContactsContract.Data.MIMETYPE, Nickname.CONTENT_ITEM_TYPE);

    if(!StringUtility.isNullOrEmpty(displayName)) {
      updateBuilder.withValue(Nickname.NAME, displayName);
    }

    return updateBuilder.build();
  }

  /**
   * Builds a /name/ column operation only if needed, with whichever of the two names exist.
   */
  private ContentProviderOperation buildFullName(int startIndex, String firstName, String lastName) {
    ContentProviderOperation update = null;

    // For example, first name "Ana" with an empty last name gives a row holding only the given
    // name; two empty names give null, which the caller skips.
    if (! (StringUtility.isNullOrEmpty(firstName) && StringUtility.isNullOrEmpty(lastName) ) ) {
        ContentProviderOperation.Builder updateBuilder = ContentProviderOperation.newInsert(Data.CONTENT_URI).
            withValueBackReference(StructuredName.RAW_CONTACT_ID, startIndex).
            withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);

        if (!StringUtility.isNullOrEmpty(firstName)) {
            updateBuilder.withValue(StructuredName.GIVEN_NAME, firstName);
        }

        if (!StringUtility.isNullOrEmpty(lastName)) {
            updateBuilder.withValue(StructuredName.FAMILY_NAME, lastName);
        }
        update = updateBuilder.build();
    }

    return update;
  }
  /**
   * Builds a phone number operation, or returns null if the number is empty.
   */

  private ContentProviderOperation buildPhoneNumberOperation(int startIndex, String value, int phoneTypeContentProviderValue) {
    ContentProviderOperation update = null;

    if(! (StringUtility.isNullOrEmpty(value))) {
      ContentProviderOperation.Builder updateBuilder = ContentProviderOperation.newInsert(Data.CONTENT_URI).
          withValueBackReference(Phone.RAW_CONTACT_ID, startIndex);
      updateBuilder.withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
          .withValue(Phone.NUMBER, value)
          .withValue(Phone.TYPE, phoneTypeContentProviderValue);
      update = updateBuilder.build();
    }

    return update;
  }

  /**
   * Works like the three-argument form, plus an optional label that names the custom phone type.
   */
  private ContentProviderOperation buildPhoneNumberOperation(int startIndex, String value, int phoneTypeContentProviderValue, String phoneOtherType) {
    ContentProviderOperation update = null;

    if(! (StringUtility.isNullOrEmpty(value))) {
      ContentProviderOperation.Builder updateBuilder = ContentProviderOperation.newInsert(Data.CONTENT_URI).
          withValueBackReference(Phone.RAW_CONTACT_ID, startIndex);
      updateBuilder.withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                   .withValue(Phone.NUMBER, value)
                   .withValue(Phone.TYPE, phoneTypeContentProviderValue);
      if(!StringUtility.isNullOrEmpty(phoneOtherType)) {
        updateBuilder.withValue(Phone.LABEL, phoneOtherType);
      }
      update = updateBuilder.build();
    }
    return update;
  }

  private ContentProviderOperation buildThumbnailOperation(int startIndex, String thumbnailPath) {
    ContentProviderOperation operation = null;
    if (! StringUtility.isNullOrEmpty(thumbnailPath)) {
      Bitmap avatarBitmap = BitmapTransformer.getSizedBitmap(thumbnailPath);
      // A null bitmap from scaling means no photo row is produced, and the method returns null.
      if (avatarBitmap != null) {
        ByteArrayOutputStream avatarOutputStream;
        try {
          avatarOutputStream = new ByteArrayOutputStream();
          // Encodes at JPEG quality 100 into memory. If compression throws, the error is logged
          // and null is returned, so the contact is still exported without a photo.
          avatarBitmap.compress(Bitmap.CompressFormat.JPEG, 100, avatarOutputStream);
        } catch(Exception e) {
          CCLogger.error("Error comparess bitmap for thumbnailPath = " + thumbnailPath);
          return operation;
        }
        // The photo row stores the encoded bytes directly in the PHOTO column.
        ContentProviderOperation.Builder operationBuilder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValueBackReference(ContactsContract.CommonDataKinds.Photo.RAW_CONTACT_ID, startIndex)
            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
            .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, avatarOutputStream.toByteArray());
        operation = operationBuilder.build();
      }
    }

    return operation;
  }

}
