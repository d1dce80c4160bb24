/*
 * Static helpers for string and int values in the default SharedPreferences, a network check, a
 * check for the pro key app and a dialog theme choice. Each call gets the preferences again.
 * Setters use commit, which writes at once and blocks the calling thread until the value is
 * stored.
 */
package com.evvoto.RoadSnapshot.Utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

/**
 * Small helpers over the default SharedPreferences, the network state and the pro key app.
 */
public class Utils {
	/** The paid key app; pro features are on only while it is installed. */
	public static final String PRO_PACKAGE = "com.evvoto.RoadSnapshotKey";

	public static String getVar(Context c, String name) {
		// A name that is not set returns "", never null, so callers test for empty.
		return PreferenceManager.getDefaultSharedPreferences(c).getString(name, "");
	}

	public static void setVar(Context c, String name, String value) {
		PreferenceManager.getDefaultSharedPreferences(c).edit().putString(name, value).commit();
	}

	public static int getInt(Context c, String name) {
		// A name that is not set returns 0. If the name was stored as a string, getInt throws
		// ClassCastException.
		return PreferenceManager.getDefaultSharedPreferences(c).getInt(name, 0);
	}

	public static void setInt(Context c, String name, int value) {
		PreferenceManager.getDefaultSharedPreferences(c).edit().putInt(name, value).commit();
	}

	public static boolean isOnline(Context c) {
		// No active network counts as offline, and so does a network that is still connecting.
		NetworkInfo ni = ((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return ni != null && ni.isConnected();
	}

	public static boolean isProInstalled(Context c) {
		try {
			// Flags 0 checks only that the package is there, not its version or signature.
			c.getPackageManager().getPackageInfo(PRO_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static int getTheme(boolean light) {
		// true gives the Holo light dialog theme, and false the dark one.
		return light ? android.R.style.Theme_Holo_Light_Dialog : android.R.style.Theme_Holo_Dialog;
	}
}
