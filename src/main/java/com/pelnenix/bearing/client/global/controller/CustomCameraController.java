/*
 * Activity that holds the camera only between onResume and onPause: onResume opens the first back
 * camera and inserts its preview under the button, and onPause removes the preview and releases
 * the camera. A tap disables the button and starts a JPEG capture, and the capture callback saves
 * the bytes and finishes. setRotationForCamera and rotateIconsOnView take a device orientation in
 * degrees and act only on the open camera and the button.
 */
package com.pelnenix.bearing.client.global.controller;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.pelnenix.util.CCLogger;
import com.pelnenix.view.CustomCameraSurfaceView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Takes one photo with the back camera (the lead scanner's badge photo). The preview
 * (CustomCameraSurfaceView) fills the screen with a capture button over it; the photo is written as
 * JPEG to the Uri given as MediaStore.EXTRA_OUTPUT and the activity ends with RESULT_OK
 * (RESULT_CANCELED when it cannot be taken or saved). The screen keeps its orientation; an
 * orientation listener turns the saved photo and the button with the device.
 */
public class CustomCameraController extends AppCompatActivity {
    private static final String TAG = CustomCameraController.class.getSimpleName();

    private Camera camera;
    /**
     * Stays -1 when no back camera is found, which both openCamera and setRotationForCamera treat
     * as no camera.
     */
    private int cameraId = -1;
    private FrameLayout root;
    private CustomCameraSurfaceView preview;
    private ImageButton captureButton;
    private CustomCameraOrientationListener orientationListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        root = new FrameLayout(this);

        captureButton = new ImageButton(this);
        captureButton.setImageResource(android.R.drawable.ic_menu_camera);
        captureButton.setContentDescription(getString(com.pelnenix.bearing.R.string.camera_capture));
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        });
        root.addView(captureButton, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        // The button is added first; the preview is later inserted at index 0 so it draws beneath
        // the button.
        setContentView(root);

        orientationListener = new CustomCameraOrientationListener(this, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Opening here and releasing in onPause frees the camera for other apps while this screen
        // is in the background.
        openCamera();
        // On devices whose sensor cannot report orientation the listener stays off, so photo and
        // button keep their default rotation.
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }
    }

    @Override
    protected void onPause() {
        orientationListener.disable();
        releaseCamera();
        super.onPause();
    }

    private void openCamera() {
        // Guards against opening twice if onResume runs with the camera still held.
        if (camera != null) {
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                break;
            }
        }
        if (cameraId == -1) {
            CCLogger.warn(TAG, "openCamera", "no back camera");
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }
        try {
            // Camera.open throws a RuntimeException when the camera is in use or cannot be opened,
            // which the catch below turns into RESULT_CANCELED.
            camera = Camera.open(cameraId);
            // The preview starts once its surface is there.
            preview = new CustomCameraSurfaceView(this, camera, cameraId);
            root.addView(preview, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        } catch (RuntimeException e) {
            CCLogger.error(TAG, "openCamera", "could not open the camera: " + e.getMessage(), e);
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    private void releaseCamera() {
        // The preview is tied to this Camera instance, so it is dropped with it and rebuilt by the
        // next openCamera.
        if (preview != null) {
            root.removeView(preview);
            preview = null;
        }
        if (camera != null) {
            // Stopping the preview before release(); afterwards the Camera object must not be
            // used, hence the null.
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Rotation of the saved photo for the device orientation (0, 90, 180 or 270 degrees).
     */
    void setRotationForCamera(int orientation) {
        if (camera == null || cameraId == -1) {
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        try {
            Camera.Parameters parameters = camera.getParameters();
            // Sensor orientation is added to the device orientation: a sensor at 90 with the
            // device at 270 gives (90 + 270) % 360 = 0, and the device at 90 gives 180.
            parameters.setRotation((info.orientation + orientation) % 360);
            camera.setParameters(parameters);
        } catch (RuntimeException e) {
            // If this fails, the photo is saved with the rotation already set, or the camera
            // default.
            CCLogger.warn(TAG, "setRotationForCamera", "could not set the rotation: " + e.getMessage());
        }
    }

    /**
     * Turns the button so it stays upright for the device orientation.
     */
    void rotateIconsOnView(int orientation) {
        // Counter-rotates the button: orientation 90 gives 270, and 0 gives (360 - 0) % 360 = 0.
        captureButton.setRotation((360 - orientation) % 360);
    }

    private void takePicture() {
        if (camera == null) {
            return;
        }
        // Blocks a second capture while this one runs; it is never re-enabled because savePicture
        // always finishes the activity.
        captureButton.setEnabled(false);
        // Only the JPEG callback is given; the shutter and raw callbacks are null, so data holds
        // JPEG bytes.
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                savePicture(data);
            }
        });
    }

    private void savePicture(byte[] data) {
        // The target Uri comes from the caller's intent, and without it nothing is written.
        Uri output = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (output == null) {
            CCLogger.warn(TAG, "savePicture", "no output uri");
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }
        OutputStream out = null;
        try {
            // The app's own file (the lead scanner's photo) is written directly.
            out = "file".equals(output.getScheme()) ? new FileOutputStream(output.getPath()) : getContentResolver().openOutputStream(output);
            out.write(data);
            // The result intent carries the same Uri as its data, so the caller can find the
            // photo.
            setResult(Activity.RESULT_OK, new Intent().setData(output));
        } catch (IOException e) {
            CCLogger.error(TAG, "savePicture", "could not save the photo: " + e.getMessage(), e);
            setResult(Activity.RESULT_CANCELED);
        } finally {
            // The stream is closed on success and on failure; a failed close changes neither the
            // result nor the finish.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // nothing left to do
                }
            }
        }
        // Reached after success and after an IOException, with the result already set either way.
        finish();
    }
}
