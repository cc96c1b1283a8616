/*
 * Lets a screen choose a profile photo and upload it as the user's avatar while a progress dialog
 * is shown. promptEditProfilePhoto must run first, because it creates the camera handler that the
 * upload dialog later uses to find a camera result. The dialog's background task shrinks the
 * image, encodes it as JPEG and posts it to the avatar URL. Each outcome ends with a dismissDialog
 * local broadcast, which the registered receiver turns into dismissing the progress_indicator
 * fragment.
 */
package com.pelnenix.bearing.client.user;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.CustomAsyncTask;
import com.pelnenix.bearing.client.eventguide.dialog.SmallProgressDialog;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.BitmapTransformer;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandler;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.CameraHandler;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.apache.http.Header;

public class ProfilePhotoUploader {

	private static final String TAG = ProfilePhotoUploader.class.getSimpleName();
	private BroadcastReceiver receiver;
	private CameraHandler cameraHandler;


	public void register(FragmentActivity context) {

		LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(context);
		// Must be matched by unregister with the same receiver, which is cached in the field
		// below.
		mgr.registerReceiver(getReceiver(context.getSupportFragmentManager()), getFilter());

	}

	private IntentFilter getFilter() {
		return new IntentFilter("com.pelnenix.dismissDialog");
	}

	protected static Uri getImageUploadUrl() {

		CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_USER_AVATAR_URL);
		builder.appendAccessToken();
		return builder.build();

	}

	public BroadcastReceiver getReceiver(final FragmentManager fm) {
		// Created once, so later calls return the receiver bound to the first FragmentManager
		// passed in.
		if (receiver == null) {
			receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if ("com.pelnenix.dismissDialog".equals(intent.getAction())) {
						// A missing fragment is only logged, so a dismiss broadcast with no shown
						// dialog is harmless.
						SmallProgressDialog dialog = (SmallProgressDialog) fm.findFragmentByTag("progress_indicator");
						if (dialog != null) {
							dialog.dismiss();
						} else {
							CCLogger.warn(TAG, "onReceive: ", "failed to dismiss dialog");
						}
					}
				}
			};
		}

		return receiver;
	}

	/**
	 * Replaces any earlier handler; the caller launches the returned intent and later passes its
	 * result to uploadPhotoForResult.
	 */
	public Intent promptEditProfilePhoto(FragmentActivity context) {

		cameraHandler = new CameraHandler(context);
		return cameraHandler.createFileChooserIntent();
	}

	public UploaderDialog uploadPhotoForResult(Intent data, Activity context) {
		String titleValue = context.getString(R.string.uploading_photo);
		UploaderDialog dialog = new UploaderDialog();
		dialog.setIndefinite(true);
		dialog.setCameraHandler(cameraHandler);
		dialog.setTitle(titleValue);
        // Starts the background upload at once and returns the dialog to the caller.
        dialog.doUpload(context, data);
		return dialog;
	}

	private static RequestParams getRequestParams(byte[] jpgData) {
		RequestParams requestParams = new RequestParams();
		// The image goes in the form field named data as a stream over the JPEG bytes.
		requestParams.put("data", new ByteArrayInputStream(jpgData));
		return requestParams;
	}

	public void unregister(Context context) {
		LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(context);
		mgr.unregisterReceiver(receiver);
	}

	public static class UploaderDialog extends SmallProgressDialog {

		private CameraHandler cameraHandler;

		public void setCameraHandler(CameraHandler handler) {
			this.cameraHandler = handler;
		}

		/**
		 * The result intent's Uri takes precedence; a null intent falls back to the camera
		 * handler's result Uri, and with neither the result is null.
		 */
		public Bitmap getBitmapFromCameraData(Intent data, Context context) {

			Uri selectedImage = null;

			if (data != null) {
				selectedImage = data.getData();
			} else if (cameraHandler != null) {
				selectedImage = cameraHandler.getCameraResultUri();
			}

			Bitmap bitmap = null;

			if (selectedImage != null) {
				// Both sides are targets for BitmapTransformer.getSizedBitmap, which does the
				// scaling.
				final float TARGET_WIDTH = 111.0f;
				final float TARGET_HEIGHT = 111.0f;
				bitmap =  BitmapTransformer.getSizedBitmap(selectedImage, TARGET_WIDTH, TARGET_HEIGHT);
			}

			return bitmap ;
		}

		public void doUpload(final Activity context, final Intent data) {

			// Bitmap loading and JPEG encoding run off the main thread; onPostExecute then starts
			// the network upload.
			final CustomAsyncTask<Void,Void,RequestParams> task = new CustomAsyncTask<Void,Void,RequestParams>(context) {
				@Override
				protected RequestParams doInBackground(Void... params) {
					RequestParams uploadParams = null;

					Bitmap bitmap = getBitmapFromCameraData(data, getActivity());
					if (bitmap != null) {
						ByteArrayOutputStream os = new ByteArrayOutputStream();

						// Quality 90; if compression returns false the params stay null and the
						// failure path runs.
						if (bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os)) {
							uploadParams = getRequestParams(os.toByteArray());
						}
					}

					return uploadParams;
				}

				@Override
				protected void onPostExecute(RequestParams requestParams) {
					super.onPostExecute(requestParams);
					// A null result means no image or failed encoding, so no request is sent and
					// the dialog is dismissed at once.
					if (requestParams == null) {
						Toast.makeText(getActivity(), R.string.picture_upload_failure, Toast.LENGTH_LONG).show();
						LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.pelnenix.dismissDialog"));
						return;
					}

					// The URL carries the user's access token added by appendAccessToken.
					Uri uri = getImageUploadUrl();
					CompassHttpClient.getInstance().uploadFile(uri.toString(), requestParams, new HttpClientResultCallback() {
						@Override
						public void didStartRequest() {

						}

						@Override
						public void didFinishRequest(int statusCode, Header[] headers, Object result) {
							// Refreshes the stored avatar through a bitmap handler before
							// dismissing the dialog.
							BitmapHandler bitmapHandler = new BitmapHandlerFactory(getActivity()).getBitmapHandler();
							User.getInstance().updateAvatar(bitmapHandler);
							Toast.makeText(getActivity(), "Photo Updated", Toast.LENGTH_LONG).show();
							Intent intent = new Intent("com.pelnenix.dismissDialog");
							LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
						}

						@Override
						public void didFinishWithError(HubError hubError) {
							// Errors get the same failure toast as a missing image, and the dialog
							// is still dismissed.
							Toast.makeText(getActivity(), R.string.picture_upload_failure, Toast.LENGTH_LONG).show();
							Intent intent = new Intent("com.pelnenix.dismissDialog");
							LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
						}
					});
				}
			};
			task.execute();

		}


	}
}
