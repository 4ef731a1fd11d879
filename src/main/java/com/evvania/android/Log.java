package com.evvania.android;

/**
 * Static class that forwards to {@link android.util.Log} with a fixed tag.
 * 
 */
public class Log {
	/**
	 * Every message shares this one tag, whatever class logs it.
	 */
	private static final String TAG = "EvvaniaApplication";
	
	public static void d(String str) {
		android.util.Log.d(TAG, str);
	}
	
	public static void d(String str, Throwable e) {
		android.util.Log.d(TAG, str, e);
	}
	
	public static void w(String str) {
		android.util.Log.w(TAG, str);
	}
	
	public static void e(String str) {
		android.util.Log.e(TAG, str);
	}
	
	public static void e(String str, Throwable e) {
		android.util.Log.e(TAG, str, e);
	}
}
