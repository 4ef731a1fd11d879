package org.dmfs.dav;

import android.os.Bundle;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.ProtocolException;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeRegistry;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.params.AuthParams;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.dmfs.android.authenticator.handlers.AuthenticationHandler;
import org.dmfs.dav.exceptions.DavReadOnlyException;
import org.dmfs.dav.exceptions.UnauthorizedException;
import org.dmfs.dav.methods.DavGet;
import org.dmfs.dav.methods.DavRequestBase;
import org.dmfs.log.Log;
import org.dmfs.utils.StringUtils;

/**
 * Abstract base for a DAV client built on one DefaultHttpClient. executeRequest enforces read-only
 * mode, handles 401 responses and follows redirects itself. Subclasses implement checkUrl.
 */
public abstract class Dav
{
	/**
	 * URL Namespace
	 */
	public final static String NAMESPACE = "DAV:";

	private final static int SOCKET_TIMEOUT = 60000;
	private final static int CONNECTION_TIMEOUT = 30000;
	private final static int MAX_REDIRECTS = 5;

	private final static String HEADER_WWW_AUTHENTICATE = "WWW-Authenticate";
	private static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";
	private static final String ENCODING_GZIP = "gzip";
	private final static boolean ENABLE_COMPRESSION = true;

	protected String mSyncToken = null;

	protected boolean mReadOnly = true;

	/**
	 * An options string to enable the automatic add of "Expect: 100-continue"
	 * header to all requests.
	 * 
	 * @see {@link setOptions()}
	 */
	public static final String OPTION_EXPECT_CONTINUE = "org_dmfs_dav_Dav_EXPECT_CONTINUE";
	public static final String OPTION_READ_ONLY = "org_dmfs_dav_Dav_READ_ONLY";
	public static final String OPTION_USER_AGENT = "org_dmfs_dav_Dav_USER_AGENT";
	public static final String OPTION_PREEMPTIVE_AUTH = "org_dmfs_dav_Dav_PREEMPTIVE_AUTH";

	private static final String TAG = "Carddav";

	public abstract boolean checkUrl() throws ClientProtocolException,
		IOException, UnauthorizedException, DavReadOnlyException;

	/**
	 * Requests with these methods never get "Accept-Encoding: gzip" from the request interceptor.
	 * For example, PROPFIND gets the header and PUT does not.
	 */
	private static final Set<String> COMPRESSION_EXCEPTIONS = StringUtils.makeSet("OPTIONS", "HEAD", "DELETE", "PUT");

	protected final DefaultHttpClient mHttpClient;

	private HttpParams mHttpParams;

	protected URI mBaseUrl;

	private final HttpContext mHttpContext = new BasicHttpContext();

	private boolean mPreemptiveAuthentication = false;

	/**
	 * The redirect state spans the recursive calls of executeRequest. It is reset when a final
	 * response reaches the request's handler and when a followed redirect ends in any other way.
	 */
	private final Set<String> mRedirectLocations = new HashSet<String>();
	private int mRedirects = MAX_REDIRECTS;

	/**
	 * These are elapsedRealtime milliseconds. A value of 0 means no connection has been made yet.
	 * An interval of 0 disables rate limiting.
	 */
	private long mLastConnection = 0;
	private long mConnectionInterval = 0;

	/**
	 * Sends Basic credentials with the first request if credentials for the target host are known.
	 */
	HttpRequestInterceptor preemptiveAuth = new HttpRequestInterceptor()
	{
		// This runs first, because it is added at index 0. It only fills in Basic when no scheme
		// has been chosen yet, so a scheme already negotiated from a challenge is kept.
		public void process(HttpRequest request, HttpContext context)
			throws HttpException, IOException
		{
			AuthState authState = (AuthState) context
				.getAttribute(ClientContext.TARGET_AUTH_STATE);
			CredentialsProvider credsProvider = (CredentialsProvider) context
				.getAttribute(ClientContext.CREDS_PROVIDER);
			HttpHost targetHost = (HttpHost) context
				.getAttribute(ExecutionContext.HTTP_TARGET_HOST);

			// If not auth scheme has been initialized yet
			if (authState.getAuthScheme() == null)
			{
				// Obtain credentials matching the target host
				AuthScope authScope = new AuthScope(targetHost.getHostName(),
					targetHost.getPort());
				Credentials creds = credsProvider.getCredentials(authScope);
				// If found, generate BasicScheme preemptively
				if (creds != null)
				{
					authState.setAuthScheme(new BasicScheme());
					authState.setCredentials(creds);
				}
			}
		}
	};

	// the GZIP filter
	HttpRequestInterceptor mGzipRequestInterceptor = new HttpRequestInterceptor()
	{

		@Override
		public void process(HttpRequest request, HttpContext context)
			throws HttpException, IOException
		{
			// A header the caller already set is left as it is.
			if (!request.containsHeader(HEADER_ACCEPT_ENCODING)
				&& !COMPRESSION_EXCEPTIONS.contains(request.getRequestLine().getMethod()))
			{
				// enable gzip compression
				request.addHeader(HEADER_ACCEPT_ENCODING, ENCODING_GZIP);
			}
		}
	};

	HttpResponseInterceptor mGzipResponseInterceptor = new HttpResponseInterceptor()
	{
		@Override
		public void process(HttpResponse response, HttpContext context)
		{
			HttpEntity entity = response.getEntity();

			if (entity != null)
			{
				Header ceheader = entity.getContentEncoding();

				if (ceheader != null)
				{
					HeaderElement[] codecs = ceheader.getElements();
					// Wrapping happens only once, on the first gzip codec. The return prevents a
					// second wrap of the same entity.
					for (HeaderElement codec : codecs)
					{
						if (codec.getName().equalsIgnoreCase(ENCODING_GZIP))
						{
							response.setEntity(new InflatingEntity(response
								.getEntity()));
							return;
						}
					}
				}
			}
		}
	};

	/**
	 * This intercepter takes care of servers returning multiple
	 * authentication headers joined with a comma.
	 */
	HttpResponseInterceptor FixJoinedWwwAuthenticateHeaderWorkaroundInterceptor = new HttpResponseInterceptor()
	{
		// These are the only characters the split scan stops at: comma, double quote and
		// backslash.
		static final String TOKENS = ",\"\\";
		// This matches "basic" or "digest" right after a comma, with optional leading whitespace
		// and required whitespace after the name. Only such a comma separates two challenges.
		final Pattern PATTERN = Pattern.compile("\\s*basic\\s|\\s*digest\\s",
			Pattern.CASE_INSENSITIVE);

		@Override
		public void process(HttpResponse response, HttpContext context)
			throws HttpException, IOException
		{
			if (response.containsHeader(HEADER_WWW_AUTHENTICATE))
			{
				for (Header header : response
					.getHeaders(HEADER_WWW_AUTHENTICATE))
				{
					// getHeaders returns an array, so the headers added by splitHeader do not
					// disturb this loop. Each pass splits off the head and continues on the
					// remainder.
					if (header.getValue().startsWith("X-MobileMe"))
					{
						// split the header value into multiple headers
						while ((header = splitHeader(response, header)) != null)
						{
						}
					}
				}
			}
		}

		// Splits at the first comma that is outside quotes and followed by a scheme name. The
		// original header is replaced by the head and the remainder. The remainder header is
		// returned, or null if there is no split point. Example: `A x="1,2", Basic realm="b"`
		// gives `A x="1,2"` and ` Basic realm="b"`. The quoted comma is kept and the remainder
		// keeps its leading space.
		public Header splitHeader(HttpResponse response, Header header)
		{
			String value = header.getValue();
			boolean quoted = false;
			for (int pos = 0; (pos = StringUtils.minIndexOfOneOf(value, pos, TOKENS)) >= 0;)
			{
				switch (value.charAt(pos))
				{
					case '"':
						quoted = !quoted;
						break;
					// An escaped quote must not toggle the quoted state.
					case '\\':
						// skip the next character
						pos++;
						break;
					case ',':
						if (!quoted && PATTERN.matcher(value.substring(pos + 1)).lookingAt())
						{
							// it's a comma that separates authentication headers
							// split the string, by removing the header and adding two new ones
							response.removeHeader(header);
							response.addHeader(new BasicHeader(
								header.getName(), value.substring(0,
									pos)));
							BasicHeader nextHeader = new BasicHeader(
								header.getName(), value.substring(pos + 1));
							response.addHeader(nextHeader);
							return nextHeader;
						}
						break;
				}
				pos++;
			}
			return null;
		}

	};

	private DavX509TrustManager mTrustManager;

	public Dav(String url)
	{
		this(url, true);
	}

	/**
	 * Initializes the transport
	 * @param url
	 * @param useCompression
	 */
	public Dav(String url, boolean useCompression)
	{
		// If the trust manager cannot be built, https is not registered and only http URLs work.
		SchemeRegistry schemeRegistry = new SchemeRegistry();

		try
		{
			// prepare a trust manager for SSL certificates
			mTrustManager = new DavX509TrustManager(null);
			SSLSocketFactory socketFactory = new SSLSocketFactory(
				mTrustManager);

			schemeRegistry
				.register(new Scheme("https", socketFactory, 443));
		}
		catch (NoSuchAlgorithmException e)
		{
		}
		catch (KeyStoreException e)
		{
		}
		schemeRegistry
			.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));

		mHttpParams = new BasicHttpParams();
		// The single-connection manager allows one open response at a time. Every entity must be
		// consumed before the next request, which is why executeRequest consumes bodies before
		// retrying or throwing.
		ClientConnectionManager connectionManager = new SingleClientConnManager(
			mHttpParams, schemeRegistry);
		mHttpClient = new DefaultHttpClient(connectionManager,
			mHttpParams);

		// The read timeout is 60 s and the connect timeout is 30 s. setSocketTimeout may override
		// the read timeout later.
		HttpConnectionParams.setSoTimeout(mHttpParams, SOCKET_TIMEOUT);
		HttpConnectionParams.setConnectionTimeout(mHttpParams,
			CONNECTION_TIMEOUT);

		// Basic credentials are encoded as UTF-8.
		AuthParams.setCredentialCharset(mHttpParams, "UTF-8");

		mBaseUrl = URI.create(url.endsWith("/") ? url : url + "/");

		// Automatic redirects are turned off so that executeRequest can follow 301/302/307 with
		// its own count and loop checks.
		mHttpClient.setRedirectHandler(new RedirectHandler()
		{

			@Override
			public URI getLocationURI(HttpResponse response, HttpContext context)
				throws ProtocolException
			{
				return null;
			}

			@Override
			public boolean isRedirectRequested(HttpResponse response,
					HttpContext context)
			{
				return false;
			}
		});

		AuthSchemeRegistry authSchemeRegistry = new AuthSchemeRegistry();
		authSchemeRegistry.register("Basic", new BasicSchemeFactory());

		// we register our own DigestScemeFactory to resolve communication problems with special characters in passwords
		authSchemeRegistry.register("Digest", new FixedDigestSchemeFactory());

		if (useCompression)
		{
			mHttpClient.addRequestInterceptor(mGzipRequestInterceptor);
			mHttpClient.addResponseInterceptor(mGzipResponseInterceptor);
		}

		// Unlike the gzip interceptors, this one is registered regardless of useCompression.
		mHttpClient.addResponseInterceptor(FixJoinedWwwAuthenticateHeaderWorkaroundInterceptor);

		mHttpClient.setAuthSchemes(authSchemeRegistry);
	}

	/**
	 * Set the user agent string
	 */
	public void setUserAgent(String agent)
	{
		HttpProtocolParams.setUserAgent(mHttpClient.getParams(), agent);
	}

	/**
	 * Set the socket timeout in seconds
	 * 
	 * @param timeout the new timeout value in seconds. Values <= 0 or >= 10000
	 *        are ignored with an entry in the log.
	 */
	public void setSocketTimeout(int timeout)
	{
		// Accepted values are 1 to 9999 seconds. For example, 30 becomes 30000 ms.
		if (timeout <= 0 || timeout >= 10000)
		{
			Log.i(Dav.TAG, "ignoring new socket timeout value: " + timeout);
			return;
		}

		HttpConnectionParams.setSoTimeout(mHttpParams, timeout * 1000);
	}

	/**
	 * Enable the automatic use of "Expect: 100-continues" header with PUT or
	 * POST requests.
	 * 
	 * @param enable if <code>true</code> "Expect: 100-continues" header is
	 *        added to PUT and POST Requests.
	 */
	public void setExpectContinue(boolean enable)
	{
		// This only affects requests that carry an entity, such as PUT or POST.
		mHttpParams.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE,
			new Boolean(enable));
	}

	public void enableWriteAccess()
	{
		mReadOnly = false;
	}

	/**
	 * Return the authentication scheme used in this connection. Returns
	 * <code>null</code> if no authentication scheme has been used.
	 * 
	 * @return The name of the authentication scheme, or <code>null</code> if no
	 *         authentication scheme is in use.
	 */
	public String getAuthScheme()
	{
		// The auth state lives in the shared mHttpContext, so this reflects the most recent
		// request. It is null before any request is made.
		AuthState authState = (AuthState) mHttpContext
			.getAttribute(ClientContext.TARGET_AUTH_STATE);

		if (authState != null)
		{
			AuthScheme scheme = authState.getAuthScheme();
			if (scheme != null)
			{
				return scheme.getSchemeName();
			}
		}
		return null;
	}

	/**
	 * Apply options to this Dav instance.
	 * 
	 * @param options possibly containing {@link #OPTION_EXPECT_CONTINUE},
	 *        {@link #OPTION_USER_AGENT}, {@link #OPTION_READ_ONLY} and
	 *        {@link #OPTION_PREEMPTIVE_AUTH}.
	 */
	public void setOptions(Bundle options)
	{
		// Values are strings parsed with Boolean.parseBoolean, so anything other than "true" (in
		// any case) counts as false. Keys that are absent leave settings unchanged. Read-only mode
		// and preemptive auth can only be relaxed or enabled here, never reverted.
		if (options.containsKey(OPTION_EXPECT_CONTINUE))
		{
			setExpectContinue(Boolean.parseBoolean(options
				.getString(OPTION_EXPECT_CONTINUE)));
		}
		if (options.containsKey(OPTION_USER_AGENT))
		{
			setUserAgent(options.getString(OPTION_USER_AGENT));
		}
		if (options.containsKey(OPTION_READ_ONLY)
			&& !Boolean.parseBoolean(options.getString(OPTION_READ_ONLY)))
		{
			enableWriteAccess();
		}
		if (options.containsKey(OPTION_PREEMPTIVE_AUTH)
			&& Boolean.parseBoolean(options.getString(OPTION_PREEMPTIVE_AUTH)))
		{
			enablePreemptiveAuthentication();
		}
	}

	/**
	 * Limit the rate of HTTP calls
	 * 
	 * if called oftem this will slow down the calls by waiting at least
	 * mConnectionInterval millisonds between consecutive connections
	 */
	private void limitConnection()
	{
		// The first call only records the time. Example: with an interval of 1000 and the last
		// connection 400 ms ago, this sleeps 600 ms. The timestamp is taken after sleeping.
		if (mConnectionInterval > 0 && mLastConnection != 0)
		{
			long current = SystemClock.elapsedRealtime();
			long delta = current - mLastConnection;

			if (delta < mConnectionInterval)
			{
				Log.i(Dav.TAG, "limiting connection rate!");
				SystemClock.sleep(mConnectionInterval - delta);
			}
		}
		mLastConnection = SystemClock.elapsedRealtime();
	}

	/**
	 * Execute a request
	 * 
	 * @param request The request to execute.
	 * @return The result of the request's response handler, <code>false</code>
	 *         if the request could not be authenticated.
	 * @throws ClientProtocolException When there is a data transfer error.
	 * @throws IOException in case of I/O errors.
	 * @throws UnauthorizedException When a 401 response is received.
	 * @throws DavReadOnlyException
	 */
	public boolean executeRequest(DavRequestBase request)
		throws ClientProtocolException, IOException, UnauthorizedException,
		DavReadOnlyException
	{
		boolean ret = false;

		// The check runs before any network traffic.
		if (mReadOnly && request.isModifyingRequest())
		{
			throw new DavReadOnlyException("dav client is set to read only");
		}

		HttpResponse response = executionWrapper(request);

		int responseCode = response.getStatusLine().getStatusCode();

		// a 401 response with a "Not Found" reason phrase is not treated as an authentication failure
		if (responseCode == HttpStatus.SC_UNAUTHORIZED
			&& !response.getStatusLine().getReasonPhrase().contains("Not Found"))
		{
			HttpEntity entity = response.getEntity();

			if (entity != null)
			{
				entity.consumeContent();
			}
			throw new UnauthorizedException();
		}
		else if (responseCode == HttpStatus.SC_UNAUTHORIZED
			&& !mPreemptiveAuthentication)
		{
			HttpEntity entity = response.getEntity();

			if (entity != null)
			{
				entity.consumeContent();
			}
			Log.e(TAG, "CommuniGate Pro authentication Bug triggered - using preemptive authentication");
			enablePreemptiveAuthentication();

			ret = executeRequest(request);
		}
		else if (responseCode == HttpStatus.SC_UNAUTHORIZED
			&& mPreemptiveAuthentication)
		{
			HttpEntity entity = response.getEntity();

			if (entity != null)
			{
				entity.consumeContent();
			}
		}
		else if ((responseCode == HttpStatus.SC_MOVED_PERMANENTLY)
			|| (responseCode == HttpStatus.SC_MOVED_TEMPORARILY)
			|| (responseCode == HttpStatus.SC_TEMPORARY_REDIRECT))
		{
			// The check uses post-decrement. With MAX_REDIRECTS = 5, five redirects are followed
			// and the sixth throws.
			if (mRedirects-- <= 0)
			{
				throw new ClientProtocolException("too many redirects");
			}

			final String redirectUrl = response.getFirstHeader(
				"Location").getValue();

			// Loop detection compares the raw Location value as a string, before it is resolved.
			if (mRedirectLocations.contains(redirectUrl))
			{
				throw new ClientProtocolException("redirect loop detected");
			}
			mRedirectLocations.add(redirectUrl);

			HttpEntity entity = response.getEntity();

			if (entity != null)
			{
				entity.consumeContent();
			}

			// A relative Location is resolved against the current request URI. The same request
			// object is reused with the new URI.
			request.setURI(request.getURI().resolve(redirectUrl));

			Log.v(TAG, "following redirect to " + request.getURI().toString());

			try
			{
				ret = executeRequest(request);
			}
			finally
			{
				// the followed redirect has ended, whether by a response, a 401 or an exception
				mRedirects = MAX_REDIRECTS;
				mRedirectLocations.clear();
			}
		}
		else
		{
			mRedirects = MAX_REDIRECTS;
			mRedirectLocations.clear();
			ret = request.handleResponse(response);
		}
		return ret;
	}

	/**
	 * Wrapper method around the DefaultHttpClient.execute() method to deal with exceptions thrown in DefaultHttpClient.execute()
	 * 
	 * @param request the DavRequestBase with the request to execute
	 * @return the HttpResponse
	 * @throws ClientProtocolException this is forwarded from DefaultHttpClient.execute()
	 * @throws IOException this is forwarded from DefaultHttpClient.execute() 
	 */
	private HttpResponse executionWrapper(DavRequestBase request)
		throws ClientProtocolException, IOException
	{
		HttpResponse response = null;
		// Makes up to MAX_CONNECTION_ATTEMPTS (3) execute calls. Each retryable failure uses one
		// attempt, and the last failure is rethrown. The catch blocks go from subclasses to
		// IOException, as Java requires.
		int attempts = MAX_CONNECTION_ATTEMPTS;

		while (true)
		{
			if (mConnectionInterval > 0)
			{
				limitConnection();
			}

			try
			{
				response = mHttpClient.execute(request, mHttpContext);
				break;
			}
			catch (ConnectTimeoutException e)
			{
				// try again until the attempts are used up
				if (attempts > 1)
				{
					attempts--;
					Log.e(TAG, "connection error - trying again");
				}
				else
				{
					throw e;
				}
			}
			catch (SocketTimeoutException e)
			{
				// skip the error and re-try on timeout
				if (attempts > 1)
				{
					attempts--;
					Log.e(TAG, "connection error - trying again");
				}
				else
				{
					throw e;
				}
			}
			catch (SocketException e)
			{
				// try again
				if (attempts > 1)
				{
					attempts--;
					Log.e(TAG, "connection error - trying again");
				}
				else
				{
					Log.e(TAG, "SSL Errro 3", e);
					throw e;
				}
			}
			catch (UnknownHostException e)
			{
				// looks like we have no valid connection - try again
				if (attempts > 1)
				{
					attempts--;
					Log.e(TAG, "connection error - trying again");
				}
				else
				{
					throw e;
				}
			}
			catch (SSLProtocolException e)
			{
				// there are problems in the ssl protocoll handshake - try again
				if (attempts > 1)
				{
					attempts--;
					Log.e(TAG, "connection error - trying again");
				}
				else
				{
					Log.e(TAG, "SSL Errro2 ", e);
					throw e;
				}
			}
			catch (SSLException e)
			{
				// certificate errors can't be fixed by just trying again
				if (attempts > 1 && !(e.getCause() instanceof CertificateException))
				{
					attempts--;
					Log.e(TAG, "connection error - trying again");
				}
				else
				{
					Log.e(TAG, "SSL Errro ", e);
					throw e;
				}
			}
			catch (IOException e)
			{
				// there are many possible problems not all are recoverable
				if (attempts > 1)
				{
					attempts--;
					Log.e(TAG, "connection error - trying again");
				}
				else
				{
					throw e;
				}
			}
		}
		return response;
	}

	/**
	 * Set the client to use preemtive authentication
	 * 
	 * trades security for speed
	 */
	public void enablePreemptiveAuthentication()
	{
		// The guard keeps the interceptor from being added twice. Nothing here removes it again.
		if (!mPreemptiveAuthentication)
		{
			mHttpClient.addRequestInterceptor(preemptiveAuth, 0);
			mPreemptiveAuthentication = true;
		}
	}

	/**
	 * Gets the sync-token from <code>syncToken</code> property if reported by
	 * the serve.. or null.
	 * 
	 * @return the sync-token or <code>null</code>
	 */
	public String getSyncToken()
	{
		return mSyncToken;
	}

	/**
	 * The handler configures credentials directly on the shared client.
	 */
	public void authenticate(
		AuthenticationHandler<AbstractHttpClient> authenticationHandler,
		boolean isRequired)
	{
		authenticationHandler.authenticate(mHttpClient, isRequired);
	}

	/**
	 * Returns null if the request handler returns false or the response has no entity. The whole
	 * body is buffered in memory. A gzip body arrives already inflated through InflatingEntity.
	 */
	public byte[] getAsByteArray(String path) throws ClientProtocolException,
		IOException, UnauthorizedException, DavReadOnlyException
	{
		DavGet req = new DavGet(path);

		if (executeRequest(req))
		{
			// ok
			HttpEntity entity = req.getEntity();

			if (entity != null)
			{
				InputStream is = entity.getContent();

				ByteArrayOutputStream stream = new ByteArrayOutputStream();

				byte[] buffer = new byte[16384];
				int len;
				while ((len = is.read(buffer, 0, buffer.length)) != -1)
				{
					stream.write(buffer, 0, len);
				}
				stream.flush();
				is.close();

				return stream.toByteArray();
			}
		}
		return null;
	}

	/**
	 * Shuts down the single connection manager. The client cannot be used afterwards.
	 */
	public void close()
	{
		ClientConnectionManager cm = mHttpClient
			.getConnectionManager();

		cm.shutdown();
	}

	public void abort()
	{
		// TODO implement this

	}

	private static final int MAX_CONNECTION_ATTEMPTS = 3;

	/**
	 * Each getContent call wraps a fresh stream from the wrapped entity in a GZIPInputStream.
	 */
	private static class InflatingEntity extends HttpEntityWrapper
	{
		public InflatingEntity(HttpEntity wrapped)
		{
			super(wrapped);
		}

		@Override
		public InputStream getContent() throws IOException
		{
			return new GZIPInputStream(wrappedEntity.getContent());
		}

		@Override
		public long getContentLength()
		{
			// length of ungzipped content is not known
			return -1;
		}
	}

}
