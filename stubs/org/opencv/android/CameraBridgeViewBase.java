/*
 * Stand-in for OpenCV's camera view: there is no camera device here. When enabled it plays the
 * images of the folder named by the system property camera.frames, in name order and over again,
 * as RGBA frames to its listener on its own thread; with no folder it delivers nothing.
 */
package org.opencv.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;
import java.util.Arrays;

import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class CameraBridgeViewBase extends View {
	private CvCameraViewListener listener;
	private Thread player;
	private volatile boolean enabled;

	public interface CvCameraViewListener {
		void onCameraViewStarted(int width, int height);

		void onCameraViewStopped();

		Mat onCameraFrame(Mat inputFrame);
	}

	public CameraBridgeViewBase(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCvCameraViewListener(CvCameraViewListener listener) {
		this.listener = listener;
	}

	/**
	 * Ignored, unlike OpenCV, which opens the camera with this index.
	 */
	public void setCameraIndex(int cameraIndex) {
	}

	public synchronized void enableView() {
		String folder = System.getProperty("camera.frames");
		File[] files = folder == null ? null : new File(folder).listFiles();
		if (enabled || files == null || files.length == 0) {
			return;
		}
		Arrays.sort(files);
		enabled = true;
		player = new Thread(() -> play(files), "camera");
		player.start();
	}

	public synchronized void disableView() {
		enabled = false;
		if (player != null && player != Thread.currentThread()) {
			try {
				player.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		player = null;
	}

	private void play(File[] files) {
		boolean started = false;
		while (enabled) {
			for (File file : files) {
				Mat bgr = Imgcodecs.imread(file.getPath());
				if (enabled && !bgr.empty()) {
					Mat frame = new Mat();
					Imgproc.cvtColor(bgr, frame, Imgproc.COLOR_BGR2RGBA);
					if (!started) {
						listener.onCameraViewStarted(frame.cols(), frame.rows());
						started = true;
					}
					// The returned Mat is dropped, whereas OpenCV draws it to the view.
					listener.onCameraFrame(frame);
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
		if (started) {
			listener.onCameraViewStopped();
		}
	}
}
