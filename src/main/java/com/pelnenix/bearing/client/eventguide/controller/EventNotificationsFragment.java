/*
 * Shows an event's notifications and reminders as a sectioned, endlessly loading list, and lets
 * the user select reminders for deletion through a contextual action mode. setupDataSource builds
 * a chain of adapters over one model: the notifications data source is wrapped by a sectioned
 * adapter, which is wrapped by an endless adapter, and the fragment and both wrappers are
 * registered as delegates of that model. The deletion handler holds the selected reminders; taps
 * and long presses toggle entries in it, and its callbacks start, retitle or finish the action
 * mode. The handler is parcelled on save and restored in onCreate, and every finished load marks
 * the model's unread items as read.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.eventguide.controller.list.EventNotificationsDataSourceAdapter;
import com.pelnenix.bearing.client.eventguide.model.list.EventNotificationsModel;
import com.pelnenix.bearing.client.eventguide.model.list.ListItem;
import com.pelnenix.bearing.client.global.controller.ListViewFragment;
import com.pelnenix.bearing.client.global.controller.list.EndlessDataSourceAdapter;
import com.pelnenix.bearing.client.global.controller.list.SectionedListDataSourceAdapter;
import com.pelnenix.bearing.client.global.model.list.IModel;
import com.pelnenix.bearing.client.global.model.list.IModelDelegate;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.EventNotification;
import com.pelnenix.bearing.client.multiselect.AListItemMultiSelectHandler;
import com.pelnenix.bearing.client.multiselect.ListItemSelectionHandler;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.notifications.EventNotificationsHandler;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.bearing.client.util.resource.handler.ListBitmapHandler;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterType;

import java.util.Collection;
import java.util.List;

/**
 * Lists the event's notifications and reminders.
 */
public class EventNotificationsFragment extends ListViewFragment implements AdapterView.OnItemLongClickListener, IModelDelegate, AListItemMultiSelectHandler.ListSelectionCallback {
    public static final String TAG = EventNotificationsFragment.class.getSimpleName();
    /**
     * Gates the debug logging in the lifecycle and click handlers.
     */
    private static final boolean DEBUG = DebugConstants.DEBUG_NOTIFICATION_LIST;

    /**
     * Created on first use by getBitmapHandler and reused after that.
     */
    BitmapHandlerFactory bitmapHandlerFactory;
    /**
     * Created in setupDataSource and shared by this fragment and the adapters, which all listen to
     * it as delegates.
     */
    private EventNotificationsModel<List<ListItem<EventNotification>>> _model;
    /**
     * Holds the selected reminders; the data source adapter, the click handlers and the action
     * mode all read or change this one instance.
     */
    private ListItemSelectionHandler<EventNotification> deletionHandler;
    /**
     * Performs the deletions in onConfirmAction and the mark-as-read step in modelDidFinishLoad.
     */
    EventNotificationsHandler handler = new EventNotificationsHandler();
    /**
     * Passed to the EventNotificationsModel constructor as its initial data in setupDataSource.
     */
    private List<ListItem<EventNotification>> _savedModelData = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved bundle means recreation, so the selection written under "delete_queue" in
        // onSaveInstanceState is read back; otherwise the selection starts as a new, empty
        // handler.
        if (savedInstanceState != null) {
            deletionHandler = savedInstanceState.getParcelable("delete_queue");
        } else {
            deletionHandler = new EventNotificationListItemDeletionHandler();
        }
        // Set in both branches so that selection changes reach onToggleSelection and
        // onConfirmAction on this instance.
        deletionHandler.setCallback(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                       Bundle savedInstanceState) {
        // attachToRoot is false because the fragment's view is attached by the framework, not by
        // the inflater.
        return inflater.inflate(R.layout.view_card_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Long presses go to onItemLongClick, which is the entry point for starting a selection.
        getListView().setOnItemLongClickListener(this);
        this.setNoDataMessage(android.R.id.empty, getString(com.pelnenix.bearing.R.string.notification_no_data));
        // A transparent selector removes the list's default press highlight.
        getListView().setSelector(android.R.color.transparent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // mActionMode is nulled in onSaveInstanceState, so a restored non-empty selection would
        // otherwise have no action mode; one is started here and titled with the count, for
        // example number_selected formatted with 3 when three reminders are queued.
        if (deletionHandler != null && !deletionHandler.isEmpty()) {
            if (mActionMode == null) {
                mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(mActionModeCallback);
            }
            mActionMode.setTitle(String.format(getResources().getString(com.pelnenix.bearing.R.string.number_selected), deletionHandler.size()));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        //set up page view metrics
        this.getMetricsStringValues().put(TrackedParameterType.VIEW_TITLE,
                String.format("%s > %s",
                    getResources().getString(com.pelnenix.bearing.R.string.cc_event_compass),
                    getResources().getString(com.pelnenix.bearing.R.string.cc_event_notifications)
                ));
        // The view title put into the metric values above is the two resource strings joined with
        // " > ", and it travels with this page-view event.
        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED,
                TrackedParameterType.VIEW_TYPE_LIST,
                null, this.getArguments(), this.getMetricsStringValues());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under the key that onCreate reads, so the pending selection survives recreation.
        outState.putParcelable("delete_queue", deletionHandler);
        mActionMode = null; // can't save an action mode, so nullify
    }

    @Override
    public void onStop() {
        super.onStop();
        if (DEBUG) {
            CCLogger.log(TAG, "onStop", "");
        }
        // Finishing runs onDestroyActionMode, which clears the selection while mActionMode is
        // still set; if onSaveInstanceState already nulled the field, nothing is finished here and
        // the selection stays for restoration.
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    @Override
    protected void setupDataSource(Bundle intentExtras) {
        // The data source receives the same deletion handler this fragment toggles, so both see
        // one selection.
        EventNotificationsDataSourceAdapter dataSource = new EventNotificationsDataSourceAdapter(deletionHandler);

        // Populate the model (the model will load the data, probably).
        // pass in any model data to populate the Model with
        this._model = new EventNotificationsModel<>(_savedModelData);
        // add this (EventNotificationsFragment) as a delegate of this model
        this._model.addDelegate(this);
        // The data source reads from the model, loads images through the list bitmap handler and
        // reports back to this fragment.
        dataSource.setModel(this._model);
        dataSource.setLoadableHandler(getBitmapHandler());
        dataSource.setDelegate(this);

        // Wraps the data source and groups its rows under headers built from the given header
        // layout and title view.
        SectionedListDataSourceAdapter sectionedDataSourceAdapter = new SectionedListDataSourceAdapter(this.getActivity(),
                dataSource, this._model,
                R.layout.list_item_event_notification_header, R.id.list_header_title);
        // Each wrapper is registered with the model as well, so every layer is told about load
        // events.
        this._model.addDelegate(sectionedDataSourceAdapter);
        EndlessDataSourceAdapter endlessAdapter = new EndlessDataSourceAdapter(this.getActivity(), sectionedDataSourceAdapter, R.layout.list_item_loading);
        this._model.addDelegate(endlessAdapter);
        // The endless adapter is the outermost one, so positions passed to the click handlers are
        // positions in it and items are fetched through getListAdapter().
        setListAdapter(endlessAdapter);

        // only load the model if we don't have any data
        if (!this._model.isLoaded()) {
            // Skipped when the model already counts as loaded, so a rebuilt data source does not
            // trigger a second load.
            this._model.loadWithMore(false);
        }
    }

    ListBitmapHandler getBitmapHandler() {
        // The factory is built once per fragment with the default avatar as the placeholder image.
        if(bitmapHandlerFactory == null) {
            bitmapHandlerFactory = new BitmapHandlerFactory(this.getActivity());
            bitmapHandlerFactory.setDefaultLoadable(com.pelnenix.bearing.R.drawable.default_avatar);
        }

        return bitmapHandlerFactory.getListBitmapHandler();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Positions the adapter reports as disabled are ignored entirely.
        boolean enabled = getListAdapter().isEnabled(position);
        if (DEBUG) {
            CCLogger.log(TAG, "onListItemClick", String.format("registered click : view = %s, position = %s, id = %s, enabled = %s", (v.getId() != View.NO_ID) ? v.getResources().getResourceName(v.getId()) : v.getClass(), position, id, enabled));
        }
        if (enabled) {
            ListItem<EventNotification> listItem = (ListItem<EventNotification>) getListAdapter().getItem(position);
            EventNotification notification = listItem.getData();
            String nxUrl = null;

            // The entity table name must equal a NotificationType constant name; Enum.valueOf
            // throws IllegalArgumentException for any other value and NullPointerException for
            // null.
            EventNotificationsHandler.NotificationType layoutType = EventNotificationsHandler.NotificationType.valueOf(notification.getEntityTableName());
            switch (layoutType) {
                case notifications:
                    // Plain notifications open their own URL, and only when it is non-empty.
                    if (!StringUtility.isNullOrEmpty(notification.getNotificationUrl())) {
                        nxUrl = notification.getNotificationUrl();
                    }
                    break;
                case reminders:
                    // With nothing selected, a reminder tap opens the linked activity; once a
                    // selection exists, a tap toggles the reminder instead.
                    if (deletionHandler.isEmpty()) {
                        nxUrl = getNXUrlForActivity(notification);
                    } else {
                        deletionHandler.toggleSelection(notification);
                        // Redraws the visible rows so they reflect the changed selection.
                        getListView().invalidateViews();
                    }
                    break;
            }
            if (DEBUG) {
                CCLogger.log(String.format("EventNotificationsFragment.onListItemClick : position clicked : %s, entityTableName : %s, entityRecordOid : %s, nxUrl : %s", position, notification.getEntityTableName(), notification.getEntityRecordOid(), nxUrl));
            }
            // nxUrl stays null when there is nothing to open, such as a notification without a URL
            // or a tap that toggled a selection.
            if (nxUrl != null) {
                Navigator.getInstance().openUrl(nxUrl, getActivity());
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
        boolean enabled = getListAdapter().isEnabled(position);
        if (DEBUG) {
            CCLogger.log(TAG, "onItemLongClick", String.format("registered click : view = %s, position = %s, id = %s, enabled = %s", (v.getId() != View.NO_ID) ? v.getResources().getResourceName(v.getId()) : v.getClass(), position, id, enabled));
        }
        if (enabled) {
            ListItem<EventNotification> listItem = (ListItem<EventNotification>) getListAdapter().getItem(position);
            EventNotification notification = listItem.getData();

            // Only reminders can be selected; a long press on any other type does nothing.
            EventNotificationsHandler.NotificationType layoutType = EventNotificationsHandler.NotificationType.valueOf(notification.getEntityTableName());
            switch (layoutType) {
                case reminders:
                    deletionHandler.toggleSelection(notification);
                    getListView().invalidateViews();
                    break;
            }
        }
        // Returning true consumes the long press even when the item is disabled or not a reminder.
        return true;
    }

    /**
     * Builds the NX url to go to the respective activity
     * @param notification The notification object
     * @return String The NX URL for the notification object
     */
    private String getNXUrlForActivity(EventNotification notification) {
        // The URL points at the activity detail view, with tableName set to activities and oid
        // taken from the notification's activity oid.
        CompassUriBuilder builder = new CompassUriBuilder();
        builder.encodedPath("nx://detail");
        builder.appendQueryParameter("tableName", "activities");
        builder.appendQueryParameter("oid", notification.getActivityOid());
        return builder.toString();
    }

    /**
     * Null whenever no contextual action mode is showing; onResume, onToggleSelection and the
     * callback below check it before starting or reusing a mode.
     */
    protected ActionMode mActionMode;
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        // Called when the action mode is created; startSupportActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Add the delete action to the context menu
            MenuItem deleteAction = menu.add(0, R.id.action_delete, 0, com.pelnenix.bearing.R.string.delete_button);
            // The delete action is always shown as an icon in the action bar.
            deleteAction.setIcon(android.R.drawable.ic_menu_delete);
            MenuItemCompat.setShowAsAction(deleteAction, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The menu is fully built in onCreateActionMode, so nothing changes here.
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_delete:
                    // After the queue is processed, onToggleSelection finishes the mode if the
                    // selection is now empty, or updates the count otherwise.
                    deletionHandler.deleteItemsInQueue();
                    onToggleSelection(deletionHandler);
                    return true;
                default:
                    return false;
            }
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // The selection is cleared only while mActionMode is set; after onSaveInstanceState
            // nulled it, the queue is kept for restoration.
            if (mActionMode != null && deletionHandler != null) {
                deletionHandler.clear();
                getListView().invalidateViews();
            }
            mActionMode = null;
        }
    };

    @Override
    public void onConfirmAction(AListItemMultiSelectHandler<?> handler) {
        // Deletes go through EventNotificationsHandler only for this handler type, but the model
        // is reloaded in every case so the list drops the deleted rows.
        if (handler instanceof EventNotificationListItemDeletionHandler) {
            Collection<EventNotification> queue = (Collection<EventNotification>)((EventNotificationListItemDeletionHandler) handler).getSelectedItems();
            for(EventNotification eventNotification: queue) {
                this.handler.deleteNotification(eventNotification);
            }
        }
        _model.loadWithMore(false);
    }

    @Override
    public void onToggleSelection(AListItemMultiSelectHandler<?> handler) {
        // getActivity() is null when the fragment is detached, and then the action mode is left
        // alone.
        if (getActivity() != null) {
            if (mActionMode == null) {
                // The first selection starts the action mode.
                mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(mActionModeCallback);
            }
            if (deletionHandler != null && mActionMode != null) {
                // An empty selection ends the mode, which in turn clears and redraws through
                // onDestroyActionMode; otherwise the title shows the count, for example 2
                // selected.
                if (deletionHandler.isEmpty()) {
                    mActionMode.finish();
                } else {
                    mActionMode.setTitle(String.format(getResources().getString(com.pelnenix.bearing.R.string.number_selected), deletionHandler.size()));
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            // Same handling as the action mode's delete button.
            case R.id.action_delete:
                deletionHandler.deleteItemsInQueue();
                onToggleSelection(deletionHandler);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /*************************************************************************
     ** START MODEL DELEGATE METHODS
     */

    @Override
    public IModel getModel() {
        return _model;
    }

    @Override
    public void modelDidStartLoad(IModel model) {
        // do nothing
    }

    @Override
    public void modelDidFinishLoad(IModel model) {
        // Runs after each finished load, so newly shown unread items are marked as read straight
        // away.
        List<EventNotification> data = this._model.getUnreadItems();
        this.handler.markAsRead(data);
    }

    @Override
    public void modelDidFailLoadWithError(IModel model, String error) {
        // do nothing
    }

    @Override
    public void modelDidCancelLoad(IModel model) {
        // do nothing
    }

    @Override
    public void modelDidChange(IModel model) {
        // do nothing
    }

    /*************************************************************************
     ** END MODEL DELEGATE METHODS
     */
}
