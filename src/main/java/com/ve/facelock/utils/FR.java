/*
 * Loads a FisherFace model from csv.txt in the FACELOCK folder on external storage on every call,
 * predicts on the given image and returns only the confidence, dropping the label.
 */
package com.ve.facelock.utils;

import android.os.Environment;

import dev.creative.facelock.app.Constant;

import org.opencv.face.FaceRecognizer;
import org.opencv.face.FisherFaceRecognizer;
import org.opencv.core.Mat;

public class FR {
	public double recognize(Mat img){
		FaceRecognizer facerec = FisherFaceRecognizer.create();
		facerec.read(
				Environment.getExternalStorageDirectory().getPath()
				+ "/FACELOCK/" + Constant.CSV_FILENAME);
		
		int[] label = new int[1];
		double[] conf = new double[1];
		facerec.predict(img, label, conf);
		return conf[0];
	}
}
