/*
 * Lock activity that stays on screen until one of two paths calls unlock: the camera listener
 * matching a face against the trained model, or PasswordActivity returning RESULT_OK. onCreate
 * loads the three cascades and the sample size from FACELOCK_DIR before the camera view is wired.
 * onResume and onPause start and stop the frames. Each frame runs on the camera's thread, so a
 * match is handed to the UI thread before finishing. unlock leaves Session flags that other code
 * reads after the lock closes.
 */
package dev.creative.facelock.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.ve.facelock.utils.FR;

import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;

/**
 * Lock screen over a protected app (Session.ACTION_TYPE 0) or the screen (1). It unlocks for the
 * owner's face, found in the camera frames, or for the password typed in PasswordActivity.
 */
public class FaceLock extends Activity implements CameraBridgeViewBase.CvCameraViewListener {
	private static final String TAG = FaceLock.class.getSimpleName();
	private static final int PASSWORD_REQUEST = 1;
	private CameraView cvCameraView;
	private CascadeClassifier faceCascade;
	private CascadeClassifier eyeCascade1;
	private CascadeClassifier eyeCascade2;
	private Size sampleSize;

	static {
		// Loads OpenCV's native code when the class loads, before any Mat or CascadeClassifier is
		// built in onCreate.
		OpenCVLoader.initDebug();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.face_lock);

		// Cascades are read from files in FACELOCK_DIR, which the first start of the settings
		// screen fills from the assets.
		faceCascade = new CascadeClassifier(Constant.FACELOCK_DIR + Constant.CASCADE_FACE_FILENAME);
		eyeCascade1 = new CascadeClassifier(Constant.FACELOCK_DIR + Constant.CASCADE_EYE1_FILENAME);
		eyeCascade2 = new CascadeClassifier(Constant.FACELOCK_DIR + Constant.CASCADE_EYE2_FILENAME);
		// Samples are resized to the size of the stored 0.png, so a camera face has the same
		// dimensions as the training images it is compared with.
		sampleSize = Imgcodecs.imread(Constant.FACELOCK_DIR + Constant.DEMOIMG_FILENAME).size();

		findViewById(R.id.btnUsePassword).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(FaceLock.this, PasswordActivity.class), PASSWORD_REQUEST);
			}
		});

		cvCameraView = (CameraView) findViewById(R.id.face_lock_surface_view);
		cvCameraView.setCvCameraViewListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		cvCameraView.enableView();
	}

	@Override
	public void onPause() {
		// Frames are stopped before the activity pauses, so no frame callback runs against a
		// paused lock.
		cvCameraView.disableView();
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or wrong password returns without RESULT_OK and leaves the lock up.
		if (requestCode == PASSWORD_REQUEST && resultCode == RESULT_OK) {
			unlock();
		}
	}

	/** Back does not unlock. */
	@Override
	public void onBackPressed() {
	}

	private void unlock() {
		// Flags are set before finish, so whatever runs when the lock closes already sees the
		// owner authenticated.
		Session.IsAuthenticated = true;
		Session.IsRequestPassword = false;
		finish();
	}

	@Override
	public void onCameraViewStarted(int width, int height) {
	}

	@Override
	public void onCameraViewStopped() {
	}

	/**
	 * For a frame with a face and both eyes, makes the face sample as trainFace does (the largest
	 * face of the gray frame, resized to 0.png's size, equalised) and unlocks when the trained
	 * model's distance to it is below RECOGNITION_PRECENT. No model means no match.
	 */
	@Override
	public Mat onCameraFrame(Mat inputFrame) {
		// detectFace gets a copy, and that copy is what is shown; inputFrame stays as the camera
		// gave it for the gray conversion below.
		Mat shown = inputFrame.clone();
		if (Detect.detectFace(shown, faceCascade, eyeCascade1, eyeCascade2)) {
			Mat gray = new Mat();
			Imgproc.cvtColor(inputFrame, gray, Imgproc.COLOR_BGRA2GRAY);
			Rect face = Detect.detectLargestObject(gray, faceCascade, new Rect(), gray.cols());
			Mat sample = new Mat();
			Imgproc.resize(gray.submat(face), sample, sampleSize);
			Imgproc.equalizeHist(sample, sample);
			try {
				double distance = new FR().recognize(sample);
				Log.i(TAG, "distance to the owner's face : " + distance);
				// Only a distance strictly below the threshold counts; a distance equal to it
				// stays locked.
				if (distance < Constant.RECOGNITION_PRECENT) {
					// This callback runs off the UI thread, so finish happens through
					// runOnUiThread; several matching frames may each post an unlock before the
					// activity is gone.
					runOnUiThread(new Runnable() {
						public void run() {
							unlock();
						}
					});
				}
			} catch (Exception e) {
				Log.e(TAG, "no face model : " + e);
			}
		}
		return shown;
	}
}
