/*
 * Static utilities shared by the app: copying bundled assets onto storage, reading the display
 * size, naming the package in front (which Host.openApp controls in the tests) and counting stored
 * face samples.
 */
package dev.creative.facelock.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Point;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class Helper {

	/**
	 * Copies the asset assetName into destDir (which must end with a separator), creating the
	 * folder when it is missing.
	 */
	public static void copyFile(String assetName, String destDir, Context context) throws IOException {
		// The result of mkdirs is not checked; if destDir cannot be a folder, opening the output
		// below throws and the caller gets the IOException.
		new File(destDir).mkdirs();
		InputStream in = context.getAssets().open(assetName);
		OutputStream out = new FileOutputStream(destDir + assetName);
		byte[] buffer = new byte[4096];
		int length;
		// Copies in 4096-byte chunks until read returns -1 at the end of the stream; a 10000-byte
		// asset takes three writes of 4096, 4096 and 1808 bytes.
		while ((length = in.read(buffer)) > 0) {
			out.write(buffer, 0, length);
		}
		out.close();
		in.close();
	}

	/**
	 * Returns {width, height} of the activity's display in pixels.
	 */
	public static int[] getDisplaySize(Activity activity) {
		Point size = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(size);
		return new int[] { size.x, size.y };
	}

	/**
	 * Returns the package of the activity on top of the running task, or "" when none is known.
	 */
	@SuppressWarnings("deprecation")
	public static String getCurrentProcessName(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the newest task is asked for, and its top activity is taken as the app in front.
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null) {
			return "";
		}
		return tasks.get(0).topActivity.getPackageName();
	}

	/**
	 * Returns the number of stored face samples: the PNGs in FACELOCK_DIR other than 0.png.
	 */
	public static int getTrainingDataSize() {
		// list() returns null when the folder is missing or is not a directory, which counts as no
		// samples.
		String[] names = new File(Constant.FACELOCK_DIR).list();
		int size = 0;
		if (names != null) {
			for (String name : names) {
				// With 0.png and the files 1.png to 30.png that Host.trainedWithPassword writes,
				// the count is 30.
				if (name.endsWith(".png") && !name.equals(Constant.DEMOIMG_FILENAME)) {
					size++;
				}
			}
		}
		return size;
	}
}
