/*
 * Stand-in for the org.dmfs.android.authenticator library (not served by any registry): the account authenticator service of the app's
 * account type (res/xml/authenticator.xml). The host lets only the package that declares the authenticator of a type add accounts of it
 * (SyncHelper.finishLogin adds its account itself), so the service must exist; it offers no other account operations.
 */
package org.dmfs.android.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * The service the host binds for the "android.accounts.AccountAuthenticator" action.
 */
public class AuthenticatorService extends Service
{
	private Authenticator mAuthenticator;


	@Override
	public void onCreate()
	{
		mAuthenticator = new Authenticator(this);
	}


	@Override
	public IBinder onBind(Intent intent)
	{
		return mAuthenticator.getIBinder();
	}

	/**
	 * Answers every request with "unsupported operation": accounts are created by the app, their secret is the account password.
	 */
	private final static class Authenticator extends AbstractAccountAuthenticator
	{
		Authenticator(Context context)
		{
			super(context);
		}


		private static Bundle unsupported()
		{
			Bundle result = new Bundle();
			result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION);
			result.putString(AccountManager.KEY_ERROR_MESSAGE, "not supported");
			return result;
		}


		@Override
		public Bundle editProperties(AccountAuthenticatorResponse response, String accountType)
		{
			return unsupported();
		}


		@Override
		public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options)
		{
			return unsupported();
		}


		@Override
		public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options)
		{
			return unsupported();
		}


		@Override
		public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options)
		{
			return unsupported();
		}


		@Override
		public String getAuthTokenLabel(String authTokenType)
		{
			return null;
		}


		@Override
		public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options)
		{
			return unsupported();
		}


		@Override
		public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features)
		{
			return unsupported();
		}
	}
}
