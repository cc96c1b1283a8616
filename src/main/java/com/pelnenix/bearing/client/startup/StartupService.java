/*
 * Runs one-time app startup work on an IntentService worker thread and reports it through local
 * broadcasts: started, progress, finished. It first copies and migrates the bundled database when
 * needed, then unpacks bundled events if the startup flag is unset, then starts analytics. Each
 * progress value comes from the current StartupState, which maps its own 0..100 onto a slice of an
 * 85-unit overall scale. The state field is shared by the database callback and the
 * event-unpacking loop, so it must be set before each phase runs.
 */
package com.pelnenix.bearing.client.startup;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.DataMigrationManager;
import com.pelnenix.bearing.client.util.db.DatabaseManager;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.unpack.BundledEventUnpacker;
import com.pelnenix.net.ILongRunningProcessDelegate;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

public class StartupService extends IntentService {

	private static final String TAG = StartupService.class.getSimpleName();
	private static final boolean DEBUG = DebugConstants.DEBUG_APP_SPLASH;

	private StartupState state = StartupState.INIT;

	public StartupService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Intent sendIntent = new Intent("com.pelnenix.SPLASH_TASK_STARTED");
		LocalBroadcastManager.getInstance(this).sendBroadcast(sendIntent);

		// INIT at 0 gives 0 here.
		sendIntent = new Intent("com.pelnenix.SPLASH_TASK_PROGRESS").putExtra("progress",state.totalForProgress(0));
		LocalBroadcastManager.getInstance(this).sendBroadcast(sendIntent);

		initDbAndFileSystem();

		state = StartupState.UNPACK_APP_DB;

			// The flag is cleared during initDbAndFileSystem whenever the database is recopied, so
			// a fresh database also gets its events unpacked again.
			if (!PreferencesHelper.getIsAppStartupTaskFinished()) {
				state = StartupState.UNPACK_EVENTS;
				// The reused intent still carries the earlier progress extra, so this broadcast
				// repeats that value alongside the message.
				sendIntent.putExtra("message",getResources().getString(R.string.cc_dialog_unpacking_events));
				LocalBroadcastManager.getInstance(this).sendBroadcast(sendIntent);
				unpackPackagedEvents();
			}
			// Marks the end of whichever state is current: for UNPACK_EVENTS this is ceil(100 ×
			// 60/85) = 71; otherwise UNPACK_APP_DB ends its slice at the top of the 85-unit scale.
			sendIntent.putExtra("progress", state.totalForProgress(100));
		LocalBroadcastManager.getInstance(this).sendBroadcast(sendIntent);
		doSecondaryStartup();
		sendIntent = new Intent("com.pelnenix.SPLASH_TASK_FINISHED");
		LocalBroadcastManager.getInstance(this).sendBroadcast(sendIntent);
		// Set only after the finished broadcast, so a run interrupted earlier leaves the flag
		// unset and the event unpack runs again next time.
		PreferencesHelper.setIsAppStartupTaskFinished(true);
		stopSelf();
	}

	protected boolean initDbAndFileSystem() {

		boolean result = true;
		// The return value is true unless a recopy happened and the inflate call returned false.
		if (DataMigrationManager.getInstance().databaseRecopyNeeded()) {
			PreferencesHelper.setIsAppStartupTaskFinished(false);
			DatabaseManager mgr = new DatabaseManager();
			result = mgr.inflateAndMigrateBundledAppDb(new ILongRunningProcessDelegate() {
				@Override
				public void processDidBeginTask(Object runningObject, String message) {}

				@Override
				public void processDidUpdateToPercentComplete(Object runningObject, int percentComplete) {
					// Clamps to 0..100, then scales it into the share of the current (INIT) state.
					percentComplete = percentComplete < 0 ? 0 : percentComplete;
					percentComplete = percentComplete > 100 ? 100 : percentComplete;
					Intent intent = new Intent("com.pelnenix.SPLASH_TASK_PROGRESS").putExtra("progress", state.totalForProgress(percentComplete));
					LocalBroadcastManager.getInstance(StartupService.this).sendBroadcast(intent);
				}

				@Override
				public void processDidError(Object runningObject, String message, Exception exception) {}

				@Override
				public void processDidComplete(Object runningObject, String message) {
					PreferencesHelper.setAppDbVersion(112);
				}
			});
			// Reloads the user after the database has been replaced, then tells listeners through
			// the userUpdated broadcast.
			User.getInstance().reload();
			Intent updateProvidersIntent = new Intent("com.pelnenix.userUpdated");
			LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(updateProvidersIntent);

		}

		StorageManager.initAssetFileSystem();
		return result;

	}

	/**
	 * Runs one unpack step per bundled event, sharing one delegate whose base is moved forward
	 * after each step.
	 */
	protected void unpackPackagedEvents() {

		BundledEventUnpacker unPacker = new BundledEventUnpacker();

		if (!unPacker.isEmpty()) {
			int count = unPacker.getCount();
			int currentProgress = 0;
			// Example with 3 events: ceil(40/3) = 14 overall points per event, and the first base
			// is ceil(100 × 20/85) = 24.
			int incrementPerEvent = (int)Math.ceil(40.0f/count);
			BundledEventUnpackDelegate delegate = new BundledEventUnpackDelegate(mPublishUnpackedProgressDelegate, incrementPerEvent, state.totalForProgress(currentProgress));
			for (int i = 0;i < count;i++) {
				unPacker.next(delegate);
				// Each step adds ceil(100/3) = 34 to the state's own percent; after the first
				// event the base becomes ceil(23.53 + 16) = 40, and the third step's 102 is capped
				// to 100 by totalForProgress.
				currentProgress += (int)Math.ceil(100.0f/count);
				delegate.setTotalProgress(state.totalForProgress(currentProgress));
			}
		}
	}


	public PublishUnpackedProgressDelegate mPublishUnpackedProgressDelegate = new PublishUnpackedProgressDelegate();


	/**
	 * Looks up the application context on every call and sends nothing while it is null.
	 */
	public static class PublishUnpackedProgressDelegate {
		public void publishUnpackProgress(int progressPrecentage) {
			Context ctx = ApplicationDelegate.getContext();
			if (ctx != null) {
				Intent intent = new Intent("com.pelnenix.SPLASH_TASK_PROGRESS").putExtra("progress", progressPrecentage);
				LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
			}
		}
	}
	public void doSecondaryStartup() {

		if (DEBUG) CCLogger.log(TAG, "doSecondaryStartup", "starting analytics engine");
		AnalyticsEngine.startAnalytics();
	}

	/**
	 * Starts and widths are on an 85-unit scale: INIT covers 0..20, UNPACK_EVENTS 20..60 and
	 * UNPACK_APP_DB 60..85.
	 */
	private enum StartupState {
		INIT(0,20f),
		UNPACK_EVENTS(20,40f),
		UNPACK_APP_DB(60,25f);

		private float _value;
		private float _maxForState;

		StartupState(float value, float maxForState) {
			// Dividing by 85 turns each start and width into a fraction of the whole, so every
			// state together spans 0..1.
			final float totalExpected = 85f;
			_value = (value /totalExpected);
			_maxForState = (maxForState/totalExpected);

		}
		public float value() {
			return _value;
		}

		public float maxFoState() {
			return _maxForState;
		}

		public int totalForProgress(int progress) {
			// Only the upper bound is capped; a negative value is passed through.
			progress = progress > 100 ? 100 : progress;
			// Example: UNPACK_EVENTS at 50 gives 40/85 × 0.5 plus 20/85, which is ceil(47.06) =
			// 48.
			float percent = maxFoState()*progress/100f;
			int toReturn = (int)Math.ceil(100*(value() + percent));  // the state's share of progress, added to where the state starts.
			if (toReturn == 0 && DEBUG){CCLogger.log(TAG, "totalForProgress", String.format("zero encountered. progress = %s", progress));}
			return toReturn;
		}
	}
}
