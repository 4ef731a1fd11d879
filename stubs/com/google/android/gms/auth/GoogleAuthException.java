package com.google.android.gms.auth;

/**
 * Stand-in for Google Play Services' sign-in error (not served by any registry).
 */
public class GoogleAuthException extends Exception {

	public GoogleAuthException(String message) {
		super(message);
	}
}
