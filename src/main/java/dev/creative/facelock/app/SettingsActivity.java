/*
 * Settings screen where the user must meet two conditions, a trained face and a manual password,
 * before protection can be enabled. onCreate first copies bundled assets once. It then wires the
 * click and checkbox handlers and calls checkInitialData, which repaints the three step indicators
 * and reports whether both conditions hold. The checkbox handlers use that result before starting,
 * stopping or restarting RobotService. Choices are kept in default SharedPreferences under
 * prefEnableApp, prefEnableScreenlock, prefPassword and SETUP. A banner ad loads on create, and
 * the interstitial built in prepareAD is shown whenever showInterAd finishes loading it.
 */
package dev.creative.facelock.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Timer;
import java.util.TimerTask;

public class SettingsActivity extends Activity {

	/**
	 * Mirrors prefEnableApp. It is read in initialize, changed by the enable checkbox, and checked
	 * by back-key handling and closeListener.
	 */
	private boolean isAppEnable;
	/**
	 * Created in prepareAD. showInterAd loads into it and the listener shows it once a load
	 * completes, so showInterAd must not run before prepareAD has set it.
	 */
	private InterstitialAd interstitial;
	private static final String TAG = "SettingsActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
		setContentView(R.layout.settings);
		// Order matters: assets are copied before the handlers are wired and before
		// checkInitialData paints the indicators.
		doSetup();
		initialize();
		checkCallingFromNotification();

		// The result is ignored here. The call only paints the indicators, and may show reminder
		// toasts on every launch.
		checkInitialData();
		balanceUI();
		prepareAD();

	}

	public void prepareAD() {
		try {

			// Any failure in ad setup, such as a missing adView, is caught and logged so the
			// screen still opens.
			AdView adView = (AdView) this.findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder().addTestDevice(
					AdRequest.DEVICE_ID_EMULATOR).build();

			adView.loadAd(adRequest);

			// Create an interstitial ad
			interstitial = new InterstitialAd(this);
			interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
			// Showing happens here, right after a load, rather than in showInterAd.
			interstitial.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
					interstitial.show();
				}
			});

		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}
	}

	private void showInterAd() {

		// Each call sends a fresh request; the ad appears later through the listener set in
		// prepareAD.
		AdRequest adRequestInterstitial = new AdRequest.Builder()
				.addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
		interstitial.loadAd(adRequestInterstitial);
	}

	public void balanceUI() {

		int deviceWidth = Helper.getDisplaySize(this)[0];

		LinearLayout menuWrapper = (LinearLayout) findViewById(R.id.menuWrapper);

		int childCount = menuWrapper.getChildCount();
		// Each row of menuWrapper must be a LinearLayout with at least three children, or the cast
		// or the width lookup fails.
		for (int i = 0; i < childCount; i++) {
			LinearLayout childLinearLayout = (LinearLayout) menuWrapper
					.getChildAt(i);

			// Columns get 20, 50 and 30 percent of the width. Multiplying before dividing keeps
			// integer precision: a width of 1080 gives 216, 540 and 324.
			childLinearLayout.getChildAt(0).getLayoutParams().width = deviceWidth * 2 / 10;
			childLinearLayout.getChildAt(1).getLayoutParams().width = deviceWidth * 5 / 10;
			childLinearLayout.getChildAt(2).getLayoutParams().width = deviceWidth * 3 / 10;
		}

	}

	public void checkCallingFromNotification() {

		Bundle extras = getIntent().getExtras();
		// Only a WHERE extra equal to "NOTIF" clears Session.IsFinish. A missing bundle or key
		// leaves it unchanged.
		if (extras != null && extras.getString("WHERE") != null) {

			if (extras.getString("WHERE").equals("NOTIF")) {

				Toast.makeText(SettingsActivity.this, "Call from notify",
						Toast.LENGTH_SHORT).show();
				Session.IsFinish = false;

			}
		}
	}

	public void closeListener() {

		Timer timer = new Timer();

		// Runs on the Timer's own thread, starting at once and repeating every 1000 ms. While the
		// app is enabled, it finishes this activity as soon as Helper reports a foreground process
		// other than this package.
		timer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				if (isAppEnable) {

					String currentProcessName = Helper
							.getCurrentProcessName(SettingsActivity.this);
					if (!currentProcessName.equals(getPackageName())) {
						finish();
						Log.e("FINISH ", "closeListener worked");
					}

				}

			}
		}, 0, 1 * 1000);

	}

	public void initialize() {

		LinearLayout faceTrainingLayout = (LinearLayout) findViewById(R.id.trainFace);

		faceTrainingLayout.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The activity finishes before the training screen starts, so settings is not kept
				// beneath it.
				finish();
				Intent i = new Intent(SettingsActivity.this, FaceTraining.class);
				startActivity(i);
			}
		});

		LinearLayout passwordLayout = (LinearLayout) findViewById(R.id.password);
		passwordLayout.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				showPasswordDialog();
			}
		});

		// protect apps
		LinearLayout protectAppsLayout = (LinearLayout) findViewById(R.id.protectApps);
		protectAppsLayout.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				startActivity(new Intent(SettingsActivity.this, AppList.class));
			}
		});

		// protect level ->show protectLevel
		LinearLayout protectLevelLayout = (LinearLayout) findViewById(R.id.protectLevel);
		protectLevelLayout.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				showProtectLevelDialog();
			}
		});

		// tips and Instructions
		LinearLayout tipsLayout = (LinearLayout) findViewById(R.id.tips);
		tipsLayout.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent i = new Intent(SettingsActivity.this, HelpActivity.class);
				startActivity(i);
			}
		});

		// share this app
		LinearLayout shareLayout = (LinearLayout) findViewById(R.id.share);
		shareLayout.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				share();
			}
		});

		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// Defaults to true when the preference was never written.
		isAppEnable = prefs.getBoolean("prefEnableApp", true);

		CheckBox enableAppBtn = (CheckBox) findViewById(R.id.enableAppBtn);
		enableAppBtn.setChecked(isAppEnable);
		enableAppBtn
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						if (isChecked) {
							if (checkInitialData()) {

								Log.i("ROBOT SERVICE STARTED ",
										" >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
								Intent i = new Intent(SettingsActivity.this,
										RobotService.class);
								startService(i);
							} else {
								// Unchecking makes the listener fire again with false, which stops
								// the service and stores false. The return keeps this outer call
								// from overwriting that.
								buttonView.setChecked(false);
								return;
							}

						} else {
							Log.i("ROBOT SERVICE STOPPED ",
									" >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
							Intent i = new Intent(SettingsActivity.this,
									RobotService.class);
							stopService(i);

						}
						// Field and preference change only after the service has been started or
						// stopped.
						isAppEnable = isChecked;
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("prefEnableApp", isChecked);
						editor.commit();

					}

				});

		boolean isEnableScreenLockCheck = prefs
				.getBoolean("prefEnableScreenlock", false);

		CheckBox enableScreenLockBtn = (CheckBox) findViewById(R.id.enableScreenLockBtn);
		enableScreenLockBtn.setChecked(isEnableScreenLockCheck);
		enableScreenLockBtn
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(
									CompoundButton buttonView,
									boolean isChecked) {
								// An interstitial load is requested on every toggle, whether or
								// not the conditions hold.
								showInterAd();
								// The service is restarted and the choice stored only when both
								// conditions hold. Otherwise the stored value stays as it was.
								if (checkInitialData()) {

									restartRobotService();

									SharedPreferences.Editor editor = prefs
											.edit();
									editor.putBoolean("prefEnableScreenlock",
											isChecked);
									editor.commit();

									// Step 3 is repainted to match the new choice.
									View step3 = findViewById(R.id.step3);

									if (isChecked) {

										step3.setBackgroundResource(R.drawable.circle_green);

									} else {
										step3.setBackgroundResource(R.drawable.circle);
									}

								}

							}
						});

		// Store links open through ACTION_VIEW with the market scheme; startActivity throws
		// ActivityNotFoundException if no installed app handles it.
		findViewById(R.id.eyelock)
				.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						startActivity(new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("market://details?id=com.example.eyelock.free")));
					}
				});
		// PHOTO COLLAGE
		findViewById(R.id.photocollage)
				.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						startActivity(new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("market://details?id=com.example.photo.collage")));
					}
				});
		findViewById(R.id.faceapplock)
				.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						startActivity(new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("market://details?id=com.example.facelock.free")));

					}
				});

		findViewById(R.id.photoMirror)
				.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						startActivity(new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("market://details?id=com.example.photo.mirror.free")));

					}
				});

		// 3D camera
		findViewById(R.id.camera3d)
				.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						startActivity(new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("market://details?id=com.example.camera.threed")));

					}
				});

	}

	public void doSetup() {

		try {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
			// A null SETUP means first run. It is written only after every copy succeeds, so a
			// failed copy leaves it null and the whole set is copied again on the next launch.
			String setupValue = prefs.getString("SETUP", null);

			if (setupValue == null) {

				// Parent folder of the database file, with a trailing slash, as the copy target.
				String dbPath = getDatabasePath(Constant.DB_NAME).getParent() + "/";

				Helper.copyFile("facepass.db", dbPath, this);
				Helper.copyFile("csv.txt", Constant.FACELOCK_DIR,
						this);
				Helper.copyFile("0.png",
						Constant.FACELOCK_DIR, this);

				// load cascade classifier data
				Helper.copyFile("lbpcascade_frontalface.xml",
						Constant.FACELOCK_DIR, this);
				Helper.copyFile("haarcascade_eye.xml",
						Constant.FACELOCK_DIR, this);
				Helper.copyFile("haarcascade_eye_tree_eyeglasses.xml",
						Constant.FACELOCK_DIR, this);

				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("SETUP", "1.0.0");
				editor.commit();

				Log.i(SettingsActivity.class.getCanonicalName(),
						"setup success ...");

			}

		} catch (Exception e) {
			// Exceptions are only printed, so onCreate goes on even when setup failed.
			e.printStackTrace();
		}

	}

	public void restartRobotService() {
		Intent i = new Intent(SettingsActivity.this, RobotService.class);
		// Stopping first makes the next startService create a new instance, instead of only
		// delivering another start command to the running one.
		stopService(i);

		Intent ii = new Intent(SettingsActivity.this, RobotService.class);
		startService(ii);

	}

	public boolean checkInitialData() {

		TextView faceTrainingText = (TextView) findViewById(R.id.trainFaceText);
		TextView passwordText = (TextView) findViewById(R.id.passwordText);

		boolean isTrainingData = false;
		int size = Helper.getTrainingDataSize();

		// enough training data for both face and eye samples
		if (size - 15 - 15 >= 0) {
			isTrainingData = true;
		}

		View step1 = findViewById(R.id.step1);
		View step2 = findViewById(R.id.step2);
		View step3 = findViewById(R.id.step3);
		// When the check fails, a toast is shown and step 1 gets the plain circle; otherwise it
		// gets the green circle.
		if (!isTrainingData) {

			Toast.makeText(getApplicationContext(),
					" Please train your face !  ", Toast.LENGTH_LONG).show();
			faceTrainingText
					.setText(Html
							.fromHtml("Train face <br/><font color=\"red\"> Please train face !!!</font>"));
			step1.setBackgroundResource(R.drawable.circle);
		} else {
			
			faceTrainingText.setText(Html
					.fromHtml("Train face <br/><font color=\"green\"> Complete</font>"));
			step1.setBackgroundResource(R.drawable.circle_green);
		}

		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		String password = prefs.getString("prefPassword", null);

		boolean isPassword = false;
		// Any non-null stored value counts; its length is not checked again here.
		if (password != null) {
			isPassword = true;
		}

		if (!isPassword) {

			Toast.makeText(getApplicationContext(),
					" Please set manual password !  ", Toast.LENGTH_LONG)
					.show();
			passwordText
					.setText(Html
							.fromHtml("Set Password <br/> <font color=\"red\"> Please set manual password !!!</font>"));
			step2.setBackgroundResource(R.drawable.circle);
		} else {
			passwordText
					.setText(Html
							.fromHtml("Set manual password <br/><font color=\"green\"> Complete</font>"));
			step2.setBackgroundResource(R.drawable.circle_green);
		}

		boolean isEnableScreenLockCheck = prefs.getBoolean("prefEnableScreenlock",
				false);
		
		// Step 3 only reflects the stored screen-lock choice and does not affect the returned
		// result.
		if (isEnableScreenLockCheck ) {
			step3.setBackgroundResource(R.drawable.circle_green);			
			
		} else {
			step3.setBackgroundResource(R.drawable.circle);
		}

		// True only when there is enough training data and a password is stored.
		return isTrainingData && isPassword;
	}

	public void showPasswordDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Password");
		alert.setMessage("Please input your password ");

		// Set an EditText view to get user input
		final EditText input = new EditText(this);
		alert.setView(input);

		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		String password = prefs.getString("prefPassword", null);

		// The field is filled with the stored password, so reopening the dialog shows the current
		// value.
		if (password != null) {
			input.setText(password);
		}

		alert.setCancelable(false).setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						String value = input.getText().toString();
						// Fewer than 4 characters is rejected: "abc" only gets a toast and keeps
						// the old password, while "abcd" is stored.
						if (value == null || value.length() <= 3) {
							Toast.makeText(getApplicationContext(),
									"It is too short. You should input at least 4 characters !",
									Toast.LENGTH_LONG).show();

						} else {

							SharedPreferences.Editor editor = prefs.edit();
							editor.putString("prefPassword", value);
							editor.commit();

							Toast.makeText(getApplicationContext(),
									"You have successfully set the password.",
									Toast.LENGTH_LONG).show();

							dialog.cancel();

							// Repaints the indicators, since step 2 may now be complete.
							checkInitialData();

						}
						// Runs after either branch, so every OK press requests an interstitial.
						showInterAd();
					}
				});

		alert.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
					}
				});

		alert.show();
	}

	public void showProtectLevelDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Protect Level");
		alert.setMessage("");

		// Spinner
		String[] array_spinner = new String[3];
		// Labels in index order 0 to 2 for the spinner.
		array_spinner[0] = "Normal";
		array_spinner[1] = "Medium";
		array_spinner[2] = "High";

		Spinner s = new Spinner(this);
		ArrayAdapter adapter = new ArrayAdapter(this,
				android.R.layout.simple_spinner_item, array_spinner);
		s.setAdapter(adapter);

		// Set the spinner as the dialog view
		alert.setView(s);

		alert.setCancelable(false).setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Toast.makeText(getApplicationContext(),
								"You have successfully set the password.",
								Toast.LENGTH_LONG).show();
					}
				});

		alert.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
					}
				});

		alert.show();
	}

	public void share() {
		Intent sendIntent = new Intent();
		// The share text ends with getPackageName(), so the link always names the running app.
		sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent
				.putExtra(
						Intent.EXTRA_TEXT,
						"Here is the best security app at: https://play.google.com/store/apps/details?id="
								+ getPackageName());
		sendIntent.setType("text/plain");

		startActivity(sendIntent);
		Log.i("", " this.getPackageName() " + getPackageName());
	}

	public void onAttachedToWindow() {
		super.onAttachedToWindow();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.e("", "KEY PRESSED " + keyCode);
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {

			Log.e("KEYCODE_BACK ", "isAppEnable >>" + isAppEnable);
			// Back finishes the screen only while the app is enabled; when it is disabled, the
			// press is swallowed.
			if (isAppEnable)
				finish();

		}
		// Returns true for every key, so no key event reaches the default Activity handling.
		return true;
	}

	public void onPause() {
		// Only logs, then delegates to the framework.
		Log.e("onPause ", "onPause called >>");
		super.onPause();
	}

}
