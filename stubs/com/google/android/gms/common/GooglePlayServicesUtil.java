package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

/**
 * Stand-in for Google Play Services' availability check (not served by any registry), as on a phone
 * that has current Play Services: they are always available, so there is never an error to resolve.
 */
public class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	/**
	 * The dialog that would let the user resolve errorCode, with the result coming back to activity
	 * under requestCode; this phone offers no resolution, so there is none.
	 */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		// This gives null for every code, where Play Services returns a dialog for resolvable
		// codes.
		return null;
	}
}
