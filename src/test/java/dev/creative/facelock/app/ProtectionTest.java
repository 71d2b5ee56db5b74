/*
 * Exercises protection through the settings screen and the lock itself. The helpers protect and
 * protectionOn build the state that the other tests and AppLockTest start from. lockAfterTraining
 * brings up a screen-lock FaceLock without the service, by calling ScreenReceiver directly and
 * starting the activity it asked for.
 */
package dev.creative.facelock.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.ve.facelock.to.PInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Protected apps, the service, app lock, screen lock and FaceLock's face and password unlock. */
@RunWith(RobolectricTestRunner.class)
public class ProtectionTest {
	@Rule
	public final Host host = new Host();

	static void protect(String packageName) {
		PInfo app = new PInfo();
		// Only the package is set; CRUDManager stores the app under it, which is how getApps finds
		// it by that key.
		app.setPname(packageName);
		CRUDManager.instance(Host.app()).insertApp(app);
	}

	/** Settings after training and password, with protection ticked on from an unticked box. */
	static void protectionOn(Host host) throws Exception {
		Host.trainedWithPassword();
		// The box must start unticked, so that the click below turns protection on rather than
		// off.
		Host.prefs().edit().putBoolean(Constant.APP_ENABLE_PREF_KEY, false).commit();
		host.launch();
		protect("a.pkg");
		protect("b.pkg");
		// The follow that ends the click starts RobotService once training and a password are in
		// place.
		host.click("enableAppBtn");
	}

	@Test
	public void theAppListShowsInstalledAppsSortedAndStoresTicks() {
		Host.install("z.pkg", "Zeta");
		Host.install("a.pkg", "Alpha");
		host.launch();
		host.click("Protect apps");

		ListView list = (ListView) host.top().findViewById(R.id.app_list);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			names.add(((PInfo) list.getItemAtPosition(i)).appname);
		}
		// Entries are sorted by label: the two apps installed here and a third, Security, that the
		// list holds besides them.
		assertEquals("[Alpha, Security, Zeta]", names.toString());

		// find returns Alpha's label; its parent is the row that holds that app's checkbox.
		View alpha = (View) Host.find(list, "Alpha").getParent();
		alpha.findViewById(R.id.app_list_cb).performClick();
		// Ticking writes both the store and the in-memory Session.protectApps; unticking is
		// checked against the store alone.
		assertTrue(CRUDManager.instance(Host.app()).getApps().containsKey("a.pkg"));
		assertTrue(Session.protectApps.containsKey("a.pkg"));
		alpha.findViewById(R.id.app_list_cb).performClick();
		assertFalse(CRUDManager.instance(Host.app()).getApps().containsKey("a.pkg"));

		host.up();
		assertTrue(host.top() instanceof SettingsActivity);
	}

	@Test
	public void protectionStartsOnlyAfterTrainingAndPassword() throws Exception {
		Host.prefs().edit().putBoolean(Constant.APP_ENABLE_PREF_KEY, false).commit();
		host.launch();
		host.click("enableAppBtn");
		// With no training and no password, the click starts no service.
		assertNull(host.service(RobotService.class));
		host.click("enableAppBtn");
		// after and before reset the host and the shared state, so the full setup below starts
		// fresh.
		host.after();
		host.before();
		protectionOn(host);
		RobotService service = (RobotService) host.service(RobotService.class);
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		assertTrue(Session.protectApps.containsKey("a.pkg"));
		// A newly launched settings screen reads the stored state and shows the box ticked; the
		// click below acts on that new top.
		assertTrue(((CheckBox) host.launch().findViewById(R.id.enableAppBtn)).isChecked());
		host.click("enableAppBtn");
		assertNull(host.service(RobotService.class));
		// Stopping also takes the service out of the foreground.
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void theScreenTurningOnOpensFaceLockOnlyWithScreenLockTicked() throws Exception {
		protectionOn(host);
		Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		// follow runs the broadcast's handling and any activity it asks for; with only the app
		// lock ticked, settings stays on top.
		host.follow();
		assertTrue(host.top() instanceof SettingsActivity);

		host.click("enableScreenLockBtn");
		// step3 turns green once screen lock is ticked.
		assertEquals(R.drawable.circle_green, Host.background(host.top().findViewById(R.id.step3)));
		Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		host.follow();
		assertTrue(host.top() instanceof FaceLock);
		assertEquals(Constant.ACTION_TYPE_SCREENLOCK, Session.ACTION_TYPE);
	}

	/** FaceLock as the screen lock opens it, after the owner's face was trained once. */
	private Activity lockAfterTraining(String frames) {
		host.launch();
		// trainFace is given a test frame's native Mat address, so the owner's face is trained
		// before the lock runs.
		host.click("Train face");
		((FaceTraining) host.top()).trainFace(TrainingTest.frame("src/test/frames/owner/astronaut.jpg").getNativeObjAddr());
		// Set before the lock starts, so the lock's camera takes its frames from this folder.
		System.setProperty("camera.frames", frames);
		// The receiver is called directly, so no service is needed; the FaceLock it asks for is
		// started by hand below.
		new ScreenReceiver().onReceive(Host.app(), new Intent(Intent.ACTION_SCREEN_ON));
		return host.start(shadowOf(Host.app()).getNextStartedActivity());
	}

	@Test
	public void theOwnersFaceUnlocks() {
		Activity lock = lockAfterTraining("src/test/frames/owner");

		assertTrue(lock instanceof FaceLock);
		// Allows up to ten seconds for a frame to match: the unlock posted from the camera thread
		// runs in await's follow, which then destroys the finished lock.
		assertTrue(host.await(10000, () -> lock.isDestroyed()));
		assertTrue(Session.IsAuthenticated);
		assertFalse(Session.IsRequestPassword);
	}

	@Test
	public void anotherFaceOrBackLeavesItLocked() {
		Activity lock = lockAfterTraining("src/test/frames/stranger");
		// Set after the lock opened, so a later true could only come from an unlock.
		Session.IsAuthenticated = false;

		// FaceLock ignores back, and four seconds of a stranger's frames must not finish it
		// either.
		lock.onBackPressed();
		assertFalse(host.await(4000, () -> lock.isFinishing()));
		assertFalse(Session.IsAuthenticated);
		assertTrue(Session.IsRequestPassword);
	}

	@Test
	public void theRightPasswordUnlocksAndAWrongOneDoesNot() throws Exception {
		Host.trainedWithPassword();
		// The frame folder is "none", so the test rests on the password path.
		Activity lock = lockAfterTraining("none");
		host.click("Password");

		((TextView) host.top().findViewById(R.id.password)).setText("4321");
		host.click("OK");
		assertEquals("Sorry ! Wrong password !", ShadowToast.getTextOfLatestToast().trim());
		assertTrue(host.top() instanceof PasswordActivity);

		((TextView) host.top().findViewById(R.id.password)).setText("1234");
		// The click's follow closes PasswordActivity, hands RESULT_OK to
		// FaceLock.onActivityResult, and in the same loop closes the lock that unlock finished, so
		// it is already destroyed.
		host.click("OK");
		assertTrue(lock.isDestroyed());
		assertTrue(Session.IsAuthenticated);
		assertFalse(Session.IsRequestPassword);
	}
}
