/*
 * Shows one event's schedule as a sectioned list filtered by day, in one of two modes: mode 0
 * lists all activity tracks and can apply a filter, and mode 1 lists the user's own schedule with
 * export and add actions. The day chosen in the spinner is stored in currentDate, which feeds both
 * the list URI and the loader's selection. A day change, a filter result, an add result, a content
 * change or a toggle restarts the single cursor loader. onLoadFinished hands the cursor to
 * ScheduleRecyclerAdapter, which is wrapped by an adapter that adds hour headers. Saved instance
 * state carries the mode, the day, the spinner model, the section state and the filter across
 * recreation.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.InjectView;

import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.detail.SessionDetailFragment;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleAddController;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleUpdateStatus;
import com.pelnenix.bearing.client.eventguide.myschedule.fragment.ExportCalendarDialogFragment;
import com.pelnenix.bearing.client.eventguide.schedule.adapter.ChangesTracker;
import com.pelnenix.bearing.client.eventguide.schedule.adapter.ScheduleRecyclerAdapter;
import com.pelnenix.bearing.client.eventguide.schedule.adapter.ScheduleSpinnerAdapter;
import com.pelnenix.bearing.client.eventguide.schedule.adapter.ScheduleSpinnerModel;
import com.pelnenix.bearing.client.global.controller.RecyclerFragment;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.navigator.access.AccessHandler;
import com.pelnenix.bearing.client.util.ActionBarMenuItemStyler;
import com.pelnenix.bearing.client.util.db.AppContentProvider;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.view.SectionParcelable;
import com.pelnenix.bearing.client.view.SimpleSectionedRecyclerViewAdapter;
import com.pelnenix.bearing.widget.BaseDrawerActivity;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.util.date.DateUtility;
import com.pelnenix.view.DividerItemDecoration;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Uses one loader id for every query. Its Navigator URL is always the activity-tracks list,
 * whatever the mode.
 */
public class ScheduleFragment extends RecyclerFragment implements LoaderManager.LoaderCallbacks<Cursor>, Navigator.NxUrlDefined {
    private static final String CURRENT_DATE_SELECTION = "CURRENT_DATE_SELECTION";
    private static final String TAG = ScheduleFragment.class.getSimpleName();
    public static final boolean DEBUG = DebugConstants.DEBUG_SCHEDULE;
    private static final String STATE_SPINNER_MODEL = "spinner_model";
    /**
     * The add screen is started through the activity with this code, while the filter screen is
     * started from the fragment itself with code 99.
     */
    private static final int ADD_EVENT_DIALOG_REQUEST_CODE = 1234;
    private static final int SCHEDULE_FILTER_REQUEST_CODE = 99;
    private static final String STATE_SAVED_SECTION_STATE = "sectionParcelable";
    private static final String STATE_MODE = "mode";

    // Arguments bundle keys
    private static final String ARG_MODE = "mode";
    private static final String ARG_SCHEDULE_FILTER_OBJECT = "scheduleFilterObject";

    /**
     * Holds the same string as ARG_SCHEDULE_FILTER_OBJECT, so the argument, the saved state, the
     * extra sent to the filter screen and the extra read back from its result all use one key.
     */
    private static final String STATE_SCHEDULE_FILTER_OBJECT = "scheduleFilterObject";

    /**
     * Every reload calls restartLoader with this id, and onLoadFinished only updates the list for
     * loaders with this id.
     */
    private static final int LOADER_ID = 200;

    /**
     * Holds the cursor and binds the rows. It is created once in initAdapter and reused when the
     * view is recreated.
     */
    private ScheduleRecyclerAdapter adapter;
    /**
     * Wraps adapter with section headers, and this wrapper is what gets set on the RecyclerView.
     * It is created once per fragment instance.
     */
    private SimpleSectionedRecyclerViewAdapter sectionedAdapter;
    /**
     * Section state captured in onDestroyView and onSaveInstanceState. onLoadFinished applies it
     * once when a new cursor arrives. It is set to null whenever the list contents change, so the
     * sections are rebuilt.
     */
    private SectionParcelable savedSectionParcelable;
    @InjectView(R.id.cc_event_guide_schedule_spinner)
    Spinner daySpinner;
    private ScheduleSpinnerAdapter spinnerAdapter;
    /**
     * Created on first use by getContentObserver and set to null in onStop, so each onStart
     * registers a new observer.
     */
    private ContentObserver observer;
    private DateFormat eventTimeFormat;
    /**
     * Restored from saved state, or built from getListUri in initSpinner. onSaveInstanceState
     * replaces it with the spinner adapter's current model before saving.
     */
    private ScheduleSpinnerModel spinnerModel;

    // The mode for the fragment.
    //                    0 := All schedule item.
    //                    1 := My schedule items.
    private int mode;

    /**
     * Identifier of the day currently selected in the day spinner.
     */
    private String currentDate;

    // the layout manager state that is restored after the list reloads.
    private Parcelable listState;
    /**
     * Found by the "access_handler" tag in onStart. While it is null, the add action does nothing.
     */
    private AccessHandler accessHandler;

    // Used by the filter to let the user know we have a filter selected and if the filter is applied.
    ScheduleFilterObject filterObject;
    /**
     * Kept from onPrepareOptionsMenu so the background export check can later show or hide the
     * export item.
     */
    Menu menu;
    /**
     * Set after a schedule toggle finishes. The next SpinnerUpdateRunnable then restarts the
     * loader and resets this flag.
     */
    boolean hasChanged;

    /**
     * Attached to the banner's clear button each time a filter name is shown.
     */
    private View.OnClickListener clearFilterButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            clearFilter();
        }
    };

    final int getMode() {
        return this.mode;
    }

    /** * should return the list url for the fragment to use to display items */
    @Override
    protected Uri getListUri() {
        // Mode 0 reads the activity-tracks list and any other mode reads my-schedule. currentDate
        // is then added as the last path segment. For example, mode 0 with currentDate "after"
        // gives the activity-tracks list URI ending in "/after".
        Uri.Builder b;
        if ( getMode() == 0 ) {
            b = EventContentProvider.buildListUri( ActiveEventHelper.getActiveEvent( getActivity() ), "activity-tracks" );
        } else {
            b = EventContentProvider.buildListUri( ActiveEventHelper.getActiveEvent( getActivity() ), "my-schedule" );
        }
        b.appendPath( currentDate );
        return b.build();
    }

    @Override
    public void setUserVisibleHint( final boolean isVisibleToUser ){
        super.setUserVisibleHint( isVisibleToUser );
        // A visibility change in mode 1 refreshes the spinner without forcing a reload. The
        // runnable still restarts the loader if the day differs from the list's tag or if a toggle
        // has set hasChanged.
        if ( isVisibleToUser && isAdded() ) {
            if ( this.getMode() != 0 ) {
                spinnerAdapter.refresh( getActivity(),
                                        new SpinnerUpdateRunnable( false ) );
            }
        }
    }

    private ContentObserver getContentObserver() {
        if ( observer == null ) {
            // With a main looper Handler, onChange runs on the main thread. The one instance is
            // registered for both URIs in onStart.
            observer = new ContentObserver( new Handler( Looper.getMainLooper() ) ) {
                @Override
                public void onChange( boolean selfChange, Uri uri ) {
                    super.onChange( selfChange, uri );
                    // A change can arrive after the fragment has detached, and then there is
                    // nothing to update.
                    if ( getActivity() == null ) {
                        return;
                    }
                    Event event = ActiveEventHelper.getActiveEvent( ScheduleFragment.this );
                    // A change to the event itself only updates whether schedule adding is
                    // enabled. A change to either list URI (without a day segment, matching what
                    // onStart registers) refreshes the spinner and forces a reload.
                    if ( event != null && AppContentProvider.getEventUri( event ).equals( uri ) ) {
                        adapter.enableScheduleAdd( event.isActivitySchedulingEnabled() );
                    } else if ( EventContentProvider.buildListUri( event, "activity-tracks" ).build().equals( uri ) ||
                            EventContentProvider.buildListUri( event, "my-schedule" ).build().equals( uri ) ) {
                        if ( spinnerAdapter != null ) {
                            spinnerAdapter.refresh( getActivity(), new SpinnerUpdateRunnable( true ) );
                        }
                    }
                }
            };
        }

        return observer;
    }

    @Override
    public void onCreateOptionsMenu( Menu menu, MenuInflater inflater ) {
        super.onCreateOptionsMenu( menu, inflater );

        // Only mode 1 gets the inflated menu that holds the export and add items, and only mode 0
        // gets the filter action. Any other mode gets neither.
        if ( getMode() == 1 ) {
            inflater.inflate( R.menu.myschedule_fragment, menu );
        }

        if ( getMode() == 0 ) {
            // Add the menu item filter
            MenuItem filterMenuItem = menu.add( com.pelnenix.bearing.R.string.action_schedule_filter );
            TextView filterTextView = buildFilterMenuItem();
            filterMenuItem.setActionView( filterTextView );
            filterMenuItem.setShowAsAction( 6 );
        }
    }

    /**
     * Returns a styled text action view. Tapping it opens ScheduleFilterActivity with the active
     * event and the current filter. The chosen filter comes back in onActivityResult under request
     * code 99.
     */
    protected TextView buildFilterMenuItem() {
        final int textColor = getResources().getColor( R.color.nav_bar_text );

        TextView filterMenu = ActionBarMenuItemStyler.getStyledTextActionView(getActivity(),
                textColor, android.R.color.holo_blue_light, android.R.color.transparent, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent scheduleFilterActivity = new Intent( getActivity(), ScheduleFilterActivity.class );
                        Event event = ActiveEventHelper.getActiveEvent( ScheduleFragment.this );
                        scheduleFilterActivity.putExtra( "filter_event", event );
                        scheduleFilterActivity.putExtra( STATE_SCHEDULE_FILTER_OBJECT, filterObject );
                        // Started from this fragment, so its onActivityResult receives the result
                        // for request code 99.
                        startActivityForResult( scheduleFilterActivity, SCHEDULE_FILTER_REQUEST_CODE );
                    }
                } );
        filterMenu.setText( com.pelnenix.bearing.R.string.action_schedule_filter );
        return filterMenu;
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setHasOptionsMenu( true );
        Bundle args = getArguments();

        // set data from the savedInstanceState first
        if ( savedInstanceState != null ) {
            this.spinnerModel = savedInstanceState.getParcelable( STATE_SPINNER_MODEL );
            this.currentDate = savedInstanceState.getString( CURRENT_DATE_SELECTION );
            this.savedSectionParcelable = savedInstanceState.getParcelable( STATE_SAVED_SECTION_STATE );
            this.mode = savedInstanceState.getInt( STATE_MODE );
            this.filterObject = savedInstanceState.getParcelable( STATE_SCHEDULE_FILTER_OBJECT );
        }
        else if ( args != null ) {
            // then the bundle
            this.mode = args.getInt( ScheduleFragment.ARG_MODE );
            this.filterObject = args.getParcelable( ScheduleFragment.ARG_SCHEDULE_FILTER_OBJECT );
        }

        // Later code such as sendAnalytics calls filterObject methods without a null check, so a
        // missing filter becomes an explicit no-filter object.
        if ( this.filterObject == null ) {
            this.filterObject = ScheduleFilterObject.Builder.buildWithNoFilter();
        }
    }

    @Override
    public void onPrepareOptionsMenu( Menu menu ) {
        super.onPrepareOptionsMenu(menu);
        this.menu = menu; // remember the menu.
        // The export check runs on every menu preparation in mode 1, so after
        // invalidateOptionsMenu the item's visibility matches the current data.
        if (getMode() == 1) showExportButton();
    }

    /**
     * Checks off the main thread whether the active event has any schedule items, then shows the
     * export item only if it does. With no active event the item is hidden. Nothing happens until
     * onPrepareOptionsMenu has stored the menu.
     */
    private void showExportButton() {
        if ( menu != null ) {
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    Event event = ActiveEventHelper.getActiveEvent(ScheduleFragment.this);
                    if (event == null) {
                        return false;
                    }
                    return ScheduleItem.Dao.hasAnyInEvent(event.getObjectId());
                }

                @Override
                protected void onPostExecute(Boolean aBoolean) {
                    MenuItem item = menu.findItem(R.id.action_export);
                    if ( item != null ) {
                        // A null result is treated as false, so the item stays hidden.
                        item.setVisible(aBoolean != null && aBoolean);
                    }
                }
            }.execute();
        }
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        switch ( item.getItemId() ) {
            case R.id.action_export:
                exportSchedule();
                return true;
            case R.id.action_add:
                // The add screen opens only when an access handler exists and redirectToLoginPage
                // returns false for the "loginToSyncSchedule" case.
                if ( accessHandler != null && !accessHandler.redirectToLoginPage( true,
                                                         "loginToSyncSchedule",
                                                         null,
                                                         getArguments() ) ) {
                    showAddEventDialog( null );
                }
                return true;
            default:
                return super.onOptionsItemSelected( item );
        }
    }

    private void exportSchedule() {
        ExportCalendarDialogFragment dialog = new ExportCalendarDialogFragment();
        // The dialog is added through the activity's fragment manager with a tag, not through this
        // fragment's child manager.
        getActivity().getSupportFragmentManager().beginTransaction().add( dialog, "export_calendar_dialog" ).commit();
    }

    /**
     * Builds the add screen's start time from the selected spinner day, or from now when no day is
     * selected, using the event's time zone. A non-empty scheduleItemId also passes the stored
     * ScheduleItem. Without an active event nothing opens.
     */
    private void showAddEventDialog( String scheduleItemId ) {
        Event event = ActiveEventHelper.getActiveEvent( this );
        if ( event != null ) {
            Date date = new Date();
            if ( daySpinner != null && spinnerAdapter != null) {
                int selectedDayIndex;
                if ( (selectedDayIndex = daySpinner.getSelectedItemPosition()) != Spinner.INVALID_POSITION) {
                    // The spinner adapter's items are Dates, so the day's date replaces the
                    // default of now.
                    date = (Date) spinnerAdapter.getItem( selectedDayIndex );
                }
            }

            // Find the current time rounded up to the next quarter hour.
            Date startDateTime =
                    DateUtility.getCustomActivityStartDateTime(date, TimeZone.getTimeZone(event.getTimeZone()));

            // getCustomActivityStartDateTime may return null, and the current moment is then used
            // so the bundle always gets a start time.
            if ( startDateTime == null ) {
                startDateTime = new Date(); // set default to right now
            }

            Intent intent = new Intent( getActivity(), MyScheduleAddController.class );
            Bundle bundle = new Bundle();
            bundle.putLong( "startDateTime", startDateTime.getTime() );

            // A null or empty id opens the screen without a schedule item.
            if ( !TextUtils.isEmpty(scheduleItemId) ) {
                ScheduleItem item = ScheduleItem.findFirstByOid(ScheduleItem.class, scheduleItemId);
                bundle.putParcelable("schedule_item", item);
            }

            //add the bundle to the intent extras
            intent.putExtras(bundle);

            intent.putExtra( "com.pelnenix.activeEvent", event );
            // Started from the activity with code 1234. The result is handled in onActivityResult
            // under that code.
            getActivity().startActivityForResult( intent, ADD_EVENT_DIALOG_REQUEST_CODE );
        }
    }

    @Override
    protected int getContentId() {
        return R.layout.view_schedule_with_dropdown;
    }

    /**
     * lazily initializes and prepares members
     * after the view is created.
     */
    @Override
    public void onViewCreated( View itemView, Bundle savedInstanceState ) {
        super.onViewCreated( itemView, savedInstanceState );
        Event event = ActiveEventHelper.getActiveEvent( getActivity() );
        // Without an active event no adapter, spinner or time format is set up. Within the block
        // the order matters: the adapters are built with eventTimeFormat, so initDateFormat runs
        // before initAdapter.
        if ( event != null ) {
            // 1) Init the DateFormat for display times.
            initDateFormat( event );

            // 2) Adapter init
            initAdapter( );

            // 3) spinner adapter initialization and setup
            initSpinner( savedInstanceState );
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Event event = ActiveEventHelper.getActiveEvent( this );
        if ( event != null ) {
            // Event updated.
            Uri eventUri = AppContentProvider.getEventUri( event );
            // The event URI is observed so that changes to schedule adding reach the adapter.
            getActivity().getContentResolver().registerContentObserver( eventUri, true, getContentObserver() );

            // Spinner updated.
            switch(getMode()){
                case 0:
                    eventUri = EventContentProvider.buildListUri( event, "activity-tracks" ).build();
                    break;
                case 1:
                    eventUri = EventContentProvider.buildListUri( event, "my-schedule" ).build();
                    break;
            }
            getActivity().getContentResolver().registerContentObserver( eventUri, true, getContentObserver() );
        }
        // The handler is looked up only once per instance and kept afterwards.
        if(null==accessHandler) accessHandler = (AccessHandler) getActivity().getSupportFragmentManager().findFragmentByTag("access_handler");

        // Check and see if the filter banner needs to be shown and what text to use.
        updateFilterBanner();
    }

    /**
     * Updates the filter banner based on the current filterObject
     */
    private void updateFilterBanner() {
        // Hides the banner first, then shows it again only once a display name is known. If the
        // name is missing but a column is set, it is looked up off the main thread: without an
        // item oid the column's default name is used, otherwise the event-specific name. A name
        // that is found is stored on filterObject, so later calls skip the query. With neither a
        // name nor a column the banner stays hidden.
        if ( getView() != null ) {
            View filterBannerContainer = getView().findViewById( R.id.filter_banner_container );
            filterBannerContainer.setVisibility( View.GONE );
            if ( this.filterObject != null ) {
                String filterName = this.filterObject.getFilterDisplayName();
                if ( filterName == null &&
                        this.filterObject.getFilterColumnName() != null )
                {
                    // The filter object has not resolved the display name.
                    new AsyncTask<String, Void, String>() {
                        @Override
                        protected String doInBackground(String... args) {
                            String filterName = null;
                            Event activeEvent = ActiveEventHelper.getActiveEvent( ScheduleFragment.this );
                            if ( activeEvent != null ) {
                                String columnName = args[0];
                                String filterItemOid = args[1];
                                if ( filterItemOid == null )
                                {
                                    filterName = ScheduleItem.Dao.getDefaultFilterName( columnName );
                                }
                                else {
                                    filterName = ScheduleItem.Dao.getScheduleFilterName( activeEvent.getObjectId(), columnName, filterItemOid );
                                }

                                if ( filterName != null ) {
                                    filterObject.setFilterDisplayName( filterName );
                                }

                            }
                            return filterName;
                        }

                        @Override
                        protected void onPostExecute(String result) {
                            setFilterBannerText( result );
                        }
                    }.execute( this.filterObject.getFilterColumnName(),
                               this.filterObject.getFilterItemOid() );
                }
                else {
                    setFilterBannerText( filterName );
                }
            }
        }
    }

    /**
     * Shows the banner with the formatted name and wires the clear button. A null name leaves the
     * banner as the caller left it, so hiding is left to updateFilterBanner and clearFilter.
     */
    final void setFilterBannerText(String filterName) {
        if (getView() != null) {
            View filterBannerContainer = getView().findViewById(R.id.filter_banner_container);
            if (filterName != null) {
                filterBannerContainer.setVisibility(View.VISIBLE);
                TextView filterNameTextView = (TextView) filterBannerContainer.findViewById(R.id.filter_banner_text);
                filterNameTextView.setText(getString(com.pelnenix.bearing.R.string.schedule_filter_banner, filterName));
                View clearFilterButton = filterBannerContainer.findViewById(R.id.filter_banner_clear_button);
                clearFilterButton.setOnClickListener(clearFilterButtonListener);
            }
        }
    }

    /**
     * Hides the banner, replaces the filter with a no-filter object and reloads. Nothing happens
     * when the view is gone.
     */
    private void clearFilter() {
        if ( getView() != null ) {
            View filterBannerContainer = getView().findViewById( R.id.filter_banner_container );
            filterBannerContainer.setVisibility( View.GONE );

            if ( this.filterObject != null ) {
                this.filterObject = ScheduleFilterObject.Builder.buildWithNoFilter();

                // reload the loader
                getLoaderManager().restartLoader( LOADER_ID, null, this);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Event event = ActiveEventHelper.getActiveEvent( this );

        // remember current state.
        if ( getRecyclerView() != null ) {
            // The scroll position is saved here and applied again after every later load in
            // onLoadFinished.
            listState = getRecyclerView().getLayoutManager().onSaveInstanceState();

        }

        if ( event != null ) {
            // Removing the observer and dropping it makes the next onStart create and register a
            // new one.
            getActivity().getContentResolver().unregisterContentObserver( this.observer );
            this.observer = null;
        }
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );
        // Cancelled or failed results are ignored for every request code.
        if ( resultCode == Activity.RESULT_OK ) {
            switch( requestCode ) {
                case 200:
                case ADD_EVENT_DIALOG_REQUEST_CODE:
                    // Adding an item sets the shared update flag. It is reset here because this
                    // reload already picks up the change.
                    if ( MyScheduleUpdateStatus.getInstance().isUpdated() ) {
                        // reset the flag
                        MyScheduleUpdateStatus.getInstance().setUpdated( false );
                    }

                    // invalidate the queue and reload on success.
                    savedSectionParcelable = null;
                    // Dropping the saved sections forces them to be rebuilt from the new cursor.
                    // Invalidating the menu makes onPrepareOptionsMenu check export visibility
                    // again.
                    ActivityCompat.invalidateOptionsMenu( getActivity() );
                    getLoaderManager().restartLoader( LOADER_ID, null, this );
                    break;
                case SCHEDULE_FILTER_REQUEST_CODE:
                    // Filter only in the all sessions fragment.
                    if ( getMode() == 0  ) {

                        // Get the filter information.
                        this.filterObject = data.getParcelableExtra( ScheduleFragment.ARG_SCHEDULE_FILTER_OBJECT );

                        // Clear the current adapter and reload with the filter data.

                        savedSectionParcelable = null;

                        // reload the loader with the filter
                        getLoaderManager().restartLoader( LOADER_ID, null, this);
                    }
                    break;
            }
        }
    }


    @Override
    public void onViewStateRestored( Bundle savedInstanceState ) {
        super.onViewStateRestored( savedInstanceState );

        if ( getActivity() instanceof BaseDrawerActivity) {
            ((BaseDrawerActivity)getActivity()).showDrawerButton();
        }

        // View created. Set the adapter now.
        if ( savedInstanceState == null ) {
            getRecyclerView().setAdapter( sectionedAdapter );
        }

        DividerItemDecoration decoration = new DividerItemDecoration( getActivity(), 1 );
        getRecyclerView().addItemDecoration( decoration );

         /*
        * Creating the listeners now so that the context that
        * we have for this fragment is most current.
        */
        ScheduleRecyclerAdapter.NxUrlListener nxUrlListener = new ScheduleRecyclerAdapter.NxUrlListener() {
            @Override
            public void onOpenUrl( String nextUrl ) {
                if ( getActivity() != null ) {
                    Navigator.getInstance().openUrl( nextUrl, getActivity() );
                }
            }
        };

        ScheduleAddEventListener addEventScreenListener = new ScheduleAddEventListener() {
            @Override
            public void showAddEventScreen( String scheduleItemId ) {
                ScheduleFragment.this.showAddEventDialog( scheduleItemId );
            }
        };

        ScheduleLaunchDetailListener launchDetailListener = new ScheduleLaunchDetailListener() {
            @Override
            public void launchDetail(String oid) {
                // Opens the session detail in place of the main container and adds it to the back
                // stack, so Back returns to this list.
                FragmentManager fm = getActivity().getSupportFragmentManager();
                // Session detail
                    Fragment frag = new SessionDetailFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("oid", oid);
                    frag.setArguments(bundle);
                    fm.beginTransaction()
                            .addToBackStack(null)
                            .replace(R.id.container, frag, "centerFragment").commit();
            }
        };

        if (adapter != null) {
            adapter.setShowAddEventScreenListener(addEventScreenListener);
            adapter.setScheduleLaunchDetailListener(launchDetailListener);
            adapter.setListener(nxUrlListener);
        }

        // Reconciles the spinner with the data without forcing a reload. The runnable reloads only
        // if the day no longer matches the list tag or if hasChanged is set.
        if (spinnerAdapter != null) {
            spinnerAdapter.refresh(getActivity(), new SpinnerUpdateRunnable(false));
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if ( sectionedAdapter != null ) {
            // Captures the section state before the view goes away. onLoadFinished applies it to
            // the next new cursor.
            savedSectionParcelable = sectionedAdapter.onSaveInstanceState();
        }

    }

    @Override
    public void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState( outState );
        if ( this.sectionedAdapter != null) {
            // Stops any sectioning still in progress before capturing its state.
            this.sectionedAdapter.cancel();
            this.savedSectionParcelable = this.sectionedAdapter.onSaveInstanceState();
        }

        if ( spinnerAdapter != null ) {
            this.spinnerModel = spinnerAdapter.getModel();
        }

        // save the spinner model
        outState.putParcelable( STATE_SPINNER_MODEL, this.spinnerModel );
        outState.putParcelable( STATE_SAVED_SECTION_STATE, this.savedSectionParcelable );
        outState.putString( CURRENT_DATE_SELECTION, this.currentDate );
        outState.putInt( STATE_MODE, this.mode );
        outState.putParcelable( STATE_SCHEDULE_FILTER_OBJECT, this.filterObject );
    }

    @Override
    public Loader<Cursor> onCreateLoader( int loaderId, Bundle args ) {
        // Marks the list as loading and refreshes the banner, so every reload shows the current
        // filter.
        setLoading( true );
        updateFilterBanner();

        // This is the default sort data-type. Can be overridden later.
        String sort;
        // Mode 0 sorts by start time, then activity name without regard to case. Other modes sort
        // by start time, then name.
        if (getMode()==0) {
            sort="start_datetime, activity_name COLLATE NOCASE ASC";
        } else {
            sort="start_datetime, name COLLATE NOCASE ASC";
        }

        // Do we have a filter?
        if ( ScheduleFilterObject.isSpecificFilter(this.filterObject) ) {
            String where = this.filterObject.getFilterColumnName();
            String parameter = this.filterObject.getFilterItemOid();
            // A null oid is bound as an empty string, so the selection always has a value for its
            // second argument.
            if ( parameter == null )
                parameter = "";

            String category = this.filterObject.getFilterCategory();
            if ( category != null && !category.equals("full_schedule") ) {
                if ( category.equals("Bookmarks") ) {
                    // Create a loader for "Bookmarked" data
                    return loadByBookmarked(sort);
                }
                else {
                    return loadByFilter(where, parameter, sort);
                }
            }
        }

        // No filtering. Just load by date.
        return loadByDate(sort);
    }

    /**
     * Keeps the selected day's rows that have a bookmark. The model's selection for that position
     * is paired with exactly one argument, the formatted time.
     */
    public Loader<Cursor> loadByBookmarked(String sort) {
        Uri listUri = getListUri();
        int position = this.daySpinner.getSelectedItemPosition();
        String where = this.spinnerAdapter.getModel().selectionForPosition(position) + " AND bookmark_oid IS NOT NULL";
        String formattedTime = this.spinnerAdapter.getFormattedTime(position);
        String[] whereArgs = new String[]{formattedTime};

        return new CursorLoader(getActivity(), listUri, null, where, whereArgs, sort);
    }

    /**
     * The column name is placed into the selection text, while the item oid is bound as the second
     * argument after the day's formatted time.
     */
    public Loader<Cursor> loadByFilter(String column, String parameter, String sort) {
        // Load by filter
        Uri listUri = getListUri();
        int position = this.daySpinner.getSelectedItemPosition();
        String where = this.spinnerAdapter.getModel().selectionForPosition(position) + " AND " + column + " = ?";
        String formattedTime = this.spinnerAdapter.getFormattedTime(position);
        String[] whereArgs = new String[] { formattedTime, parameter };

        return new CursorLoader( getActivity(), listUri, null, where, whereArgs, sort );
    }

    /**
     * Loads only the selected day's rows, using the model's selection and the formatted time for
     * that position.
     */
    public Loader<Cursor> loadByDate(String sort) {
        Uri listUri = getListUri();
        int position = this.daySpinner.getSelectedItemPosition();
        String where = this.spinnerAdapter.getModel().selectionForPosition(position);
        String formattedTime = this.spinnerAdapter.getFormattedTime(position);
        String[] whereArgs = new String[] { formattedTime };

        return new CursorLoader( getActivity(), listUri, null, where, whereArgs, sort );
    }

    @Override
    public void onLoadFinished( Loader<Cursor> loader, Cursor data ) {

        // A finished load in mode 1 checks export visibility again.
        if ( this.mode == 1 ) {
            showExportButton();
        }

        Event event = ActiveEventHelper.getActiveEvent( this );
        if ( event != null ){

            int state = getListEmptyViewMode( this.filterObject );
            if ( loader.getId() == LOADER_ID) {
                Cursor existingData = null;
                if ( this.adapter != null ) {
                    existingData = this.adapter.getCursor();
                }
                // The same cursor delivered again, for example after the view was recreated, only
                // needs the adapter attached again. Sections are rebuilt only if their state needs
                // a reload and they are empty. Otherwise the existing sections stand and any saved
                // state is dropped.
                if ( existingData == data ) {
                    getRecyclerView().setEmptyViewMode( state );
                    getRecyclerView().setAdapter( this.sectionedAdapter );
                    if (LoaderStates.needsReload(sectionedAdapter.getState())
                            && data != null && sectionedAdapter.getItemCount() == 0) {
                        this.adapter.setCursor(data);
                        initSections( data );
                        return; //don't save the data if sections is going to run
                    } else {
                        //already saved the data,
                        // continue to process the view to visible state.
                        savedSectionParcelable = null;
                        setLoading( false );
                    }
                } else {
                    // update the adapter
                    getRecyclerView().setTag( currentDate );
                    this.adapter.setCursor( data );
                    getRecyclerView().setEmptyViewMode( state );
                    getRecyclerView().setAdapter( this.sectionedAdapter );
                    // Saved sections are applied once, to the first new cursor after they were
                    // saved. Otherwise the sections are built from the cursor.
                    if ( savedSectionParcelable != null ) {
                        sectionedAdapter.onRestoreInstanceState( savedSectionParcelable );
                        savedSectionParcelable = null;
                        setLoading( false );
                    } else if ( data != null ) {
                        initSections( data );
                    }
                }


                // Applies the scroll position saved in onStop after either path above.
                if ( listState != null && getRecyclerView() != null ) {
                    getRecyclerView().getLayoutManager().onRestoreInstanceState( listState );
                }
            }

            // The page view is sent only when the fragment is visible and its menu is shown.
            if ( this.isVisible() && isMenuVisible() )
                sendAnalytics();
        }
    }

    /**
     * Mode 0 with a specific filter gives 1, mode 0 without one gives 0, and mode 1 gives 2
     * whatever the filter. Any other mode gives 0.
     */
    public int getListEmptyViewMode( ScheduleFilterObject filterObject ) {
        int state = 0;
        if ( mode == 0
                && ScheduleFilterObject.isSpecificFilter(filterObject) ) {
            state = 1;
        }
        else if ( mode == 1 ) {
            state = 2;
        }
        return state;
    }

    @Override
    public void onLoaderReset( Loader<Cursor> loader ) {
        setLoading( true );
        if ( getRecyclerView() != null ) {
            // The adapter is removed so the list stops reading from the cursor the loader is
            // releasing. Loading is shown until new data arrives.
            getRecyclerView().setAdapter( null );
        }
    }

    @Override
    public Uri getNxUrl() { // implements Navigator.NxUrlDefined for retrieving nx urls
        // The URL is the event's activity-tracks list without a day segment, in both modes.
        return EventContentProvider.buildListUri( ActiveEventHelper.getActiveEvent( this ), "activity-tracks").build();
    }

    /**
     * Initializes the adapter for the recycler view.
     */
    private void initAdapter( ) {
        Event event = ActiveEventHelper.getActiveEvent( getActivity() );
        if ( event != null ) {
            if ( adapter == null ) {
                // The adapter. Initialize this first.
                ScheduleRecyclerAdapter.Model model;
                switch(getMode()){
                    case 0:
                        model = new ScheduleRecyclerAdapter.ScheduleAdapterModel();
                        break;
                    case 1:
                        model = new ScheduleRecyclerAdapter.MyScheduleAdapterModel();
                        break;
                    default:
                        CCLogger.warn(ScheduleFragment.TAG, "initAdapter: ", "mode undefined for value. defaulting to sessions adapter. mode="+getMode());
                        model = new ScheduleRecyclerAdapter.ScheduleAdapterModel();
                }

                adapter = new ScheduleRecyclerAdapter( null, TimeZone.getTimeZone( event.getTimeZone() ),
                        eventTimeFormat,
                        model);
                ChangesTracker.OnToggleListener toggleListener = new ScheduleOnToggleListener();
                adapter.setOnToggleListener(toggleListener);
            }

            //always update instead as event information changes
            adapter.enableScheduleAdd( event.isActivitySchedulingEnabled() );
            if ( sectionedAdapter == null ) {
                sectionedAdapter = new DateSectionedRecyclerViewAdapter( adapter,
                                                                         this.eventTimeFormat,
                                                                         TimeZone.getTimeZone( event.getTimeZone() ) );
            }
        }
    }

    // Initializes the spinner. Restoring the selected day and starting the loader
    // only happen when there is a savedInstanceState.
    private void initSpinner( Bundle savedInstanceState ) {
        if ( this.spinnerModel == null ) {
            // A new model is built from the list URI as it is now, including the current
            // currentDate segment.
            this.spinnerModel = new ScheduleSpinnerModel( getListUri() );
        }

        if ( this.spinnerAdapter == null ) {
            this.spinnerAdapter = new ScheduleSpinnerAdapter( getActivity(), this.spinnerModel);
        }

        this.daySpinner.setAdapter( this.spinnerAdapter );
        // The listener is set only once, so recreating the view does not add a second one.
        if ( this.daySpinner.getOnItemSelectedListener() == null ) {
            this.daySpinner.setOnItemSelectedListener( new ScheduleOnItemSelectedListener() );
        }

        if (savedInstanceState != null) {
            // restoring instance state, adjust the day spinner to the date.
            int position;
            try {
                // Set the selection. If the selection is different than the current, it'll be changed.
                position = this.spinnerAdapter.getModel().positionForTime( currentDate );
                if ( position != -1 ) {
                    // Setting the tag to the restored day before selecting it keeps
                    // ScheduleOnItemSelectedListener from restarting the loader for the same day.
                    getRecyclerView().setTag( currentDate
                    );
                    daySpinner.setSelection( position );
                }
            } catch (ParseException e) {
                // could not parse properly. keep the spinner's current selection.
            }

            // initLoader reuses an existing loader with this id and delivers its current data,
            // instead of querying again.
            getLoaderManager().initLoader( LOADER_ID, savedInstanceState, this );
        }
    }

    /**
     * Method called when sections are intialized.
     * @param cursor the cursor to base the sections off of
     */
    private void initSections(Cursor cursor) {
        // Loading is cleared before sectioning starts, and the sections are built from the
        // start_datetime column through generateTitle.
        setLoading(false);
        // The loader closes the replaced cursor after this delivery, so a sectioning still
        // reading it is cancelled first.
        if (LoaderStates.isCancellable(sectionedAdapter.getState())) {
            sectionedAdapter.cancel();
        }
        sectionedAdapter.initWithCursor( cursor, "start_datetime");
    }

    public void onPageSelected() {
        sendAnalytics();
    }

    /**
     * The view title is the activity title. In mode 0 with a category other than "full_schedule",
     * " By " and the category are appended; for example the title "Schedule" with category
     * "Bookmarks" becomes "Schedule By Bookmarks".
     */
    private void sendAnalytics() {
        String filterName = filterObject.getFilterCategory();
        String categoryName = getActivity().getTitle().toString();
        if (!TextUtils.isEmpty(filterName) && !filterName.equals("full_schedule") && getMode() == 0) {
            categoryName = categoryName.concat(" By "+filterName);
        }
        TrackedParameterMap params = new TrackedParameterMap();
        params.put(TrackedParameterType.VIEW_TITLE, categoryName);
        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED, TrackedParameterType.VIEW_TYPE_LIST, "activities", getArguments(), params);
    }

    private void initDateFormat( Event event ) {
        // Built once. The device's 24-hour setting picks the pattern, so a start at 14:05 shows as
        // "14:05" or "2:05 PM". The event's time zone makes times show in event time, whatever the
        // device's zone.
        if ( this.eventTimeFormat == null ) {
            // Init the DateFormat for display times.
            if ( android.text.format.DateFormat.is24HourFormat( ApplicationDelegate.getContext() ) ) {
                this.eventTimeFormat = new SimpleDateFormat( "HH:mm",
                        Locale.getDefault() );
            } else {
                this.eventTimeFormat = new SimpleDateFormat( "h:mm a",
                        Locale.getDefault() );
            }
            this.eventTimeFormat.setTimeZone( TimeZone.getTimeZone( event.getTimeZone() ) );
        }
    }

    @TargetApi(18)
    private void setScheduleHeaderFormat(int position) {
        if (this.sectionedAdapter instanceof DateSectionedRecyclerViewAdapter) {
            // adjusts the header sub-format
            DateFormat format;
            if (spinnerAdapter.getModel().isAfterBucket(position) || spinnerAdapter.getModel().isBeforeBucket(position)) {
                // after or before bucket: format is the day of the week + month + day of month.
                format = new SimpleDateFormat(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                        ? android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEEE, MMMM dd")
                        : "EEEE, MMMM dd", Locale.getDefault());
            } else {
                format = eventTimeFormat;
            }

            ((DateSectionedRecyclerViewAdapter)this.sectionedAdapter).setHeaderFormat(format);
        }
    }

    /**
     * Passed to spinnerAdapter.refresh. It selects a valid day, updates the header format, and
     * restarts the loader when asked to, when the shown day is stale or when hasChanged is set.
     */
    private class SpinnerUpdateRunnable implements Runnable {
        /**
         * Runnable used to refresh the spinners data from the DB
         */
        private boolean reloadLoader;

        /**
         * Create a runnable for the spinner. Provide it with a flag indicating if the
         * loader should be restarted.
         * @param reloadLoader indicates if loader should be restarted.
         */
        public SpinnerUpdateRunnable(boolean reloadLoader ) {
            this.reloadLoader = reloadLoader;
        }

        @Override
        public void run() {
            if ( daySpinner != null ) {
                Event event = ActiveEventHelper.getActiveEvent(getActivity());
                if ( event != null && spinnerAdapter != null ) {

                    //given current date, find valid date index
                    String currentTime = spinnerAdapter.initDaySpinnerDefaultPosition( event, Calendar.getInstance());
                    if ( currentDate == null ) {
                        currentDate = currentTime;
                    }
                    int currentDateIndex = ScheduleFragment.this.daySpinner.getSelectedItemPosition();
                    int position;
                    try {
                        position = ScheduleFragment.this.spinnerAdapter.getModel().positionForTime(ScheduleFragment.this.currentDate);
                    } catch ( ParseException e ) {
                        CCLogger.error(ScheduleFragment.TAG,"run: ","failed to parse position for time. e="+e.getMessage());
                        position = -1;
                    }

                    // When the day is not in the spinner, the first day is used, or the last one
                    // when currentDate is "after" or a date past the event's end date. currentDate
                    // is then replaced by that position's identifier.
                    if ( position == -1 ) {
                        position = 0;

                        // The current date is not in the spinner: select the first day,
                        // or the last one if the date is "after" or past the event's end.
                        Date currentDateInDate = null;
                        try {
                            // A bucket identifier does not parse as a date, which leaves
                            // currentDateInDate null, so only the "after" check can pick the last
                            // day.
                            currentDateInDate = DateUtility.DATE_ONLY_FORMATTER_DB.parse( currentDate );
                        } catch (ParseException e) {
                            // the current date can also be a bucket identifier such as "after".
                        }
                        if ( currentDate.equals("after") || (currentDateInDate != null && event.getEndDate().before(currentDateInDate)) ) {
                            position = spinnerAdapter.getModel().getCount() - 1;
                        }

                        ScheduleFragment.this.currentDate = spinnerAdapter.getModel().identifierForPosition( position );
                    }

                    setScheduleHeaderFormat(position);

                    // Selecting only on a change avoids a redundant selection callback.
                    if ( currentDateIndex != position ) {
                        //set selection
                        ScheduleFragment.this.daySpinner.setSelection( position );
                    }

                    // A list showing another day than currentDate forces a reload even when the
                    // caller did not ask for one.
                    if ( ScheduleFragment.this.getRecyclerView() != null &&
                            !ScheduleFragment.this.currentDate.equals( ScheduleFragment.this.getRecyclerView().getTag() ) ) {
                        this.reloadLoader = true;
                    }

                    // restart loader
                    if ( reloadLoader || hasChanged ) {
                        ScheduleFragment.this.getLoaderManager().restartLoader( LOADER_ID, null, ScheduleFragment.this);
                        // Reset after the restart so one toggle causes only one extra reload.
                        hasChanged = false;
                    }
                }
            }
        }
    }

    // Spinner for selecting a different schedule day.
    private class ScheduleOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            currentDate = spinnerAdapter.getModel().identifierForPosition( position );

            String recyclerViewTag;
            // Without a list, the tag is taken as empty, so a valid day counts as a change.
            if ( getRecyclerView() != null )
                recyclerViewTag = (String) getRecyclerView().getTag();
            else
                recyclerViewTag = "";

            if (currentDate != null && isResumed() && !currentDate.equals(recyclerViewTag)) {
                setScheduleHeaderFormat(position);

                getLoaderManager().restartLoader(LOADER_ID, null, ScheduleFragment.this);

            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
            // the adapter is empty. there's nothing to do.
        }
    }

    /**
     * Builds section titles from the start time in the event's time zone. The column text is
     * parsed as "yyyy-MM-dd HH:mm:ss.SSS", the minutes are set to zero and the result is formatted
     * with headerFormat. For example, a start at 9:45 with the h:mm a format gives the title "9:00
     * AM", so rows in the same hour get the same title. Text that does not parse gives a null
     * title and a warning.
     */
    private static class DateSectionedRecyclerViewAdapter extends SimpleSectionedRecyclerViewAdapter {
        private DateFormat headerFormat;
        private final SimpleDateFormat eventDateParser;

        public DateSectionedRecyclerViewAdapter( RecyclerView.Adapter<RecyclerView.ViewHolder> baseAdapter,
                                                 DateFormat headerFormat,
                                                 TimeZone timeZone ) {
            super(baseAdapter, null);
            this.headerFormat = headerFormat;
            this.eventDateParser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
            this.eventDateParser.setTimeZone(timeZone);
        }

        public void setHeaderFormat( DateFormat headerFormat ) {
            this.headerFormat = headerFormat;
        }

        @Override // The section title is the column's date, truncated to the hour
        // and formatted with the header format.
        public String generateTitle( Cursor cursor, String column ) {
            String result = null;

            // the content of the column is a date.
            String content = cursor.getString( cursor.getColumnIndex(column) );

            try {
                // the parser for the above is the eventDateParser.
                Date date = eventDateParser.parse( content );

                // get rid of the minutes.
                Calendar calendar = GregorianCalendar.getInstance( eventDateParser.getTimeZone() );
                calendar.setTime( date );
                calendar.set( Calendar.MINUTE, 0 );

                // send that to the headerFormat.
                result = this.headerFormat.format( calendar.getTime() );
            } catch ( ParseException e ) {
                CCLogger.warn( TAG, "generateTitle: ", "failed to parse date" );
            }

            return result;
        }
    }

    /**
     * Implemented in onViewStateRestored to open SessionDetailFragment for the row's oid.
     */
    public interface ScheduleLaunchDetailListener {
        void launchDetail(String oid);
    }

    /**
     * Implemented in onViewStateRestored to open the add screen, with the row's id when one is
     * given.
     */
    public interface ScheduleAddEventListener {
        void showAddEventScreen(String oid);
    }

    /**
     * Returning false rejects the toggle: this happens when no access handler is found, or when
     * checking an item leads redirectToLoginPage to return true. Unchecking never asks for login.
     * An accepted toggle adds or deletes the item in the background. Afterwards it sets hasChanged
     * so the next spinner refresh reloads, and only an add posts the confirmation toast.
     */
    class ScheduleOnToggleListener implements ChangesTracker.OnToggleListener {
        private ScheduleOnToggleListener() {}

        @Override
        public boolean onChange(final boolean isChecked, final String oid) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            AccessHandler accessHandler = (AccessHandler) fragmentManager.findFragmentByTag("access_handler");
            if (accessHandler == null)
                return false;

            if (isChecked && accessHandler.redirectToLoginPage(true, "loginToSyncSchedule",
                    "nx://mySchedule", getArguments()))
                return false;

            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    if (isChecked) {
                        MyScheduleAddController.addMyScheduleItem(oid);
                    } else {
                        MyScheduleAddController.deleteMyScheduleItem(oid);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {

                    hasChanged = true;
                    if (isChecked) {
                        new Handler().post(new AddedToScheduleToast());
                    }
                }
            }.execute();
            return true;
        }
    }
}
