/*
 * An IOException that carries the HTTP status code and request name, so code catching IOException
 * also catches it.
 */
package org.dmfs.dav.exceptions;

import java.io.IOException;

/**
 * Thrown when the server answers a request with an error status.
 */
public class ServerError extends IOException
{
	private static final long serialVersionUID = 1L;

	/**
	 * The HTTP status code of the answer.
	 */
	public final int statusCode;

	/**
	 * The name of the request that failed.
	 */
	public final String request;


	/**
	 * @param status
	 *            The HTTP status code.
	 * @param request
	 *            The name of the request that failed.
	 * @param body
	 *            The body of the error answer, may be <code>null</code>.
	 */
	public ServerError(int status, String request, String body)
	{
		// For example, status 404, request "PROPFIND" and a null body give "server error 404 on
		// PROPFIND".
		super("server error " + status + " on " + request + (body != null ? ": " + body : ""));
		this.statusCode = status;
		this.request = request;
	}
}
