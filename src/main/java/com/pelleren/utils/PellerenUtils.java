/*
 * Gathers what the SDK reads from Android and the JVM: a debug log under one tag, values in a
 * private preferences file, the app's version name and code, an MD5 hex id, device, network,
 * memory and logcat snapshots, and opening a URL in another app. The methods are independent
 * static calls. The preference methods all go through getPreferences, so they share one file. The
 * version methods go through getPackageInfo, which turns a missing package into empty strings.
 */
package com.pelleren.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers shared by the SDK: its log, its own preferences, the app's version, device and network
 * state, and the snapshots sent with crash reports.
 */
public class PellerenUtils {

	static final String TAG = "PellerenSDK";
	static final String PREFERENCES = "pelleren_preferences";

	public static void writelog(String message) {
		Log.d(TAG, message);
	}

	public static boolean permissionLookup(Context context, String permission) {
		// Checks the permission against the app's own package name; any answer other than
		// PERMISSION_GRANTED, including one for a permission the app never declared, gives false.
		return context.getPackageManager().checkPermission(permission,
				context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * Returns an empty string when nothing is stored under the key.
	 */
	public static String readPreference(Context context, String key) {
		return getPreferences(context).getString(key, "");
	}

	public static void writePreference(Context context, String key, String value) {
		// commit writes before returning, unlike apply, so the value is on disk when the call
		// ends; the boolean it returns is ignored.
		getPreferences(context).edit().putString(key, value).commit();
	}

	public static void writePreference(Context context, String key, boolean value) {
		getPreferences(context).edit().putBoolean(key, value).commit();
	}

	public static void clearPreference(Context context, String key) {
		getPreferences(context).edit().remove(key).commit();
	}

	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			writelog("package not found " + context.getPackageName());
			return null;
		}
	}

	public static String getAppVersion(Context context) {
		PackageInfo info = getPackageInfo(context);
		// A package without a versionName gives an empty string, the same as a missing package.
		return info == null || info.versionName == null ? "" : info.versionName;
	}

	public static String getAppVersionCode(Context context) {
		PackageInfo info = getPackageInfo(context);
		// A versionCode of 1 becomes "1"; only a missing package gives the empty string.
		return info == null ? "" : Integer.toString(info.versionCode);
	}

	/**
	 * MD5 of the text as 32 hex characters, the length PellerenId accepts for a stored id.
	 */
	public static String getHash(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
				// %02x pads to two digits and prints a negative byte as unsigned, so 0x0f gives
				// "0f" and (byte) -1 gives "ff"; the 16 digest bytes therefore always make 32
				// characters.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException | IOException e) {
			// Both checked failures give null, so a caller can receive null instead of an id.
			return null;
		}
	}

	/**
	 * width and height are stored as given; nothing here measures the screen.
	 */
	public static JSONObject getDeviceInfo(int width, int height) throws JSONException {
		JSONObject info = new JSONObject();
		info.put("manufacturer", Build.MANUFACTURER);
		info.put("model", Build.MODEL);
		info.put("os_version", Build.VERSION.RELEASE);
		info.put("sdk_int", Build.VERSION.SDK_INT);
		info.put("screen_width", width);
		info.put("screen_height", height);
		return info;
	}

	/**
	 * The active network's state, or null when there is none.
	 */
	public static JSONObject getNetworkState(Context context) throws JSONException {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
		if (network == null) {
			return null;
		}
		JSONObject state = new JSONObject();
		state.put("type", network.getTypeName());
		state.put("subtype", network.getSubtypeName());
		state.put("connected", network.isConnected());
		state.put("roaming", network.isRoaming());
		return state;
	}

	/**
	 * The app's recent log from logcat, filtered by the given spec when it is not empty. Whatever
	 * can't be read gives what was read.
	 */
	public static String getLogSnapshot(Context context, String filter) {
		StringBuilder log = new StringBuilder();
		// Runtime.exec(String) splits the command at whitespace, so the filter reaches logcat as
		// separate arguments; -d makes logcat dump what it holds and exit, which lets the read
		// loop end.
		String command = TextUtils.isEmpty(filter) ? "logcat -d" : "logcat -d " + filter;
		try {
			Process process = Runtime.getRuntime().exec(command);
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				String line;
				while ((line = reader.readLine()) != null) {
					log.append(line).append('\n');
				}
			}
		} catch (IOException e) {
			writelog("crashreport:logcat not readable");
		}
		return log.toString();
	}

	public static String getMemSnapShot() {
		Runtime runtime = Runtime.getRuntime();
		// All three figures are bytes of this JVM's heap; used heap is total minus free, and max
		// is the limit that total can grow to.
		return "max=" + runtime.maxMemory() + " total=" + runtime.totalMemory()
				+ " free=" + runtime.freeMemory();
	}

	public static void launchUrl(Activity activity, String url) {
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			writelog("no activity to open " + url);
		}
	}
}
