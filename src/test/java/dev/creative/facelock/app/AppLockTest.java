/*
 * Walks the app lock through an unprotected and a protected app in front, a switch while locked,
 * and a password unlock. It waits with Host.await because the lock does not appear at once when an
 * app comes to the front.
 */
package dev.creative.facelock.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app lock, alone in its test JVM: RobotService's timers outlive a stopped service, and those
 * of an earlier test would answer for another test's application.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest {
	@Rule
	public final Host host = new Host();

	@Test
	public void aProtectedAppInFrontOpensOneFaceLock() throws Exception {
		ProtectionTest.protectionOn(host);
		Host.openApp("z.pkg");
		// z.pkg was never protected, so no FaceLock may appear within 2.5 seconds.
		assertFalse(host.await(2500, () -> host.top() instanceof FaceLock));

		Host.openApp("a.pkg");
		assertTrue(host.await(3000, () -> host.top() instanceof FaceLock));
		assertEquals(Constant.ACTION_TYPE_APPLOCK, Session.ACTION_TYPE);

		Host.openApp("b.pkg");
		// Switching to b.pkg, also protected, while the lock is up must not stack a second
		// FaceLock.
		assertFalse(host.await(2500, () -> host.activities.stream().filter(c -> c.get() instanceof FaceLock).count() > 1));

		Host.openApp("a.pkg");
		// a.pkg comes back, then the password path is taken; 1234 is the password that
		// trainedWithPassword stores.
		host.click("Password");
		((TextView) host.top().findViewById(R.id.password)).setText("1234");
		host.click("OK");
		assertFalse(host.await(2500, () -> host.top() instanceof FaceLock));
	}
}
