/*
 * Feeds a list of social feed items, with two fixed rows ahead of the data: position 0 is a
 * padding header and position 1 is an empty-state row, so data row p shows model item p-2. getView
 * picks a row type from whether the item has an image, inflates a layout, and caches its subviews
 * in a ViewHolder. loadView then fills the shared fields and branches: external social-wall posts
 * are shown read-only, while event posts get author navigation and a like button. Shared click
 * listeners read the model index stored in each clicked view's tag to open an attendee profile or
 * a full-screen photo, or to toggle a like. A like change is written to the cached item at once,
 * sent to the hub, and queued for later upsync if the request fails. The context is held weakly,
 * and image views receive whatever bitmap handler is set when their row is first inflated.
 */
package com.pelnenix.bearing.client.eventguide.eventcompass;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.detail.SyncableAction;
import com.pelnenix.bearing.client.eventguide.gallery.FullScreenImageLoader;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient;
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.bearing.client.navigator.NavigationAccessController;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.navigator.access.AccessHandler;
import com.pelnenix.bearing.client.socialsharing.SocialSharingHandler;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.SizedLoadable;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.queue.CompassHubHandler;
import com.pelnenix.bearing.net.queue.QueuedShareItem;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.date.DateUtility;
import com.pelnenix.view.FlatRectangularLoadableImageView;
import com.pelnenix.view.LoadableImageView;

import java.lang.ref.WeakReference;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * List adapter over a SocialWallModel whose item count is the model's count plus the two fixed
 * leading rows; every position-to-index mapping in this class subtracts 2.
 */
public class SocialWallAdapter extends ADataSourceAdapter {
    private static final String TAG = SocialWallAdapter.class.getSimpleName();

    private static final boolean DEBUG = DebugConstants.DEBUG_SMART_CONTENT;

    /**
     * The ordinals of these constants are the view type ids given to the list, so they must stay
     * within 0 to getViewTypeCount() - 1 and the declaration order must stay stable.
     */
    private enum RowType {
        IMAGE_ITEM,
        DEFAULT_ITEM,
        PADDING_ITEM,
        EMPTY_ITEM;

        /**
         * Maps a view type id back to its constant; any value that is not padding, image or empty
         * falls back to DEFAULT_ITEM.
         */
        public static RowType typeFromOrdinal(int ordinal) {
            return ordinal == PADDING_ITEM.ordinal() ? PADDING_ITEM :
                ordinal == IMAGE_ITEM.ordinal() ? IMAGE_ITEM :
                ordinal == EMPTY_ITEM.ordinal() ? EMPTY_ITEM : DEFAULT_ITEM;
        }
    }

    // Weak reference to the calling context
    private WeakReference<Context> contextRef;
    /**
     * Null until setBitmapHandler is called; bindViewHolder copies it into each image view only at
     * inflation, so a later change reaches only newly inflated rows.
     */
    private ILoadableHandler handler; // Handler for loading all bitmaps for this adapter.

    /**
     * Stores the model through the superclass and keeps the context only as a weak reference.
     */
    public SocialWallAdapter(Model<List<FeedItem>> model, Context context) {
        super();
        setModel(model);
        setContext(context);
    }

    /**
     * Positions 0 and 1 are never enabled; for a data row, the parsed entity at position - 2
     * decides (position 5 asks for entity 3), and only when there is none does the superclass
     * answer.
     */
    @Override
    public boolean isEnabled(int position) {
        boolean isEnabled;

        if (position == 1 || position == 0) {
            isEnabled = false;
        } else {
            SocialWallModel adapterModel = (SocialWallModel) getModel();
            ParsedEntity parsedEntity = adapterModel.getParsedEntity(position - 2);
            if (parsedEntity != null) {
                isEnabled = parsedEntity.exists();
            } else {
                isEnabled = super.isEnabled(position);
            }
        }
        return isEnabled;
    }

    /**
     * Fixed rows get fixed types; a data row is an image row only when its feed object exists and
     * reports an image, otherwise it is a default row.
     */
    @Override
    public int getItemViewType(int position) {
        switch (position) {
            case 0:
                return RowType.PADDING_ITEM.ordinal();
            case 1:
                return RowType.EMPTY_ITEM.ordinal();
            default:
                // Position 2 maps to model index 0, the first feed item.
                FeedItem item = (FeedItem) getItem(position - 2);
                FeedItem.FeedItemObject content = item.getObject();

                int itemType;
                if (content != null && content.imageExist()) {
                    itemType = RowType.IMAGE_ITEM.ordinal();
                } else {
                    itemType = RowType.DEFAULT_ITEM.ordinal();
                }
                return itemType;
        }
    }

    /**
     * Return the number of view types used by this Adapter.
     */
    @Override
    public int getViewTypeCount() {
        return RowType.values().length;
    }

    /**
     * With an empty model this still reports 2 rows, the header padding and the empty-state row,
     * so the empty message can be shown inside the list.
     */
    @Override
    public int getCount() {
        return (super.getCount() + 2);
    }

    /**
     * Inflates with the parent's context rather than the adapter's weak context; if the parent has
     * no context, the method returns null.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        Context context = parent.getContext();
        if (context != null) {
            int type = getItemViewType(position);
            RowType rowType = RowType.typeFromOrdinal(type);

            ViewHolder holder = null;

            if (convertView == null) {
                final LayoutInflater inflater = LayoutInflater.from(context);
                switch (rowType) {
                    case PADDING_ITEM:
                        // Padding and empty rows return before a ViewHolder is made, so their
                        // views carry no holder tag and a recycled one yields a null holder, which
                        // the later switch never uses for these types.
                        view = inflater.inflate(R.layout.list_header_padding, parent, false);
                        return view;
                    case EMPTY_ITEM:
                        view = inflateEmptyView(parent);
                        return view;
                    case IMAGE_ITEM:
                        view = inflater.inflate(R.layout.list_item_activity_feed_image_post, parent, false);
                        break;
                    case DEFAULT_ITEM:
                    default:
                        view = inflater.inflate(R.layout.list_item_activity_feed_post, parent, false);
                        break;
                }
                if (view == null) {
                    return null;
                }

                // Initialize the holder object.
                holder = new ViewHolder();
                // Subviews are looked up and listeners attached only once per inflated view; the
                // holder is stored in the view's tag so recycled views skip this work.
                bindViewHolder(holder, view);
                view.setTag(holder);
            } else {
                view = convertView;
                // The list only passes back a view of the same type, so for data rows this tag is
                // the holder set at inflation.
                holder = (ViewHolder) view.getTag();
            }

            switch (rowType) {
                case PADDING_ITEM:
                    break;
                case EMPTY_ITEM:
                    // The empty row is inflated again on every call instead of reusing
                    // convertView, so it always reflects whether the model is empty at that
                    // moment.
                    view = inflateEmptyView(parent);
                    break;
                default:
                    // Load the view with data.
                    loadView(position - 2, holder, rowType);
                    break;
            }
        }
        return view;
    }

    /**
     * When the model is empty, the message is chosen in order: sharing disabled first, then a
     * filtered model, else the all-activity text. A non-empty model gets the row_null layout
     * instead. The method returns null when the parent or its context is missing.
     */
    private View inflateEmptyView(ViewGroup parent) {
        View view = null;

        if (parent != null && parent.getContext() != null) {
            Context context = parent.getContext();
            final LayoutInflater inflater = LayoutInflater.from(context);
            if (getModel().isEmpty()) {
                view = inflater.inflate(R.layout.one_message_empty_list_view, parent, false);
                if (view == null) {
                    return null;
                }
                // Set the empty text view.
                TextView emptyTextView = (TextView) view.findViewById(R.id.empty_view_text);
                if (emptyTextView != null) {
                    if (SocialSharingHandler.isSharingDisabled()) {
                        emptyTextView.setText(com.pelnenix.bearing.R.string.social_sharing_not_enabled);
                    } else if (((SocialWallModel) getModel()).getModelType() == SocialWallModel.Type.FILTERED) {
                        emptyTextView.setText(com.pelnenix.bearing.R.string.event_compass_my_compass_no_posts);
                    } else {
                        emptyTextView.setText(com.pelnenix.bearing.R.string.event_compass_all_activity_no_posts);
                    }
                }
            } else {
                view = inflater.inflate(R.layout.row_null, parent, false);
            }
        }
        return view;
    }

    /**
     * postedPhoto is null-checked, but attendeeThumbnail, attendeeName and likeButton are used
     * directly, so every row layout inflated here must contain those three views.
     */
    private void bindViewHolder(ViewHolder holder, View view) {
        holder.takenAtSession = (TextView) view.findViewById(R.id.cc_social_feed_taken_at_session);

        holder.photoFrameLayout = (FrameLayout) view.findViewById(R.id.cc_social_feed_photo_framelayout);

        holder.postedPhoto = (FlatRectangularLoadableImageView) view.findViewById(R.id.cc_social_feed_photo);
        if(holder.postedPhoto != null) {
            holder.postedPhoto.setBitmapHandler(getBitmapHandler());
            holder.postedPhoto.setOnClickListener(sharedNavigationClickListener);
        }
        holder.photoType = (ImageView) view.findViewById(R.id.cc_social_feed_photo_type);

        holder.attendeeThumbnail = (LoadableImageView) view.findViewById(R.id.cc_social_feed_attendee_thumbnail);
        holder.attendeeThumbnail.setOnClickListener(sharedNavigationClickListener);
        holder.attendeeThumbnail.setBitmapHandler(getBitmapHandler());
        holder.postType = (ImageView) view.findViewById(R.id.cc_social_feed_post_type);

        holder.attendeeName = (TextView) view.findViewById(R.id.cc_social_feed_attendee_name);
        holder.attendeeName.setOnClickListener(sharedNavigationClickListener);

        holder.timeElapsed = (TextView) view.findViewById(R.id.cc_social_feed_time_elapsed);

        holder.feedCaption = (TextView) view.findViewById(R.id.cc_social_feed_caption);

        holder.sharedFromSession = (TextView) view.findViewById(R.id.cc_social_feed_shared_from_session);

        holder.separator = (TextView) view.findViewById(R.id.cc_social_feed_separator);

        holder.likeButton = (Button) view.findViewById(R.id.cc_social_feed_like_button);
        holder.likeButton.setOnClickListener(sharedLikeClickListener);
    }

    /**
     * Per-row cache of subview references filled by bindViewHolder; a field stays null when the
     * inflated layout has no view with that id.
     */
    static class ViewHolder {
        TextView attendeeName;
        TextView timeElapsed;
        LoadableImageView attendeeThumbnail;
        ImageView postType;
        FrameLayout photoFrameLayout;
        FlatRectangularLoadableImageView postedPhoto;
        ImageView photoType;
        TextView takenAtSession;
        TextView feedCaption;
        TextView sharedFromSession;
        TextView separator;
        Button likeButton;
    }

    /**
     * Fills the avatar, name and caption shared by both post kinds, then delegates by item kind.
     * An item that is neither a social-wall item nor an event post gets only these shared fields.
     */
    private void loadView(int index, ViewHolder holder, RowType rowType) {
        if (holder != null) {

            Object itemObject = getItem(index);
            if (itemObject instanceof FeedItem) {
                FeedItem item = (FeedItem) itemObject;

                FeedItem.Actor actor = item.getActor();
                if (actor != null) {
                    holder.attendeeThumbnail.setLoadable(getAvatarPhotoLoadable(actor.getRemoteImage()));
                    holder.attendeeName.setText(actor.getDisplayName());
                }

                FeedItem.FeedItemObject feedItemObject = item.getObject();
                if (feedItemObject != null) {
                    String caption = feedItemObject.getContent();

                    // A hidden caption is made visible again in the other branch because holders
                    // are reused across rows with and without captions.
                    if (StringUtility.isNullOrEmpty(caption)) {
                        holder.feedCaption.setVisibility(View.GONE);
                    } else {
                        holder.feedCaption.setText(caption);
                        holder.feedCaption.setVisibility(View.VISIBLE);
                    }
                }

                if (item.isSocialWallItem()) {
                    loadSocialWallView(holder, item, rowType);
                } else if (item.isEventPostItem()) {
                    loadEventPostView(holder, item, rowType);
                }

                if (holder.attendeeName != null) {
                    // Each clickable view gets the model index as its tag on every bind, so the
                    // shared listeners always resolve the item currently shown even after the view
                    // is recycled.
                    holder.attendeeName.setTag(index);
                }

                if (holder.attendeeThumbnail != null) {
                    holder.attendeeThumbnail.setTag(index);
                }

                if (holder.postedPhoto != null) {
                    holder.postedPhoto.setTag(index);
                }
                if (holder.likeButton != null) {
                    holder.likeButton.setTag(index);
                }

                // The elapsed time since the item's published time is always refreshed, so a
                // recycled row never keeps an older post's time.
                holder.timeElapsed.setText(DateUtility.getElapsedTimeInSmartFormat(item.getPublished()));
            }
        }
    }

    /**
     * External posts get no like button and no author navigation: listeners are cleared and the
     * views disabled. Because holders are recycled, the event-post path must undo each of these
     * settings, and it does.
     */
    private void loadSocialWallView(ViewHolder holder, FeedItem item, RowType rowType) {
        holder.separator.setVisibility(View.GONE);
        holder.likeButton.setVisibility(View.GONE);
        holder.attendeeName.setOnClickListener(null);
        holder.attendeeThumbnail.setOnClickListener(null);
        holder.attendeeName.setEnabled(false);
        holder.attendeeThumbnail.setEnabled(false);

        FeedItem.FeedItemObject feedItemObject = item.getObject();
        if (feedItemObject != null) {
            Resources res = ApplicationDelegate.getContext().getResources();

            switch (rowType) {
                case IMAGE_ITEM:
                    holder.takenAtSession.setVisibility(View.GONE);
                    holder.postType.setVisibility(View.GONE);
                    // External photos load with the fixed 600x600 constraint and are made
                    // non-clickable, removing the listener that bindViewHolder attached.
                    holder.postedPhoto.setLoadable(getExternalPhotoLoadable(feedItemObject.getRemoteImage()));
                    holder.postedPhoto.setOnClickListener(null);
                    holder.postedPhoto.setClickable(false);
                    holder.photoFrameLayout.setVisibility(View.VISIBLE);
                    holder.photoType.setVisibility(View.VISIBLE);

                    // The badge shows the source platform; for any other object type the badge is
                    // hidden.
                    if (FeedItem.ObjectType.TWEET == feedItemObject.getObjectType()) {
                        holder.photoType.setImageResource(com.pelnenix.bearing.R.drawable.twitter);
                    } else if (FeedItem.ObjectType.INSTAGRAM == feedItemObject.getObjectType()) {
                        holder.photoType.setImageResource(com.pelnenix.bearing.R.drawable.instagram);
                    } else if (FeedItem.ObjectType.FLICKR == feedItemObject.getObjectType()) {
                        holder.photoType.setImageResource(com.pelnenix.bearing.R.drawable.flickr);
                    } else {
                        holder.photoType.setVisibility(View.GONE);
                    }

                    // Multiplying by white leaves the icon colors unchanged.
                    Drawable drawable = holder.photoType.getDrawable();
                    if (drawable != null) {
                        drawable.setColorFilter(-1, PorterDuff.Mode.MULTIPLY);
                    }

                    break;
                case DEFAULT_ITEM:
                default:
                    holder.sharedFromSession.setVisibility(View.GONE);
                    holder.postType.setVisibility(View.VISIBLE);

                    // Default social-wall rows tint the platform icon with a single color whatever
                    // the platform, unlike image rows, which keep the icon's colors.
                    int color = res.getColor(R.color.cc_social_wall_twitter_icon);

                    if (FeedItem.ObjectType.TWEET == feedItemObject.getObjectType()) {
                        holder.postType.setImageResource(com.pelnenix.bearing.R.drawable.twitter);
                    } else if (FeedItem.ObjectType.INSTAGRAM == feedItemObject.getObjectType()) {
                        holder.postType.setImageResource(com.pelnenix.bearing.R.drawable.instagram);
                    } else if (FeedItem.ObjectType.FLICKR == feedItemObject.getObjectType()) {
                        holder.postType.setImageResource(com.pelnenix.bearing.R.drawable.flickr);
                    } else {
                        holder.postType.setVisibility(View.GONE);
                    }

                    Drawable iconDrawable = holder.postType.getDrawable();
                    if (iconDrawable != null) {
                        iconDrawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                    }
                    break;
            }
        }
    }

    /**
     * Restores the author listeners and enabled state that loadSocialWallView removes on recycled
     * views. Everything after this needs both the feed object and the target; without them, the
     * remaining views keep their previous state.
     */
    private void loadEventPostView(ViewHolder holder, FeedItem item, RowType rowType) {
        holder.postType.setVisibility(View.GONE);

        holder.attendeeName.setEnabled(true);
        holder.attendeeThumbnail.setEnabled(true);

        holder.attendeeName.setOnClickListener(sharedNavigationClickListener);
        holder.attendeeThumbnail.setOnClickListener(sharedNavigationClickListener);

        FeedItem.FeedItemObject feedItemObject = item.getObject();
        FeedItem.Target feedItemTarget = item.getTarget();

        if (feedItemObject != null && feedItemTarget != null) {
            // If the post is not like-able hide the like button.
            if (StringUtility.isNullOrEmpty(feedItemObject.getLikesUrl())) {
                holder.separator.setVisibility(View.GONE);
                holder.likeButton.setVisibility(View.GONE);
            } else {
                holder.separator.setVisibility(View.VISIBLE);
                holder.likeButton.setVisibility(View.VISIBLE);
                // Draws the current like state and re-attaches the like listener.
                loadLikeButton(holder.likeButton, item);
            }

            Resources res = ApplicationDelegate.getContext().getResources();

            // We need to display the proper session/event name info on the post
            String entityName;

            // The model's entity name is used when the model knows the item. Otherwise the active
            // event's name is used, and the model is asked again only when there is no active
            // event.
            SocialWallModel wallModel = (SocialWallModel) getModel();
            if (wallModel.feedItemExists(item)) {
                entityName = wallModel.getEntityName(item);
            } else {
                Event activeEvent = ActiveEventHelper.getActiveEvent(getContext());
                if (activeEvent != null) {
                    entityName = activeEvent.getName();
                } else {
                    entityName = wallModel.getEntityName(item);
                }
            }

            switch (rowType) {
                case IMAGE_ITEM:
                    holder.photoType.setVisibility(View.GONE);

                    String takenAtSession = res.getString(com.pelnenix.bearing.R.string.social_feed_taken_at);
                    // Only the label prefix is colored: the span covers offsets 0 up to the prefix
                    // length, so a 9-character prefix colors characters 0 to 8 and the entity name
                    // keeps the default color.
                    Spannable subtitleLabel = new SpannableStringBuilder(takenAtSession + entityName);
                    subtitleLabel.setSpan(new ForegroundColorSpan(res.getColor(R.color.subtitle_override)), 0, takenAtSession.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.takenAtSession.setText(subtitleLabel);
                    holder.takenAtSession.setVisibility(View.VISIBLE);

                    holder.postedPhoto.setLoadable(getPostedPhotoLoadable(feedItemObject.getRemoteImage()));
                    // Unlike external photos, posted event photos stay clickable and open the
                    // full-screen viewer through onClickAction.
                    holder.postedPhoto.setOnClickListener(sharedNavigationClickListener);

                    holder.sharedFromSession.setVisibility(View.GONE);
                    break;
                case DEFAULT_ITEM:
                default:
                    // Default event rows show the same label-plus-entity pattern under the
                    // shared-from text and hide nothing else here, because the image-only views
                    // are absent or unused in this layout.
                    String sharedFromSession = res.getString(com.pelnenix.bearing.R.string.social_feed_shared_from);
                    Spannable sharedFromLabel = new SpannableStringBuilder(sharedFromSession + entityName);
                    sharedFromLabel.setSpan(new ForegroundColorSpan(res.getColor(R.color.subtitle_override)), 0, sharedFromSession.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.sharedFromSession.setText(sharedFromLabel);
                    holder.sharedFromSession.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returns false so the list asks isEnabled for each position, which keeps the two fixed
        // rows from being selectable.
        return false;
    }

    /**
     * Routes taps on the photo, avatar and name to onClickAction, using the tapped view's own
     * context for navigation.
     */
    public final View.OnClickListener sharedNavigationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getContext() != null) {
                onClickAction(view, view.getContext());
            }
        }
    };

    /**
     * An unauthenticated user in a FragmentActivity is sent to the fragment tagged
     * "access_handler" with a LIKE action. Any other case toggles the like for the item at the
     * view's tagged model index.
     */
    public final View.OnClickListener sharedLikeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // When the user is not authenticated, let that dialog be created for the like functionality.
            if (!AuthenticationHelper.isAuthenticated() && view.getContext() instanceof FragmentActivity) {
                FragmentActivity activity = (FragmentActivity) view.getContext();
                AccessHandler accessHandler = (AccessHandler) activity.getSupportFragmentManager().findFragmentByTag("access_handler");
                accessHandler.handleAccess(SyncableAction.LIKE, null, null, null);
            } else {
                // The tag was set by loadView to the model index, not the list position, so
                // getItem is called with it directly.
                final int position = (Integer) view.getTag();
                final Button likeButton = (Button) view;
                final FeedItem item = (FeedItem) getItem(position);
                if (item != null) {
                    final SocialWallModel.Type wallModelType = ((SocialWallModel) getModel()).getModelType();
                    final FeedItem.FeedItemObject currentObject = item.getObject();
                    if (currentObject != null) {
                        String likesUrl;
                        final QueuedShareItem queuedLikeItem;

                        // A post the user already likes is unliked with DELETE; otherwise it is
                        // liked with POST. The queued item is used only if the live request fails.
                        if (currentObject.getLikesIncludesYou()) {
                            likesUrl = currentObject.getLikesUrl();
                            queuedLikeItem = new QueuedShareItem(QueuedShareItem.Method.DELETE,
                                    likesUrl, item.getOid(),
                                    FeedItem.tableNameForType(wallModelType));
                        } else {
                            likesUrl = currentObject.getLikesUrl();
                            queuedLikeItem = new QueuedShareItem(QueuedShareItem.Method.POST,
                                    likesUrl, item.getOid(),
                                    FeedItem.tableNameForType(wallModelType));
                        }

                        // On a JSON response, the server's likes replace the optimistic values and
                        // are saved. The button is redrawn only if its tag still equals this
                        // index, because the view may have been recycled to another row in the
                        // meantime.
                        HttpClientResultCallback likeCallback = new HttpClientResultCallback() {
                            @Override
                            public void didStartRequest() {
                            }

                            @Override
                            public void didFinishRequest(int statusCode, Header[] headers, Object data) {
                                if (data instanceof JSONObject) {
                                    JSONObject jsonData = (JSONObject) data;
                                    item.setLikes(jsonData);
                                    item.save(wallModelType);
                                    // Redraw only if the button still shows this item's row.
                                    if (Integer.valueOf(position).equals(likeButton.getTag())) {
                                        updateLikeButton(likeButton, item);
                                    }
                                }
                            }

                            @Override
                            public void didFinishWithError(HubError e) {
                                // A failure is queued for a later upsync retry unless the hub
                                // reports that the item no longer exists; a null error is also
                                // queued.
                                if (e == null ||
                                        HubError.HubErrorCode.ITEM_NOT_FOUND != e.getStatusCode()) {
                                    SynchronizationClient syncClient = SynchronizationClient.getInstance();
                                    syncClient.enqueueUpsyncItem(queuedLikeItem);
                                }
                            }
                        };

                        // Call compass-hub like endpoint with the appropriate Method (DELETE or CREATE)
                        if (currentObject.getLikesIncludesYou()) {
                            // The unlike request carries the access token as a query parameter,
                            // while the like request sends it in a JSON body.
                            String deleteUrl = likesUrl + String.format("?%s=%s", "access_token", AuthenticationHelper.getLocalAccessToken());
                            CompassHubHandler compassHubHandler = new CompassHubHandler();
                            compassHubHandler.doDelete(deleteUrl, likeCallback);
                            // update the cache...
                            item.setLikesCount(currentObject.getLikesTotalCount() - 1);
                        } else {
                            JSONObject postData = new JSONObject();
                            try {
                                postData.put("access_token", AuthenticationHelper.getLocalAccessToken());
                                CompassHubHandler compassHubHandler = new CompassHubHandler();
                                compassHubHandler.doCreate(likesUrl, postData, likeCallback);
                            } catch (JSONException je) {
                            }
                            // update the cache...
                            item.setLikesCount(currentObject.getLikesTotalCount() + 1);
                        }

                        // ...then update the flag
                        item.setLikesIncludesYou(!currentObject.getLikesIncludesYou());
                    }

                    // In case we have changed values, we should save the new values.
                    item.save(wallModelType);
                    // Redraws at once from the optimistic values; the request callback may later
                    // overwrite them with the server's numbers.
                    updateLikeButton(likeButton, item);
                }
            }
        }
    };


    /**
     * Used when binding an event post, so each bind both redraws the like state and restores the
     * listener.
     */
    private void loadLikeButton(Button likeButton, FeedItem item) {
        updateLikeButton(likeButton, item);
        likeButton.setOnClickListener(sharedLikeClickListener);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void updateLikeButton(Button likeButton, FeedItem item) {
        FeedItem.FeedItemObject object = item.getObject();
        int numberOfLikes = object.getLikesTotalCount();
        updateLikeCount(likeButton, numberOfLikes);

        Resources res = getContext().getResources();
        if (object.getLikesIncludesYou()) {
            // User already liked
            likeButton.setCompoundDrawablesWithIntrinsicBounds(com.pelnenix.bearing.R.drawable.white_heart, 0, 0, 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                likeButton.setBackground(res.getDrawable(com.pelnenix.bearing.R.drawable.event_post_already_liked_button_shape));
            } else {
                likeButton.setBackgroundDrawable(res.getDrawable(com.pelnenix.bearing.R.drawable.event_post_already_liked_button_shape));
            }
            likeButton.setTextColor(res.getColor(android.R.color.white));
        } else {
            // User still can like
            likeButton.setCompoundDrawablesWithIntrinsicBounds(com.pelnenix.bearing.R.drawable.gray_heart, 0, 0, 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                likeButton.setBackground(res.getDrawable(com.pelnenix.bearing.R.drawable.event_post_like_button_shape));
            } else {
                likeButton.setBackgroundDrawable(res.getDrawable(com.pelnenix.bearing.R.drawable.event_post_like_button_shape));
            }
            likeButton.setTextColor(res.getColor(R.color.cc_event_post_like_button_grey_text));
        }
    }

    /**
     * A count of zero or less, such as after a decrement from 0, shows the plain like text. A
     * positive count picks the plural form and formats the number in, e.g. 3 uses the plural for 3
     * with "3" inserted.
     */
    private void updateLikeCount(Button likeButton, int numberOfLikes) {
        final String likeButtonText;
        if (numberOfLikes <= 0) {
            likeButtonText = getContext().getResources().getString(com.pelnenix.bearing.R.string.event_post_like);
        } else {
            Resources res = getContext().getResources();
            likeButtonText = res.getQuantityString(R.plurals.event_post_like_count, numberOfLikes, numberOfLikes);
        }
        likeButton.setText(likeButtonText);
    }

    /**
     * Generates an ILoadable to load the given photoUrl. Uses {@link #getPhotoLoadable(String, boolean, int, int)}
     * but with hard coded values for useCacheDir, width and height.
     */
    ILoadable getExternalPhotoLoadable(String photoUrl) {
        // External social-wall photos are cached and scaled to fit 600 by 600.
        return getPhotoLoadable(photoUrl, true, 600, 600);
    }

    /**
     * Generates an ILoadable to load the given photoUrl. Uses {@link #getPhotoLoadable(String, boolean, int, int)}
     * but with hard coded values for useCacheDir, width and height.
     */
    ILoadable getPostedPhotoLoadable(String photoUrl) {
        // Event-posted photos use the same cache setting and 600 by 600 constraint as external
        // photos.
        return getPhotoLoadable(photoUrl, true, 600, 600);
    }

    /**
     * Generates an ILoadable to load the given photoUrl. Uses {@link #getPhotoLoadable(String, boolean, int, int)}
     * but with hard coded values for useCacheDir and a width/height taken from the standard icon size dimension.
     */
    ILoadable getAvatarPhotoLoadable(String photoUrl) {
        // 48 is used only when no context or resources are available; otherwise the standard icon
        // dimension resolves to pixels for the current screen.
        int size = 48;
        if(getContext() != null && getContext().getResources() != null) {
            size = getContext().getResources().getDimensionPixelSize(R.dimen.icon_size_standard_with_whitespace);
        }

        return getPhotoLoadable(photoUrl, true, size, size);
    }

    /**
     * Generates an {@link com.pelnenix.bearing.client.util.resource.loadable.ILoadable} to load the given photoUrl.
     *
     * @param photoUrl     the URL of the photo to load.
     * @param useCacheDir  whether or not to check the caches directory for the photo when attempting to load it
     * @param constraintsX the width constraint to scale to.
     * @param constraintsY the height constraint to scale to.
     * @return the ILoadable created
     */
    ILoadable getPhotoLoadable(String photoUrl, boolean useCacheDir, int constraintsX, int constraintsY) {

        // The photo source is a non-icon ListLoadable in the event database context; it is wrapped
        // with the pre_load drawable and the width and height constraints into one SizedLoadable.
        ListLoadable loadable = new ListLoadable(null, photoUrl, DBContext.DBContextType.EVENT, useCacheDir);
        loadable.setIcon(false);
        ILoadable preLoadLoadable = new ResLoadable(com.pelnenix.bearing.R.drawable.pre_load);
        return new SizedLoadable(loadable, preLoadLoadable, constraintsX, constraintsY);
    }

    /**
     * Sets the ILoadableHandler for the adapter.
     *
     * @param handler the handler for the Adapters ILoadable to use
     */
    public void setBitmapHandler(ILoadableHandler handler) {
        // Only rows inflated after this call receive the handler, since bindViewHolder reads it
        // once per new view.
        this.handler = handler;
    }

    /**
     * A method to access the handler of this class.
     * Set using {@link #setBitmapHandler(com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler)}.
     */
    ILoadableHandler getBitmapHandler() {
        return handler;
    }

    public void setContext(Context context) {
        // Wrapping the context weakly means the adapter does not keep it alive; once it is
        // collected, getContext returns null.
        this.contextRef = new WeakReference<Context>(context);
    }

    public Context getContext() {
        // Returns null both before setContext is called and after the referenced context has been
        // collected.
        return (contextRef != null) ? contextRef.get() : null;
    }

    /**
     * Handle the navigation action for any view that has the onClickListener implemented
     * by this Adapter. If the view is originally created with a different onClickListener, then
     * this method will not be called.
     */
    public boolean onClickAction(View v, Context context) {
        // Works only when the tag is an Integer model index. A tap on the posted photo opens the
        // photo, and any other view, the avatar or the name, opens the attendee. Always returns
        // false.
        Object tag = v.getTag();
        if (tag instanceof Integer) {
            Integer index = (Integer) tag;
            FeedItem item = (FeedItem) getItem(index);
            switch(v.getId()) {
                case R.id.cc_social_feed_photo:
                    navigateToPhoto(item, context);
                    break;
                default:
                    navigateToAttendee(item, context);
                    break;
            }
        }
        return false;
    }

    /**
     * Navigate to the attendee profile of the item's actor.
     */
    private void navigateToAttendee(FeedItem item, Context context) {
        // Users not on the attendee list of an invite-only event get the invite or access dialog
        // instead of the profile, but only when the context is a FragmentActivity.
        FeedItem.Actor actor = item.getActor();
        if (actor != null) {
            // Show the access dialog if the user is not on the attendee list of an invite-only event.
            if (!NavigationAccessController.isUserOnAttendeeList() &&
                    NavigationAccessController.isEventInviteOnly() &&
                    context != null && context instanceof FragmentActivity) {
                AccessHandler accessHandler = (AccessHandler) ((FragmentActivity) context)
                        .getSupportFragmentManager()
                        .findFragmentByTag("access_handler");
                accessHandler.showIWasInvitedOrRequestAccessDialog(null, null, context);
                return;
            }
            // With the attendee directory feature on, the oid comes from the local attendee
            // matching the actor's ident and stays empty if none is found; otherwise the actor's
            // own oid is used.
            String oid = "";
            if(ApplicationSettings.isFeatureEnabled("android_attendee_directory")) {
                Attendee attendee = Attendee.findFirstByField(Attendee.class, "ident", actor.getIdent());
                if(attendee != null) {
                    oid = attendee.getOid();
                }
            } else {
                oid = actor.getOid();
            }
            String url = SocialSharingHandler.getNxUrlForContext("attendees", oid);
            // Navigation happens only when a URL could be built for the attendees context.
            if (url != null) {
                Navigator.getInstance().openUrl(url, context);
            }
        }
    }

    /**
     * Navigate to the Full Screen Photo view for the uploaded photo Url in the item passed in.
     */
    private void navigateToPhoto(FeedItem item, Context context) {
        FeedItem.FeedItemObject object = item.getObject();
        FeedItem.Target target = item.getTarget();

        if (object != null && target != null) {
            String url = object.getRemoteImage();
            // The asset path is the part of the image URL starting at the selected event's oid,
            // e.g. ".../evt123/a.jpg" with oid "evt123" gives "evt123/a.jpg". An oid found at
            // index 0, or not found at all, leaves the path empty.
            String uuid = Event.getSelectedEventOid();
            String path = "";

            if (!StringUtility.isNullOrEmpty(uuid)) {
                int uuidIndex = url.indexOf(uuid);
                if (uuidIndex > 0) {
                    path = url.substring(uuidIndex);
                }
            }

            // A single user-image asset with both path and URL is added to the loader and shown
            // immediately.
            FullScreenImageLoader loader = new FullScreenImageLoader(context);
            Asset asset = new Asset();
            asset.setAssetType("IMAGE_USER");
            asset.setAssetPath(path);
            asset.setAssetUrl(url);

            loader.addAsset(asset);
            loader.show(asset);
        }
    }

}
