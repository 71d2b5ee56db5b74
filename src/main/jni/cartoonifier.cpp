// The native face training of FaceTraining.trainFace: stores the face sample of a camera frame and
// retrains the Fisherfaces model of the owner's face in Constant.FACELOCK_DIR.
#include <jni.h>
#include <string>
#include <vector>
#include <opencv2/core.hpp>
#include <opencv2/imgproc.hpp>
#include <opencv2/imgcodecs.hpp>
#include <opencv2/objdetect.hpp>
#include <opencv2/face.hpp>

using namespace cv;

// Constant.FACELOCK_DIR, read through JNI.
static std::string faceLockDir(JNIEnv *env) {
	jclass constant = env->FindClass("dev/creative/facelock/app/Constant");
	jfieldID field = env->GetStaticFieldID(constant, "FACELOCK_DIR", "Ljava/lang/String;");
	jstring value = (jstring) env->GetStaticObjectField(constant, field);
	const char *chars = env->GetStringUTFChars(value, 0);
	std::string dir(chars);
	env->ReleaseStringUTFChars(value, chars);
	return dir;
}

// The stored samples: the PNGs of the folder other than 0.png.
static std::vector<String> storedSamples(const std::string &dir) {
	std::vector<String> files, samples;
	glob(dir + "*.png", files, false);
	for (const String &file : files) {
		if (file != dir + "0.png") {
			samples.push_back(file);
		}
	}
	return samples;
}

// The face sample of an RGBA frame as Detect finds the largest face: the face cropped from the
// gray frame, resized to the size of 0.png and equalised. Empty when no face is found.
static Mat faceSample(const Mat &frame, CascadeClassifier &cascade, Size size) {
	Mat gray, equalized;
	cvtColor(frame, gray, COLOR_BGRA2GRAY);
	equalizeHist(gray, equalized);
	std::vector<Rect> faces;
	cascade.detectMultiScale(equalized, faces, 1.1f, 4, CASCADE_FIND_BIGGEST_OBJECT, Size(20, 20), Size());
	Mat sample;
	if (faces.empty()) {
		return sample;
	}
	Rect face = faces[0];
	face.x = std::max(face.x, 0);
	face.y = std::max(face.y, 0);
	if (face.x + face.width > gray.cols) face.x = gray.cols - face.width;
	if (face.y + face.height > gray.rows) face.y = gray.rows - face.height;
	resize(gray(face), sample, size);
	equalizeHist(sample, sample);
	return sample;
}

extern "C" JNIEXPORT jint JNICALL
Java_dev_creative_facelock_app_FaceTraining_trainFace(JNIEnv *env, jobject, jlong img_addrs) {
	std::string dir = faceLockDir(env);
	Mat other = imread(dir + "0.png", IMREAD_GRAYSCALE);
	CascadeClassifier cascade(dir + "lbpcascade_frontalface.xml");
	std::vector<String> samples = storedSamples(dir);
	if (other.empty() || cascade.empty()) {
		return (jint) (samples.size() / 2);
	}

	Mat sample = faceSample(*(Mat *) img_addrs, cascade, other.size());
	if (sample.empty()) {
		return (jint) (samples.size() / 2);
	}
	Mat mirror;
	flip(sample, mirror, 1);
	imwrite(dir + std::to_string(samples.size() + 1) + ".png", sample);
	imwrite(dir + std::to_string(samples.size() + 2) + ".png", mirror);
	samples = storedSamples(dir);

	std::vector<Mat> images(1, other);
	std::vector<int> labels(1, 0);
	for (const String &file : samples) {
		images.push_back(imread(file, IMREAD_GRAYSCALE));
		labels.push_back(1);
	}
	Ptr<face::FisherFaceRecognizer> model = face::FisherFaceRecognizer::create();
	model->train(images, labels);
	model->write(dir + "csv.txt");
	return (jint) (samples.size() / 2);
}
