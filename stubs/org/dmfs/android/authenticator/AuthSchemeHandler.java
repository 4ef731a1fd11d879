/*
 * Stand-in for the org.dmfs.android.authenticator library (not served by any registry): only the members the project calls.
 */
package org.dmfs.android.authenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.content.Context;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.AbstractHttpClient;
import org.dmfs.android.authenticator.handlers.AuthenticationHandler;
import org.dmfs.android.authenticator.secrets.StoredSecret;
import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;

/**
 * Handles one authentication scheme, given by the auth token type of an account. This stand-in knows the password scheme ("password:") only: the secret
 * is a {@link UserCredentialsSecret}, stored as the account password, and the HTTP client answers Basic and Digest challenges with it.
 */
public class AuthSchemeHandler
{
	/**
	 * The auth token type of the password scheme.
	 */
	public final static String SCHEME_PASSWORD = "password:";


	/**
	 * @return the handler for the given auth token type.
	 * @throws AuthenticatorException
	 *             if the scheme is not supported.
	 */
	public static AuthSchemeHandler get(Context context, String authTokenType) throws AuthenticatorException
	{
		if (!SCHEME_PASSWORD.equals(authTokenType))
		{
			throw new AuthenticatorException("unsupported auth scheme \"" + authTokenType + "\"");
		}
		return new AuthSchemeHandler();
	}


	/**
	 * @return the provider for the secret stored as the password of the account.
	 * @throws AuthenticatorException
	 *             if the account has no secret.
	 */
	public AuthenticationProvider<?> getAuthenticationProvider(Context context, Account account) throws AuthenticatorException
	{
		String stored = AccountManager.get(context).getPassword(account);
		if (stored == null)
		{
			throw new AuthenticatorException("no secret stored for account " + account.name);
		}
		UserCredentialsSecret secret = new UserCredentialsSecret(stored);
		secret.unprotect(context);
		return new UserCredentialsProvider(secret);
	}


	/**
	 * @return the provider for the given secret.
	 */
	public AuthenticationProvider<?> getAuthenticationProvider(Context context, StoredSecret secret)
	{
		return new UserCredentialsProvider((UserCredentialsSecret) secret);
	}

	/**
	 * Sets user name and password as credentials of an HTTP client.
	 */
	private final static class UserCredentialsProvider implements AuthenticationProvider<UserCredentialsSecret>, IHttpClientAuthenticationHandlerFactory
	{
		private final UserCredentialsSecret mSecret;


		UserCredentialsProvider(UserCredentialsSecret secret)
		{
			mSecret = secret;
		}


		@Override
		public boolean canRefresh()
		{
			return false;
		}


		@Override
		public void refreshAuthToken(Context context, Account account) throws AuthenticationException
		{
			throw new AuthenticationException("user credentials can not be refreshed");
		}


		@Override
		public AuthenticationHandler<AbstractHttpClient> getHttpClientAuthenticationHandler(Context context)
		{
			return new AuthenticationHandler<AbstractHttpClient>()
			{
				@Override
				public void authenticate(AbstractHttpClient client, boolean required)
				{
					// the client's auth schemes (Basic, Digest) pick the credentials up when the server asks, or preemptively if the client is set up to
					client.getCredentialsProvider().setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT, mSecret.getRealm()),
						new UsernamePasswordCredentials(mSecret.getUser(), mSecret.getPassword()));
				}
			};
		}
	}
}
