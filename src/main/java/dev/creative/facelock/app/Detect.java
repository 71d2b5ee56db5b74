/*
 * Finds the largest face in a camera frame, searches fixed regions of it for each eye, and draws
 * the face rectangle and eye dots onto the frame. detectFace drives the pass: it makes a grayscale
 * copy, calls detectLargestObject for the face, then detectBothEyes on the face region, which uses
 * detectLargestObject for each eye. detectObjectsCustom runs the cascade itself, shrinking wide
 * images, equalizing the histogram and mapping rectangles back to input coordinates. A missing
 * object is signalled by a rectangle of width -1 or a point at -1,-1 rather than by null.
 */
package dev.creative.facelock.app;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;
import org.opencv.objdetect.Objdetect;

public class Detect {
	private static final String  TAG = Detect.class.getSimpleName();

	private static final Scalar				 FACE_RECT_COLOR = new Scalar(0, 255, 0, 255);
	private static final Scalar				 EYE_COLOR = new Scalar(0, 0, 255);
	private static final Scalar				 EYE_COLOR_BLUE = new Scalar(255, 0, 0);
	
	@SuppressWarnings({ "resource", "unchecked" })
	public static boolean detectFace(Mat mRgba, CascadeClassifier mFaceDetector,
			CascadeClassifier mEyeDetector1,
			CascadeClassifier mEyeDetector2) {
		boolean isDetectFace = false;
    	boolean isDetectEyes = false;
    	
    	try {
	        // CONVERT THE COLOR IMAGE TO GRAYSCALE. 
	        Mat gray = new Mat();
	        // BGRA2GRAY expects a 4-channel frame; any other channel count makes cvtColor throw,
	        // which lands in the catch and gives false.
	        Imgproc.cvtColor(mRgba, gray, Imgproc.COLOR_BGRA2GRAY);  //--> gray
	        
	        // we check the biggest face
	        Rect largestRec = new Rect();
	        // Passing gray.cols() as the scaled width means the frame is never shrunk before face
	        // detection.
	        largestRec = detectLargestObject(gray, mFaceDetector, largestRec, gray.cols());
	        isDetectFace = largestRec.width > 0;// we found face
	        
			Imgproc.rectangle(mRgba, largestRec.tl(), largestRec.br(),
					FACE_RECT_COLOR, 3); // draw rect on the biggest face
			
			// find eyes
			Point leftEye = new Point();
			Point rightEye = new Point();
			
			Rect searchedLeftEye = new Rect();
			Rect searchedRightEye = new Rect();
			if(isDetectFace){
				List<Point> leftRightPoint = detectBothEyes(gray.submat(largestRec),
						mEyeDetector1, mEyeDetector2,
						leftEye, rightEye, searchedLeftEye, searchedRightEye);
				
				 // Eye points come back relative to the face region; an x of -1 means that eye was
				 // not found.
				 leftEye = leftRightPoint.get(0);
				 rightEye = leftRightPoint.get(1);
				Log.e(TAG,"leftEye x  : " + leftEye.x +" rightEye x " + rightEye.x );
				
				if(leftEye.x >= 0 && rightEye.x >= 0){
					// Adding largestRec.x and y moves eye centres from face to frame coordinates,
					// e.g. an eye at 30,40 in a face at 200,100 is drawn at 230,140.
					Point leftEyeCenter = new Point(leftEye.x + largestRec.x,
							leftEye.y + largestRec.y);	
					Imgproc.circle(mRgba, leftEyeCenter, 10, EYE_COLOR_BLUE, -1);
					
					Point rightEyeCenter = new Point(rightEye.x + largestRec.x,
							rightEye.y + largestRec.y);					
					Imgproc.circle(mRgba, rightEyeCenter, 10, EYE_COLOR_BLUE, -1);
					
					isDetectEyes = true;
				}
			}
			gray.release();
    	} catch (Exception e) {
    		Log.e(TAG,"detectFace Exception : " , e);
    	}
        
        // True only when the face and both eyes were found; an exception part way leaves the flags
        // as they were, so the result is then false.
        return isDetectEyes && isDetectFace;
	}
	
	public static List<Point> detectBothEyes(Mat face, CascadeClassifier eyeCascade1,
			CascadeClassifier eyeCascade2, Point leftEye, Point rightEye,
			Rect searchedLeftEye, Rect searchedRightEye) {
 		List<Point> leftRightPoint = new ArrayList<Point>();
		// Eye search boxes as fractions of the face: for a 100 by 100 face the left box covers x
		// 16 to 46 and the right box x 54 to 84, both spanning y 26 to 54.
		float EYE_SX = 0.16f;
		float EYE_SY = 0.26f;
		float EYE_SW = 0.30f;
		float EYE_SH = 0.28f;

		int leftX = round(face.cols() * EYE_SX);
		int topY = round(face.rows() * EYE_SY);
		int widthX = round(face.cols() * EYE_SW);
		int heightY = round(face.rows() * EYE_SH);
		int rightX = round(face.cols() * (1.0 - EYE_SX - EYE_SW)); // Start of the right-eye on the right side of the face.

		Mat topLeftOfFace = face.submat(new Rect(leftX, topY, widthX, heightY));
		Mat topRightOfFace = face.submat(new Rect(rightX, topY, widthX, heightY));

		// detect eye
		Rect leftEyeRect = new Rect();
		Rect rightEyeRect = new Rect();

		if (searchedLeftEye != null) {
			searchedLeftEye = new Rect(leftX, topY, widthX, heightY);
		}
		if (searchedRightEye != null) {
			searchedRightEye = new Rect(rightX, topY, widthX, heightY);
		}
		
		// Each box is searched at its own width, so it is never downscaled. The second cascade is
		// tried only when the first finds nothing and the second is loaded.
		leftEyeRect = detectLargestObject(topLeftOfFace, eyeCascade1, leftEyeRect, topLeftOfFace.cols());
		rightEyeRect = detectLargestObject(topRightOfFace, eyeCascade1, rightEyeRect,topRightOfFace.cols());

		if (leftEyeRect.width <= 0 && !eyeCascade2.empty()) {
			leftEyeRect = detectLargestObject(topLeftOfFace, eyeCascade2,leftEyeRect, topLeftOfFace.cols());
		}
		if (rightEyeRect.width <= 0 && !eyeCascade2.empty()) {
			rightEyeRect = detectLargestObject(topRightOfFace, eyeCascade2,rightEyeRect, topRightOfFace.cols());
		}

		Point leftEyePoint;
		if(leftEyeRect.width > 0){
			// make coordinate correct
			leftEyeRect.x += leftX;
			leftEyeRect.y += topY;
			leftEyePoint = new Point(leftEyeRect.x + leftEyeRect.width / 2,
					leftEyeRect.y + leftEyeRect.height / 2);
		}else{
			leftEyePoint = new Point(-1,-1);
		}

		Point rightEyePoint;
		if(rightEyeRect.width > 0){
			// make coordinate correct
			rightEyeRect.x += rightX;
			rightEyeRect.y += topY;
			rightEyePoint = new Point(rightEyeRect.x + rightEyeRect.width / 2,
					rightEyeRect.y + rightEyeRect.height / 2);
		}else{
			rightEyePoint = new Point(-1,-1);
		}
		
		// Always two entries, left first and right second, which detectFace reads by index.
		leftRightPoint.add(leftEyePoint);
		leftRightPoint.add(rightEyePoint);
		return leftRightPoint;
	}


	
	public static Rect detectLargestObject(Mat img, CascadeClassifier cascade,
			Rect largestObject, int scaledWidth) {
		// The first entry of the returned array is taken as the result; the incoming largestObject
		// value is never read, only replaced.
		int flags = Objdetect.CASCADE_FIND_BIGGEST_OBJECT; //If it doesn't find the right object, remove this flag.

		//The minimum objects size before it will search for objects within the sliding window.
		Size minFeatureSize = new Size(20, 20);

		//Scale step between detection passes.
		float searchScaleFactor = 1.1f;

		//Number of extra objects surrounding a valid object before it becomes a valid object.
		int minNeighbors = 4;

		MatOfRect rect = new MatOfRect();// store the faces

		Rect[] objectArray = detectObjectsCustom(img, cascade, rect, scaledWidth, flags, minFeatureSize, searchScaleFactor, minNeighbors);
		if (objectArray.length > 0) {
			largestObject = objectArray[0];
		} else {
			// Width -1 is the not-found marker that callers test with width > 0.
			largestObject = new Rect(-1, -1, -1, -1);
		}
		return largestObject;
	}
	// Detect objects of different sizes by resizing them and using a Cascade Classifier to detect faces, eyes, or a mouth.

	public static Rect[] detectObjectsCustom(Mat img,
			CascadeClassifier cascade, MatOfRect objects, int scaledWidth,
			int flags, Size minFeatureSize, float searchScaleFactor,
			int minNeighbors) {
		//(1) Convert the image to grayscale,
		//(2) because most OpenCV functions simply ignore color
		Mat gray = new Mat();
		Rect[] objectArray;
		
		// Inputs with any other channel count are used as they are, so a single-channel image is
		// not copied.
		if (img.channels() == 3) {
			Imgproc.cvtColor(img, gray, Imgproc.COLOR_BGR2GRAY);
		} else if (img.channels() == 4) {
			Imgproc.cvtColor(img, gray, Imgproc.COLOR_BGRA2GRAY);
		} else {
			gray = img;
		}

		//(1)resize to speed up
		//(2)reduce the size to improve search speed and true findy
		Mat inputImg = new Mat();
		// scale is the shrink factor: a 640 by 480 image with scaledWidth 320 gives scale 2.0 and
		// is resized to 320 by 240 before detection.
		float scale = img.cols() / (float) scaledWidth;
		if (img.cols() > scaledWidth) {
			int scaledHeight = round(img.rows() / scale);
			Imgproc.resize(gray, inputImg, new Size(scaledWidth, scaledHeight));
		} else {
			// No need to do resizing.
			inputImg = gray;
		}
		
		//Use histogram equalization to improve the contrast to your webcam, and make it more independent
		//to lit color.
		Mat equalizedImg = new Mat();
		Imgproc.equalizeHist(inputImg, equalizedImg);

		//Run the OpenCV Cascade Classifier
		cascade.detectMultiScale(equalizedImg, objects, searchScaleFactor,
				minNeighbors, flags, minFeatureSize, new Size());
		equalizedImg.release();
		
		// Rectangles found on the shrunk image are multiplied back by scale, so a hit at 50,40 of
		// size 30 in the 320-wide copy becomes 100,80 of size 60 in the original.
		if (img.cols() > scaledWidth) {
			objectArray = objects.toArray();
			for (int i = 0; i < objectArray.length; i++) {
				objectArray[i].x = round(objectArray[i].x * scale);
				objectArray[i].y = round(objectArray[i].y * scale);
				objectArray[i].width = round(objectArray[i].width * scale);
				objectArray[i].height = round(objectArray[i].height * scale);
			}
			objects.fromArray(objectArray);
		}

		// Clamping edits only the returned array, not objects. Boxes past the right or bottom edge
		// are slid back inside, e.g. x 620 with width 40 in a 640-wide image becomes 600.
		objectArray = objects.toArray();
		for (int i = 0; i < objectArray.length; i++) {
			if (objectArray[i].x < 0)
				objectArray[i].x = 0;
			if (objectArray[i].y < 0)
				objectArray[i].y = 0;
			if (objectArray[i].x + objectArray[i].width > img.cols())
				objectArray[i].x = img.cols() - objectArray[i].width;
			if (objectArray[i].y + objectArray[i].height > img.rows())
				objectArray[i].y = img.rows() - objectArray[i].height;
		}
		return objectArray;
	}
	/**
	 * Rounds half away from zero by rounding the absolute value and restoring the sign: 2.5 gives
	 * 3, -2.5 gives -3 and -2.4 gives -2.
	 */
	public static int round(double d) {
		double dAbs = Math.abs(d);
		int i = (int) dAbs;
		double result = dAbs;
		if (result - i >= 0.5)
			result = result + 1.0;
		return (int) (d < 0 ? -result : result);
	}
}
