package com.google.android.gms.common;

/**
 * Stand-in for Google Play Services' client callbacks (not served by any registry).
 */
public interface GooglePlayServicesClient {

	interface ConnectionCallbacks {
		void onConnected(android.os.Bundle connectionHint);

		void onDisconnected();
	}

	interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}
}
