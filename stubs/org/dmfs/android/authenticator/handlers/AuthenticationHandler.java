/*
 * Stand-in for the org.dmfs.android.authenticator library (not served by any registry): only the members the project calls.
 */
package org.dmfs.android.authenticator.handlers;

/**
 * Sets up the authentication of a client.
 * 
 * @param <T>
 *            The type of the client.
 */
public interface AuthenticationHandler<T>
{
	/**
	 * @param client
	 *            The client to authenticate.
	 * @param required
	 *            Whether the client must authenticate (the client then has to be able to authenticate before the server asks).
	 */
	public void authenticate(T client, boolean required);
}
