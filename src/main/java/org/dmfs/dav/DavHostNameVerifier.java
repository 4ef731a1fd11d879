/*
 * Runs AbstractVerifier's host check and rethrows any mismatch as an exception that carries the
 * host.
 */
package org.dmfs.dav;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ssl.AbstractVerifier;

/**
 * Host name verifier that accepts the host names a browser accepts (a wildcard also matches sub-domains) and reports a mismatch as
 * {@link SSLHostMismatchException}.
 */
public class DavHostNameVerifier extends AbstractVerifier
{
	@Override
	public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException
	{
		try
		{
			verify(host, cns, subjectAlts, false);
		}
		catch (SSLException e)
		{
			// The original exception stays as the cause, and the host is kept so callers can
			// report which host failed.
			throw new SSLHostMismatchException(e.getMessage(), host, e);
		}
	}
}
