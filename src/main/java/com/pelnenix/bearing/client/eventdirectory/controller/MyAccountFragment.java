/*
 * Builds the account side panel: a list of actions chosen by sign-in state, device type and a
 * feature flag, and a header showing the user's name and photo. Each refresh builds a new
 * MyAccountModel, wraps it in a new adapter and redraws the header. Refresh runs on resume, on a
 * local "userUpdated" broadcast and after logout cleanup finishes. Clicks are routed by comparing
 * the tapped item's title with resource strings, so the model and onListItemClick must use the
 * same string resources. The broadcast receiver and photo uploader are registered in onStart and
 * released in onStop.
 */
package com.pelnenix.bearing.client.eventdirectory.controller;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.account.CCAccountManager;
import com.pelnenix.bearing.client.account.CleanupLogoutTask;
import com.pelnenix.bearing.client.account.CleanupLogoutTaskDelegate;
import com.pelnenix.bearing.client.eventguide.dialog.SimpleAlertDialogBuilder;
import com.pelnenix.bearing.client.global.controller.ABaseListViewFragment;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.user.ProfilePhotoUploader;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandler;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.ErrorTracker;
import com.pelnenix.view.LoadableImageView;

import java.util.ArrayList;

import org.apache.http.Header;

public class MyAccountFragment extends ABaseListViewFragment implements HttpClientResultCallback
{
    private static final String TAG = MyAccountFragment.class.getSimpleName();
    /**
     * Gates only the debug logging in this fragment; warnings and the tap detector's logs are
     * written regardless.
     */
    private static final boolean DEBUG = DebugConstants.DEBUG_USER_SYNC;
    /**
     * Request code passed to startActivityForResult for the photo prompt and checked again in
     * onActivityResult to recognise its result.
     */
    private static final int REQUEST_PHOTO = 11;

    /**
     * Created lazily by getBitmapHandler and then kept for the life of the fragment.
     */
    BitmapHandlerFactory bitmapHandlerFactory;
    /**
     * Built on the first registration and reused, so onStop can unregister the same instance that
     * onStart registered.
     */
    BroadcastReceiver receiver;

    private ProfilePhotoUploader profilePhotoUploader;

    public MyAccountFragment()
    {
        super();
    }
    
    private IntentFilter getUserUpdatedFilter()
    {
        IntentFilter filter = new IntentFilter("com.pelnenix.userUpdated");
        return filter;
    }

    /**
     * Lazily builds the factory on first use and sets its default loadable to the default avatar
     * drawable once, so later header refreshes reuse the same factory.
     */
    BitmapHandler getBitmapHandler()
    {
        if(this.bitmapHandlerFactory == null) {
            this.bitmapHandlerFactory = new BitmapHandlerFactory(getActivity());
            this.bitmapHandlerFactory.setDefaultLoadable(R.drawable.default_avatar);
        }
        return this.bitmapHandlerFactory.getBitmapHandler();
    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The uploader must exist before onStart registers it and before a list click asks it for
        // the photo intent.
        profilePhotoUploader = new ProfilePhotoUploader();
    }


    public void onStart()
    {
        super.onStart();
        registerUserUpdateReceiver();
        setupDataSourceWithParameters();
        // Paired with unregisterReceiver in onStop, which releases both the broadcast receiver and
        // the uploader.
        profilePhotoUploader.register(getActivity());
    }

    public void onResume()
    {
        super.onResume();
        if(DEBUG) CCLogger.log(TAG, "onResume");
        // Rebuilding on every resume makes the list and header reflect sign-in changes made on
        // other screens.
        refresh();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if(DEBUG) CCLogger.log(TAG, "onAttach");
    }

    public void onStop()
    {
        super.onStop();
        unregisterReceiver();
    }


    public void onListItemClick(ListView l, View v, int position, long id)
    {
        if(DEBUG) CCLogger.log(TAG, "onListItemClick");

        // Items are identified only by their displayed title; the branches below compare it with
        // the same resources MyAccountModel used to build the list.
        MyAccountItem item = (MyAccountItem) l.getItemAtPosition(position);
        if(getResources().getString(R.string.cc_sign_out).equals(item.title)) {
            exitSearchMode();
            signOut();

        } else if(getResources().getString(R.string.cc_event_planner_login).equals(item.title) ||
                getResources().getString(R.string.cc_sign_in).equals(item.title)) {
            exitSearchMode();
            signIn();

        } else if(getResources().getString(R.string.cc_account_settings).equals(item.title)) {
            showAccountSettings();

        } else if(getResources().getString(R.string.cc_sharing_settings).equals(item.title)) {
            showProfileSettings();

        }  else if (getResources().getString(R.string.cc_all_events).equals(item.title) ||
                getResources().getString(R.string.cc_events).equals(item.title)) {
            exitSearchMode();
            showMyEvents();

        } else if( getResources().getString(R.string.edit_profile_photo).equals(item.title)) {
            Intent intent = profilePhotoUploader.promptEditProfilePhoto(getActivity());
            // The chosen photo comes back through onActivityResult, which starts the upload only
            // for this request code and a RESULT_OK result.
            startActivityForResult(intent, REQUEST_PHOTO);

        } else {
            // Titles with no branch are logged and otherwise ignored.
            CCLogger.warn(TAG, "onListItemClick button not implemented: "+item);
        }
    }

    private void exitSearchMode(){
        // hook for leaving search mode; currently does nothing
    }

    protected int specifyContentViewId()
    {
        return com.pelnenix.appDgLV2WgRoq.R.layout.view_my_account;
    }

    public void didStartRequest() {}

    /**
     * Success and error both run the same cleanup, so local logout and the list refresh happen
     * whatever the server answers.
     */
    public void didFinishRequest(int statusCode, Header[] headers, Object result) {
        cleanupLogout();
    }

    public void didFinishWithError(HubError hubError) {
        cleanupLogout();
    }
    
    private void cleanupLogout() {
        // The delegate refreshes the fragment when the cleanup task finishes, so the list switches
        // to the signed-out items only after cleanup has run.
        CleanupLogoutTaskDelegate delegate = new CleanupLogoutTaskDelegate() {
            public void cleanupFinished() {
                refresh();
            }
        };

        CleanupLogoutTask task = new CleanupLogoutTask(getActivity(), delegate );
        task.execute();
    }

    /**
     * The extras are not read; refresh passes null. The detached check sits inside the lock on the
     * activity so a fragment detached meanwhile does not install an adapter.
     */
    protected void setupDataSource(Bundle intentExtras)
    {
        if (getActivity() == null) return;
        synchronized (getActivity()) {
            if (isDetached()) return;

            MyAccountModel model = new MyAccountModel();
            setListAdapter(new MyAccountAdapter(getActivity(), model));
        }
    }

    private void registerUserUpdateReceiver()
    {
        if(receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    refresh();
                }
            };
        }
        // Uses the local broadcast manager, so only broadcasts sent within the app's process reach
        // the receiver.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, getUserUpdatedFilter());
    }

    private void unregisterReceiver()
    {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        profilePhotoUploader.unregister(getActivity());
    }

    private void showProfileSettings()
    {
        Navigator.getInstance().showProfileSettings(getActivity());
    }

    private void showAccountSettings()
    {
        Navigator.getInstance().showAccountSettings(getActivity());
    }

    /**
     * Starts login only when the network check passes; otherwise shows the connectivity dialog. On
     * phones the drawer is then closed.
     */
    private void signIn()
    {
        if(NetworkAvailabilityCheck.isNetworkAvailable()) {
            CCAccountManager.login(false, false, false, null, getActivity());
            if( !ApplicationDelegate.isTablet() ) slideLeft();
        } else {
            SimpleAlertDialogBuilder.showCheckConnectivityDialog(getActivity());
        }
    }

    private void signOut()
    {
        AuthenticationHelper.logOut(this);
    }

    /**
     * On tablets this does nothing; on phones it only closes the drawer.
     */
    private void showMyEvents()
    {
        if( !ApplicationDelegate.isTablet() ) slideLeft();
    }

    private void slideLeft()
    {
        // The instanceof check makes this a no-op when the host activity is not an
        // EventDirectoryController.
        if( (getActivity() != null) && (getActivity() instanceof EventDirectoryController) ) {
            ((EventDirectoryController) getActivity()).closeDrawer();
        }
    }

    private void initHeader()
    {
        // Returns early while the fragment has no view, since the header widgets are looked up
        // from it.
        if(getView() == null) return;

        View headerPanel = getView().findViewById(com.pelnenix.appDgLV2WgRoq.R.id.cc_myaccount_header);
        TextView headerTitle = (TextView) getView().findViewById(com.pelnenix.appDgLV2WgRoq.R.id.cc_my_account_header_title);
        LoadableImageView headerImage = (LoadableImageView) getView().findViewById(com.pelnenix.appDgLV2WgRoq.R.id.cc_my_account_icon_async);

        // A new listener is set on each refresh, but all of them feed the same lazily created
        // detector, so the tap count survives refreshes.
        headerImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return getTapDetector().onTouchEvent(motionEvent);
            }
        });

        // Signed out: the panel is hidden and its title cleared, so a later sign-in redraws it
        // from scratch.
        if( !AuthenticationHelper.isAuthenticated() ) {
            headerPanel.setVisibility(View.GONE);

            headerTitle.setText(null);
            return;
        }

        headerPanel.setVisibility(View.VISIBLE);
        headerTitle.setText(User.getInstance().displayName());
        headerTitle.setVisibility(View.VISIBLE);

        ILoadable iconPath = User.getInstance().getUserIcon();
        // With no icon the image is hidden rather than left showing a previous user's picture.
        if (iconPath != null) {
            headerImage.setBitmapHandler(getBitmapHandler());
            headerImage.setLoadable(iconPath);
            headerImage.setVisibility(View.VISIBLE);
        } else {
            headerImage.setVisibility(View.GONE);
        }

    }

    public void refresh()
    {
        if(DEBUG) CCLogger.log(TAG, "refresh", "");
        // The list is rebuilt before the header; both read the current authentication state.
        setupDataSource(null);
        initHeader();
    }

    /**
     * Detects repeated taps on the header image; reaching the threshold shows the build version.
     */
    private MultipleTapDetector detector;


    public MultipleTapDetector getTapDetector() {
        if(detector == null) {
            // Five qualifying taps on the header image within the detector's time window show a
            // toast with the build version.
            detector = new MultipleTapDetector(5) {
                @Override
                public void onTapThresholdReached() {
                    Toast toast = ErrorTracker.getBuildVersionToast(MyAccountFragment.this.getActivity());
                    toast.show();
                }
            };
        }
        return detector;
    }

    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);
        ((ApplicationDelegate)getActivity().getApplication()).detach(getActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((ApplicationDelegate)getActivity().getApplication()).attach(getActivity());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // The view check skips the upload when the fragment has no view; the returned dialog is
        // shown as a progress indicator.
        if( (REQUEST_PHOTO == requestCode) && (Activity.RESULT_OK == resultCode) && (getView() != null) ) {
            DialogFragment indicator = profilePhotoUploader.uploadPhotoForResult(data, getActivity());
            indicator.show(getFragmentManager(), "progress_indicator");
        }
    }


    ///
    /// Helpers
    ///

    public static class MyAccountItem
    {
        /**
         * -1 marks "no image"; hasLeftImage and hasRightImage test against it.
         */
        int imageLeftId = -1;
        String title = null;
        int imageRightId = -1;

        MyAccountItem(String title) {
            this.title = title;
            this.imageRightId = -1;
        }

        MyAccountItem(int imgId, String title) {
            this.imageLeftId = imgId;
            this.title = title;
            this.imageRightId = -1;
        }

        /**
         * Leaves imageLeftId at -1, so items built this way show at most a right-hand arrow.
         */
        MyAccountItem(String title, int imageRightId) {
            this.title = title;
            this.imageRightId = imageRightId;
        }

        boolean hasLeftImage() {
            return (imageLeftId == -1 ? false : true);
        }

        boolean hasRightImage() {
            return (imageRightId == -1 ? false : true);
        }
    }


    /**
     * The list of panel items, filled once in the constructor from the state at that moment;
     * refresh builds a new one rather than updating it.
     */
    public static class MyAccountModel extends ArrayList<MyAccountItem>
    {
        public MyAccountModel()
        {
            setupItems();
        }

        private boolean showUpdatedLogin()
        {
            // Reads the "login_update" feature flag, which switches the events and sign-in entries
            // between the two label sets.
            return ApplicationSettings.isFeatureEnabled("login_update");
        }

        private String getString(int resId)
        {
            // Uses the application context, so the model can be built without a reference to the
            // fragment.
            return ApplicationDelegate.getContext().getResources().getString(resId);
        }

        /**
         * Example: signed in on a phone with the flag on gives five items (All events with arrow,
         * account settings, sharing settings, edit photo, sign out); a tablet drops the first.
         * Signed out on a tablet with the flag on gives only the planner login.
         */
        private void setupItems()
        {
            if( AuthenticationHelper.isAuthenticated() ) {
                if( !ApplicationDelegate.isTablet() ) {
                    if( showUpdatedLogin() ) {
                        add(new MyAccountItem(getString(R.string.cc_all_events), R.drawable.icon_arrow));
                    } else {
                        add(new MyAccountItem(getString(R.string.cc_events)));
                    }
                }

                add(new MyAccountItem(getString(R.string.cc_account_settings)));
                add(new MyAccountItem(getString(R.string.cc_sharing_settings)));
                add(new MyAccountItem(getString(R.string.edit_profile_photo)));
                add(new MyAccountItem(getString(R.string.cc_sign_out)));

            } else {

                if( showUpdatedLogin() ) {
                    if( !ApplicationDelegate.isTablet() ) {
                        add(new MyAccountItem(getString(R.string.cc_all_events), R.drawable.icon_arrow));
                    }

                    add(new MyAccountItem(R.drawable.icon_planner_login, getString(R.string.cc_event_planner_login)));
                } else {
                    if( !ApplicationDelegate.isTablet() ) {
                        add(new MyAccountItem(getString(R.string.cc_events)));
                    }

                    add(new MyAccountItem(getString(R.string.cc_sign_in)));
                }
            }
        }

        @Override
        public MyAccountItem[] toArray()
        {
            MyAccountItem[] arr = new MyAccountItem[size()];
            return toArray(arr);
        }
    }


    static class MyAccountAdapter extends ArrayAdapter<MyAccountItem>
    {
        public MyAccountAdapter(Context context, MyAccountModel model)
        {
            // The adapter receives the model's items as an array; the row layout id is also the
            // one inflated in getView.
            super(context, com.pelnenix.appDgLV2WgRoq.R.layout.list_item_my_account, model.toArray());
        }

        @Override
        public View getView(int position, View rowView, ViewGroup parent)
        {
            MyAccountItemViewHolder viewHolder;

            // New rows cache their child views in a holder stored as the row's tag; recycled rows
            // read the holder back instead of calling findViewById again.
            if (rowView == null) {
                // Inflate Layout for Row Item
                LayoutInflater inflater = LayoutInflater.from(getContext());
                rowView = inflater.inflate(com.pelnenix.appDgLV2WgRoq.R.layout.list_item_my_account, parent, false);

                viewHolder = new MyAccountItemViewHolder();
                viewHolder.leftImageView = (ImageView) rowView.findViewById(com.pelnenix.appDgLV2WgRoq.R.id.list_item_image_left);
                viewHolder.titleView = (TextView) rowView.findViewById(com.pelnenix.appDgLV2WgRoq.R.id.list_item_title);
                viewHolder.rightImageView = (ImageView) rowView.findViewById(com.pelnenix.appDgLV2WgRoq.R.id.list_item_image_right);
                rowView.setTag(viewHolder);

            } else {
                // Recycled ViewHolder
                viewHolder = (MyAccountItemViewHolder) rowView.getTag();
            }

            MyAccountItem item = getItem(position);

            // Images are explicitly hidden when absent so a recycled row does not keep the
            // previous item's drawable.
            if (item.hasLeftImage()) {
                viewHolder.leftImageView.setImageDrawable(getContext().getResources().getDrawable(item.imageLeftId));
                viewHolder.leftImageView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.leftImageView.setVisibility(View.GONE);
            }

            viewHolder.titleView.setText(item.title);

            if (item.hasRightImage()) {
                viewHolder.rightImageView.setImageDrawable(getContext().getResources().getDrawable(item.imageRightId));
                viewHolder.rightImageView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.rightImageView.setVisibility(View.GONE);
            }

            // The title doubles as the row's content description for accessibility services.
            rowView.setContentDescription(item.title);

            return (rowView);
        }
    }

    static class MyAccountItemViewHolder
    {
        ImageView leftImageView;
        TextView titleView;
        ImageView rightImageView;
    }

    /**
     * Counts single-pointer lifts and calls onTapThresholdReached when the threshold count is
     * reached within TIMEOUT of the sequence's first down.
     */
    static abstract class MultipleTapDetector {

        private static final String TAG = MultipleTapDetector.class.getSimpleName();

        /**
         * Time window, measured from the first down event, within which the taps must occur.
        */
        private static final int TIMEOUT = 5*ViewConfiguration.getDoubleTapTimeout();

        /**
         * The tap count that triggers onTapThresholdReached().
         */
        private final int tapThreshold;
        /**
         * Time of the first down event of the current tap sequence.
         */
        private long firstDownTime = 0;
        /**
         * Number of lifts that qualify for taps. Not necessarily the tapThreshold.
         */
        private byte tapCount = 0;

        public MultipleTapDetector(int threshold) {
            super();
            this.tapThreshold = threshold;
        }


        /**
         * Starts a fresh sequence at the given time with no counted taps.
         */
        private void reset(long now){
            this.firstDownTime = now;
            this.tapCount = 0;
        }

        /**
         * Pass the Motion Event from the container listener
         * @param event the touch event
         * @return true when the event is consumed.
         */
        public boolean onTouchEvent(MotionEvent event){
            // Example with threshold 5 and a 1500 ms window: a down at 1000 starts the sequence;
            // the fifth single-pointer lift at 2200 gives count 5 and 1200 < 1500, so the callback
            // fires and firstDownTime is cleared to force a fresh sequence on the next down.
            boolean consume = true;
            switch(event.getActionMasked()){
                case MotionEvent.ACTION_DOWN:
                    // start a new sequence when none is running or the previous one timed out
                    if(this.firstDownTime == 0 || event.getEventTime() - this.firstDownTime > TIMEOUT) {
                        reset(event.getDownTime());
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // single-pointer lifts count as taps; multi-touch cancels the sequence
                    if(event.getPointerCount() == 1) {
                        this.tapCount++;
                        CCLogger.log(TAG, "onTouchEvent: " + this.tapCount);
                    } else {
                        this.firstDownTime = 0;
                    }
                    // Down events return true; an up returns true only when it fires the callback,
                    // and every other event returns false.
                    if(this.tapCount == this.tapThreshold && event.getEventTime() - this.firstDownTime < TIMEOUT) {
                        onTapThresholdReached();
                        this.firstDownTime = 0;
                        break;
                    }
                    // falls through when the threshold has not been reached
                default:
                    consume = false;
                    CCLogger.log(TAG, "onTouchEvent: ");
            }

            return consume;
        }

        public abstract void onTapThresholdReached();
    }
}
