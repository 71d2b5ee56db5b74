/* Stand-in for OpenCV's Android loader callback base: no OpenCV Manager here, nothing calls it. */
package org.opencv.android;

import android.content.Context;

public abstract class BaseLoaderCallback implements LoaderCallbackInterface {

	/**
	 * The context is dropped; OpenCV's class keeps it.
	 */
	public BaseLoaderCallback(Context context) {
	}

	public void onManagerConnected(int status) {
	}
}
