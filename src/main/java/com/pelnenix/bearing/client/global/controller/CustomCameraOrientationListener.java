package com.pelnenix.bearing.client.global.controller;

import android.content.Context;
import android.view.OrientationEventListener;

/**
 * Orientation listener for the camera controller that snaps
 * the sensor orientation to 0, 90, 180 or 270 degrees
 */
class CustomCameraOrientationListener extends OrientationEventListener {

	/**
	 * Readings within ±10° of a right angle snap to it: 355 gives 0, 85 gives 90, 45 keeps the
	 * previous value.
	 */
	final private int degreeChangeBuffer =10;
	final CustomCameraController cameraController;

	private int currentOrientation = -1;
	private int previousOrientation = -1;

	CustomCameraOrientationListener(CustomCameraController cameraController,Context context) {
		super(context);
		this.cameraController = cameraController;
	}

	@Override
	public void onOrientationChanged(int orientation) {

		// An unknown reading of -1 matches none of these ranges, so it keeps the previous
		// orientation.
		if((orientation>=0 && orientation<= degreeChangeBuffer) || (orientation>=(360-degreeChangeBuffer))) {
			currentOrientation = 0;
		} else if((orientation>=(90- degreeChangeBuffer)) && (orientation<=(90+ degreeChangeBuffer))){
			currentOrientation = 90;
		} else if((orientation>=(180- degreeChangeBuffer)) && (orientation<=(180+ degreeChangeBuffer))) {
			currentOrientation = 180;
		} else if((orientation>=(270- degreeChangeBuffer)) && (orientation<=(270+degreeChangeBuffer))){
			currentOrientation = 270;
		}

		else{
			currentOrientation = previousOrientation;
		}

		// Camera and icons are updated only when the snapped value changes. Both fields start at
		// -1, so nothing is sent until the first reading snaps.
		if(previousOrientation != currentOrientation) {
			//determine our orientation based on sensor response
			previousOrientation = currentOrientation;

			// updates the camera rotation based on sensor response
			cameraController.setRotationForCamera(currentOrientation);

            /*
             * changes the rotation of the buttons based on sensor response
             * 0 - portrait
             * 90 - landscape facing left side
             * 180 - inverse portrait
             * 270 - landscape facing right side
            */
			cameraController.rotateIconsOnView(currentOrientation);

		}
	}
}
