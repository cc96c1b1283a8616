/*
 * Turns a JSON-backed attendee model into list rows, mixing attendee rows with message rows whose
 * item is an Integer. Integer items get one extra view type numbered after the parent's types, are
 * disabled, and are drawn from a freshly inflated message layout. Other rows go through the
 * parent's getView, then get their name layout switched and a thumbnail set from the model's
 * Attendee at the same position. The reported type count stays one above the parent's, so the
 * extra type index always falls inside the range Android allows.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.bearing.client.eventguide.attendees.model.AttendeeListModel;
import com.pelnenix.bearing.client.global.controller.list.JSONListAdapter;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.view.LoadableImageView;
import com.pelnenix.view.StyledTextView;

import org.json.JSONObject;

public class AttendeeListAdapter extends JSONListAdapter
{
    /**
     * Parallel to IDS. The display-name key is listed twice so that it lines up with both the side
     * name view and the centered name view.
     */
    private static String[] VALUES = new String[] {"ordered_display_name", "ordered_display_name", "job_title", "organization_name" };
    private static int[] IDS = new int[] {R.id.cc_my_contact_contact_name, R.id.cc_my_contact_contact_name_centered, R.id.cc_my_contact_title, R.id.cc_my_contact_organization};

    private ILoadableHandler listBitmapHandler;
    /**
     * Taken from the parent's own type count, so it is the first free index. For example, a parent
     * count of 2 gives message type 2 and a total count of 3.
     */
    private int searchViewModeMessageViewType;

    public AttendeeListAdapter(Activity context, ILoadableHandler listBitmapHandler)
    {
        super(context, null, R.layout.list_item_attendee_list, VALUES, IDS);

        this.listBitmapHandler = listBitmapHandler;
        // The constructor calls the parent method directly because the override below would add
        // one and push the index out of range.
        this.searchViewModeMessageViewType = super.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position)
    {
        int type;

        // Integer items are message markers rather than attendee JSON records.
        if (getItem(position) instanceof Integer)
        {
            type = searchViewModeMessageViewType;
        }
        else
        {
            type = super.getItemViewType(position);
        }

        return type;
    }

    @Override
    public int getViewTypeCount()
    {
        return super.getViewTypeCount() + 1;
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        // Returns false because message rows are never enabled.
        return false;
    }

    @Override
    public boolean isEnabled(int position)
    {
        Object item = getItem(position);

        return !(item instanceof Integer) && super.isEnabled(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View returnView;
        Object item = getItem(position);
        boolean isSearchViewModeMessage = (item instanceof Integer);
        // Zero means no message. An Integer other than 0, 1 or 2, such as 3, leaves it at zero and
        // falls through to the parent's getView like an attendee row.
        int exceedLimitMessageId = 0;

        if (isSearchViewModeMessage)
        {
            switch((Integer) item)
            {
                case 0:
                    exceedLimitMessageId = com.pelnenix.bearing.R.string.attendee_directory_exceed_limit_search_result;
                    break;
                case 1:
                    exceedLimitMessageId = com.pelnenix.bearing.R.string.attendee_directory_search_result_still_sync;
                    break;
                case 2:
                    exceedLimitMessageId = com.pelnenix.bearing.R.string.attendee_directory_no_search_result_still_sync;
                    break;
            }
        }

        if (exceedLimitMessageId != 0)
        {
            // convertView is not reused here, so each message row inflates a new view.
            returnView = inflater.inflate(R.layout.search_view_limit_exceed_message_view, parent, false);
            TextView textView = (TextView) returnView.findViewById(R.id.text_message);
            textView.setText(exceedLimitMessageId);
        }
        else
        {
            returnView = super.getView(position, convertView, parent);
            if (returnView != null)
            {
                // Sets the content description to the row index as text, for example "4" for
                // position 4.
                returnView.setContentDescription(String.valueOf(position));

                alignNameWithAvatar(position, returnView);
            }
        }

        return returnView;
    }

    private void alignNameWithAvatar(final int position, final View view)
    {
        // The toggle applies only to layouts that contain both name views. Any other layout is
        // left as it is.
        StyledTextView nameView = (StyledTextView)view.findViewById(R.id.cc_my_contact_contact_name);
        if (nameView != null) // basic name and title layout w/ avatar
        {
            StyledTextView centeredNameView = (StyledTextView)view.findViewById(R.id.cc_my_contact_contact_name_centered);
            if (centeredNameView != null) {
                AttendeeListModel attendeeListModel = (AttendeeListModel)getModel();
                // When the model reports name only, the centered name is shown. Otherwise the side
                // name is shown so that it sits next to the title or avatar.
                if (!attendeeListModel.hasNameOnly(position)) // name shown alongside title or avatar
                {
                    nameView.setVisibility(View.VISIBLE);
                    centeredNameView.setVisibility(View.GONE);
                }
                else // centered name only w/o avatar
                {
                    nameView.setVisibility(View.GONE);
                    centeredNameView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    protected void loadThumbnail(LoadableImageView imageView, JSONObject json)
    {
        // thumbnails are loaded from the Attendee in loadView
    }

    @Override
    public void loadView(ViewHolder viewHolder, JSONObject json, int position)
    {
        // The parent fills the text fields first. The thumbnail then comes from the model's
        // Attendee at this position, and only AttendeeViewHolder rows get it.
        super.loadView(viewHolder, json, position);
        AttendeeListModel model = (AttendeeListModel) getModel();
        Attendee attendee = model.getAttendee(position);
        if(viewHolder instanceof AttendeeListFragment.AttendeeViewHolder) {
            loadThumbnail(viewHolder.imageView, attendee);
        }
    }

    @Override
    protected ViewHolder bindViewHolder(View view) {
        // Creates an AttendeeViewHolder so that the instanceof check in loadView succeeds. Every
        // row's image view shares the single bitmap handler.
        ViewHolder holder = super.bindViewHolder(view, new AttendeeListFragment.AttendeeViewHolder());
        holder.imageView = (LoadableImageView)view.findViewById(R.id.list_item_async_image);
        holder.imageView.setBitmapHandler(listBitmapHandler);
        return holder;
    }

    protected void loadThumbnail(LoadableImageView imageView, Attendee attendee)
    {
        // If either the attendee or the image view is null, the image is left unchanged.
        if(attendee != null && imageView!= null)
        {
            ILoadable icon = attendee.getIcon();
            // INVISIBLE keeps the image's layout space, so the text does not shift. setLoadable is
            // still called with a null icon, which clears the row's previous icon.
            if (icon != null) {
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.INVISIBLE);
            }
            imageView.setLoadable(icon);
        }
    }
}
