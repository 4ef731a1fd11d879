package com.google.android.gms.common;

/**
 * Stand-in for Google Play Services' connection result (not served by any registry): the status codes
 * the app reads.
 */
public class ConnectionResult {

	public static final int SUCCESS = 0;
	public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;

	private final int statusCode;

	public ConnectionResult(int statusCode) {
		this.statusCode = statusCode;
	}

	@Override
	public String toString() {
		return "ConnectionResult{statusCode=" + statusCode + "}";
	}
}
