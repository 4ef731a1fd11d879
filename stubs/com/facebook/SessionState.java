package com.facebook;

/**
 * Stand-in for the Facebook SDK 3.x session states (sign-in service; not served by any registry):
 * the states the stand-in {@link Session} passes through.
 */
public enum SessionState {
	CREATED, OPENING, OPENED, CLOSED_LOGIN_FAILED
}
