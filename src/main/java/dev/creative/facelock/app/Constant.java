/*
 * Holds the preference keys, database and table names, asset file names, storage folders and
 * numeric settings shared across the app. FACELOCK_DIR and STITCH_DIR resolve to the same FACELOCK
 * folder under external storage. Both are computed once, when the class loads. FR builds a path in
 * that folder by hand with the same folder name.
 */
package dev.creative.facelock.app;

import android.os.Environment;

import java.io.File;

public class Constant {
	public static final String	APP_ENABLE_PREF_KEY		= "prefEnableApp";
	public static final String	SCREENLOCK_PREF_KEY		= "prefEnableScreenlock";
	public static final String	PASSWORD_PREF_KEY		= "prefPassword";
	public static final String	TRAIN_PREF_KEY			= "prefTrainFace";
	public static final String	ROTATE_PREF_KEY			= "prefRotate";

	public static final String	DB_NAME					= "facepass.db";
	/**
	 * Matches the table name that CRUDManager writes literally in its SQL strings.
	 */
	public static final String	TABLE_APP				= "app";

	public static final String	MENU_ITEM_LIKE			= "LIKE";
	public static final String	MENU_ITEM_SHARE			= "GSHARE";
	public static final String	MENU_ITEM_VC			= "VC";
	public static final String	INTENT_POINT			= "WHERE";
	public static final String	INTENT_POINT_NOTIF		= "NOTIF";

	public static final String	APP_SETUP				= "SETUP";
	public static final String	APP_SETUP_VERSION		= "1.0.0";
	
	public static final String	CASCADE_FACE_FILENAME	= "lbpcascade_frontalface.xml";
	public static final String	CASCADE_EYE1_FILENAME	= "haarcascade_eye.xml";
	public static final String	CASCADE_EYE2_FILENAME	= "haarcascade_eye_tree_eyeglasses.xml";
	public static final String	CSV_FILENAME			= "csv.txt";
	public static final String	DEMOIMG_FILENAME		= "0.png";
	
	public static final String 	FACELOCK_DIR = Environment
			.getExternalStorageDirectory() +
			File.separator + "FACELOCK" + File.separator;
	
	public static final String 	STITCH_DIR = Environment
			.getExternalStorageDirectory() +
			File.separator + "FACELOCK" + File.separator;
	
	public static final String	MIME_JPG				= "image/jpg";
	
	/**
	 * Two distinct ints that tell app locking apart from screen locking.
	 */
	public static final int 	ACTION_TYPE_APPLOCK 	= 0;
	public static final int 	ACTION_TYPE_SCREENLOCK 	= 1;
	
	public static final int		TRAINING_INITIAL_TOTAL_FACE_SIZE = 1;
	public static final int		TRAINING_TOTAL_FACE_SIZE = 15;
	
	public static final double	RECOGNITION_PRECENT = 0.5;
}
