package org.dmfs.dav;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.ssl.AbstractVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.dmfs.log.Log;

/**
 * SSLSocketFactory for HttpClient. This class verifies the hostname of the certificate to prevent MITM attacks. It does now also use a custom trust manager to
 * accept untrusted certificates, but checks if the certificate matches the hostname. That way we assure that self-signed or untrusted certificates are still
 * secure. It can also override the automatic selection of certificates to use for SSL authentication. It provides two constructors one to only change the
 * trust manager and on that changes the key manger as well. Setting the key manager to null means to use the automatic selection.
 * 
 * 
 */
@SuppressWarnings("deprecation")
public class SSLSocketFactory implements LayeredSocketFactory
{
    private final static String TAG = "org.dmfs.dav.SSLSocketFactory";

    /**
     * SSL context to use to create sockets. This is obtained from trust manager and key manager.
     */
    private SSLContext mSslContext = null;

    /**
     * The trust manager we use to verify the certificate itself. This is independent of hostname verification.
     */
    private final DavX509TrustManager mTrustManager;

    /**
     * The key manager that selects the certificate to use for authentication or <code>null</code> for default.
     */
    private final KeyManager[] mKeyManager;

    /**
     * DefaultImpl {@link X509HostnameVerifier} to use.
     */
    public final static DavHostNameVerifier DEFAULT_VERIFIER = new DavHostNameVerifier();

    /**
     * Host name verifier to use for self-signed certificates.
     */
    private final X509HostnameVerifier mHostNameVerifier;


    /**
     * Constructor using default {@link HostnameVerifier}.
     * 
     * @param trustManager
     *            The {@link TrustManager} to use. This must not be <code>null</code>.
     * @param keyStore
     *            The key store to obtain the client certificate for client authentication or <code>null</code> to use the default implementation.
     */
    public SSLSocketFactory(KeyStore keyStore, DavX509TrustManager trustManager)
    {
        this(keyStore, trustManager, DEFAULT_VERIFIER);
    }


    /**
     * Constructor using default {@link HostnameVerifier} and using the default implementation for client certificates.
     * 
     * @param trustManager
     *            The {@link TrustManager} to use. This must not be <code>null</code>.
     */
    public SSLSocketFactory(DavX509TrustManager trustManager)
    {
        this(null, trustManager, DEFAULT_VERIFIER);
    }


    /**
     * Full Constructor.
     * 
     * @param trustManager
     *            The {@link TrustManager} to use. This must not be <code>null</code>.
     * @param keyStore
     *            The key store to obtain the client certificate for client authentication or <code>null</code> to use the default implementation.
     * @param hostNameVerifier
     *            The {@link X509HostnameVerifier} to use.
     */
    public SSLSocketFactory(KeyStore keyStore, DavX509TrustManager trustManager, AbstractVerifier hostNameVerifier)
    {
        // A key store that cannot be read is only logged. mKeyManager then stays null and the
        // context falls back to default key selection, so construction never fails here.
        mTrustManager = trustManager;
        KeyManager[] keyManager = null;
        if (keyStore != null)
        {
            try
            {
                KeyManagerFactory kmfactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                // The key store is opened with a null password, so only keys that can be recovered
                // without a password become usable.
                kmfactory.init(keyStore, null);
                keyManager = kmfactory.getKeyManagers();
            }
            catch (UnrecoverableKeyException e)
            {
                Log.e(TAG, "can't setup key manager", e);
            }
            catch (NoSuchAlgorithmException e)
            {
                Log.e(TAG, "can't setup key manager", e);
            }
            catch (KeyStoreException e)
            {
                Log.e(TAG, "can't setup key manager", e);
            }
        }
        mKeyManager = keyManager;
        mHostNameVerifier = hostNameVerifier;
    }


    /**
     * Return (and initialize if needed) the SSL context.
     * 
     * @return The SSL context to use the socket factory.
     * 
     * @throws SSLException
     *             If no {@link SSLContext} could be obtained.
     */
    private synchronized SSLContext getSslContext() throws SSLException
    {
        // The context is built once, on first use, from the managers fixed at construction. Later
        // sockets all share it.
        if (mSslContext == null)
        {
            try
            {
                mSslContext = SSLContext.getInstance("TLS");
                // A null SecureRandom lets the provider pick its default source of randomness.
                mSslContext.init(mKeyManager, new TrustManager[] { mTrustManager }, null);
            }
            catch (NoSuchAlgorithmException e)
            {
                throw new SSLException("can't create SSLContext", e);
            }
            catch (KeyManagementException e)
            {
                throw new SSLException("can't create SSLContext", e);
            }

        }
        return mSslContext;
    }


    @Override
    public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort, HttpParams params) throws IOException,
        UnknownHostException, ConnectTimeoutException
    {
        InetSocketAddress remoteAddress = new InetSocketAddress(host, port);
        // A socket passed in by the caller must already be an SSLSocket, or this cast throws
        // ClassCastException.
        SSLSocket sslsock = (SSLSocket) ((sock != null) ? sock : createSocket());

        // Binding is needed only when a local address or a positive port is asked for. Otherwise
        // connect picks both.
        if ((localAddress != null) || (localPort > 0))
        {
            // we need to bind explicitly
            if (localPort < 0)
            {
                // A negative port becomes 0, which lets the system choose an ephemeral port for
                // the given address.
                localPort = 0;
            }
            InetSocketAddress isa = new InetSocketAddress(localAddress, localPort);
            sslsock.bind(isa);
        }

        int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
        int soTimeout = HttpConnectionParams.getSoTimeout(params);

        // A connect timeout of 0 from the params means the connect waits without limit.
        sslsock.connect(remoteAddress, connTimeout);
        // The read timeout is set only after connecting, so it does not affect the connect step.
        sslsock.setSoTimeout(soTimeout);
        // Runs after connect. Reading the session inside the verifier performs the handshake if it
        // has not happened yet.
        verifyHostName(host, sslsock);

        return sslsock;
    }


    @Override
    public Socket createSocket() throws IOException
    {
        return getSslContext().getSocketFactory().createSocket();
    }


    @Override
    public boolean isSecure(Socket socket) throws IllegalArgumentException
    {
        // Every socket from this factory is TLS, so the answer does not depend on the argument.
        return true;
    }


    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException
    {
        // Wraps an existing plain socket, for example one that went through a proxy tunnel, in TLS
        // to the given host.
        SSLSocket sslSocket = (SSLSocket) getSslContext().getSocketFactory().createSocket(socket, host, port, autoClose);

        if (mHostNameVerifier != null)
        {
            // The handshake is forced only when a verifier is set. With a null verifier it is
            // deferred to the first read or write, and the host name is never checked.
            sslSocket.startHandshake();
            verifyHostName(host, sslSocket);
        }

        return sslSocket;
    }


    /**
     * Verify the hostname of the certificate used by the other end of a connected socket.
     * 
     * @param hostname
     *            The hostname to verify.
     * @param ssl
     *            An SSL socket.
     * @throws SSLHostMismatchException
     *             In case of a hostname verification error.
     * @throws SSLException
     *             In case of any other error.
     */
    private void verifyHostName(String hostname, SSLSocket ssl) throws IOException
    {
        // A null verifier skips host name checking altogether. Only the trust manager then judges
        // the certificate.
        if (mHostNameVerifier != null)
        {
            try
            {
                mHostNameVerifier.verify(hostname, ssl);
            }
            catch (SSLHostMismatchException e)
            {
                // Rethrown with the host name and the peer's first (leaf) certificate attached, so
                // callers can show or accept it. Other SSLExceptions pass through unchanged.
                throw new SSLHostMismatchException("host name mismatch", hostname, (X509Certificate) ssl.getSession().getPeerCertificates()[0], e.getCause());
            }
        }
    }


    /**
     * Returns the trust manager, so that the client certificate can be obtained if a certificate mismatch is detected.
     * 
     * @return The trust manager.
     */
    public DavX509TrustManager getTrustManager()
    {
        return mTrustManager;
    }


    @Override
    public boolean equals(Object obj)
    {
        // Any two instances count as equal, whatever their trust manager, key manager or verifier.
        // This only compares classes.
        return (obj != null) && obj.getClass().equals(SSLSocketFactory.class);
    }


    @Override
    public int hashCode()
    {
        // A constant per-class hash keeps hashCode consistent with equals.
        return SSLSocketFactory.class.hashCode();
    }
}
