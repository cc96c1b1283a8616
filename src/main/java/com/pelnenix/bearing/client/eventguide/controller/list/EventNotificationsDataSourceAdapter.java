/*
 * Draws rows of the notifications list from the left-image layout, keeping a view holder as each
 * row's tag. getView unwraps each ListItem whose data is an EventNotification and lets
 * RowHolder.bind fill in the texts and the image. It then marks the row selected and activated
 * when the shared selection handler contains that notification. bind chooses reminder or message
 * content by entity table name, bolds unread titles, hides empty text views, and loads avatars
 * through the handler given to setLoadableHandler.
 */
package com.pelnenix.bearing.client.eventguide.controller.list;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.bearing.client.eventguide.model.list.ListItem;
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;
import com.pelnenix.bearing.client.model.EventNotification;
import com.pelnenix.bearing.client.multiselect.ListItemSelectionHandler;
import com.pelnenix.bearing.client.notifications.EventNotificationsHandler;
import com.pelnenix.bearing.client.util.resource.handler.ListBitmapHandler;
import com.pelnenix.util.date.DateUtility;
import com.pelnenix.view.LoadableImageView;

/**
 * Rows of the notifications list. A notification shows its message and how long ago it came in;
 * a reminder shows its session and when the session starts. Reminders in the selection handler's
 * queue are drawn selected, and unread entries in bold.
 */
public class EventNotificationsDataSourceAdapter extends ADataSourceAdapter {

    private final ListItemSelectionHandler<EventNotification> selectionHandler;
    /**
     * Passed to the image views as it is, which is null when setLoadableHandler was never called.
     */
    private ListBitmapHandler loadableHandler;

    public EventNotificationsDataSourceAdapter(ListItemSelectionHandler<EventNotification> selectionHandler) {
        this.selectionHandler = selectionHandler;
    }

    public void setLoadableHandler(ListBitmapHandler loadableHandler) {
        this.loadableHandler = loadableHandler;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RowHolder holder;
        // A recycled row is reused only when its tag is a RowHolder; any other row is replaced by
        // a fresh inflation.
        if (convertView != null && convertView.getTag() instanceof RowHolder) {
            holder = (RowHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_left_image, parent, false);
            holder = new RowHolder(convertView);
            convertView.setTag(holder);
        }

        Object item = getItem(position);
        // Only ListItems that wrap an EventNotification are bound; any other item returns the row
        // unchanged.
        if (item instanceof ListItem && ((ListItem<?>) item).getData() instanceof EventNotification) {
            EventNotification notification = (EventNotification) ((ListItem<?>) item).getData();
            holder.bind(notification);

            // The isEmpty check skips the containsItem lookup when nothing is selected.
            boolean selected = selectionHandler != null && !selectionHandler.isEmpty()
                    && selectionHandler.containsItem(notification);
            // Both the selected and activated states are set so either kind of state drawable can
            // show the highlight. Both are reset to false for recycled rows that are not selected.
            convertView.setSelected(selected);
            convertView.setActivated(selected);
        }
        return convertView;
    }

    private class RowHolder {
        final TextView title;
        final TextView subtitle;
        /**
         * These rows do not use the role line; bind always hides it.
         */
        final TextView role;
        final ImageView image;

        RowHolder(View row) {
            title = (TextView) row.findViewById(R.id.list_item_title);
            subtitle = (TextView) row.findViewById(R.id.list_item_subtitle);
            role = (TextView) row.findViewById(R.id.list_item_role);
            image = (ImageView) row.findViewById(R.id.list_item_async_image);
        }

        void bind(EventNotification notification) {
            // A notification counts as a reminder when its entity table name equals the name of
            // the reminders type.
            boolean isReminder = EventNotificationsHandler.NotificationType.reminders.name().equals(notification.getEntityTableName());
            String titleText;
            String subtitleText;
            if (isReminder) {
                titleText = notification.getActivityName();
                // A null end date is passed, so only the session start is formatted.
                subtitleText = notification.getActivityStartDateTime() != null
                        ? DateUtility.formatDisplayableStartAndEndDate(notification.getActivityStartDateTime(), null)
                        : null;
            } else {
                titleText = notification.getEventMessage();
                // Shows the time elapsed since the notification was created; a null creation time
                // leaves the subtitle empty and hidden.
                subtitleText = notification.getCreatedAt() != null
                        ? DateUtility.getElapsedTimeInSmartFormat(notification.getCreatedAt())
                        : null;
            }

            // Any state other than "read", including null, counts as unread, so that title is
            // drawn in bold.
            boolean unread = !EventNotification.NotificationState.read.name().equals(notification.getNotificationState());
            setText(title, titleText);
            if (title != null) {
                title.setTypeface(null, unread ? Typeface.BOLD : Typeface.NORMAL);
            }
            setText(subtitle, subtitleText);
            setText(role, null);

            if (image != null) {
                // Only non-reminder notifications with an avatar url, shown in a
                // LoadableImageView, get an image. Every other row hides the image view, so a
                // recycled row does not keep an old avatar.
                if (!isReminder && !TextUtils.isEmpty(notification.getAvatarUrl()) && image instanceof LoadableImageView) {
                    LoadableImageView loadableImage = (LoadableImageView) image;
                    loadableImage.setBitmapHandler(loadableHandler);
                    loadableImage.setLoadable(notification.getIcon());
                    image.setVisibility(View.VISIBLE);
                } else {
                    image.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Hides the view when its text is empty, so a null subtitle collapses its line instead of
         * leaving a gap. Views the layout lacks are null and are skipped.
         */
        private void setText(TextView view, String text) {
            if (view != null) {
                view.setText(text);
                view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
            }
        }
    }
}
