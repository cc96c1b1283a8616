package com.pelnenix.bearing.client.eventdirectory.controller;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.beacons.BeaconMonitoringService;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.NamedAsyncTask;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventdirectory.event.EventDirectoryFragment;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadHelper;
import com.pelnenix.bearing.client.eventguide.messaging.PendingNotificationsCount;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.leadscanning.ScansUploadingService;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper;
import com.pelnenix.bearing.client.startup.StartupService;
import com.pelnenix.bearing.client.util.db.AppContentProvider;
import com.pelnenix.bearing.client.util.db.DataMigrationManager;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.widget.BaseDrawerActivity;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.urbanairship.google.PlayServicesUtils;

import org.json.JSONObject;

/**
 * Activity that hosts the event directory. It is also the Runnable that polls the user's account
 * every 60 seconds while the activity is started.
 */
public class EventDirectoryController extends BaseDrawerActivity implements Navigator.NxUrlDefined, Runnable {
	private static final boolean DEBUG = DebugConstants.DEBUG_EVENT_DIRECTORY;

	final String TAG = EventDirectoryController.class.getSimpleName();

	BroadcastReceiver receiver;

	private Handler userUpdateHandler = new Handler();

	private EventDownloadHelper downloadManager;

	private PushCheckerDialog checker;

	@Override protected int specifyContentViewId() {
		return R.layout.view_event_directory;
	}

	@Override protected DBContext.DBContextType getDBContextType() {
		return DBContext.DBContextType.APP;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void logDrawerOpenMetrics() {
		TrackedActionType trackedAction = TrackedActionType.APP_PAGE_VIEWED;
		String metricTitle = "account_menu";

		TrackedParameterMap paramMap = new TrackedParameterMap();
		paramMap.put(TrackedParameterType.VIEW_TITLE, metricTitle);
		AnalyticsEngine.sendIntent(1, trackedAction, paramMap, null);
	}

	@Override
	protected boolean isBadgeable() {
		return false;
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Finish if launched from the launcher while not being the task root
		if(!isTaskRoot()
				&& getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
				&& getIntent().getAction() != null
				&& getIntent().getAction().equals(Intent.ACTION_MAIN)) {
			// Returning here skips all services and fragments for this extra instance.
			finish();
			return;
		}

		Bundle intentExtras = getIntent().getExtras();
		if (DEBUG) {
			CCLogger.log(TAG, "onCreate", String.format("intent = %s, intent extras = %s",
					getIntent(), intentExtras != null ? intentExtras.keySet() : "NULL"));
		}

		// If an nx url was passed in the extras, navigate to it
		if (intentExtras != null) {

			// nxUrl may be absent. Any exception from openUrl is logged and onCreate carries on.
			String nxUrl = intentExtras.getString("nxUrl");
			Bundle extrasAfter = intentExtras.getBundle("com.pelnenix.extraData");
			try {
				Navigator.getInstance().openUrl(nxUrl, this, -1, extrasAfter);

			} catch (Exception e) {
				CCLogger.error(TAG, "onCreate",
						String.format(
								"Error opening nx url = %s. savedInstanceState = %s, Error message = %s",
								nxUrl, savedInstanceState, e.getLocalizedMessage()), e);
			}
		}

		// The download helper is a fragment kept by tag. On recreation the existing instance is
		// reused, so a second one is never added.
		if (getSupportFragmentManager().findFragmentByTag("download_manager") == null) {
			downloadManager = new EventDownloadHelper();
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(downloadManager, "download_manager");
			ft.commit();
		} else {
			downloadManager = (EventDownloadHelper) getSupportFragmentManager().findFragmentByTag(
					"download_manager");
		}

		startService(new Intent(this, AnalyticsEngine.class));

		BeaconMonitoringService.startService(this, "event-directory-opened");

		ScansUploadingService.startService(this, "event-directory-opened");

		// Is an startup task needed?
		if (!startupTaskNeeded()) {
			// If the current fragment is not one of the fragments for this view, put the event
			// directory on the screen
			Fragment frag = getSupportFragmentManager()
					.findFragmentByTag("centerFragment");
			// When a startup task is pending, this swap is left to onAppStartupTaskFinished
			// instead.
			if ((frag == null) || !(frag instanceof EventDirectoryFragment)) {
				exchangeFragmentByTag(new EventDirectoryFragment(), "centerFragment", R.id.container);
			}
		}
	}

	@Override
	public Uri getNxUrl() {
		return AppContentProvider.getEventsUri();
	}

	/**
	 * Startup is checked each time the activity becomes visible. The receiver registered here is
	 * removed in onStop, so progress broadcasts are handled only while started.
	 */
	@Override protected void onStart() {
		super.onStart();

		// Is an startup task needed?
		if (startupTaskNeeded()) {
			// Show a dialog
			showProgressDialog();

			// Set up a receiver to listen for progress events from the startup sevice
			registerLocalBroadcastListener();

			// Start up the startup service
			startService(new Intent(this, StartupService.class));
		} else {
			// Execute the necessary post startup tasks
			onAppStartupTaskFinished();
		}

		// This code checks if Play Services is not updated and prompts the user to do so.
		if (PlayServicesUtils.isGooglePlayStoreAvailable())
			PlayServicesUtils.handleAnyPlayServicesError(this);

		// The pending notification count resets each time the directory becomes visible.
		PendingNotificationsCount.getInstance().clear();
	}

	@Override protected void onResume() {
		super.onResume();

		// Returning to the directory clears the selected event.
		Event.setSelectedEvent((JSONObject) null);
	}

	@Override protected void onPause() {
		if (DEBUG) CCLogger.log(TAG, "onPause called");

		super.onPause();
	}

	// This method is called when the activity stops being the task's top activity
	@Override protected void onStop() {
		if (DEBUG) CCLogger.log(TAG, "onStop called");

		super.onStop();

		// Stop listening to the broadcast messages
		unregisterLocalBroadcastListener();

		// Stop updating the user's account info
		userUpdateHandler.removeCallbacks(this);

		// Cancel all requests made by this controller
		CompassHttpClient.cancelAllRequestsInContext(this);
	}

	/**
	 * Removing first means repeated calls leave a single pending run, not stacked polls.
	 */
	private void updateUserInfo() {
		// Clear any pending updates
		userUpdateHandler.removeCallbacks(this);

		// Immediately schedule an update
		userUpdateHandler.post(this);
	}

	/**
	 * Reschedules itself every 60000 ms until onStop removes the callbacks. When offline, the
	 * update is skipped but the next poll is still scheduled.
	 */
	@Override public void run() {
		if (DEBUG) CCLogger.log(TAG, "updateUserInfo", "Runnable.run");

		// Clear any pending updates
		userUpdateHandler.removeCallbacks(this);

		// If the network is not available at the moment, don't call it
		if (NetworkAvailabilityCheck.isNetworkAvailable()) {
			// Update the logged-in user's account info
			new NamedAsyncTask<Void, Void, Void>() {
				@Override protected Void doNamedInBackground(Void... tParams) {
					// Runs on a background thread. handleUserUpdate then runs in onPostExecute on
					// the UI thread.
					User.getInstance().updateSynchronously();
					return null;
				}

				@Override protected void onPostExecute(Void result) {
					// Handle the results of the update
					handleUserUpdate();
				}
			}.execute();
		}

		// Poll again in 60 seconds
		userUpdateHandler.postDelayed(this, 60000);
	}

	/**
	 * Only authenticated non-admin users have dissociated preview events deleted; admins keep
	 * them.
	 */
	private void handleUserUpdate() {
		if (AuthenticationHelper.isAuthenticated()) {
			// If the current user is an admin user...
			boolean isAdmin = User.getInstance().isAdmin();
			if (DEBUG) CCLogger.log(TAG, "handleUserUpdateInEventDirectory", String.format("isAdmin = %s", isAdmin));

			if (!isAdmin) {
				// ...remove all dissociated preview events
				int count = User.getInstance().getDissociatedPreviewEventsCount();
				if (count > 0) User.getInstance().deleteDissociatedPreviewEvents();
			}
		}
	}

	private void registerLocalBroadcastListener() {
		// Respond to the broadcasts sent by the startup service
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) { // handle intent
				String broadcastAction = intent.getAction();

				// If the notification is sent by the startup task, process it.
				if ("com.pelnenix.SPLASH_TASK_STARTED".equals(broadcastAction)) {
					showProgressDialog();
					if (DEBUG) {
						CCLogger.verbose(TAG, "onReceive: ", "startup task has started");
					}
				} else if ("com.pelnenix.SPLASH_TASK_PROGRESS"
						.equals(broadcastAction)) {
					// A progress broadcast carries either a message or a percentage. The message
					// wins, and a missing "progress" extra reads as -1 and is ignored.
					String message = intent
							.getStringExtra("message");
					if (message != null) {
						setDialogMessage(message);
						if (DEBUG) {
							CCLogger.verbose(TAG, "onReceive: ", "startup task in progress: "
									+ message);
						}
					} else {
						int progress = intent.getIntExtra(
								"progress", -1);
						if (progress != -1) {
							setBarProgress(progress);
							if (DEBUG) {
								CCLogger.verbose(TAG, "onReceive: ", "startup task in progress: "
										+ progress);
							}
						}
					}
				} else if ("com.pelnenix.SPLASH_TASK_FINISHED".equals(broadcastAction)) {
					// Do the startup tasks
					onAppStartupTaskFinished();
					if (DEBUG) {
						CCLogger.verbose(TAG, "onReceive: ", "startup task has finished");
					}
				}
			}
		};

		// Set up the filter to receive the startup task broadcasts
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.pelnenix.SPLASH_TASK_STARTED");
		intentFilter.addAction("com.pelnenix.SPLASH_TASK_PROGRESS");
		intentFilter.addAction("com.pelnenix.SPLASH_TASK_FINISHED");

		// If we were able to get an instance of the LocalBroadcastManager, register the
		// receiver.
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(ApplicationDelegate
				.getContext());
		if (manager != null) {
			// Register!
			manager.registerReceiver(receiver, intentFilter);
		}
	}

	private void unregisterLocalBroadcastListener() {
		// If we had setup a broadcast receiver for the startup task, go ahead and remove it.
		if (receiver != null) {
			LocalBroadcastManager manager = LocalBroadcastManager.getInstance(ApplicationDelegate
					.getContext());
			manager.unregisterReceiver(receiver);
		}
	}

	/**
	 * Reached either straight from onStart or on SPLASH_TASK_FINISHED. It may finish the activity
	 * at the end, so the steps before it always run first.
	 */
	private void onAppStartupTaskFinished() {
		// Update the theme
		updateTheme();

		// Dismiss the progress dialog
		dismissProgressDialog();

		Fragment frag = getSupportFragmentManager()
				.findFragmentByTag("centerFragment");
		if ((frag == null) || !(frag instanceof EventDirectoryFragment)) {
			exchangeFragmentByTag(new EventDirectoryFragment(), "centerFragment", R.id.container);
		}

		// Handle any Play Services errors that come up
		if (
				NotificationSyncHelper.isUrbanAirshipKeyPresent()
				&& PlayServicesUtils.isGooglePlayStoreAvailable()) {
			PlayServicesUtils.handleAnyPlayServicesError(this);
		}

		// If we haven't created a push checker dialog, make it
		if (checker == null) {
			checker = new PushCheckerDialog(this);
		}

		// Check for a new event to download
		checker.checkForPush();

		// Use the custom display name as title if there is one
		String customHeader = AppSetting.settingValueForName("appDisplayName");
		if (customHeader != null) {
			setTitle(customHeader);
		} else {
			setTitle(getString(com.pelnenix.bearing.R.string.cc_event_directory));
		}

		// Start updating the user's account info
		updateUserInfo();

		// Deep link: when the intent data carries event_oid and Navigator returns an intent, the
		// event guide opens and this activity finishes. Because onNewIntent calls setIntent, the
		// newest link is the one read here.
		Uri data = this.getIntent().getData();
		if (data != null) {
			String sData = data.toString();
			Uri uri = Uri.parse(sData);
			String eventOidToOpen = uri.getQueryParameter("event_oid");
			Intent intent = Navigator.getInstance().launchEventGuide(this, eventOidToOpen);
			if (intent != null) {
				startActivity(intent);
				this.finish();
			}
		}
	}

	/**
	 * Startup is needed when the database must be recopied or the startup task has never finished.
	 */
	private boolean startupTaskNeeded() {
		return DataMigrationManager.getInstance().databaseRecopyNeeded()
				|| !PreferencesHelper.getIsAppStartupTaskFinished();
	}

	/**
	 * Clamps to 0..100, e.g. 150 becomes 100 and -5 becomes 0. Does nothing if no dialog is
	 * showing.
	 */
	public void setBarProgress(int progressPercent) {
		// Sanity checks
		if (progressPercent > 100) {
			progressPercent = 100;
		}
		if (progressPercent < 0) {
			progressPercent = 0;
		}

		// Obtain an instance of the progress dialog.
		Fragment prev = getSupportFragmentManager().findFragmentByTag("progressDialogTag");
		if (prev != null) {
			ProgressDialogFragment dialog = (ProgressDialogFragment) prev;
			dialog.setProgress(progressPercent);
		}
	}

	private void showProgressDialog() {
		ProgressDialogFragment dialog = new ProgressDialogFragment();
		FragmentManager fm = getSupportFragmentManager();
		// The tag check keeps a single dialog, since both onStart and SPLASH_TASK_STARTED call
		// this.
		if (fm != null && !fm.isDestroyed() && fm.findFragmentByTag("progressDialogTag") == null) {
			dialog.show(fm, "progressDialogTag");
		}
	}

	private void dismissProgressDialog() {
		// Find the currently running dialog and dismiss it
		Fragment processDialog = getSupportFragmentManager().findFragmentByTag("progressDialogTag");
		if (processDialog != null) {
			DialogFragment dialog = (DialogFragment) processDialog;
			// Allowing state loss lets the dismissal go through even after the activity's state
			// has been saved.
			dialog.dismissAllowingStateLoss();
		}
	}

	/**
	 * Posts to the UI thread so it can be called from any thread; setBarProgress does not.
	 */
	public void setDialogMessage(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Obtain an instance of the progress dialog.
				Fragment prev = getSupportFragmentManager().findFragmentByTag("progressDialogTag");
				if (prev != null) {
					ProgressDialogFragment dialog = (ProgressDialogFragment) prev;
					dialog.setMessage(message);
				}
			}
		});
	}

	/**
	 * message and percentage hold values set before the dialog exists. onCreateDialog applies
	 * them, so early updates are not lost.
	 */
	@Instrumented
	public static class ProgressDialogFragment extends DialogFragment {
		private ProgressDialog dialog;
		private int percentage = 0;
		private String message = ApplicationDelegate.getContext().getString(
				com.pelnenix.bearing.R.string.cc_dialog_initializing);

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			dialog = new ProgressDialog(getActivity());
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setMessage(message);
			dialog.setProgress(percentage);
			// Not cancelable, so the user cannot close it while startup runs.
			dialog.setCancelable(false);
			return dialog;
		}

		public void setMessage(String message) {
			this.message = message;
			if (dialog != null) {
				dialog.setMessage(this.message);
			}
		}

		public void setProgress(int percentage) {
			this.percentage = percentage;
			if (dialog != null) {
				dialog.setProgress(this.percentage);
			}
		}

		@Override
		public void onStart() {
			super.onStart();
			// Start and stop are reported to ApplicationStateMonitor as if this dialog were an
			// activity.
			ApplicationStateMonitor.getInstance().activityStarted();
		}

		@Override
		public void onStop() {
			super.onStop();
			ApplicationStateMonitor.getInstance().activityStopped();
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so later reads of getIntent see the new data.
		setIntent(intent);
	}
}
