/*
 * A checked exception with a fixed message; it is not an IOException and must be caught
 * separately.
 */
package org.dmfs.dav.exceptions;

/**
 * Thrown when the server answers a request with 401 Unauthorized.
 */
public class UnauthorizedException extends Exception
{
	private static final long serialVersionUID = 1L;


	public UnauthorizedException()
	{
		super("unauthorized");
	}
}
