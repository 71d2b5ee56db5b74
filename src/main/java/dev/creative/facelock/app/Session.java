/*
 * Static fields in one place that the receiver, activities and services read and write. Their
 * values last only as long as the app process; a new process starts from these initializers.
 */
package dev.creative.facelock.app;

import com.ve.facelock.to.PInfo;

import java.util.HashMap;
import java.util.Map;

public class Session {

	// GLOBAL VARIABLES
	public static int ACTION_TYPE = Constant.ACTION_TYPE_SCREENLOCK;

	// GLOBAL APPLICATIONS
	public static String currentProcessName = "";
	/**
	 * Keyed map of protected apps, shared by every component in the process.
	 */
	public static Map<String, PInfo> protectApps = new HashMap<String, PInfo>();

	public static boolean IsFinish = false;
	public static boolean IsRequestPassword = false;
	public static boolean IsAuthenticated = true;

	public static int ROTATE_VALUE = 0;

}
