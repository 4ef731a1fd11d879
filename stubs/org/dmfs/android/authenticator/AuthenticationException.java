/*
 * Stand-in for the org.dmfs.android.authenticator library (not served by any registry): only the members the project calls.
 */
package org.dmfs.android.authenticator;

/**
 * Thrown when authentication data can not be obtained.
 */
public class AuthenticationException extends Exception
{
	private static final long serialVersionUID = 1L;


	public AuthenticationException(String message)
	{
		super(message);
	}
}
