/*
 * Turns per-task percent callbacks from one unpacking run into overall splash progress values and
 * hands them to StartupService's publishing delegate. Each update refreshes either the asset half
 * or the database half of the run, then adds the combined fraction of the run's increment to the
 * progress total reached before the run. The caller moves the base forward between runs with
 * setTotalProgress.
 */
package com.pelnenix.bearing.client.startup;

import com.pelnenix.net.ILongRunningProcessDelegate;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

public class BundledEventUnpackDelegate implements ILongRunningProcessDelegate {

	private static final String TAG = BundledEventUnpackDelegate.class.getSimpleName();
	/**
	 * Each half is stored as 0..50 (a percent halved and rounded up), so the two together span
	 * 0..100 for one run.
	 */
	int _dbCompletion = 0;
	int _assetCompletion = 0;
	int _totalProgress;
	final int _totalIncrement;

	private final StartupService.PublishUnpackedProgressDelegate unpackProgressDelegate;
	/**
	 * Selects which half an update fills; a new instance starts with false, so updates go to the
	 * database half until set.
	 */
	boolean _usingAssets;

	public BundledEventUnpackDelegate(StartupService.PublishUnpackedProgressDelegate unpackProgressDelegate , int incrementPerRun, int totalProgressBeforeThisRun) {
		this.unpackProgressDelegate = unpackProgressDelegate;
		_totalIncrement = incrementPerRun;
		_totalProgress = totalProgressBeforeThisRun;
	}

	/**
	 * Clearing both halves is needed so the next run's increment starts from zero above the new
	 * base.
	 */
	public void setTotalProgress(int progress) {
		_totalProgress = progress;
		_assetCompletion = 0;
		_dbCompletion = 0;
	}

	public void setUsingAssets(boolean usingAssets) {
		this._usingAssets = usingAssets;
	}

	@Override
	public void processDidBeginTask(Object runningObject, String message) {

	}

	protected void publishProgress(int assetCompletion , int dbCompletion) {
		// Example: asset 50 and db 25 give 0.75 of the run.
		float completionPercentage = (assetCompletion + dbCompletion) / 100f;
		// With base 24 and increment 14, a 0.75 fraction gives 24 + ceil(10.5) = 35.
		int progressReportToPublish = _totalProgress + (int)Math.ceil(_totalIncrement * completionPercentage);

		this.unpackProgressDelegate.publishUnpackProgress(progressReportToPublish);
	}

	@Override
	public void processDidUpdateToPercentComplete(Object runningObject, int percentComplete) {

		if (DebugConstants.DEBUG) {
			CCLogger.log(TAG, "processDidUpdateToPercentComplete", " Percent=" + percentComplete );
		}
		// assets and database each account for half of a single run
		if (_usingAssets) {
			// Example: 35 percent becomes ceil(17.5) = 18, so 100 percent gives the full 50.
			_assetCompletion = (int)Math.ceil((float)percentComplete / 2.0f);
		} else {
			_dbCompletion = (int)Math.ceil((float)percentComplete / 2.0f);
		}
		publishProgress(_assetCompletion, _dbCompletion);

	}

	@Override
	public void processDidError(Object runningObject, String message, Exception exception) {

	}

	@Override
	public void processDidComplete(Object runningObject, String message) {

	}

}
