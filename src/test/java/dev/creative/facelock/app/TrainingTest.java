/*
 * Drives the training screen under Robolectric, with the camera stub playing images from a folder,
 * and checks the stored sample count, the sample images, the model file, and that erasing keeps
 * only the fixed files and turns protection off. Each test that uses the camera sets the
 * camera.frames property before launch, because the camera stub reads it when the view is enabled.
 * The trainFace test calls the native method directly on frames built in the test.
 */
package dev.creative.facelock.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CheckBox;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.face.FisherFaceRecognizer;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Face training on camera frames through the native trainFace, and erasing what it stored. */
@RunWith(RobolectricTestRunner.class)
public class TrainingTest {
	/**
	 * Every test reaches the app through this rule: launching, clicking by label, waiting on a
	 * condition and reading the top activity.
	 */
	@Rule
	public final Host host = new Host();

	/** An RGBA frame as the camera gives it. */
	static Mat frame(String image) {
		Mat frame = new Mat();
		// imread gives BGR, so the frame is converted to RGBA to match what the camera stub hands
		// to its listener.
		Imgproc.cvtColor(Imgcodecs.imread(image), frame, Imgproc.COLOR_BGR2RGBA);
		return frame;
	}

	@Test
	public void trainingOnAFaceReachesFifteenFacesAndCompletesStepOne() {
		System.setProperty("camera.frames", "src/test/frames/owner");
		host.launch();
		host.click("Train face");
		host.click("Training");

		// String.valueOf turns a missing toast into "null", so the wait keeps polling instead of
		// failing.
		assertTrue(host.await(120000, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("Training is done.")));
		// Each trained face also stores its mirror, so fifteen faces give 30 samples.
		assertEquals(30, Helper.getTrainingDataSize());
		// Checks that the saved model can be read back by a Fisher recognizer.
		FisherFaceRecognizer.create().read(Constant.FACELOCK_DIR + Constant.CSV_FILENAME);
		host.click("Erase");
		host.click("Yes");
		assertTrue(host.await(120000, () -> Helper.getTrainingDataSize() == 30));
		host.click("Home");
		assertEquals(R.drawable.circle_green, Host.background(host.top().findViewById(R.id.step1)));
	}

	@Test
	public void framesWhoseEyesOnlyTheEyeglassesCascadeFindsAreTrained() throws Exception {
		// The native library must be loaded here because this test builds images before launch
		// loads anything.
		OpenCVLoader.initDebug();
		File frames = Files.createTempDirectory("frames").toFile();
		Mat face = Imgcodecs.imread("src/test/frames/stranger/hopper.png");
		// Sides 548 to 604 in steps of 8 give eight frames, each resized and lightly blurred; the
		// test passes once any one of them is stored.
		for (int side = 548; side <= 604; side += 8) {
			Mat soft = new Mat();
			Imgproc.resize(face, soft, new Size(side, side));
			Imgproc.GaussianBlur(soft, soft, new Size(3, 3), 0);
			Imgcodecs.imwrite(frames + "/" + side + ".png", soft);
		}
		System.setProperty("camera.frames", frames.getPath());
		host.launch();
		host.click("Train face");
		host.click("Training");

		assertTrue(host.await(20000, () -> Helper.getTrainingDataSize() > 0));
	}

	@Test
	public void trainFaceStoresAFaceAndItsMirrorAndSkipsFramesWithoutFace() {
		host.launch();
		host.click("Train face");
		FaceTraining training = (FaceTraining) host.top();
		// A uniform 640 by 480 RGBA frame with no face in it.
		Mat plain = new Mat(480, 640, CvType.CV_8UC4, new Scalar(90, 120, 150, 255));

		assertEquals(0, training.trainFace(plain.getNativeObjAddr()));
		assertEquals(0, Helper.getTrainingDataSize());
		// File.length is 0 both for an empty file and for a missing one.
		assertEquals(0, new File(Constant.FACELOCK_DIR + Constant.CSV_FILENAME).length());

		Mat face = frame("src/test/frames/owner/astronaut.jpg");
		// trainFace returns the number of faces trained so far: 1, then 2, and still 2 after a
		// frame without a face.
		assertEquals(1, training.trainFace(face.getNativeObjAddr()));
		assertEquals(2, training.trainFace(face.getNativeObjAddr()));
		assertEquals(2, training.trainFace(plain.getNativeObjAddr()));
		// Two faces, each stored with its mirror, give four samples.
		assertEquals(4, Helper.getTrainingDataSize());
		Mat sample = Imgcodecs.imread(Constant.FACELOCK_DIR + "1.png", Imgcodecs.IMREAD_GRAYSCALE);
		assertEquals(Imgcodecs.imread(Constant.FACELOCK_DIR + Constant.DEMOIMG_FILENAME).size(), sample.size());
		Mat mirror = new Mat();
		// Flip code 1 mirrors around the vertical axis, and a norm of 0 means 2.png is exactly the
		// mirror of 1.png.
		Core.flip(sample, mirror, 1);
		assertEquals(0, Core.norm(mirror, Imgcodecs.imread(Constant.FACELOCK_DIR + "2.png", Imgcodecs.IMREAD_GRAYSCALE)), 0);
	}

	@Test
	public void eraseRemovesTheSamplesAndModelAndStopsProtection() throws Exception {
		Host.trainedWithPassword();
		// Protection starts off, so the click below turns it on and starts the service.
		Host.prefs().edit().putBoolean(Constant.APP_ENABLE_PREF_KEY, false).commit();
		host.launch();
		host.click("enableAppBtn");
		assertTrue(RobotService.isServiceStart);
		// A non-empty model lets the test see that erasing truncates it to length 0.
		Files.write(Paths.get(Constant.FACELOCK_DIR, Constant.CSV_FILENAME), "model".getBytes());

		host.click("Train face");
		host.click("Erase");
		host.click("Yes");

		String[] left = new File(Constant.FACELOCK_DIR).list();
		Arrays.sort(left);
		// The expected names must be listed in the sorted order of the constants' values.
		assertArrayEquals(new String[] { Constant.DEMOIMG_FILENAME, Constant.CSV_FILENAME, Constant.CASCADE_EYE1_FILENAME,
				Constant.CASCADE_EYE2_FILENAME, Constant.CASCADE_FACE_FILENAME }, left);
		assertEquals(0, new File(Constant.FACELOCK_DIR + Constant.CSV_FILENAME).length());
		assertNull(host.service(RobotService.class));
		assertFalse(RobotService.isServiceStart);
		assertFalse(Host.prefs().getBoolean(Constant.APP_ENABLE_PREF_KEY, true));

		host.click("Home");
		Activity settings = host.top();
		// The settings checkbox must reflect the cleared preference.
		assertFalse(((CheckBox) settings.findViewById(R.id.enableAppBtn)).isChecked());
	}
}
