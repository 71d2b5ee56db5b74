/*
 * Guides the user through face training. Camera frames arrive in onCameraFrame and may be rotated
 * by Session.ROTATE_VALUE. While viewMode is FACE_TRAINING, each frame in which Detect.detectFace
 * finds a face goes to the native trainFace, whose result becomes the running count, and training
 * switches itself off once that count reaches Constant.TRAINING_TOTAL_FACE_SIZE. onCreate wires
 * the buttons, picks the camera, copies the three cascades into private storage and starts the
 * ads; the cascades must be loaded before training frames are handled. Erasing deletes the stored
 * training images, stops RobotService and turns protection off in preferences.
 */
package dev.creative.facelock.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;

public class FaceTraining extends Activity implements CameraBridgeViewBase.CvCameraViewListener {
	private static final String TAG = FaceTraining.class.getSimpleName();
	private CameraView cvCameraView;
	/**
	 * Count of trained faces as last returned by trainFace; it is written on the camera frame
	 * thread and set back to zero by eraseData.
	 */
	private int totalTrainFaceSize = 0;
	/**
	 * Either 0 or 1; prepareCamera and switchCamera only pick 1 when more than one camera exists.
	 */
	private int cameraIndex = 0;
	private boolean has2Camera;
	private InterstitialAd interstitial;
	/**
	 * Implemented in the "cartoonifier" native library loaded below; it takes the native address
	 * of a Mat, and its result is stored as the training count.
	 */
	public native int trainFace(long img_addrs);

	static {
		// If the bundled OpenCV cannot be initialised statically, the OpenCV libraries are loaded
		// by name instead. "cartoonifier", which holds trainFace, is loaded after either branch.
		if (!OpenCVLoader.initDebug()) {
			System.loadLibrary("opencv_java");
			System.loadLibrary("OpenCVEngine_jni");
			System.loadLibrary("OpenCVEngine");
		} else {
			Log.i(TAG, "OpenCVLoader SUCCESSS ");
		}
		System.loadLibrary("cartoonifier");

	}
	
	
	/**
	 * Loads the banner into the layout's adView, so it must run after setContentView. The
	 * interstitial is shown from its own listener once loaded; any exception is only logged.
	 */
	public void prepareAD(){
		try {
	    AdView mAdView = (AdView) findViewById(R.id.adView);
	    AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
	    mAdView.loadAd(adRequest);
	
	    interstitial = new InterstitialAd(this);
	    interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
	    interstitial.setAdListener(new AdListener() {
	        @Override
	        public void onAdLoaded() {
	            super.onAdLoaded();
	       // Showing happens here, so every later showInterAd call both loads and shows another
	       // interstitial.
	       interstitial.show();
	        }
	
	    });
	    
	    
	    showInterAd();
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}
	}
	
	/**
	 * Only starts a load; this needs interstitial to be set by prepareAD first.
	 */
	private void showInterAd() {
		AdRequest adRequestInterstitial = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
	    interstitial.loadAd(adRequestInterstitial);
	}


	/**
	 * CascadeClassifier is built from a file path, so each raw XML resource is first copied into
	 * the app-private "cascade" directory. Each of the three copies has its own try block, so a
	 * failure in one leaves only that classifier unset and the others still load.
	 */
	private void loadCascades() {
		try {
			InputStream is = getResources().openRawResource(R.raw.lbpcascade_frontalface);
			File cascadeDir = getDir("cascade", Context.MODE_PRIVATE);
			File mCascadeFile = new File(cascadeDir, "lbpcascade_frontalface.xml");
			FileOutputStream os = new FileOutputStream(mCascadeFile);

			byte[] buffer = new byte[4096];
			int bytesRead;
			while ((bytesRead = is.read(buffer)) != -1) {
				os.write(buffer, 0, bytesRead);
			}
			is.close();
			os.close();

			faceCascade = new CascadeClassifier(mCascadeFile.getAbsolutePath());

			// An empty classifier is still kept in the field; the failure is only logged.
			if (faceCascade.empty()) {
				Log.e(TAG, "Failed to load   classifier");
			} else {
				Log.i(TAG, "Loaded   classifier from " + mCascadeFile.getAbsolutePath());
			}

		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG, "Failed to load cascade. Exception thrown: " + e);
		}

		try {
			InputStream is = getResources().openRawResource(R.raw.haarcascade_eye);
			File cascadeDir = getDir("cascade", Context.MODE_PRIVATE);
			File mCascadeFile1 = new File(cascadeDir, "haarcascade_eye.xml");
			FileOutputStream os = new FileOutputStream(mCascadeFile1);

			byte[] buffer = new byte[4096];
			int bytesRead;
			while ((bytesRead = is.read(buffer)) != -1) {
				os.write(buffer, 0, bytesRead);
			}
			is.close();
			os.close();

			eyeCascade1 = new CascadeClassifier(mCascadeFile1.getAbsolutePath());

			if (eyeCascade1.empty()) {
				Log.e(TAG, "Failed to load   classifier");

			} else {
				Log.i(TAG, "Loaded   classifier from " + mCascadeFile1.getAbsolutePath());

			}

		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG, "Failed to load cascade. Exception thrown: " + e);
		}

		try {
			InputStream is = getResources().openRawResource(R.raw.haarcascade_eye_tree_eyeglasses);
			File cascadeDir = getDir("cascade", Context.MODE_PRIVATE);
			File mCascadeFile2 = new File(cascadeDir, "haarcascade_eye_tree_eyeglasses.xml");
			FileOutputStream os = new FileOutputStream(mCascadeFile2);

			byte[] buffer = new byte[4096];
			int bytesRead;
			while ((bytesRead = is.read(buffer)) != -1) {
				os.write(buffer, 0, bytesRead);
			}
			is.close();
			os.close();

			eyeCascade2 = new CascadeClassifier(mCascadeFile2.getAbsolutePath());

			if (eyeCascade2.empty()) {
				Log.e(TAG, "Failed to load   classifier");

			} else {
				Log.i(TAG, "Loaded   classifier from " + mCascadeFile2.getAbsolutePath());

			}

		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG, "Failed to load cascade. Exception thrown: " + e);
		}

		Log.e(TAG, "faceCascade   --------------------" + faceCascade);
	}

	/**
	 * On SUCCESS it loads the native library that holds trainFace; every other status is passed to
	 * the base class to handle.
	 */
	private BaseLoaderCallback mLoaderCallback = new BaseLoaderCallback(this) {
		@Override
		public void onManagerConnected(int status) {
			switch (status) {
			case LoaderCallbackInterface.SUCCESS: {
				Log.i(TAG, "OpenCV loaded successfully");


				System.loadLibrary("cartoonifier");

			}
				break;
			default: {
				super.onManagerConnected(status);
			}
				break;
			}
		}
	};

	
	
	// prepare camera configuration
	private void prepareCamera(){
	    try {

		    // Example: 2 cameras gives has2Camera true and index 1; a single camera gives index 0.
		    int numberCam  = Camera.getNumberOfCameras();
		    has2Camera = numberCam > 1;
	    	cameraIndex =  (has2Camera) ? 1:0;
	    	
	    	Log.e(TAG, "CAMERA STARTED with Number of Camera : "+numberCam + " and Camera Index : "+cameraIndex);

	        // Restart the view so the selected camera index takes effect.
	        cvCameraView.disableView();
	        cvCameraView.setCameraIndex(cameraIndex);
	        cvCameraView.enableView();	    	
	    } catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}

	}


	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "called onCreate");
		// setContentView must come before any findViewById below, or the buttons and camera view
		// would be null.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.face_training);
	

		
		Button trainingBtn = (Button) findViewById(R.id.btnTraining);
		trainingBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// viewMode is static volatile because this UI-thread write is read by the camera
				// thread in onCameraFrame.
				viewMode = FACE_TRAINING;
			}
		});

		Button backBtn = (Button) findViewById(R.id.btnHome);
		backBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The activity finishes and SettingsActivity opens, which is the same path
				// onBackPressed takes.
				finish();
				Intent i = new Intent(FaceTraining.this, SettingsActivity.class);
				startActivity(i);
				showInterAd();
			}
		});

		Button eraseBtn = (Button) findViewById(R.id.btnErase);
		eraseBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				AlertDialog.Builder builder = new AlertDialog.Builder(FaceTraining.this);
				builder.setMessage("Do you want to remove all face training data ? And It will stop protection service .");
				builder.setCancelable(true);
				builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						// After erasing, training restarts at once with a zero count.
						eraseData();
						viewMode = FACE_TRAINING;
						showInterAd();
					}
				});
				builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

				AlertDialog alert = builder.create();
				alert.show();

			}
		});

		cvCameraView = (CameraView) findViewById(R.id.face_surface_view);
		cvCameraView.setCvCameraViewListener(this);
		
		// The camera starts before the cascades are loaded; frames are only passed to detection
		// after the Training button sets FACE_TRAINING.
		prepareCamera();
        loadCascades();
        prepareAD();

	}
	
	@Override
	public void onPause() {
		// Releases the camera while paused; onResume enables the view again.
		if (cvCameraView != null)
			cvCameraView.disableView();
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		Intent i = new Intent(this, SettingsActivity.class);
		startActivity(i);
		finish();
		super.onBackPressed();
	}

	@Override
	public void onResume() {
		super.onResume();
		cvCameraView.enableView();
	}

	public void onDestroy() {
		super.onDestroy();
		if (cvCameraView != null)
			cvCameraView.disableView();
	}

	public void switchCamera(View view) {

		// Toggles between 0 and 1 only when two cameras exist. Example: 0 with two cameras becomes
		// 1, 1 becomes 0, and with one camera it stays 0.
		this.cameraIndex = (this.cameraIndex == 0 && has2Camera) ? 1 : 0;
		cvCameraView.disableView();
		cvCameraView.setCameraIndex(cameraIndex);
		cvCameraView.enableView();

	}

	/**
	 * Static so Detect.detectFace receives classifiers that stay loaded across instances of this
	 * activity.
	 */
	private static CascadeClassifier faceCascade;
	private static CascadeClassifier eyeCascade1;
	private static CascadeClassifier eyeCascade2;
	private Mat mRgba;
	/**
	 * VIEW_MODE_RGBA only passes frames through; FACE_TRAINING runs detection and training on each
	 * frame.
	 */
	private static volatile int viewMode;
	public final static int VIEW_MODE_RGBA = 0;
	public static final int FACE_TRAINING = 1;
	

	
	@Override
	public void onCameraViewStarted(int width, int height) {
		// copyTo in onCameraFrame reallocates this Mat if the incoming frame differs in size or
		// type.
		mRgba = new Mat(height, width, CvType.CV_8UC3);
	}

	@Override
	public void onCameraViewStopped() {
		// Frees the native buffer; a later start allocates a new one.
		mRgba.release();
	}

	@Override
	public Mat onCameraFrame(Mat inputFrame) {

		// Work is done on the copy, so the caller's inputFrame keeps the camera's orientation.
		inputFrame.copyTo(mRgba);
		if(Session.ROTATE_VALUE > 0 ){
			// Transpose plus flip around the vertical axis turns the image a quarter turn, and the
			// resize restores the original size. Example: 640x480 becomes 480x640 and is scaled
			// back to 640x480 before the extra rotation by ROTATE_VALUE degrees about the centre.
			Mat mRgbaT = mRgba.t();
			Core.flip(mRgba.t(), mRgbaT, 1);
			Imgproc.resize(mRgbaT, mRgba, mRgba.size());
			 Point src_center = new Point(mRgba.cols()/2.0f, mRgba.rows()/2.0f);
			 Mat rot_mat  = Imgproc.getRotationMatrix2D(src_center, Session.ROTATE_VALUE, 1);
			 Imgproc.warpAffine(mRgba, mRgba, rot_mat, mRgba.size());
			
		}
		
		switch (viewMode) {
		case VIEW_MODE_RGBA:
			break;
		
	

		case FACE_TRAINING:
			// Once the target is reached, mode drops back to plain preview, and the toast and ad
			// are posted to the UI thread because this runs on the camera thread.
			if (totalTrainFaceSize >= Constant.TRAINING_TOTAL_FACE_SIZE) {
				viewMode = VIEW_MODE_RGBA;
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(getApplicationContext(), "       Training is done.   "+totalTrainFaceSize, Toast.LENGTH_LONG).show();
						showInterAd();
					}
				});
			} else {
				
				// The three static cascades are passed in; detection draws on and reads mRgba, the
				// rotated copy.
				boolean isDetect =  Detect.detectFace(mRgba, faceCascade, eyeCascade1, eyeCascade2);
				if (isDetect ) {
					// The current count is drawn at the top left before the progress bar.
					Imgproc.putText(mRgba, "" + totalTrainFaceSize, new Point(5, 20), Imgproc.FONT_HERSHEY_SIMPLEX, 1, new Scalar(0, 255, 0), 10);
					// Each trained face adds 20 px to the filled bar. Example: 5 faces fill from
					// x=30 to x=130 inside the 300 px outline ending at x=330.
					Imgproc.rectangle(mRgba, new Point(30, 10), new Point(30 + totalTrainFaceSize * 20, 30), new Scalar(0, 255, 0), -1);
					Imgproc.rectangle(mRgba, new Point(30, 10), new Point(330, 30), new Scalar(0, 255, 0), 2);
					
				
					// The native trainer gets the unrotated input frame, and its return value
					// replaces the count instead of adding to it.
					totalTrainFaceSize = trainFace(inputFrame.getNativeObjAddr());
					
				}
			}

			break;

		}

		// The returned Mat is what the camera view displays.
		return mRgba;
	}

	private void eraseData() {

		try {
			/* delete data */
			File dir = new File(Constant.FACELOCK_DIR);

			for (String fileName : dir.list()) {
				// Precedence groups this as (not "0.png" and contains ".png") or "csv.txt".
				// Example: "3.png" and "csv.txt" are deleted, while "0.png" and "notes.txt" are
				// kept.
				if (!fileName.equals("0.png") && fileName.contains(".png") || fileName.equals("csv.txt")) {
					// The directory constant is joined with no separator, so it must end with one.
					fileName = Constant.FACELOCK_DIR + fileName;

					File file = new File(fileName);
					file.delete();
				}

			}
			totalTrainFaceSize = 0;
			// csv.txt is copied back into the directory right after being deleted.
			Helper.copyFile("csv.txt", Constant.FACELOCK_DIR, this);
			stopService(new Intent(this, RobotService.class));
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor edit = prefs.edit();
			// Protection is switched off both by stopping the service and by clearing the
			// preference.
			edit.putBoolean("prefEnableApp", false);
			edit.commit();

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Returns true without inflating any items, so the menu has no entries.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		return true;
	}

}
