package com.facebook;

/**
 * Stand-in for the Facebook SDK 3.x settings (sign-in service; not served by any registry): holds the
 * one setting the app makes.
 */
public class Settings {

	private static volatile boolean platformCompatibilityEnabled;

	public static void setPlatformCompatibilityEnabled(boolean enabled) {
		platformCompatibilityEnabled = enabled;
	}
}
