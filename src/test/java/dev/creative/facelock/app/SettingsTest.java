/*
 * Checks the settings screen through Host clicks and Robolectric's shadows for dialogs, toasts and
 * pending intents. Host.before has emptied FACELOCK_DIR, so each launch here is a first start.
 */
package dev.creative.facelock.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.actionbarsherlock.app.SherlockActivity;

/** The settings screen: start, password, protect level, help, links, notification, rating. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Rule
	public final Host host = new Host();

	@Test
	public void firstStartCopiesTheAssetsAndShowsTheStepsUndone() {
		Activity settings = host.launch();

		assertTrue(settings instanceof SettingsActivity);
		// The first start copies these five files from the assets into FACELOCK_DIR, where
		// FaceLock reads the cascades and 0.png.
		for (String name : new String[] { Constant.CSV_FILENAME, Constant.DEMOIMG_FILENAME, Constant.CASCADE_FACE_FILENAME,
				Constant.CASCADE_EYE1_FILENAME, Constant.CASCADE_EYE2_FILENAME }) {
			assertTrue(name, new File(Constant.FACELOCK_DIR + name).isFile());
		}
		assertTrue(CRUDManager.instance(settings).getApps().isEmpty());
		// All three steps start with the circle background; a finished step shows circle_green, as
		// step2 does after a password.
		assertEquals(R.drawable.circle, Host.background(settings.findViewById(R.id.step1)));
		assertEquals(R.drawable.circle, Host.background(settings.findViewById(R.id.step2)));
		assertEquals(R.drawable.circle, Host.background(settings.findViewById(R.id.step3)));
		assertTrue(((TextView) settings.findViewById(R.id.trainFaceText)).getText().toString().contains("Please train face"));
	}

	@Test
	public void aFirstSetupThatFailedIsDoneAgainOnTheNextStart() throws Exception {
		File folder = new File(Constant.FACELOCK_DIR);
		// FACELOCK_DIR is replaced by a plain file, so the folder cannot be made and copying
		// fails.
		folder.delete();
		folder.createNewFile();
		host.launch();
		assertFalse(new File(Constant.FACELOCK_DIR + Constant.CSV_FILENAME).exists());

		// With the file gone, the next launch must copy again, so a failed setup is not remembered
		// as done.
		folder.delete();
		host.launch();
		assertTrue(new File(Constant.FACELOCK_DIR + Constant.CSV_FILENAME).isFile());
	}

	@Test
	public void aPasswordOfFourOrMoreCharactersIsStored() {
		Activity settings = host.launch();

		// Three characters are refused: nothing is stored and step2 keeps the circle background.
		enterPassword("abc");
		assertNull(Host.prefs().getString(Constant.PASSWORD_PREF_KEY, null));
		assertEquals(R.drawable.circle, Host.background(settings.findViewById(R.id.step2)));

		enterPassword("abcd");
		assertEquals("abcd", Host.prefs().getString(Constant.PASSWORD_PREF_KEY, null));
		assertEquals(R.drawable.circle_green, Host.background(settings.findViewById(R.id.step2)));
	}

	private void enterPassword(String password) {
		host.click("Set Password");
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(password);
		host.click("OK");
	}

	@Test
	public void protectLevelOffersThreeLevels() {
		host.launch();
		host.click("Protect level");

		// The level dialog's content view is the Spinner of levels.
		Spinner levels = (Spinner) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals(3, levels.getCount());
		assertEquals("High", levels.getItemAtPosition(2));
		host.click("OK");
		assertEquals("You have successfully set the password.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void helpShowsTheBundledPageAndUpClosesIt() {
		host.launch();
		host.click("Tips and instructions");

		SherlockActivity help = (SherlockActivity) host.top();
		// The help screen loads the bundled page into its webView field.
		assertEquals("file:///android_asset/help.html", shadowOf(((HelpActivity) help).webView).getLastLoadedUrl());
		assertEquals("Home", help.getSupportActionBar().getTitle());
		host.up();
		assertTrue(host.top() instanceof SettingsActivity);
	}

	@Test
	public void shareAndTheOtherAppsOpenTheirIntents() {
		host.launch();
		host.click("Share this app");
		// Sharing leaves the app, so follow keeps the intent in lastOther instead of starting it.
		Intent share = host.lastOther;
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=dev.creative.facelock.app"));

		// Each button must produce a market details link; every click overwrites lastOther.
		for (String app : Arrays.asList("Eye Lock", "Photo Collage", "Face App Lock", "Photo Mirror", "3D Camera")) {
			host.click(app);
			assertEquals(Intent.ACTION_VIEW, host.lastOther.getAction());
			assertTrue(host.lastOther.getDataString().startsWith("market://details?id="));
		}
	}

	@Test
	public void theNotificationLeadsBackToSettings() {
		host.launch();
		// Built directly rather than through follow, so Host.after does not know about it and the
		// test calls onDestroy itself at the end.
		RobotService service = Robolectric.buildService(RobotService.class).create().startCommand(0, 1).get();
		Notification note = shadowOf(service).getLastForegroundNotification();

		// The notification's PendingIntent keeps its intent, which marks the call with
		// INTENT_POINT_NOTIF; starting it by hand shows settings and the notify toast.
		Intent back = shadowOf(note.contentIntent).getSavedIntent();
		assertEquals(Constant.INTENT_POINT_NOTIF, back.getStringExtra(Constant.INTENT_POINT));
		assertTrue(host.start(back) instanceof SettingsActivity);
		assertTrue(ShadowToast.showedToast("Call from notify"));
		service.onDestroy();
	}

	@Test
	public void theRateDialogIsNotShownAgainOnceRated() {
		Activity settings = host.launch();

		AppRater.showRateDialog(settings);
		// Remind me later only dismisses the dialog.
		host.click("Remind me later");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		AppRater.showRateDialog(settings);
		Dialog rate = ShadowDialog.getLatestDialog();
		// rate is kept for the comparison at the end; the click opens the store link and sets
		// dontshowagain in the apprater preferences.
		host.click("Rate Security");
		assertEquals("market://details?id=dev.creative.facelock.app", host.lastOther.getDataString());
		assertTrue(settings.getSharedPreferences("apprater", 0).getBoolean("dontshowagain", false));

		AppRater.showRateDialog(settings);
		// Once the app is rated, showRateDialog shows nothing new, so the latest dialog is still
		// the earlier one.
		assertEquals(rate, ShadowDialog.getLatestDialog());
	}
}
