package com.google.android.gms.auth;

import android.content.Intent;

/**
 * Stand-in for Google Play Services' sign-in error that the user can resolve (not served by any
 * registry): its intent opens the screen where the user grants access.
 */
public class UserRecoverableAuthException extends GoogleAuthException {

	private final Intent intent;

	public UserRecoverableAuthException(String message, Intent intent) {
		super(message);
		this.intent = intent;
	}

	public Intent getIntent() {
		return new Intent(intent);
	}
}
