/*
 * Runs as a foreground service that watches which app is in front and asks for face unlock when a
 * protected app comes forward. onStartCommand posts the notification, loads the protected app list
 * into Session, registers a screen receiver if the preference allows, and starts two timers. The
 * one-second timer compares the foreground process with Session.currentProcessName; for a new
 * protected app with no pending request it records the app and starts ComThread, which opens
 * FaceLock. Session fields and the static flags here are shared with other classes and with the
 * timer threads.
 */
package dev.creative.facelock.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

/**
 * @class RobotService : main controller of apps and routines for protecting an applications.
 */


public class RobotService extends Service {
	private final static String TAG = RobotService.class.getSimpleName();
	
	
	/**
	 * Set by the task timer just before a ComThread starts, and cleared by that thread after one
	 * alert.
	 */
	private static boolean isComStart;
	public static  boolean isServiceStart;
	/**
	 * Zero means no check has been stamped yet; isTimeToCheck treats that case as due.
	 */
	public static long lastProtectionTime = 0;

	private BroadcastReceiver receiver;



	@Override
	public void onStart(Intent intent, int startid) {
		super.onStart(intent, startid);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		play();
		screenLockListener();
		createTaskListener();
		currentProcessListener();
		// START_NOT_STICKY means the system does not recreate the service after killing it.
		return START_NOT_STICKY ;
	}

	private void play() {

		Log.w(getClass().getName(), "PROTECTED BY " + getResources().getString(R.string.app_name));
		Notification note = new Notification(R.drawable.logo, "You are protected by " + getResources().getString(R.string.app_name), System.currentTimeMillis());

		Intent i = new Intent(this, SettingsActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("WHERE", "NOTIF");
		i.putExtras(bundle);

		// The extras let SettingsActivity tell it was opened from the notification.
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pi = PendingIntent.getActivity(this, 0, i, 0);
		/* Its a Foreground Service */
		note.setLatestEventInfo(this, "" + getResources().getString(R.string.app_name), "You are protected by " + getResources().getString(R.string.app_name), pi);
		note.flags |= Notification.FLAG_NO_CLEAR;
		startForeground(1337, note);
		// The timer tasks only act while this flag is true, and stop() clears it.
		isServiceStart = true;
		prepareProtectAppList();

	}
	
	public void prepareProtectAppList(){
		Session.protectApps = CRUDManager.instance(getApplicationContext()).getApps();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (receiver != null) {
			super.unregisterReceiver(receiver);
			receiver = null;
		}
		stop();

	}

	private void stop() {
		Log.w(getClass().getName(), "Service is stopped!");
		stopForeground(true);
		isServiceStart = false;

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	
	
	
	
	private void screenLockListener(){
		     boolean isCheck = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("prefEnableScreenlock", false);
		     Log.e(TAG, "SCREEN LOCK LISTENER : "+isCheck);
		  // The null check keeps a second start from registering a second receiver; onDestroy
		  // unregisters it.
		  if (isCheck && receiver == null) {
		        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		        filter.addAction(Intent.ACTION_SCREEN_OFF);
		        filter.addAction(Intent.ACTION_USER_PRESENT);
		        receiver = new ScreenReceiver();
		        super.registerReceiver(receiver, filter);
		    }
	}
	
	public static boolean isTimeToCheck(){
		boolean isTime = true;
		
		Log.i(TAG, "TIME CHECK : "+((System.currentTimeMillis() - lastProtectionTime) / (1000))); 
		if (lastProtectionTime != 0) {

			// Seconds are whole, so 30 999 ms counts as 30 and is not yet due. Example: stamp at 0
			// s, call at 20 s returns false, call at 31 s returns true and restamps at 31 s.
			isTime = ((System.currentTimeMillis() - lastProtectionTime) / (1000)) <= 30 ? false : true;
			if (isTime) {
				lastProtectionTime = System.currentTimeMillis(); 
				Log.i(TAG, "IT IS TIME TO CHECK BY FACE. WHO IS HERE");
			}
		}else{
			lastProtectionTime = System.currentTimeMillis(); 
		}
		return isTime;
	}
	
	private boolean isProtectApp(String pkg){
		// Packages count as protected only if they are keys in the map loaded by
		// prepareProtectAppList.
		return (Session.protectApps != null) && (Session.protectApps.containsKey(pkg)) ? true : false;
	}
	
	private void createTaskListener(){
		  Timer timer = new Timer();
		     timer.scheduleAtFixedRate(new TimerTask() {
		          @Override
		          public void run() {
		        	  if(isServiceStart){
		        		  String processName =  Helper.getCurrentProcessName(getApplicationContext());
		        		  Log.e("CHECK  ","CURRENT PACKAGE ::"+processName);
		        		  if(isItTimeToProtect(processName)){
		        		  	Session.currentProcessName = processName;
		        		   	Session.IsAuthenticated = false;
		        		   	isComStart = true;
		        			new ComThread().start();
		        		  }
		        	  }
		          
		          }
		        }, 0, 1000);
	}
	
	private void currentProcessListener(){
		  Timer timer = new Timer();
		     timer.scheduleAtFixedRate(new TimerTask() {
		          @Override
		          public void run() {
		        	  if(isServiceStart){
		        		  String processName =  Helper.getCurrentProcessName(getApplicationContext());
		        		  // Every two minutes, and only while a request is pending, the stored
		        		  // name follows the current foreground process.
		        		  if(!Session.currentProcessName.equals(processName) &&Session.IsRequestPassword){
		        		  	Session.currentProcessName = processName;
		        		  }
		        	  }
		          
		          }
		        }, 0, 60000 * 2);
	}
	
	
	
	
	/* check is it time to protect or not */
	
	private boolean isItTimeToProtect(String processName){
		boolean isTime = false;
		boolean isProtectApp = isProtectApp(processName);
		boolean isNewProcess ;
		 // Example: with a stored name of "" any protected package counts as new; with a stored
		 // name equal to processName it does not.
		 isNewProcess = Session.currentProcessName.equals(processName) && !Session.currentProcessName.equals("") ? false : true;
		boolean isRequestingPassword = Session.IsRequestPassword;
		isTime = (isProtectApp && isNewProcess && !isRequestingPassword) ? true : false;
		return isTime;
	}
	
	
	public class ComThread extends Thread {		
		public void run() {
			try {

				// Runs the body once per start, since the flag is cleared right after alert.
				while (isComStart ) {
					 Log.e("ComThread", "ComThread Start ::" + isComStart);
					alert();
					isComStart = false;
				}

			} catch (Exception e) {
				e.printStackTrace();

			}

		}

	}

	public boolean alert() {
			if(!Session.IsRequestPassword){
				Log.e(TAG, " JUST REQUEST PASSWORD >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
			// Set before launching so the next timer ticks see a pending request and skip starting
			// another one.
			Session.IsRequestPassword = true;
			Intent faceLockIntent = new Intent(this, FaceLock.class);
			 Session.ACTION_TYPE = Constant.ACTION_TYPE_APPLOCK;
			
			// NEW_TASK is required to start an activity from a service context.
			faceLockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getApplication().startActivity(faceLockIntent);
			
			}else{
				Log.e(TAG, " ALREADY REQUESTED PASSWORD >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");

			}
			return true;
	}

	public String findCMP(String targetPkgName) {
		String mainClass = "";
		Process process = null;
		try {

			// Reads the log line by line until a line holds both the package name and "cmp="; that
			// line, with "cmp=" and every "/" removed, is returned, or "" if none matches.
			process = Runtime.getRuntime().exec("logcat");
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

			StringBuilder log = new StringBuilder();

			String theLine;
			while ((theLine = bufferedReader.readLine()) != null) {
				if (theLine.contains(targetPkgName) && theLine.contains("cmp=")) {
					mainClass = theLine.replace("cmp=", "").replace("/", "");
					Log.e(TAG, "  foundCMP cmp : " + mainClass);
					break;
				}
				log.append(theLine);
			}

		} catch (Exception e) {
			Log.e(TAG, "Exception foundCMP ", e);
		} finally {
			if (process != null) {
				process.destroy();
			}
		}
		return mainClass;

	}
	
	public ApkInfo getInfoFromPackageName(String pkgName) {
		ApkInfo newInfo = new ApkInfo();

		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(pkgName, PackageManager.GET_PERMISSIONS);
			newInfo.appname = packageInfo.applicationInfo.loadLabel(getPackageManager()).toString();
			newInfo.pname = packageInfo.packageName;
			newInfo.versionName = packageInfo.versionName;
			newInfo.versionCode = packageInfo.versionCode;
			newInfo.icon = packageInfo.applicationInfo.loadIcon(getPackageManager());
			newInfo.setP(packageInfo);

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// An uninstalled package yields null rather than a partly filled ApkInfo.
			newInfo = null;
		}
		return newInfo;
	}


}
