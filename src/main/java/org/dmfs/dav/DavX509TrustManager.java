package org.dmfs.dav;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Provide a trust manager that is able to trust individual server
 * certificates in cases where the certificate provided by the server is not
 * trusted by the local phone.
 */
public class DavX509TrustManager implements X509TrustManager
{

	private X509TrustManager mDefaultTrustManager = null;
	private X509TrustManager mCustomTrustManager = null;
	private X509Certificate[] mAcceptedIssuers;
	private Set<X509Certificate> mTrustedCerts = new HashSet<X509Certificate>();

	private static final String TAG = "org.dmfs.dav.DavX509TrustManager";

	/**
	 * A null keystore means only the platform trust store is used. The accepted issuers are the
	 * union of the default and custom managers.
	 */
	public DavX509TrustManager(KeyStore keystore)
		throws NoSuchAlgorithmException, KeyStoreException
	{
		mDefaultTrustManager = getX509TrustManager(null);

		List<X509Certificate> issuers = new ArrayList<X509Certificate>();
		issuers.addAll(Arrays.asList(mDefaultTrustManager.getAcceptedIssuers()));

		if (keystore != null)
		{
			mCustomTrustManager = getX509TrustManager(keystore);
			issuers.addAll(Arrays.asList(mCustomTrustManager
				.getAcceptedIssuers()));
		}
		mAcceptedIssuers = issuers.toArray(new X509Certificate[issuers.size()]);
	}

	/**
	 * A null keystore initializes the factory with the platform default trust store. Only the
	 * first X509TrustManager is used.
	 */
	private X509TrustManager getX509TrustManager(KeyStore ks)
		throws NoSuchAlgorithmException, KeyStoreException
	{
		// Create a TrustManagerFactory with the appropriate TrustStore
		TrustManagerFactory tmf = TrustManagerFactory
			.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);

		// Get the first X509TrustManager in the list
		TrustManager tms[] = tmf.getTrustManagers();
		final int len = tms.length;
		for (int i = 0; i < len; i++)
		{
			if (tms[i] instanceof X509TrustManager)
			{
				return (X509TrustManager) tms[i];
			}
		}

		throw new NoSuchAlgorithmException("no X509TrustManager found");
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType)
		throws CertificateException
	{
		// Client certificates are checked only against the default manager.
		mDefaultTrustManager.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType)
		throws CertificateException
	{
		try
		{
			mDefaultTrustManager.checkServerTrusted(chain, authType);
		}
		catch (CertificateException e)
		{
			/*
			 * The default trust manager can't validate the chain. Try the
			 * custom trust manager first, then fall back to the set of
			 * explicitly trusted certificates.
			 */
			if (mCustomTrustManager != null)
			{
				try
				{
					mCustomTrustManager.checkServerTrusted(chain, authType);
					// the custom trust manager was able to validate the server certificate
					return;
				}
				catch (CertificateException e1)
				{
					// don't rethrow the exception but fall back to the trusted certificates
				}
			}

			// Only the leaf certificate chain[0] is compared. It is decoded again as X.509 so that
			// the set lookup uses X509Certificate equality on the encoded form.
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			X509Certificate cert = (X509Certificate) cf
				.generateCertificate(new ByteArrayInputStream(chain[0]
					.getEncoded()));

			if (!mTrustedCerts.contains(cert))
			{
				// The rethrown exception is the one from the default manager.
				throw e;
			}
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers()
	{
		return mAcceptedIssuers;
	}

	/**
	 * The certificate goes into the in-memory set and affects later handshakes only.
	 */
	public void trustCertificate(X509Certificate cert)
	{
		mTrustedCerts.add(cert);
	}
}
