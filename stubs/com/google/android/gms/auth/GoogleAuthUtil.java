package com.google.android.gms.auth;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

/**
 * Stand-in for Google Play Services' token service (sign-in service; not served by any registry).
 * There is no network: for a picked account it hands out the access token of the signed-in Google
 * user, the system property {@value #TOKEN_PROPERTY} or the value given to
 * {@link #setStandInToken(String)}, by default {@value #DEFAULT_TOKEN}; the REST stand-in knows it for
 * a user. A null token means the user has not granted access yet: the call then asks for consent.
 */
public class GoogleAuthUtil {

	public static final String TOKEN_PROPERTY = "evvania.standin.googleToken";
	public static final String DEFAULT_TOKEN = "google-alice";
	public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

	private static volatile String standInToken = System.getProperty(TOKEN_PROPERTY, DEFAULT_TOKEN);

	/**
	 * Sets the token handed out from now on; null makes the service ask for the user's consent.
	 */
	public static void setStandInToken(String token) {
		standInToken = token;
	}

	public static String getToken(Context context, String accountName, String scope)
			throws IOException, UserRecoverableAuthException, GoogleAuthException {
		if (accountName == null || accountName.length() == 0) {
			throw new GoogleAuthException("BadUsername");
		}
		// Every account name gets the same token, whatever the scope, where Play Services fetches
		// one per account and scope.
		String token = standInToken;
		if (token == null) {
			Intent consent = new Intent("com.google.android.gms.auth.GRANT_ACCESS");
			consent.putExtra("authAccount", accountName);
			consent.putExtra("scope", scope);
			throw new UserRecoverableAuthException("NeedPermission", consent);
		}
		return token;
	}
}
