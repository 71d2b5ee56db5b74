/*
 * Subclass of OpenCV's CameraBridgeViewBase that adds only the constructor that layout inflation
 * needs, so the view can be declared in XML.
 */
package dev.creative.facelock.app;

import android.content.Context;
import android.util.AttributeSet;

import org.opencv.android.CameraBridgeViewBase;

/**
 * The camera preview of the training and lock screens.
 */
public class CameraView extends CameraBridgeViewBase {

	public CameraView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
