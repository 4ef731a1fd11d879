/*
 * Signals a TLS host-name mismatch as an SSLException, keeping the host name and, when supplied,
 * the server certificate for callers to read back.
 */
package org.dmfs.dav;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;

/**
 * An SSLException that carries the host name and, if known, the certificate
 * of a host name mismatch.
 */
public class SSLHostMismatchException extends SSLException
{
	private static final long serialVersionUID = 5116479423395308423L;

	private final String mHostName;
	private final X509Certificate mCertificate;

	public SSLHostMismatchException(String message, String hostname, X509Certificate cert)
	{
		super(message);
		mHostName = hostname;
		mCertificate = cert;
	}

	public SSLHostMismatchException(String message, String hostname, Throwable cause)
	{
		super(message, cause);
		mHostName = hostname;
		// This constructor takes no certificate, so getCertificate returns null for such
		// instances.
		mCertificate = null;
	}

	public SSLHostMismatchException(String message, String hostname, X509Certificate cert, Throwable cause)
	{
		super(message, cause);
		mHostName = hostname;
		mCertificate = cert;
	}

	public String getHostName()
	{
		return mHostName;
	}

	/**
	 * Returns null when built with the cause-only constructor or when a null certificate was
	 * passed in.
	 */
	public X509Certificate getCertificate()
	{
		return mCertificate;
	}
}
