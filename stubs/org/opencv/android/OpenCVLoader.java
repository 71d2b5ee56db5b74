/* Stand-in for OpenCV's Android loader: loads the served OpenCV native library. */
package org.opencv.android;

import org.opencv.core.Core;

public class OpenCVLoader {

	/** Loads OpenCV's Java bindings library and says whether it loaded. */
	public static boolean initDebug() {
		try {
			System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
			return true;
		} catch (UnsatisfiedLinkError e) {
			return false;
		}
	}
}
