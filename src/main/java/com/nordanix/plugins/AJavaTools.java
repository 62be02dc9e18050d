/*
 * Static helpers that a Unity game calls against the current activity. They read package and
 * version data, keep first-run and per-version download state in marker files in the app's private
 * files directory, and look for certain installed packages. They also log or compare
 * signing-certificate hashes and show dialogs. Each dialog is built inside a Runnable posted with
 * runOnUiThread, and a button press returns to the game through UnitySendMessage or finishes the
 * activity. Most lookups catch every exception and return a default value instead of throwing.
 */
package com.nordanix.plugins;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.List;

public class AJavaTools {
	/**
	 * Signature.hashCode() of the release signing certificate, as ListAllSignatures logs it. Set it
	 * before a release: this placeholder matches no signature, so every copy counts as not genuine.
	 */
	private static final String RELEASE_SIGNATURE_HASH = "YOUR_RELEASE_SIGNATURE_HASH";

	public static String GetPackageName() {
		return UnityPlayer.currentActivity.getPackageName();	
	}
	
	public static String GetFilesPath() {
		return UnityPlayer.currentActivity.getFilesDir().getPath();	
	}
	
	/**
	 * Returns 0 if the package lookup throws.
	 */
	public static int GetVersionCode() {
		int code = 0;
		try {
			PackageInfo pinfo = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0);
			code = pinfo.versionCode;
		} catch (Exception e) {};
		return code;
	}
	
	/**
	 * Returns "" if the lookup throws. A null versionName is passed through as is, and the
	 * GetVersionMajor family then turns it into 0 through the caught exception.
	 */
	public static String GetVersionName() {
		String name = "";
		try {
			PackageInfo pinfo = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0);
			name = pinfo.versionName;
		} catch (Exception e) {};
		return name;
	}
	
	/**
	 * Takes the first dot-separated field of the version name, so "2.5.1" gives 2. A missing or
	 * non-numeric field makes the index or parseInt throw, and the result stays 0.
	 */
	public static int GetVersionMajor() {
		int version = 0;
		try {
			String name = GetVersionName();
			String[] parts = name.split("\\.");
			version = Integer.parseInt(parts[0]);
		} catch (Exception e) {};
		return version;
	}

	/**
	 * Second field: "2.5.1" gives 5, while "2" has no second field and gives 0.
	 */
	public static int GetVersionMinor() {
		int version = 0;
		try {
			String name = GetVersionName();
			String[] parts = name.split("\\.");
			version = Integer.parseInt(parts[1]);
		} catch (Exception e) {};
		return version;
	}

	/**
	 * Third field: "2.5.1" gives 1, while "2.5" has no third field and gives 0.
	 */
	public static int GetVersionMicro() {
		int version = 0;
		try {
			String name = GetVersionName();
			String[] parts = name.split("\\.");
			version = Integer.parseInt(parts[2]);
		} catch (Exception e) {};
		return version;
	}
	
	/**
	 * The "firstrun" marker is created on the first call, so later calls return false. If the
	 * check or the creation throws, the exception is caught and true is returned, and the next
	 * call then repeats the check.
	 */
	public static boolean IsFirstLaunch() {
		try {
			File f = new File(UnityPlayer.currentActivity.getFilesDir().toString() + "/firstrun");
			if (f.exists()) return false;
			f.createNewFile();
		} catch (Exception e) {};
		return true;
	}
	
	/**
	 * Reads every installed package on each call and returns true at the first name that matches
	 * one of ten fixed package names.
	 */
	public static boolean IsRooted() {
		List<PackageInfo> ps = UnityPlayer.currentActivity.getPackageManager().getInstalledPackages(PackageManager.GET_ACTIVITIES);
		for (PackageInfo p : ps) {
			if (p.packageName.equals("com.noshufou.android.su") || p.packageName.equals("com.noshufou.android.su.elite") || p.packageName.equals("com.cih.game_cih") || p.packageName.equals("com.cih.gamecih") || p.packageName.equals("com.keramidas.TitaniumBackup") || p.packageName.equals("com.keramidas.TitaniumBackupPro") || p.packageName.equals("com.speedsoftware.rootexplorer") || p.packageName.equals("com.koushikdutta.rommanager") || p.packageName.equals("com.koushikdutta.rommanager.license") || p.packageName.equals("eu.chainfire.supersu")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Works per version code. For code 12 with "dl-12" holding "b", the first call returns "b" and
	 * creates "dl-uploaded-12", and every later call returns "old". Without "dl-12" the first call
	 * returns "a". An empty "dl-12" makes readLine return null, and any I/O error gives "old".
	 */
	public static String CheckDLFilePlan() {
		String plan = "a";
		int version = GetVersionCode();
		try {
			File f2 = new File(UnityPlayer.currentActivity.getFilesDir().toString() + "/dl-uploaded-" + Integer.toString(version));
			if (f2.exists()) return "old";
			File f = new File(UnityPlayer.currentActivity.getFilesDir().toString() + "/dl-" + Integer.toString(version));
			if (f.exists()) {
				BufferedReader reader = new BufferedReader(new FileReader(f));
				plan = reader.readLine();
				reader.close();
			}
			f2.createNewFile();
		} catch (Exception e) {plan = "old";};
		return plan;
	}
	
	/**
	 * Writes one SIGCHECK debug line per signature of every installed package. A package whose
	 * signature lookup throws is skipped silently.
	 */
	public static void ListAllSignatures() {
		List<PackageInfo> ps = UnityPlayer.currentActivity.getPackageManager().getInstalledPackages(PackageManager.GET_ACTIVITIES);		
		for (PackageInfo p : ps) {
			try {
				PackageInfo pm = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(p.packageName, PackageManager.GET_SIGNATURES);
				Signature[] sign = pm.signatures;				
				for (Signature current : sign) {
					Log.d("SIGCHECK", p.packageName + ": " + Integer.toString(current.hashCode()));
				}				
			} catch (Exception e) {			
			}
		}
	}
	
	/**
	 * Compares the decimal string of each of the app's own signature hashCodes with
	 * RELEASE_SIGNATURE_HASH. If the lookup throws, genuine stays false and the toast is still
	 * shown.
	 */
	public static void VerifySignature() {
		boolean genuine = false;
		try {
			PackageInfo pinfo = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), PackageManager.GET_SIGNATURES);
			for (Signature current : pinfo.signatures) {
				if (RELEASE_SIGNATURE_HASH.equals(Integer.toString(current.hashCode()))) genuine = true;
			}
		} catch (Exception e) {};
		if (!genuine) UnityPlayer.currentActivity.runOnUiThread(new NotGenuineCopyRunnable());
	}

	/**
	 * A read-only mount is a separate state from MEDIA_MOUNTED, so it gives false.
	 */
	public static boolean SDCardExists() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) return true;
		return false;	
	}
	
	/**
	 * Returns at once. The dialog appears later on the UI thread, and the press is sent to the
	 * game object named callbackObject as an OnAlertCommand message.
	 */
	public static void ShowAlert(final String callbackObject, final String title, final String text, final String button1, final String button2) {
		Runnable r = new Runnable() {				
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(UnityPlayer.currentActivity);
				AlertDialog alert = builder.create();
				alert.setTitle(title);
				alert.setMessage(text);
				// A null or empty button2 gives a single positive button, so only "button1" can be
				// reported.
				if (button2 != null && !button2.equals("")) {
					// Only the positive button reports "button1".
					alert.setButton(DialogInterface.BUTTON_POSITIVE, button1, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {  UnityPlayer.UnitySendMessage(callbackObject, "OnAlertCommand", which == DialogInterface.BUTTON_POSITIVE ? "button1" : "button2"); dialog.dismiss(); } });
					alert.setButton(DialogInterface.BUTTON_NEGATIVE, button2, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {  UnityPlayer.UnitySendMessage(callbackObject, "OnAlertCommand", which == DialogInterface.BUTTON_POSITIVE ? "button1" : "button2"); dialog.dismiss(); } });
				}
				else alert.setButton(DialogInterface.BUTTON_POSITIVE, button1, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {  UnityPlayer.UnitySendMessage(callbackObject, "OnAlertCommand", which == DialogInterface.BUTTON_POSITIVE ? "button1" : "button2"); dialog.dismiss(); } });
				alert.show();
			}
		};
		// All view work runs inside the Runnable, so it happens on the UI thread whatever thread
		// calls this method.
		UnityPlayer.currentActivity.runOnUiThread(r);						
	}
	
	/**
	 * Exit finishes the current Unity activity, and Cancel only closes the dialog. Nothing is sent
	 * back to the game.
	 */
	public static void ShowExitPrompt() {
		Runnable r = new Runnable() {				
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(UnityPlayer.currentActivity);
				AlertDialog alert = builder.create();
				alert.setTitle("Exit Game");
				alert.setMessage("Would you like to exit?");
				// Only the Exit press finishes the activity.
				alert.setButton(DialogInterface.BUTTON_POSITIVE, "Exit", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {  if (which == DialogInterface.BUTTON_POSITIVE) UnityPlayer.currentActivity.finish(); else dialog.dismiss(); } });
				alert.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {  if (which == DialogInterface.BUTTON_POSITIVE) UnityPlayer.currentActivity.finish(); else dialog.dismiss(); } });
				alert.show();
			}
		};
		UnityPlayer.currentActivity.runOnUiThread(r);						
	}
}
