/*
 * Shows a live preview from an already opened android.hardware.Camera on a SurfaceView. The caller
 * passes in the camera and its id. The view registers itself as the holder's callback and starts
 * the preview right away, and again in surfaceCreated. On every surfaceChanged it stops the
 * preview, sets a preview size matched to the display rotation, rotates the display orientation
 * and restarts. previewStarted records whether the last start attempt succeeded, and callers can
 * read or reset it.
 */
package com.pelnenix.view;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.pelnenix.util.CCLogger;

public class CustomCameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback
{
	private static final String TAG = CustomCameraSurfaceView.class.getSimpleName();
	private Camera mCamera;
	private int mCameraId;
	private boolean previewStarted;

	/**
	 * Creates a camera preview surface for the given camera and camera id.
	 *
     */
	public CustomCameraSurfaceView(Context context, Camera inCamera, int cameraId)
    {
        super(context);
        mCamera = inCamera;
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		startPreview(holder);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mCameraId = cameraId;
    }
    public CustomCameraSurfaceView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        if (holder.getSurface() == null)
	    {
            return;
        }

        try
	    {
            // Stopping a preview that was never started may throw, so the failure is ignored and
            // reconfiguration continues.
            mCamera.stopPreview();
        }
	    catch (Exception ignored)
	    {}

        Camera.Parameters params = mCamera.getParameters();
        WindowManager winManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        Display disp = winManager.getDefaultDisplay();
        // Handle portrait mode
        switch (disp.getRotation())
	    {
            // In these rotations width and height are swapped before being passed as the preview
            // size.
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                // Rotate preview dimensions, so that they match camera orientation
                params.setPreviewSize(height, width);
                break;
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                // Preview dimensions are the same as natural orientation
                params.setPreviewSize(width, height);
                break;
        }
        try
	    {
            mCamera.setParameters(params);
        }
	    catch (RuntimeException e)
	    {
            // A rejected size is logged and the parameters are not applied, but orientation is
            // still adjusted and the preview restarted below.
            CCLogger.error(TAG, "surfaceChanged", "Error setting camera preview size.", e);
        }
	    adjustCameraPreviewOrientation();
        startPreview(holder);
    }
	private void startPreview(SurfaceHolder holder)
	{
        // start preview, catching any exceptions such as the camera device already being reserved.
        try
	    {
            // previewStarted becomes true only after both calls return. On any exception it is set
            // false and the error is logged instead of propagating.
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
            previewStarted = true;
        }
	    catch (Exception e)
	    {
            CCLogger.error(TAG, "surfaceChanged", "Error starting camera preview.", e);
            previewStarted = false;
        }
	}

    /**
     * Returns the same value passed to setDisplayOrientation; the caller here ignores it.
     */
    private int adjustCameraPreviewOrientation()
	{
	    /*
	     * Rotates the preview to match the display rotation, using the CameraInfo.orientation
	     * property of the camera and the current display rotation.
	     */
	    WindowManager winManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        Display disp = winManager.getDefaultDisplay();
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);

	    int rotation = disp.getRotation();
        int degrees = 0;
	    switch (rotation)
        {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }

        int orientation;
		// Front-facing example: sensor orientation 270 at display rotation 90 gives (270+90)%360 =
		// 0, then (360-0)%360 = 0. Back-facing example: orientation 90 at rotation 0 gives
		// (90-0+360)%360 = 90.
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
		{
		    orientation = (info.orientation + degrees) % 360;
		    orientation = (360 - orientation) % 360;  // compensate the mirror
		}
		else
		{  // back-facing
			orientation = (info.orientation - degrees + 360) % 360;
		}
		mCamera.setDisplayOrientation(orientation);
		return orientation;
    }

    public void surfaceCreated(SurfaceHolder holder)
    {
		        startPreview(holder);
    }
    @SuppressWarnings("EmptyMethod")
    public void surfaceDestroyed(SurfaceHolder holder)
    {
    }
	public boolean isPreviewStarted()
	{
        return previewStarted;
    }
	public void setPreviewStarted(boolean previewStarted)
	{
        this.previewStarted = previewStarted;
    }
}
