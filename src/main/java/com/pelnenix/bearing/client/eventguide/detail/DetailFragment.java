/*
 * Runs the detail screen for the table and oid read from the arguments; a schedule item is
 * redirected to the entity it stands for. onCreate takes the builder from saved state or creates
 * it by reflection on the model class name. onCreateView inflates the builder's layout, or a
 * not-available text when there is no builder. onViewCreated hands this fragment and the oid to
 * the builder, which calls back through OnBuildCallback, the setup methods and
 * onModelObjectLoaded. Each setup method finds its button in the current view, returns when the
 * view or button is missing, and reads the object from builder.getModelObject(). Actions that may
 * need a login go through actionRedirected first.
 */
package com.pelnenix.bearing.client.eventguide.detail;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.contactsharing.ContactSharingHandler;
import com.pelnenix.bearing.client.eventguide.detail.factory.DetailLayoutBuilder;
import com.pelnenix.bearing.client.eventguide.detail.factory.SchedulableLayoutBuilder;
import com.pelnenix.bearing.client.eventguide.detail.net.ActivityExtrasFetcher;
import com.pelnenix.bearing.client.eventguide.detail.net.IUpdatesActivityExtras;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.helper.RatingManager;
import com.pelnenix.bearing.client.eventguide.myschedule.AvailableAction;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleUpdateStatus;
import com.pelnenix.bearing.client.eventguide.reminders.IRemindable;
import com.pelnenix.bearing.client.eventguide.reminders.ReminderManager;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Activity;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Bookmark;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.IContact;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.navigator.NavigatorUrl;
import com.pelnenix.bearing.client.navigator.access.AccessDialogBuilder;
import com.pelnenix.bearing.client.navigator.access.AccessHandler;
import com.pelnenix.bearing.client.socialsharing.SocialSharingHandler;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandler;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.queue.CompassHubHandler;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Detail screen of one model object (nx://detail?tableName=...&oid=...). The object's
 * {@link DetailLayoutBuilder} ("activities" is shown by ActivityLayoutBuilder) supplies the layout
 * and fills it; this fragment runs the actions on the object: bookmark, schedule, check-in, reminder,
 * rating, notes, messages and location. A schedule item backed by a session shows the session.
 */
public class DetailFragment extends Fragment implements OnBuildCallback, IUpdatesActivityExtras, Navigator.NxUrlDefined {
    /**
     * These are package-private so BookmarkTask can log under this fragment's tag and debug
     * switch.
     */
    static final boolean DEBUG = DebugConstants.DEBUG_DETAIL;
    static final String TAG = DetailFragment.class.getSimpleName();

    private static final String STATE_BUILDER = "builder";
    /**
     * Builders are looked up by name inside the package of DetailLayoutBuilder.
     */
    private static final String BUILDER_PACKAGE = DetailLayoutBuilder.class.getPackage().getName();

    /** Builds and fills the screen; null when the table has no builder. */
    DetailLayoutBuilder builder;

    /**
     * onCreate may overwrite both fields when a schedule item points at another entity. Building,
     * bookmarks, ratings, notes and the screen url all use the overwritten pair.
     */
    private String tableName;
    private String oid;
    /**
     * Created on the first getBitmapHandler call and reused after that.
     */
    private BitmapHandlerFactory bitmapHandlerFactory;
    private ReminderManager reminderManager;

    /**
     * One listener serves every button that opens a url: the url is stored as the view's tag.
     * setupNotes, setupLocation and setupLocationLabel turn views into links this way.
     */
    private final View.OnClickListener sharedClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object url = v.getTag();
            // Tags that are not strings are ignored, as are clicks when the fragment is detached.
            if (url instanceof String && getActivity() != null) {
                Navigator.getInstance().openUrl((String) url, getActivity());
            }
        }
    };

    //---------------------------------------------------------------------------------------------
    // Lifecycle
    //---------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        tableName = tableNameFromArguments(args);
        oid = args != null ? args.getString("oid") : null;

        // A schedule item that stands for a session is shown as that session.
        if ("schedule_items".equals(tableName) && oid != null) {
            // The redirect needs both entity fields to be non-empty; otherwise the schedule item
            // itself is shown. For example, an item pointing at "activities"/"a1" becomes
            // tableName "activities" and oid "a1".
            ScheduleItem item = SyncObject.findFirstByOid(ScheduleItem.class, oid);
            if (item != null && !TextUtils.isEmpty(item.getEntityTableName()) && !TextUtils.isEmpty(item.getEntityRecordOid())) {
                tableName = item.getEntityTableName();
                oid = item.getEntityRecordOid();
            }
        }

        if (savedInstanceState != null) {
            // The class loader has to be set before reading the parcelable; otherwise the
            // builder's concrete class cannot be found when it is unparceled.
            savedInstanceState.setClassLoader(DetailLayoutBuilder.class.getClassLoader());
            builder = savedInstanceState.getParcelable(STATE_BUILDER);
        }
        // A restored builder wins, so its state survives recreation. Reflection runs only when
        // nothing was saved or restoring gave null.
        if (builder == null) {
            builder = createBuilder(tableName);
        }
        // The manager is created from the activity attached at this point and serves every
        // reminder check and change on this screen.
        reminderManager = new ReminderManager(getActivity());
    }

    /**
     * @return the table of the object shown, read from the "tableName" argument.
     */
    protected String tableNameFromArguments(Bundle args) {
        // Can be overridden. The schedule-item redirect in onCreate applies to whatever table this
        // returns.
        return args != null ? args.getString("tableName") : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no builder the table has no detail screen, so a plain centered text is shown and
        // onViewCreated builds nothing.
        if (builder == null) {
            return notAvailableView(inflater.getContext());
        }
        return inflater.inflate(builder.getLayoutID(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Building needs an oid; without one the inflated layout stays unfilled.
        if (builder != null && oid != null) {
            builder.build(this, oid);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (builder != null) {
            builder.onStop();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The builder is saved as a Parcelable so onCreate can restore it instead of creating a
        // new one by reflection.
        if (builder != null) {
            outState.putParcelable(STATE_BUILDER, builder);
        }
    }

    /**
     * The builder of a table is the class named after its model in the builder package, e.g.
     * "activities" is shown by ActivityLayoutBuilder and "people" (model Person) by PersonLayoutBuilder.
     */
    static DetailLayoutBuilder createBuilder(String tableName) {
        // The metadata mapping is tried first, then a name derived from the table. If neither
        // gives a name there is no builder, and the screen shows the not-available text.
        String modelName = EntityMetadata.relativeClassForTableName(tableName, false);
        if (modelName == null) {
            modelName = EntityMetadata.deriveClassNameFromTableName(tableName);
        }
        if (modelName == null) {
            return null;
        }
        // For example, the model name "Activity" gives ActivityLayoutBuilder in the builder
        // package, created through its no-argument constructor.
        String className = BUILDER_PACKAGE + "." + modelName + "LayoutBuilder";
        try {
            return (DetailLayoutBuilder) Class.forName(className).newInstance();
        } catch (ClassNotFoundException e) {
            CCLogger.warn(TAG, "createBuilder", "no detail screen for table " + tableName);
        } catch (java.lang.InstantiationException e) {
            CCLogger.error(TAG, "createBuilder", "could not create " + className, e);
        } catch (IllegalAccessException e) {
            CCLogger.error(TAG, "createBuilder", "could not create " + className, e);
        } catch (ClassCastException e) {
            CCLogger.error(TAG, "createBuilder", className + " is not a detail layout builder", e);
        }
        return null;
    }

    private View notAvailableView(Context context) {
        TextView text = new TextView(context);
        text.setGravity(Gravity.CENTER);
        text.setText(com.pelnenix.bearing.R.string.detail_not_available);
        return text;
    }

    /**
     * Called by the builder once the object was looked up; null when it does not exist.
     */
    public void onModelObjectLoaded(SyncObject object) {
        View view = getView();
        // Nothing is updated once the fragment's view is gone.
        if (view == null) {
            return;
        }
        // When the object does not exist, the list title shows the not-available text, and the
        // messages and contact buttons are left unset.
        if (object == null) {
            TextView title = (TextView) view.findViewById(R.id.cc_event_compass_list_title);
            if (title != null) {
                title.setText(com.pelnenix.bearing.R.string.detail_not_available);
            }
            return;
        }
        // These two depend on the object's type, which is only known once the object has loaded.
        setupMessagesButton(object);
        setupContactButton(object);
    }

    String getTableName() {
        return tableName;
    }

    String getOid() {
        return oid;
    }

    @Override
    public Uri getNxUrl() {
        // The url is rebuilt from the possibly redirected table and oid and bound to the active
        // event.
        return EventContentProvider.urlToUri(NavigatorUrl.detailUrlWithTableNameAndOid(tableName, oid),
                ActiveEventHelper.getActiveEvent(this));
    }

    //---------------------------------------------------------------------------------------------
    // Helpers for the builder and the listeners
    //---------------------------------------------------------------------------------------------

    public BitmapHandler getBitmapHandler() {
        // The factory is created lazily, on the first request, and then reused.
        if (bitmapHandlerFactory == null) {
            bitmapHandlerFactory = new BitmapHandlerFactory(getActivity());
        }
        return bitmapHandlerFactory.getBitmapHandler();
    }

    /**
     * @return a click listener that opens the url kept as the clicked view's tag.
     */
    public View.OnClickListener getSharedClickListener() {
        return sharedClickListener;
    }

    public void initTitleBar(String title) {
        // A null title or a detached fragment leaves the activity title unchanged.
        if (getActivity() != null && title != null) {
            getActivity().setTitle(title);
        }
    }

    /**
     * Lets the access handler hold the action back until the user logged in, if needed.
     *
     * @return true when the action must not run now
     */
    boolean actionRedirected(final SyncableAction action, final View v) {
        FragmentActivity activity = getActivity();
        // The access handler is a fragment tagged "access_handler" in the activity. Without it, or
        // when the fragment is detached, nothing is held back and the action runs.
        AccessHandler accessHandler = activity != null
                ? (AccessHandler) activity.getSupportFragmentManager().findFragmentByTag("access_handler") : null;
        if (accessHandler == null) {
            return false;
        }
        AccessDialogBuilder.SyncableActionHandler handler = null;
        // Only bookmarks get a handler; for every other action null is passed.
        if (action == SyncableAction.BOOKMARK) {
            // Choosing to sign in also makes the bookmark, before the login screen opens.
            handler = new AccessDialogBuilder.SyncableActionHandler() {
                @Override
                public boolean onPositiveButtonClick() {
                    toggleBookmark(v);
                    return false;
                }
            };
        }
        // A true result from handleAccess tells the caller to skip the action for now.
        return accessHandler.handleAccess(action, null, null, handler);
    }

    //---------------------------------------------------------------------------------------------
    // Schedule
    //---------------------------------------------------------------------------------------------

    @Override
    public void setupSchedulableButton() {
        View view = getView();
        if (view == null) {
            return;
        }
        View schedule = view.findViewById(R.id.cc_event_guide_detail_schedule_button);
        if (schedule != null) {
            schedule.setOnClickListener(new ScheduleClickListener(this));
        }
        View unschedule = view.findViewById(R.id.cc_event_guide_detail_unschedule_button);
        if (unschedule != null) {
            unschedule.setOnClickListener(new UnscheduleClickListener(this));
        }
        // Checking in and marking as attended keep the same record: a check-in.
        View.OnClickListener checkIn = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After a check-in the buttons are recomputed so the next available action
                // replaces the check-in button.
                if (!actionRedirected(SyncableAction.CHECK_IN, v)) {
                    checkIn();
                    setupScheduleButtonVisibility();
                }
            }
        };
        // Buttons that are missing from the layout are skipped.
        for (int id : new int[]{R.id.cc_event_guide_detail_checkin_button, R.id.cc_event_guide_detail_mark_attended_button}) {
            View button = view.findViewById(id);
            if (button != null) {
                button.setOnClickListener(checkIn);
            }
        }
        // Visibility is computed once here and again after each check-in.
        setupScheduleButtonVisibility();
    }

    /**
     * Shows the add button when the object can be added to the schedule and the remove button when
     * it can be removed; where the builder supports check-ins, the check-in, mark-as-attended or
     * checked-in button.
     */
    void setupScheduleButtonVisibility() {
        View view = getView();
        if (view == null) {
            return;
        }
        // A builder that is not schedulable gives NO_AVAILABLE_ACTION, which hides all five
        // buttons below.
        AvailableAction action = builder instanceof SchedulableLayoutBuilder
                ? ((SchedulableLayoutBuilder) builder).getNextAvailableAction() : AvailableAction.NO_AVAILABLE_ACTION;
        if (DEBUG) CCLogger.log(TAG, "setupScheduleButtonVisibility", "next action = " + action);
        setVisible(view.findViewById(R.id.cc_event_guide_detail_schedule_button), action == AvailableAction.ADD_TO_SCHEDULE);
        setVisible(view.findViewById(R.id.cc_event_guide_detail_unschedule_button), action == AvailableAction.REMOVE_FROM_SCHEDULE);
        // Even when the next action is CHECKIN, MARK_AS_ATTENDED or CHECKED_IN, those buttons stay
        // hidden if the builder does not support check-ins.
        boolean checkins = builder != null && builder.supportsCheckins();
        setVisible(view.findViewById(R.id.cc_event_guide_detail_checkin_button), checkins && action == AvailableAction.CHECKIN);
        setVisible(view.findViewById(R.id.cc_event_guide_detail_mark_attended_button), checkins && action == AvailableAction.MARK_AS_ATTENDED);
        setVisible(view.findViewById(R.id.cc_event_guide_detail_checked_in_button), checkins && action == AvailableAction.CHECKED_IN);
    }

    /**
     * Checks the user in to the shown session: a CHECKIN compass item, created on the hub
     * (CompassHubHandler queues it when it cannot be sent now).
     */
    void checkIn() {
        SyncObject object = builder != null ? builder.getModelObject() : null;
        if (object == null) {
            return;
        }
        // The check-in points at the shown object by its table and oid.
        CompassItem checkin = new CompassItem();
        checkin.setEntityTableName(object.getTableName());
        checkin.setEntityRecordOid(object.getOid());
        checkin.setShareType(CompassItem.ShareType.CHECKIN);
        // The item is saved locally first and then sent to the hub's check-in url.
        checkin.save();
        new CompassHubHandler().doCreate(new CompassUriBuilder(CompassUriBuilder.UrlType.V3_CHECKIN_URL).toString(), checkin);
    }

    /**
     * Adds the shown session to the user's schedule.
     */
    void addToSchedule(View v) {
        SyncObject object = builder != null ? builder.getModelObject() : null;
        // Only Activity objects can be added; any other object is ignored.
        if (object instanceof Activity) {
            MyScheduleHandler.addToSchedule((Activity) object);
            // Marks the schedule as changed in the shared MyScheduleUpdateStatus.
            MyScheduleUpdateStatus.getInstance().setUpdated(true);
        }
    }

    /**
     * Removes the shown session from the user's schedule.
     */
    void removeFromSchedule(View v) {
        SyncObject object = builder != null ? builder.getModelObject() : null;
        // Removing works for any object by its table and oid, unlike adding, which needs an
        // Activity.
        if (object != null) {
            MyScheduleHandler.removeFromSchedule(object.getTableName(), object.getOid());
            MyScheduleUpdateStatus.getInstance().setUpdated(true);
        }
    }

    //---------------------------------------------------------------------------------------------
    // Bookmark
    //---------------------------------------------------------------------------------------------

    /**
     * Shows whether the object is bookmarked and lets the user toggle it.
     */
    public void setupBookmarks() {
        View view = getView();
        SyncObject object = builder != null ? builder.getModelObject() : null;
        View button = view != null ? view.findViewById(R.id.cc_event_guide_detail_bookmark_button) : null;
        if (button == null || object == null) {
            return;
        }
        // The button's selected state shows whether the object is stored as bookmarked.
        button.setSelected(Bookmark.isBookmark(tableName, object.getOid()));
        button.setOnClickListener(new BookmarkClickListener(this));
        button.setVisibility(View.VISIBLE);
    }

    /**
     * Toggles the bookmark off the main thread and sets the button to the stored state.
     */
    void toggleBookmark(View v) {
        // The task reads the object and table from this fragment when it runs, and afterwards sets
        // v to the stored state.
        new BookmarkTask(this, v).execute();
    }

    //---------------------------------------------------------------------------------------------
    // Reminder
    //---------------------------------------------------------------------------------------------

    @Override
    public void setupRemindableButton(final IRemindable remindable) {
        View view = getView();
        final View button = view != null ? view.findViewById(R.id.cc_event_guide_detail_reminder_button) : null;
        if (button == null) {
            return;
        }
        // The button shows only for a future start time; a session that has already started, or
        // one without a start time, hides it.
        boolean upcoming = remindable != null && remindable.getStartDatetime() != null
                && remindable.getStartDatetime().getTime() > System.currentTimeMillis();
        setVisible(button, upcoming);
        if (!upcoming) {
            return;
        }
        // The initial state comes from hasReminder, checked when the button is set up.
        button.setSelected(reminderManager.hasReminder(remindable));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Which change to make is read from the button before the task runs: an unselected
                // button means add.
                final boolean add = !button.isSelected();
                new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        return add ? reminderManager.addReminder(remindable) : reminderManager.removeReminder(remindable);
                    }

                    @Override
                    protected void onPostExecute(Boolean changed) {
                        // The button and the toast change only when the manager reports that
                        // something changed.
                        if (changed) {
                            button.setSelected(add);
                            // The activity may be gone by the time the task finishes, in which
                            // case no toast is shown.
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), add ? com.pelnenix.bearing.R.string.reminder_set
                                        : com.pelnenix.bearing.R.string.reminder_removed, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }.execute();
            }
        });
    }

    //---------------------------------------------------------------------------------------------
    // Rating, notes, attendees, location, messages
    //---------------------------------------------------------------------------------------------

    /**
     * Shows the user's rating of the object and saves changes, when the event allows ratings.
     */
    public void setupRatings() {
        View view = getView();
        View ratingView = view != null ? view.findViewById(R.id.cc_event_guide_detail_rating_bar) : null;
        final SyncObject object = builder != null ? builder.getModelObject() : null;
        if (!(ratingView instanceof RatingBar) || object == null) {
            return;
        }
        final RatingBar ratingBar = (RatingBar) ratingView;
        Event event = Event.getSelectedEvent();
        // Ratings need a selected event with rating enabled; a null flag counts as disabled.
        boolean enabled = event != null && Boolean.TRUE.equals(event.isRatingEnabled());
        setVisible(ratingBar, enabled);
        if (!enabled) {
            return;
        }
        final RatingManager ratingManager = new RatingManager(tableName, object.getOid());
        int rating = ratingManager.getRating();
        // Stored ratings that are not positive show as zero stars; for example, -1 shows 0.
        ratingBar.setRating(rating > 0 ? rating : 0);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(final RatingBar bar, final float value, boolean fromUser) {
                // Changes made by code are ignored, and user changes may be held back for login.
                if (!fromUser || actionRedirected(SyncableAction.RATING, bar)) {
                    return;
                }
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        // Math.round turns the bar's float value into whole stars; for example,
                        // 3.5 is saved as 4.
                        ratingManager.saveRating(Math.round(value));
                        return null;
                    }
                }.execute();
            }
        });
    }

    /**
     * Shows a button to the user's note on the object when there is one.
     */
    public void setupNotes() {
        View view = getView();
        View button = view != null ? view.findViewById(R.id.cc_event_guide_detail_notes_button) : null;
        SyncObject object = builder != null ? builder.getModelObject() : null;
        if (button == null || object == null) {
            return;
        }
        // The object's notes are compass items of share type NOTE, sorted newest first by
        // updated_at.
        List<CompassItem> notes = SyncObject.findByCriteria(CompassItem.class,
                "entity_table_name = ? AND entity_record_oid = ? AND share_type = ?",
                new String[]{tableName, object.getOid(), String.valueOf(CompassItem.ShareType.NOTE)}, "updated_at DESC");
        if (notes == null || notes.isEmpty()) {
            button.setVisibility(View.GONE);
        } else {
            // Only the newest note is linked; its note url goes into the tag for the shared
            // listener.
            button.setTag(SocialSharingHandler.getNxUrlForNote(notes.get(0).getOid()));
            button.setOnClickListener(sharedClickListener);
            button.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks the hub how many attendees the session has and shows the count when it answers.
     */
    public void setupAttendeeCount() {
        View view = getView();
        View countView = view != null ? view.findViewById(R.id.cc_event_guide_detail_attendee_count) : null;
        SyncObject object = builder != null ? builder.getModelObject() : null;
        if (countView == null || object == null) {
            return;
        }
        // The count stays hidden until finishedFetchingExtras provides one. Without a network, or
        // for objects that are not Activities, no fetch starts and it stays hidden.
        countView.setVisibility(View.GONE);
        if (object instanceof Activity && NetworkAvailabilityCheck.isNetworkAvailable()) {
            new ActivityExtrasFetcher(this).fetchExtrasForOid(object.getOid());
        }
    }

    @Override
    public void finishedFetchingExtras(boolean errorCurrentlyInChain, ArrayList<JSONObject> listInOrder) {
        View view = getView();
        // Any error in the chain, a missing list or a missing view drops the result.
        if (errorCurrentlyInChain || listInOrder == null || view == null) {
            return;
        }
        View countView = view.findViewById(R.id.cc_event_guide_detail_attendee_count);
        if (!(countView instanceof TextView)) {
            return;
        }
        for (JSONObject extras : listInOrder) {
            // Only entries for the shown oid count. For example, {"oid": oid, "attendee_count":
            // 12} shows 12, while a missing count gives -1 and leaves the view hidden.
            if (oid != null && oid.equals(extras.optString("oid"))) {
                int count = extras.optInt("attendee_count", -1);
                if (count >= 0) {
                    ((TextView) countView).setText(getString(com.pelnenix.bearing.R.string.detail_attendee_count, count));
                    countView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Shows the map button for the location, when the object has one.
     */
    public void setupLocation(String url) {
        View view = getView();
        View button = view != null ? view.findViewById(R.id.cc_event_guide_detail_location_button) : null;
        if (button == null) {
            return;
        }
        // A null url hides the map button.
        if (url == null) {
            button.setVisibility(View.GONE);
        } else {
            button.setTag(url);
            button.setOnClickListener(sharedClickListener);
            button.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the location name; tapping it opens the location when there is one.
     */
    public void setupLocationLabel(String locationOid, String locationName) {
        View view = getView();
        View label = view != null ? view.findViewById(R.id.cc_event_compass_list_location_text) : null;
        if (label == null) {
            return;
        }
        // The label is shown only when there is a location name.
        setVisible(label, !TextUtils.isEmpty(locationName));
        // With a location oid the label links to that location's detail. Otherwise its listener
        // and clickability are removed so it keeps no earlier link.
        if (!TextUtils.isEmpty(locationOid)) {
            label.setTag(NavigatorUrl.detailUrlWithTableNameAndOid("locations", locationOid));
            label.setOnClickListener(sharedClickListener);
        } else {
            label.setOnClickListener(null);
            label.setClickable(false);
        }
    }

    /**
     * Attendees can be messaged from their detail.
     */
    private void setupMessagesButton(SyncObject object) {
        View view = getView();
        View button = view != null ? view.findViewById(R.id.cc_event_guide_detail_messages_button) : null;
        if (button == null) {
            return;
        }
        // Only attendees can be messaged; for any other object the button is hidden.
        boolean canMessage = object instanceof Attendee;
        setVisible(button, canMessage);
        if (canMessage) {
            button.setOnClickListener(new MessagesClickListener(this));
        }
    }

    /**
     * A signed-in user adds an attendee, person or organization to the contacts, which shares the
     * user's own contact with them through the hub (ContactSharingHandler).
     */
    private void setupContactButton(SyncObject object) {
        View view = getView();
        View button = view != null ? view.findViewById(R.id.cc_event_guide_detail_contact_button) : null;
        if (button == null) {
            return;
        }
        // Shown only for IContact objects while signed in. After a tap the button hides itself, so
        // each press sends one add.
        setVisible(button, object instanceof IContact && AuthenticationHelper.isAuthenticated());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ContactSharingHandler().addContact(tableName, oid);
                v.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Null views are skipped, so callers can pass findViewById results straight in.
     */
    private static void setVisible(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
