package com.facebook;

/**
 * Stand-in for the Facebook SDK 3.x cancel exception (sign-in service; not served by any registry):
 * passed to the status callback when the user cancels the login.
 */
public class FacebookOperationCanceledException extends RuntimeException {

	public FacebookOperationCanceledException(String message) {
		super(message);
	}
}
