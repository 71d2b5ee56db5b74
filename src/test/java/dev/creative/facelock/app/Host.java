/*
 * JUnit rule that stands in for the system under Robolectric: before resets storage and the app's
 * static Session state, and after tears down whatever a test left running. Tests drive the app
 * through launch, click, up and openApp, and every action ends in follow. follow idles the main
 * looper and carries out the activity finishes, results, service starts and activity starts that
 * Robolectric only records. activities is the back stack with the top at its head; services maps a
 * class name to its one running controller.
 */
package dev.creative.facelock.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * Plays Android's part for the app under Robolectric: starts the activities and services that the
 * app starts, finishes them, hands results back, and finds and clicks views as a user would.
 */
public class Host extends ExternalResource {
	/**
	 * push and peek both work at the head, so the head is always the top activity.
	 */
	public final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
	/**
	 * Keyed by service class name, so a second start of the same service reuses the controller
	 * instead of creating another instance.
	 */
	public final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/** Prints each activity that opens or closes (for the start command). */
	public boolean trace;
	/** The last intent for another app's activity that the app started. */
	public Intent lastOther;

	/** External storage as Constant.FACELOCK_DIR was made with, and the app's shared state reset. */
	@Override
	public void before() {
		// storage is the folder that holds FACELOCK_DIR; it becomes the external storage
		// directory, so the app's paths and this folder agree.
		File storage = new File(Constant.FACELOCK_DIR).getParentFile();
		new File(Constant.FACELOCK_DIR).mkdirs();
		// Samples and copied assets from an earlier test are removed, so each test starts with no
		// training and with a first-start setup.
		for (File file : new File(Constant.FACELOCK_DIR).listFiles()) {
			file.delete();
		}
		ShadowEnvironment.setExternalStorageDirectory(Paths.get(storage.getPath()));
		// Session fields are statics that outlive a test in the same JVM; putting them back to
		// fixed values keeps one test's lock state out of the next.
		Session.ACTION_TYPE = Constant.ACTION_TYPE_SCREENLOCK;
		Session.currentProcessName = "";
		Session.protectApps = new HashMap<>();
		Session.IsRequestPassword = false;
		Session.IsAuthenticated = true;
		RobotService.isServiceStart = false;
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the manifest's launcher activity. */
	public Activity launch() {
		Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		return start(intent);
	}

	@SuppressWarnings("unchecked")
	public Activity start(Intent intent) {
		try {
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			// The current top is paused first, as Android pauses the old activity before the new
			// one appears.
			if (top() != null) {
				activities.peek().pause();
			}
			// setup() takes the new activity through create, start and resume before it is pushed.
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
			activities.push(controller);
			if (trace) {
				System.out.println("  [opens] " + type.getSimpleName());
			}
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public Activity top() {
		return activities.isEmpty() ? null : activities.peek().get();
	}

	/**
	 * Runs what the app asked for: closes finished activities (handing a result to the one
	 * below), starts and stops services, and starts activities of this app; another app's
	 * activity is kept in lastOther.
	 */
	public void follow() {
		ShadowApplication system = shadowOf(app());
		// Loops until a full pass changes nothing, because each step can set off more: a result
		// handed down can make the activity below finish or start something.
		for (boolean busy = true; busy;) {
			// Posted work runs first, so finishes and starts requested from handlers are recorded
			// before they are looked at.
			idle();
			busy = false;
			if (top() != null && top().isFinishing()) {
				ActivityController<? extends Activity> done = activities.pop();
				ShadowActivity shadow = shadowOf(done.get());
				done.pause().stop().destroy();
				if (trace) {
					System.out.println("  [closes] " + done.get().getClass().getSimpleName());
				}
				if (top() != null) {
					ShadowActivity.IntentForResult request = shadowOf(top()).getNextStartedActivityForResult();
					// Android starts every activity through startActivityForResult, and a plain
					// start carries request code -1, so only a real request receives the result.
					if (request != null && request.requestCode >= 0) {
						// The result is read from the finished activity's shadow; for example,
						// PasswordActivity's RESULT_OK reaches FaceLock.onActivityResult here.
						shadowOf(top()).receiveResult(request.intent, shadow.getResultCode(), shadow.getResultIntent());
					}
					activities.peek().resume();
				}
				busy = true;
			}
			Intent intent;
			// Stops are handled before starts, so a stop and a start in one pass leave the service
			// freshly created.
			while ((intent = system.getNextStoppedService()) != null) {
				ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
				if (service != null) {
					service.destroy();
				}
				busy = true;
			}
			while ((intent = system.getNextStartedService()) != null) {
				startService(intent);
				busy = true;
			}
			// peek decides where the intent goes and the matching get consumes it either way, so
			// the loop ends once the queue is empty.
			while ((intent = system.peekNextStartedActivity()) != null) {
				ComponentName component = intent.getComponent();
				// Only components of this package can be built here; intents such as shares and
				// market links go to lastOther instead.
				if (component != null && component.getPackageName().equals(app().getPackageName())) {
					start(system.getNextStartedActivity());
				} else {
					lastOther = system.getNextStartedActivity();
				}
				busy = true;
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void startService(Intent intent) {
		try {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> service = services.get(name);
			// Created once per class; later starts only deliver onStartCommand, as Android does
			// for a running service.
			if (service == null) {
				service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
				services.put(name, service);
			}
			// Every call uses no flags and start id 1.
			service.withIntent(intent).startCommand(0, 1);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public Service service(Class<? extends Service> type) {
		ServiceController<? extends Service> service = services.get(type.getName());
		return service == null ? null : service.get();
	}

	/** Stops every service that is still running, as the system does when the app ends. */
	@Override
	public void after() {
		// Services are destroyed before the activities, then the task list is emptied so the next
		// test's ActivityManager shows no app in front.
		for (ServiceController<? extends Service> service : services.values()) {
			service.destroy();
		}
		services.clear();
		while (!activities.isEmpty()) {
			activities.pop().pause().stop().destroy();
		}
		openApp(null);
		// Tests that feed the camera set camera.frames; clearing it keeps their frames out of the
		// next test.
		System.clearProperty("camera.frames");
	}

	/** Puts another app's activity on top of the task list, as when the user opens it (null: none). */
	public static void openApp(String packageName) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		// String.valueOf keeps a null package from reaching ComponentName; with null, the list set
		// below is empty anyway.
		task.topActivity = new ComponentName(String.valueOf(packageName), packageName + ".Main");
		ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
		// Helper.getCurrentProcessName reads this list, so the package given here is what the app
		// sees in front.
		shadowOf(am).setTasks(packageName == null ? Collections.emptyList() : Collections.singletonList(task));
	}

	/** An app appears on the device, as when the user installs it. */
	public static void install(String packageName, String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionName = "1.0";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(app().getPackageManager()).installPackage(info);
	}

	public static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	/** What 15 trained faces leave behind (30 samples), and a password: protection can start. */
	public static void trainedWithPassword() throws IOException {
		for (int i = 1; i <= 30; i++) {
			// Thirty copies of the bundled 0.png, named 1.png to 30.png;
			// Helper.getTrainingDataSize counts them as 30.
			Files.copy(app().getAssets().open(Constant.DEMOIMG_FILENAME), Paths.get(Constant.FACELOCK_DIR, i + ".png"));
		}
		// commit writes synchronously, so the app can read the password at once.
		prefs().edit().putString(Constant.PASSWORD_PREF_KEY, "1234").commit();
	}

	/** The drawable resource a view was given as its background. */
	public static int background(View view) {
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Follows the app until the condition holds or the time is up; says whether it held. */
	public boolean await(long millis, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + millis;
		// The condition is checked before each wait, so a condition that already holds returns
		// true without any follow.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				// Polls every 50 ms of real time and runs follow after each sleep, so a condition
				// that never holds keeps the app moving for about millis.
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return false;
			}
			follow();
		}
		return true;
	}

	/** The root of what the user sees: the dialog shown over the top activity, or the activity. */
	public View screen() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A dialog counts only while it is showing; a dismissed latest dialog falls through to the
		// activity.
		if (dialog != null && dialog.isShowing()) {
			return dialog.getWindow().getDecorView();
		}
		return top().getWindow().getDecorView();
	}

	/**
	 * Clicks the view whose first line of text (or whose id name) is the label given, or its
	 * nearest clickable parent, as a user would.
	 */
	public void click(String label) {
		View view = find(screen(), label);
		if (view == null) {
			throw new AssertionError("no view shows " + label);
		}
		clickable(view).performClick();
		follow();
	}

	private static View clickable(View view) {
		// Walks up to the first clickable view, or returns null at the root if there is none.
		while (view != null && !view.isClickable()) {
			view = view.getParent() instanceof View ? (View) view.getParent() : null;
		}
		return view;
	}

	public static View find(View view, String label) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		// View.NO_ID is -1, whose top byte is 0xff, so views without an id never reach
		// getResourceEntryName; only ids with 0x7f on top, the app's own resources, are looked up
		// by name.
		boolean named = (view.getId() >>> 24) == 0x7f && label.equals(view.getResources().getResourceEntryName(view.getId()));
		// Only the first line of a TextView is compared, trimmed, so a button with a subtitle line
		// still matches its heading.
		boolean shows = view instanceof TextView && label.equals(((TextView) view).getText().toString().split("\n")[0].trim());
		// A match with no clickable ancestor is ignored, and the search goes on into its children
		// and then its later siblings.
		if ((named || shows) && clickable(view) != null) {
			return view;
		}
		// Depth-first in child order, so the first match in layout order wins.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), label);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Clicks the action bar's Up arrow of the top activity. */
	public void up() {
		// The home view may not be clickable itself, so the click goes to its nearest clickable
		// parent.
		clickable(top().getWindow().getDecorView().findViewById(android.R.id.home)).performClick();
		follow();
	}
}
