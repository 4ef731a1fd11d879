/*
 * Unlike Crashlytics, nothing is sent; exceptions only go to the Android log.
 */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Crashlytics crash reporting service (not served by any registry). There is no
 * remote service: the user name and keys are kept in memory and reported exceptions go to the log.
 */
public class Crashlytics {

	private static final String TAG = "Crashlytics";

	private static boolean started;
	private static String userName;
	private static final Map<String, String> keys = new HashMap<String, String>();

	public static void start(Context context) {
		started = true;
	}

	public static void setUserName(String name) {
		userName = name;
	}

	public static void setBool(String key, boolean value) {
		keys.put(key, Boolean.toString(value));
	}

	public static void logException(Throwable throwable) {
		Log.e(TAG, "user=" + userName + " keys=" + keys + " started=" + started, throwable);
	}
}
