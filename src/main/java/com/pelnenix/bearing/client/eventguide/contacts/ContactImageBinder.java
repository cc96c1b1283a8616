/*
 * Supplies the list's image binder with a loader for a contact's avatar; any other object, or a
 * contact whose avatar URL is null, yields null.
 */
package com.pelnenix.bearing.client.eventguide.contacts;

import com.pelnenix.bearing.client.global.controller.list.binder.ImageBinder;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;

public class ContactImageBinder extends ImageBinder
{
  public ContactImageBinder(int boundResourceId) {
    super(boundResourceId);
  }

  @Override
  public boolean hasLoadableKeys()
  {
    return true;
  }

  @Override
  public ILoadable getLoadable(Object in)
  {
    if (in instanceof Contact) {
      Contact contact = (Contact) in;
      // An empty but non-null URL still gets a ListLoadable here.
      if (contact.getAvatarUrl() != null) {
        return new ListLoadable(contact.getAvatarUrl());
      }
    }
    return null;
  }
}
