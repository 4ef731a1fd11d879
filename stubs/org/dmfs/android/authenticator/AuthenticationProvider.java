/*
 * Stand-in for the org.dmfs.android.authenticator library (not served by any registry): only the members the project calls.
 */
package org.dmfs.android.authenticator;

import android.accounts.Account;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;

import java.io.IOException;

/**
 * Provides the authentication of one account or secret.
 * 
 * @param <T>
 *            The type of the secret.
 */
public interface AuthenticationProvider<T>
{
	/**
	 * @return whether the authentication token can be refreshed.
	 */
	public boolean canRefresh();


	/**
	 * Refresh the authentication token of the account.
	 */
	public void refreshAuthToken(Context context, Account account) throws OperationCanceledException, AuthenticatorException, IOException,
		AuthenticationException;
}
